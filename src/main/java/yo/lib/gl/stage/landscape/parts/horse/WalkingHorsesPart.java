package yo.lib.gl.stage.landscape.parts.horse;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Hosts the horses and cows that walk and graze in its areas.
 */
public class WalkingHorsesPart extends LandscapePart {
	public final ArrayList<HorseWalkingArea> areas = new ArrayList<>();

	public WalkingHorsesPart(String path) {
		super(path);
	}

	public WalkingHorsePart createHorsePart(int role, HorseWalkingArea area) {
		return new WalkingHorsePart(role, area);
	}
}
