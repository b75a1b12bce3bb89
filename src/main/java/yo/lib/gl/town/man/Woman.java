/*
 * Builds a woman creature on top of the shared man behaviour. It swaps in a body built from the
 * "woman" armature factory, sets six numbered laugh sounds for taps and allows sitting in front.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.TextUtil;

import yo.lib.gl.town.creature.CreatureContext;

public final class Woman extends Man {

	public Woman(CreatureContext context) {
		super(context);

		ArmatureFactory f = context.getArmatureFactoryCollection().getFactory("woman");
		f.lazyDisplayObjects = true;
		setBody(new WomanBody(this, f));
		int[] tmp = new int[6];
		for(int i = 0; i < tmp.length; i++) {
			tmp[i] = i;
		}

		tapSoundNames = new String[tmp.length];
		for(int i = 0; i < tmp.length; i++) {
			// Index i gives suffix i + 1, so the six names end in the formatted numbers 1 to 6.
			tapSoundNames[i] = "woman_laugh-" + TextUtil.Companion.formatNumber(tmp[i] + 1);
		}

		canSitFront = true;
	}

	@Override
	public void randomise() {
		if(randomHeight) {
			// d lies in [1, 1.1), so the scale only grows, by under 10%, before the base
			// randomisation runs.
			double d = 1 + Math.random() * 0.1F;
			setIdentityScale((float)(getIdentityScale() * d));
		}

		super.randomise();
	}
}
