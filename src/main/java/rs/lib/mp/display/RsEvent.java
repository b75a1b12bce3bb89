/*
 * An input event carrying an integer type code, view-local coordinates and a time, with subclasses
 * supplying keyed and indexed attribute values. The type code is read through getType2 and sorted
 * by isDown, isMove and isUp. target, isHandled and nativeEvent are public and mutable for whoever
 * dispatches the event.
 */
package rs.lib.mp.display;

import rs.lib.mp.x.Event;

public abstract class RsEvent extends Event {
    public static final Companion Companion = new Companion();

    /**
     * Local (view) coordinates
     */
    private final float localX;
    private final float localY;
    private final long time;

    public DisplayObject target;

    public boolean isHandled;

    private final int type;

    public Object nativeEvent;

    public RsEvent(int type, float localX, float localY, long time) {
        // Every instance passes the same fixed name to Event.
        super("RsEvent");
        this.type = type;
        this.localX = localX;
        this.localY = localY;
        this.time = time;
    }

    public final int getType2() {
        return this.type;
    }

    public final Object getNativeEvent() {
        return this.nativeEvent;
    }

    public final float getLocalX() {
        return this.localX;
    }

    public final float getLocalY() {
        return this.localY;
    }

    public abstract int getAttributeInt(int key);

    public abstract int getCount();

    public abstract float getAttributeFloat(int key);

    public abstract int getFlags();

    public abstract int getIndexedInt(int key);

    public abstract float getIndexedFloat(int key);

    /**
     * Down covers types 0 and 5, move covers only 2, and up covers 1, 3 and 6; any other code,
     * such as 4, answers false to all three.
     */
    public final boolean isDown() {
        int type = this.type;
        return type == 0 || type == 5;
    }

    public final boolean isMove() {
        return this.type == 2;
    }

    public final boolean isUp() {
        int type = this.type;
        return type == 1 || type == 3 || type == 6;
    }

    public final void setNativeEvent(Object nativeEvent) {
        this.nativeEvent = nativeEvent;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
