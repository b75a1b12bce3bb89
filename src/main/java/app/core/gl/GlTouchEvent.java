package app.core.gl;

import android.view.MotionEvent;

import rs.lib.mp.display.RsEvent;

/**
 * An Android touch as a stage event: its type is the masked action (0 down, 1 up, 2 move, 3
 * cancel, 5 pointer down, 6 pointer up), its point the first pointer's. The stage's touch
 * dispatcher reads the pointers through the indexed and attribute accessors.
 */
public final class GlTouchEvent extends RsEvent {
    private final MotionEvent myEvent;

    public GlTouchEvent(MotionEvent event, long time) {
        super(event.getActionMasked(), event.getX(), event.getY(), time);
        myEvent = event;
        setNativeEvent(event);
    }

    /**
     * The number of pointers when pointer id key takes part in this touch, else -1: so a gesture
     * followed by its pointer id recognises its own later events.
     */
    @Override
    public int getAttributeInt(int key) {
        return myEvent.findPointerIndex(key) != -1 ? myEvent.getPointerCount() : -1;
    }

    @Override
    public int getCount() {
        return myEvent.getPointerCount();
    }

    /**
     * The pressure of the pointer with id key, 0 if it is not down.
     */
    @Override
    public float getAttributeFloat(int key) {
        int index = myEvent.findPointerIndex(key);
        return index == -1 ? 0f : myEvent.getPressure(index);
    }

    @Override
    public int getFlags() {
        return myEvent.getFlags();
    }

    /**
     * The id of the pointer at index key.
     */
    @Override
    public int getIndexedInt(int key) {
        return myEvent.getPointerId(key);
    }

    /**
     * The x of the pointer at index key.
     */
    @Override
    public float getIndexedFloat(int key) {
        return myEvent.getX(key);
    }
}
