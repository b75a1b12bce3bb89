/*
 * Defines one car of a train, drawn inside the train's container at its own x. attachX is the
 * length that attachVan adds for the next car. Whenever the car is attached or the train turns,
 * its display tree is walked recursively, and every child tagged with data "mirror" gets the
 * negated direction sign of the train as its horizontal scale.
 */
package yo.lib.gl.town.train;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.vehicle.Vehicle;

public class Van extends Vehicle {
    private final Train train;
    private float attachX;

    public Van(Train train, LandscapeView landscapeView, DisplayObject dob) {
        super(landscapeView, dob, 1f);
        this.train = train;
    }

    public final Train getTrain() {
        return this.train;
    }

    public final float getAttachX() {
        return this.attachX;
    }

    public final void setAttachX(float attachX) {
        this.attachX = attachX;
    }

    private final void deepMirror(DisplayObjectContainer container) {
        Iterator<DisplayObject> it = container.getChildren().iterator();
        while (it.hasNext()) {
            DisplayObject dob = it.next();
            if (Intrinsics.areEqual(dob.data, "mirror")) {
                dob.setScaleX(-(float) this.train.getDirectionSign());
            }
            if (dob instanceof DisplayObjectContainer) {
                deepMirror((DisplayObjectContainer) dob);
            }
        }
    }

    public final void attached() {
        deepMirror(getContainer());
    }

    public final void directionChange() {
        deepMirror(getContainer());
    }
}
