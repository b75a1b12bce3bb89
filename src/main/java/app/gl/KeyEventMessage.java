package app.gl;

import android.view.KeyEvent;

import rs.lib.mp.x.Event;

/**
 * A key event on its way to the stage; a handler sets consumed when it used the key.
 */
public final class KeyEventMessage extends Event {
    private final KeyEvent change;
    private final long time;

    public KeyEventMessage(KeyEvent change, long time) {
        super("keyEvent");
        this.change = change;
        this.time = time;
    }

    public KeyEvent getChange() {
        return change;
    }

    public long getTime() {
        return time;
    }
}
