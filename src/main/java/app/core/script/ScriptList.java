package app.core.script;

import java.util.ArrayList;

/**
 * Runs its scripts one after another and finishes after the last; cancelling it cancels the one
 * running.
 */
public class ScriptList extends ScriptBase {
    private final ArrayList<Script> myScripts = new ArrayList<>();
    private int myIndex;

    public void add(Script script) {
        myScripts.add(script);
    }

    public int size() {
        return myScripts.size();
    }

    @Override
    protected void doStart() {
        myIndex = -1;
        next();
    }

    private void next() {
        if (!isRunning()) {
            return;
        }
        myIndex++;
        if (myIndex >= myScripts.size()) {
            finish();
            return;
        }
        runSubScript(myScripts.get(myIndex), s -> {
            if (s.isCancelled()) {
                cancel();
                return;
            }
            next();
        });
    }
}
