/*
 * Picks a girl's colours in randomise, from the man, child and woman palettes, and dresses the
 * armature with them in buildArmature after ManBody has built it; colours not yet randomised keep
 * their defaults.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.util.RandomUtil;

/**
 * A schoolgirl: hair, a bright dress or jacket, and shoes.
 */
public class GirlBody extends ManBody {
	private int mySkirtColor = 0x303030;

	public GirlBody(Girl girl, ArmatureFactory armatureFactory) {
		super(girl, armatureFactory);
	}

	@Override
	public void randomise() {
		super.randomise();
		hairColor = RandomUtil.pickInt(ManColor.HAIR);
		coatColor = RandomUtil.pickInt(ChildColor.COAT);
		mySkirtColor = RandomUtil.pickInt(WomanColor.SKIRT);
		shoeColor = RandomUtil.pickInt(WomanColor.BOOT);
		umbrellaBackground = RandomUtil.pickInt(WomanColor.UMBRELLA);
		// Keeps getPrimaryHandName on Hand plus the side, never HandDown.
		primaryHandBehavior = HAND_MOTION;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature a = super.buildArmature(name);
		ChildDress.dress(a, skinTone, hairColor, coatColor, mySkirtColor, shoeColor);
		return a;
	}
}
