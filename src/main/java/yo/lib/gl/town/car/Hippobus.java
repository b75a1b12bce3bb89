/*
 * Draws a van whose body colours are chosen once, at construction. When the public hippie flag is
 * set before the stage add, the van also gets random decorations placed on up to five fixed
 * plates. Each decoration is a flower, a pacifist sign or a heart, picked by weight, then rotated
 * and, for flowers, recoloured. The decorations are kept in a list so that doUpdateLight can apply
 * the current light to each one. Hippie vans also play their own tap sounds.
 */
package yo.lib.gl.town.car;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.NameUtil;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class Hippobus extends Car {
	private static final int BIEGE = 0xe4d9c8;
	private static final int FLOWER_INDEX = 0;
	private static final int PACIFIC_INDEX = 1;
	private static final int HEART_INDEX = 2;
	private static final int[] DOUBLE_COLORS = new int[]{0xe3d1c0, 0xd3bfa1, 0x98cce7, 0x98cdb2};
	private static final int[] BODY_ONLY_COLORS = new int[]{0x5ae3fc, 0x6991be, 0x98cce7, 0xfc8482, 0xe95c5c, 0x95cd69, 0xf5ce92};
	private static final int[] PRIMARY_HIPPIE_FLOWER_COLORS = new int[]{0xa0dbee, 0xa0dbee, 0xc0bfdf, 0xfcc825, 0xf0c3c3, 0xfce025};
	private static final int[] HIPPIE_FLOWER_COLORS = new int[]{0xc0bfdf, 0xfff9c6, 0xfcc825, 0xa0dbee, 0xf0c3c3, 0xffe92c, 0xceeae7, 0xffffff, 0xffffff};
	/**
	 * Plate offsets are in vector units and are multiplied by the scale at build time. The scale
	 * value applies to the decoration itself and is not multiplied.
	 */
	private static final HippoDecorationPlate[] DECORATION_PLATES = new HippoDecorationPlate[]{
		new HippoDecorationPlate(-44, -37, 0.75f),
		new HippoDecorationPlate(-12, -35, 1.00f),
		new HippoDecorationPlate(19, -34, 0.65f),
		new HippoDecorationPlate(48, -41, 0.65f),
		new HippoDecorationPlate(72, -31, 0.57f)
	};
	private static final String[] DECORATION_SYMBOLS = new String[]{
		"HippoFlower",
		"HippoPacific",
		"HippoHeart"
	};
	/**
	 * These weights line up with DECORATION_SYMBOLS and the *_INDEX constants, so flowers
	 * dominate. Keep all three arrays in the same order.
	 */
	private static final float[] DECORATION_PROBABILITIES = new float[]{
		1.0f,
		0.1f,
		0.1f
	};
	private ArrayList<DisplayObject> myDecorations;
	public boolean hippie = false;

	public Hippobus(StreetLife streetLife) {
		super(streetLife, "HippobusSymbol");
		setVectorIdentityWidth(183f);
		addHeadlight(87, -33);
		// In 80% of vans the first colour is beige and the second comes from BODY_ONLY_COLORS. The
		// rest use one DOUBLE_COLORS value for both.
		if (Math.random() < 0.8) {
			color1 = BIEGE;
			color2 = RandomUtil.pickInt(BODY_ONLY_COLORS);
		} else {
			color2 = color1 = RandomUtil.pickInt(DOUBLE_COLORS);
		}
		honkSoundNames = CarSound.CUTE;
	}

	@Override
	protected void doStageAddedBeforeLight() {
		if (!hippie) return;
		// A scale of 1 gives 0.85, so the middle plate's offset of (-12, -35) lands at (-10.2,
		// -29.75).
		float scale = getLandscapeVectorScale() * 0.85f;
		myDecorations = new ArrayList<DisplayObject>();
		for (int i = 0, n = DECORATION_PLATES.length; i < n; i++) {
			// Only the fifth plate is optional: it is left empty with a 20% chance, so a hippie
			// van shows four or five decorations.
			if (i == 4 && Math.random() < 0.2) continue;
			HippoDecorationPlate plate = DECORATION_PLATES[i];
			int decorationIndex = RandomUtil.weightedIndexUnseeded(DECORATION_PROBABILITIES);
			String symbolName = DECORATION_SYMBOLS[decorationIndex];
			DisplayObject mc = streetLife.getActorsSpriteTree().buildDob(symbolName);
			mc.setX(plate.x * scale);
			mc.setY(plate.y * scale);
			mc.setScaleX(plate.scale);
			mc.setScaleY(plate.scale);
			if (decorationIndex == PACIFIC_INDEX) {
				// Pacifist signs and hearts tilt at random within ±π/3 radians (±60°). Flowers
				// spin anywhere in a full turn, since they look the same at any angle.
				mc.setRotation(RandomUtil.randomFloatBetween((float) (-Math.PI / 3), (float) (Math.PI / 3)));
			} else if (decorationIndex == HEART_INDEX) {
				mc.setRotation(RandomUtil.randomFloatBetween((float) (-Math.PI / 3), (float) (Math.PI / 3)));
			} else {
				DisplayObjectContainer flowerMc = (DisplayObjectContainer)mc;
				// Flower layers need a container with children named "color1" to "color3". The
				// third layer is white half the time.
				flowerMc.getChildByNameOrNull("color1").setColorLight(RandomUtil.pickInt(PRIMARY_HIPPIE_FLOWER_COLORS));
				flowerMc.getChildByNameOrNull("color2").setColorLight(RandomUtil.pickInt(HIPPIE_FLOWER_COLORS));
				flowerMc.getChildByNameOrNull("color3").setColorLight((Math.random() < 0.5) ? RandomUtil.pickInt(HIPPIE_FLOWER_COLORS) : 0xffffff);
				mc.setRotation((float)(Math.random() * 360 * Math.PI / 180));
			}
			myDecorations.add(mc);
			addChild(mc);
		}
	}

	@Override
	protected void doTapSound() {
		if (hippie) {
			int number = RandomUtil.randomIntBetween(1, 4);
			startSound("hippi-" + NameUtil.INSTANCE.nameOf(number), 1);
		} else {
			super.doTapSound();
		}
	}

	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		// myDecorations stays null for non-hippie vans, so this check is what lets them skip
		// decoration tinting.
		if (myDecorations != null) {
			for (int i = 0, n = myDecorations.size(); i < n; i++) {
				DisplayObject mc = myDecorations.get(i);
				mc.setColorTransform(light);
			}
		}
	}
}
