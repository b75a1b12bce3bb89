/*
 * Builds the cat's armatures and paints them in one of five fur styles. Style indices are set in a
 * static block, and the style table is filled by the first body created. randomise or setStyle
 * copies a style's body and stripe colors into the body. buildArmature then applies those colors
 * to each armature it builds, so a style chosen after an armature is built does not reach that
 * armature. A stripe color of -1 hides the stripes.
 */
package yo.lib.gl.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CommonUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.ArmatureBody;

public class CatBody extends ArmatureBody {
	public static final String SITUP = "SitUp";
	public static final String SITDOWN = "SitDown";
	
	public static final int RED;
	public static final int GRAY;
	public static final int LIGHT_GRAY;
	public static final int WHITE;
	public static final int BLACK;
	
	public static final String[] ARMATURE_NAMES = new String[] {"Profile", SITUP, SITDOWN};

	private static int STYLE_COUNT;
	
	private static CatStyle[] ourStyles;
	
	static {
		// Each constant takes the next index from i, and STYLE_COUNT follows it, so RED is 0,
		// BLACK is 4 and STYLE_COUNT ends at 5.
		int i = 0;
		RED = i++;
		STYLE_COUNT = i;
		
		GRAY = i++;
		STYLE_COUNT = i;
		
		LIGHT_GRAY = i++;
		STYLE_COUNT = i;
		
		WHITE = i++;
		STYLE_COUNT = i;
		
		BLACK = i++;
		STYLE_COUNT = i;
	}
	
	private int color = 0;
	private int stripeColor = 0;

	public CatBody(Cat cat, ArmatureFactory armatureFactory) {
		super(cat, armatureFactory);
		// The table is static and shared by all cat bodies; it is filled once, by the first body
		// constructed.
		if (ourStyles == null) {
			ourStyles = new CatStyle[STYLE_COUNT];
			ourStyles[RED] = new CatStyle(0xd59a56, 0xc9772d);
			ourStyles[GRAY] = new CatStyle(0x8a8a8a, 0x707070);
			ourStyles[LIGHT_GRAY] = new CatStyle(0xdddddd, 0xaaaaaa);
			// One-color styles get stripeColor -1 through CatStyle, so white and black cats have
			// no stripes.
			ourStyles[WHITE] = new CatStyle(0xeeeeee);
			ourStyles[BLACK] = new CatStyle(0x303030);
		}
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = armatureFactory.buildArmature(name);
		DisplayObject dob = armature.getDisplay();
		// Negating the x scale mirrors the display horizontally.
		dob.setScaleX(-1 * dob.getScaleX());
		
		if (CommonUtils.safeEquals(name, "Profile")) {
			updateProfile(armature);
		}
		else if (  CommonUtils.safeEquals(name, SITUP) ||  CommonUtils.safeEquals(name, SITDOWN)) {
			updateStaticPose(armature);
		}
		
		return armature;
	}
	
	private void updateProfile(Armature armature) {
		updateProfileJoint(armature, "Head");
		updateProfileJoint(armature, "Body");
		updateProfileJoint(armature, "Tail");
		updateProfileJoint(armature, "L11");
		updateProfileJoint(armature, "L12");
		updateProfileJoint(armature, "L13");
		updateProfileJoint(armature, "L14");
		updateProfileJoint(armature, "L21");
		updateProfileJoint(armature, "L22");
		updateProfileJoint(armature, "L23");
		updateProfileJoint(armature, "L24");
		updateProfileJoint(armature, "L31");
		updateProfileJoint(armature, "L32");
		updateProfileJoint(armature, "L33");
		updateProfileJoint(armature, "L41");
		updateProfileJoint(armature, "L42");
		updateProfileJoint(armature, "L43");
	}
	
	private void updateProfileJoint(Armature armature, String name) {
		Bone bone = armature.findBone(name);
		if (bone == null) {
			DebugLog.logSevere("bone not found, name=" + name);
		}
		DisplayObject dob = (DisplayObject) bone.getDisplay();
		// When a joint is drawn as a container, its body child, if present, takes the fur color.
		// Its stripe child is shown only when stripeColor is not -1.
		if (dob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) dob;
			DisplayObject inside = c.getChildByNameOrNull("body");
			if (inside != null) dob = inside;
			inside = c.getChildByNameOrNull("stripe");
			if (inside != null) {
				inside.setVisible(this.stripeColor != -1);
				if (inside.isVisible()) {
					inside.setColor(this.stripeColor);
				}
			}
		}
		// dob is the body child when one was found; otherwise it is the joint display itself.
		dob.setColor(this.color);
	}

	private void updateStaticPose(Armature armature) {
		// The sitting poses color the displays of the bones named body and stripe. Stripe
		// visibility is set on the bone, not on its display.
		DisplayObject body = (DisplayObject) armature.findBone("body").getDisplay();
		Bone stripeBone = armature.findBone("stripe");
		DisplayObject stripe = (DisplayObject) stripeBone.getDisplay();
		body.setColor(this.color);
		stripeBone.setVisible(this.stripeColor != -1);
		if (stripeBone.isVisible()) {
			stripe.setColor(this.stripeColor);
		}
	}

	public void randomise() {
		// Any of the five styles may be picked; the table is filled in the constructor, so a body
		// must exist first.
		CatStyle style = RandomUtil.pickRandom(ourStyles);
		this.color = style.color;
		this.stripeColor = style.stripeColor;
	}

	public void setStyle(int style) {
		// style must be one of the constants RED through BLACK; any other value falls outside the
		// array.
		CatStyle catStyle = ourStyles[style];
		this.color = catStyle.color;
		this.stripeColor = catStyle.stripeColor;
	}
}
