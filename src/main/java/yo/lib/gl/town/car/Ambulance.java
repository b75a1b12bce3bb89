/*
 * Defines an emergency car that drives with its beacon flag on from construction. It builds a
 * flashing beacon sprite when added and disposes of it when removed, and on tap it plays a siren
 * in state 1 and a honk otherwise.
 */
package yo.lib.gl.town.car;

import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteTree;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

public class Ambulance extends Car {
    public Ambulance(StreetLife streetLife) {
        super(streetLife, "AmbulanceSymbol");
        setVectorIdentityWidth(162.0f);

        addHeadlight(67.5f, -27);
        // This only stores the flag, because the beacon sprite does not exist yet, so
        // updateBeaconVisibility returns early until doAdded builds the light.
        setBeaconOn(true);
    }

    @Override
    protected void doAdded() {
        super.doAdded();

        // beacon
        SpriteTree spriteTree = streetLife.getActorsSpriteTree();
        // The beacon uses the same scale as the car symbol, so every offset below grows with the
        // landscape; with a vector scale of 1, scale is 0.85 and the ray is 127.5 long.
        float scale = getLandscapeVectorScale() * Car.SYMBOL_SCALE;
        BeaconLight light = new BeaconLight((TextureSprite)spriteTree.buildDob("BeaconLight_Lamp"), (TextureSprite)spriteTree.buildDob("BeaconLight_Ray"));
        myBeaconLight = light;
        getContainer().addChild(light);
        light.name = "beaconLight_mc";
        light.setScaleX(2);
        light.setScaleY(2);
        light.setVectorScale(scale);
        light.setRayLength(150 * scale);
        light.setAngleDelta(20);
        light.setX(scale * 15);
        light.setY(scale * -86);
        light.setColorLight(Car.BLUE_FLASHER_COLOR);

        // Applies the flag set in the constructor now that the light exists, and copies the
        // current air light into it.
        updateBeaconVisibility();
    }

    @Override
    protected void doRemoved() {
        // Clearing the field stops tick and doUpdateLight in Car from reaching a disposed light,
        // and the checks make a repeated removal harmless.
        if (myBeaconLight != null && !myBeaconLight.isDisposed()) {
            myBeaconLight.dispose();
            myBeaconLight = null;
        }

        super.doRemoved();

    }

    @Override
    protected void doTapSound() {
        if (getState() == 1) {
            honk("ambulance_siren");
        }
        else {
            honk("ambulance_honk");
        }
    }
}
