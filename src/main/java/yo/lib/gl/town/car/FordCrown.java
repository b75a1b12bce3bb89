/*
 * Draws a sedan that can be a police car, switched by the public police flag. The flag must be set
 * before the car reaches the stage. Then doStageAddedBeforeLight picks white paint and a flasher
 * colour, or a random civilian colour, and builds a beacon light for police cars. doUpdateLight
 * and setDirection keep the logo, stripe and beacon tinted and facing the current direction.
 * doRemoved disposes the beacon.
 */
package yo.lib.gl.town.car;

import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

public class FordCrown extends Car {
	public static final int[] COLORS = new int[]{0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0xb29987};
	public boolean police = false;

	public FordCrown(StreetLife streetLife) {
		super(streetLife, "FordCrownSymbol");
		setVectorIdentityWidth(194);
		addHeadlight(90, -26);
	}

	/**
	 * Direction 2 keeps the logo at scale 1 and any other direction mirrors it to -1, so its text
	 * reads the right way whichever way the car drives.
	 */
	private void updatePoliceLogoDirection() {
		DisplayObject policeLogoMc = getContainer().getChildByNameOrNull("policeLogo");
		policeLogoMc.setVisible(police);
		if (!police) return;
		int scaleX = (getDirection() == 2) ? 1 : -1;
		policeLogoMc.setScaleX(scaleX);
	}

	@Override
	protected void doRemoved() {
		// The beacon is disposed and cleared before the base removal runs, so a later stage add
		// can build a fresh one.
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		super.doRemoved();
	}

	@Override
	protected void doStageAddedBeforeLight() {
		SpriteTree actorsSpriteTree = streetLife.getActorsSpriteTree();
		// Beacon offsets are scaled by the landscape vector scale times 0.85. With a scale of 1,
		// the ray length is 127.5 and the beacon sits at about (-7.65, -50.15).
		float scale = getLandscapeVectorScale() * 0.85f;
		if (police) {
			color1 = 0xffffff;
			// Direction 1 gets a blue flasher and any other direction a red one; doUpdateLight
			// uses the same split for the beacon tint.
			myFlasherColor = (getDirection() == 1) ? 0x70a6ff : 0xff4e4a;
		} else {
			color1 = RandomUtil.pickInt(COLORS);
		}
		honkSoundNames = CarSound.CUTE;
		updatePoliceLogoDirection();
		if (police) {
			TextureSprite lamp = (TextureSprite)actorsSpriteTree.buildDob("BeaconLight_Lamp");
			TextureSprite ray = (TextureSprite)actorsSpriteTree.buildDob("BeaconLight_Ray");
			BeaconLight beaconLightMc = new BeaconLight(lamp, ray);
			myBeaconLight = beaconLightMc;
			getContainer().addChild(beaconLightMc);
			beaconLightMc.name = "beaconLight_mc";
			beaconLightMc.setScaleX(2);
			beaconLightMc.setScaleY(2);
			beaconLightMc.setRayLength(150 * scale);
			beaconLightMc.setAngleDelta(20 * scale);
			beaconLightMc.setX(-9 * scale);
			beaconLightMc.setY(-59 * scale);
		}
	}

	@Override
	protected void doTapSound() {
		if (!police) {
			super.doTapSound();
			return;
		}
		// For police cars, state 1 plays the radio clip and every other state plays the siren.
		if (getState() == 1) {
			honk("police_radio");
		} else {
			honk("police_siren");
		}
	}

	@Override
	protected void doUpdateLight() {
		DisplayObject flasherMc = getContainer().getChildByNameOrNull("flasher");
		flasherMc.setVisible(police);
		super.doUpdateLight();
		// The light variant is used when dark, and the pale one in daylight. Direction 1 gives
		// 0x70a6ff or 0xa8d0fd; any other direction gives 0xff4e4a or 0xfdaaa8.
		int logoColor = (isDark) ? 0xff4e4a : 0xfdaaa8;
		if (getDirection() == 1) {
			logoColor = (isDark) ? 0x70a6ff : 0xa8d0fd;
		}
		if (myBeaconLight != null) {
			DisplayObject beaconLightMc = myBeaconLight;
			beaconLightMc.setColorLight(logoColor);
		}
		DisplayObject policeStripMc = getContainer().getChildByNameOrNull("policeStripe");
		if (policeStripMc != null) {
			policeStripMc.setVisible(police);
			policeStripMc.setColorTransform(light);
		}
		DisplayObject policeLogoMc = getContainer().getChildByNameOrNull("policeLogo");
		if (policeLogoMc != null) {
			policeLogoMc.setVisible(police);
			policeLogoMc.setColorTransform(light);
		}
		updateBeaconLight();
	}

	@Override
	public void setDirection(int value) {
		// The early return skips work when the direction is unchanged. The logo is only reflowed
		// for police cars, because civilians keep it hidden.
		if (getDirection() == value) return;
		super.setDirection(value);
		if (police) updatePoliceLogoDirection();
	}
}
