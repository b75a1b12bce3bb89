package app.landscape.seasonal;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

/**
 * The village pasture, in front of the house: a horse and two cows walk and graze there.
 */
public class HorseHostPart extends WalkingHorsesPart {
	public HorseHostPart(String path) {
		super(path);
	}

	@Override
	protected void doInit() {
		HorseWalkingArea area = new HorseWalkingArea(60, 840, 870);
		areas.add(area);
		int[] roles = new int[] {Horse.ROLE_HORSE, Horse.ROLE_COW, Horse.ROLE_COW};
		for (int role : roles) {
			WalkingHorsePart part = createHorsePart(role, area);
			add(part);
			part.browse();
		}
	}
}
