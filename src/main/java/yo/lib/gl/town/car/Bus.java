/*
 * Configures a long, slow car with its own wheel radius, speed range, headlight, ground-light
 * point and honk sound. Before it is lit on stage, it hides the upper-deck parts of its art unless
 * doubleDecker is set.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.town.street.StreetLife;

public class Bus extends Car {

    /**
     * Only doStageAddedBeforeLight reads this, so it must be set before the bus reaches the stage.
     */
    public boolean doubleDecker = false;

    public Bus(StreetLife streetLife) {
        super(streetLife, "BusSymbol");
        setVectorIdentityWidth(380);
        setWheelRadius(23.2f);
        setSpeedRange(0.10f, 0.10f);
        addHeadlight(189, -32);
        setVectorGroundLightPoint(35, 25);
        honkSoundNames = new String[]{"honk-bus"};
    }

    @Override
    protected void doStageAddedBeforeLight() {
        if (doubleDecker) {
            return;
        }

        // The casts and lookups expect the symbol to hold "body" and "cabin" containers with these
        // named children.
        DisplayObjectContainer oneDecker = (DisplayObjectContainer) getContainer().getChildByNameOrNull("body");
        oneDecker.getChildByNameOrNull("body2").setVisible(false);
        oneDecker.getChildByNameOrNull("backOverlay2").setVisible(false);
        oneDecker.getChildByNameOrNull("roof2").setVisible(false);

        DisplayObjectContainer cabin = (DisplayObjectContainer) getContainer().getChildByNameOrNull("cabin");
        cabin.getChildByNameOrNull("cabin2").setVisible(false);

        return;
    }

    @Override
    protected void doTapSound() {
        if (getState() == 1) {
            honk("bus_applause", 10);
        }
        else {
            honk("bus_ouch", 10);
        }
    }
}
