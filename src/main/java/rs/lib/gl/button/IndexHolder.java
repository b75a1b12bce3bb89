/*
 * Holds an integer index that is -1 until set. setIndex dispatches changed with a null argument
 * only when the value differs.
 */
package rs.lib.gl.button;

import app.event.Signal;

public class IndexHolder {
    public Signal changed = new Signal();
    private int index = -1;

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int v) {
        if (this.index == v) {
            return;
        }
        this.index = v;
        this.changed.dispatch(null);
    }
}
