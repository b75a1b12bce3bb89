package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A man in a suit, a coat or a T-shirt; his role may make him a capitalist, a soldier, a sailor,
 * a man in a summer costume, a biker, a train engineer, a bear, Ded Moroz or Santa Claus.
 */
public class Gentleman extends Man {
	public static final int CAPITALIST = 1;
	public static final int SOLDIER = 2;
	public static final int BUBBA = 3;
	public static final int SUMMER_COSTUME = 4;
	public static final int BIKER = 5;
	public static final int TRAIN_ENGINEER = 6;
	public static final int BEAR = 7;
	public static final int MOROZ = 8;
	public static final int CLAUS = 9;

	public Gentleman(CreatureContext context) {
		super(context);
		ArmatureFactory f = context.getArmatureFactoryCollection().getFactory("gentleman");
		f.lazyDisplayObjects = true;
		setBody(new GentlemanBody(this, f));
		tapSoundNames = new String[] {"man_laugh-01", "man_laugh-02", "man_laugh-03"};
		canSitFront = true;
	}

	@Override
	public void randomise() {
		if (randomHeight) {
			setIdentityScale(getIdentityScale() * (float) (1 + Math.random() * 0.1));
		}
		// One walker in twenty has a role of his own.
		if (role == 0 && Math.random() < 0.05) {
			float t = getWeather().temperature.getValue();
			double r = Math.random();
			if (r < 0.3) role = CAPITALIST;
			else if (r < 0.6) role = SOLDIER;
			else if (r < 0.8) role = BUBBA;
			else if (!Float.isNaN(t) && t > 20) role = SUMMER_COSTUME;
		}
		super.randomise();
	}
}
