package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.Bone;

/**
 * Dresses a child's armature: skin and hair on the head, the coat on the body and arms, the lower
 * garment and shoes on the legs. Bones an armature lacks are skipped.
 */
final class ChildDress {
	private static final String[] SIDES = {"Left", "Right"};

	private ChildDress() {
	}

	static void dress(Armature a, int skin, int hair, int coat, int lower, int shoes) {
		Bone head = a.findBoneOrNull("Head");
		if (head != null) {
			head.addWithLight("skin", skin);
			head.addWithColor("hair", hair);
		}
		Bone body = a.findBoneOrNull("Body");
		if (body != null) body.addWithLight("coat", coat);
		for (String side : SIDES) {
			Bone hand = a.findBoneOrNull("Hand" + side);
			if (hand != null) {
				hand.addWithLight("sleeve", coat);
				hand.addWithLight("skin", skin);
			}
			Bone leg = a.findBoneOrNull("Leg" + side);
			if (leg != null) {
				leg.addWithLight("pants", lower);
				leg.addWithLight("shoe", shoes);
			}
		}
	}
}
