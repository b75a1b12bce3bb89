/*
 * Fires onSpawn after random delays while the unit count stays below the expected count, using one
 * reusable DelayScript driven by the given ticker. The mean delay is the average unit life divided
 * by the expected count, so units are replaced at about the rate they expire. Count setters
 * revalidate at once, while setAverageUnitLife only marks the state invalid until schedule() or a
 * count change.
 */
package yo.lib.gl.town.street;

import app.event.Signal;
import app.core.script.Script;
import app.core.script.DelayScript;
import app.core.time.Ticker;

import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

public class UnitSpawnController {

    private DelayScript myDelayScript;

    /**
     * A spawn does not restart the delay. The next schedule() or count change does, because
     * validate() restarts any delay that is not running.
     */
    private EventListener onDelay = event -> {
        DelayScript script = (DelayScript) ((Script.ScriptEvent) event).script;
        if (script.isCancelled()) {
            // a cancelled delay spawns nothing
            return;
        }

        this.onSpawn.dispatch(null);
    };

    public Signal onSpawn = new Signal();

    /**
     * -1 means use a random delay; any other value replaces it.
     */
    public long fixedDelay = -1;

    private int myExpectedUnitCount = 0;

    private int myUnitCount = 0;

    private float myAverageUnitLife = 1000;

    private boolean myIsInvalid = false;
    private Ticker myTicker;

    public UnitSpawnController(Ticker ticker) {
        myTicker = ticker;
    }

    /**
     * Does nothing while the state is valid and a delay is running, so the running delay keeps its
     * length. When no spawn is needed, it returns before dividing, so an expected count of 0 never
     * divides by zero.
     */
    private void validate() {
        if (myIsInvalid || myDelayScript == null || !myDelayScript.isRunning()) {
            myIsInvalid = false;
            if (myDelayScript == null) {
                myDelayScript = new DelayScript(1000);
                myDelayScript.setTicker(myTicker);

                myDelayScript.onFinishSignal.addListener(onDelay);
            }

            if (myDelayScript.isRunning()) {
                myDelayScript.cancel();
            }

            boolean play = myUnitCount < myExpectedUnitCount;

            myDelayScript.setPlay(play);
            if (!play) return;

            // With a life of 1000 and 4 expected units, the base is 250, so the delay is drawn
            // between 125 and 375.
            float minDelay = myAverageUnitLife / myExpectedUnitCount;
            float maxDelay = minDelay * 1.5f;
            minDelay *= 0.5f;
            long delta = (long) RandomUtil.randomFloatBetween(minDelay, maxDelay);

            if (fixedDelay != -1) delta = fixedDelay;

            myDelayScript.setDelay(delta);
            myDelayScript.start();
        }
    }

    public void cancel() {
        if (myDelayScript != null && myDelayScript.isRunning()) {
            myDelayScript.cancel();
        }
    }

    /**
     * Drops the script; a later validate() builds a new one and registers onDelay on it again.
     */
    public void dispose() {
        if (myDelayScript != null) {
            if (myDelayScript.isRunning()) {
                myDelayScript.cancel();
            }

            myDelayScript = null;
        }
    }

    public void schedule() {
        validate();
    }

    /**
     * Takes effect only at the next schedule() or count change.
     */
    public void setAverageUnitLife(float value) {
        if (myAverageUnitLife == value) return;
        myAverageUnitLife = value;
        myIsInvalid = true;
    }

    public void setExpectedUnitCount(int count) {
        if (myExpectedUnitCount == count) return;

        myExpectedUnitCount = count;
        myIsInvalid = true;

        validate();
    }

    public void setUnitCount(int count) {
        if (myUnitCount == count) return;

        myUnitCount = count;
        myIsInvalid = true;

        validate();
    }
}
