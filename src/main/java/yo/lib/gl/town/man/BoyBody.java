/*
 * A random boy's look: randomise picks hair, coat, trousers, shoe and umbrella colours from the
 * palettes, and buildArmature dresses each armature it builds with them through ChildDress.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.util.RandomUtil;

/**
 * A schoolboy: hair, a bright jacket or T-shirt by the weather, trousers and shoes.
 */
public class BoyBody extends ManBody {
	private int myPantsColor = 0x303030;

	public BoyBody(Boy boy, ArmatureFactory armatureFactory) {
		super(boy, armatureFactory);
	}

	@Override
	public void randomise() {
		// Super runs first, so the picks below win over anything it sets in these fields.
		super.randomise();
		hairColor = RandomUtil.pickInt(ManColor.HAIR);
		coatColor = RandomUtil.pickInt(ChildColor.COAT);
		myPantsColor = RandomUtil.pickInt(ManColor.PANTS);
		shoeColor = RandomUtil.pickInt(ManColor.SNEAKERS);
		umbrellaBackground = RandomUtil.pickInt(ChildColor.COAT);
		primaryHandBehavior = HAND_MOTION;
	}

	@Override
	public Armature buildArmature(String name) {
		// Built first, then dressed; bones the armature lacks are skipped.
		Armature a = super.buildArmature(name);
		ChildDress.dress(a, skinTone, hairColor, coatColor, myPantsColor, shoeColor);
		return a;
	}
}
