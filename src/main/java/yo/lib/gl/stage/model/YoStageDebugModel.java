/*
 * Holds the debug value menCounter and dispatches onChange, with no payload, only when
 * setMenCounter stores a different value.
 */
package yo.lib.gl.stage.model;

import app.event.Signal;

public class YoStageDebugModel {
    public Signal onChange;
    private int menCounter;

    public YoStageDebugModel() {
        menCounter = 0;
        onChange = new Signal();
    }

    public int getMenCounter() {
        return menCounter;
    }

    public void setMenCounter(int value) {
        if (menCounter == value) return;
        menCounter = value;
        onChange.dispatchNull();
    }
}
