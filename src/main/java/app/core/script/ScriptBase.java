package app.core.script;

/**
 * A script that may wait on another: runSubScript starts the other script, which then gets this
 * script's ticks and play flag and is cancelled if this script ends first.
 */
public abstract class ScriptBase extends Script {
    public final void runSubScript(Script script) {
        runSubScript(script, null);
    }

    /**
     * callback runs when the sub-script ends, finished or cancelled, unless this script has moved
     * on to another sub-script meanwhile.
     */
    public final void runSubScript(Script script, Callback callback) {
        Script current = mySubScript;
        if (current != null && current != script) {
            mySubScript = null;
            current.cancel();
        }
        mySubScript = script;
        script.onFinishCallback = s -> {
            if (mySubScript != s) {
                return;
            }
            mySubScript = null;
            if (callback != null) {
                callback.run(s);
            }
        };
        script.setPlay(isPlay());
        script.start();
    }
}
