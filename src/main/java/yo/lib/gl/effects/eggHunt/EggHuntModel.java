package yo.lib.gl.effects.eggHunt;

import java.util.ArrayList;

/**
 * The Easter egg hunt: fifteen eggs by id, and whether the player saw the welcome.
 */
public class EggHuntModel {
	public static final int EGG_COUNT = 15;

	public boolean welcomeSeen = false;
	private boolean myIsEnabled = false;
	private final ArrayList<Egg> myEggs = new ArrayList<>();

	public EggHuntModel() {
		for (int i = 0; i < EGG_COUNT; i++) {
			myEggs.add(new Egg(i));
		}
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public Egg getEgg(int id) {
		return myEggs.get(id);
	}

	public ArrayList<Egg> getEggs() {
		return myEggs;
	}
}
