/*
 * A property reference bound to one Door's currentMc. get reads through getCurrentMc, and set
 * assigns the package-private field directly, without rebinding listeners or controllers.
 */
package yo.lib.gl.town.house;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

import rs.lib.mp.display.DisplayObjectContainer;

final class DoorUpdateCurrentClosure extends MutablePropertyReference0Impl {

    DoorUpdateCurrentClosure(Door door) {
        super(door, Door.class, "currentMc", "getCurrentMc()Lrs/lib/mp/pixi/DisplayObjectContainer;", 0);
    }

    @Override
    public Object get() {
        return ((Door) receiver).getCurrentMc();
    }

    @Override
    public void set(Object value) {
        ((Door) receiver).currentMc = (DisplayObjectContainer) value;
    }
}
