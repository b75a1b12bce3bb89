/*
 * Configures a small car with an optional police variant. When added to the stage before light, it
 * picks a body colour, sets cute honks, shows and orients the police logo, and builds a beacon
 * light only if police is already set. Each light update shows or hides the flasher, stripe and
 * logo by the police flag and tints them, and direction changes re-mirror the logo. Taps on a
 * police car play a radio sound in state 1 and a siren otherwise.
 */
package yo.lib.gl.town.car;

import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

public class Fiat500 extends Car {
    /**
     * The beacon and the police colour are set up only if this is true when the car reaches the
     * stage; doUpdateLight reads it again on each update.
     */
    public boolean police = false;

    public Fiat500(StreetLife streetLife) {
        super(streetLife, "Fiat500Symbol");
        setVectorIdentityWidth(130.0f);

        addHeadlight(63, -25);
    }

    private void updatePoliceLogoDirection() {
        // update police logo location
        DisplayObject policeLogoContainer = getContainer().getChildByNameOrNull("policeLogo");
        policeLogoContainer.setVisible(police);
        if (!police) {
            return;
        }

        // Scale x is 1 for direction 2 and -1 otherwise, mirroring the logo with the car's facing.
        float sf = getDirection() == 2 ? 1 : -1;
        policeLogoContainer.setScaleX(sf);
    }

    @Override
    protected void doRemoved() {
        if (myBeaconLight != null && !myBeaconLight.isDisposed()) {
            myBeaconLight.dispose();
            myBeaconLight = null;
        }

        super.doRemoved();
    }

    @Override
    protected void doStageAddedBeforeLight() {
        // A colour already set before staging is kept; otherwise a police car gets a fixed colour
        // and any other car gets a random pick from CarColor.BUG.
        if (color1 == -1) {
            if (police) {
                color1 = 0x294A82;
            }
            else {
                color1 = RandomUtil.pickInt(CarColor.BUG);
            }
        }

        honkSoundNames = CarSound.CUTE;

        updatePoliceLogoDirection();


        // beacon light
        SpriteTree spriteTree = streetLife.getActorsSpriteTree();

        // Beacon offsets are multiplied by the symbol scale, so with scale 0.85 the light sits at
        // (−4.25, −55.25).
        float scale = getLandscapeVectorScale() * Car.SYMBOL_SCALE;

        if (police) {
            BeaconLight light = new BeaconLight((TextureSprite)spriteTree.buildDob("BeaconLight_Lamp"), (TextureSprite)spriteTree.buildDob("BeaconLight_Ray"));
            myBeaconLight = light;
            getContainer().addChild(light);
            light.name = "beaconLight_mc";
            light.setVectorScale(scale);
            light.setRayLength(150 * scale);
            light.setAngleDelta(20);
            light.setX(scale * -5);
            light.setY(scale * -65);
        }
    }

    @Override
    protected void doTapSound() {
        // A non-police car falls back to the inherited tap sound.
        if (!police) {
            super.doTapSound();
            return;
        }

        if (getState() == 1) {
            honk("police_radio");
        }
        else {
            honk("police_siren");
        }
    }

    @Override
    protected void doUpdateLight() {
        super.doUpdateLight();

        boolean isPolice = police;

        DisplayObject child;

        // update police flasher
        child = getContainer().getChildByNameOrNull("flasher");
        if (child != null) {
            child.setVisible(isPolice);
            child.setColorTransform(light);
        }

        // police stripe
        child = getContainer().getChildByNameOrNull("policeStripe");
        if (child != null) {
            child.setVisible(isPolice);
            child.setColorTransform(light);
        }

        // police logo
        child = getContainer().getChildByNameOrNull("policeLogo");
        if (child != null) {
            child.setVisible(isPolice);
            child.setColorTransform(light);
        }
    }

    @Override
    public void setDirection(int value) {
        // An unchanged direction skips both the base update and the logo re-orientation.
        if (getDirection() == value) {
            return;
        }

        super.setDirection(value);

        if (police) {
            updatePoliceLogoDirection();
        }
    }
}
