/*
 * Base class for controllers. Each one owns a signal of Integer completion values, while
 * subclasses supply state creation, start and stop hooks, cancellation, and a start that receives
 * a host, an id, an activity and a request code.
 */
package controller;

import android.app.Activity;

import app.event.Signal;

public abstract class Controller {
    private final Signal<Integer> completion = new Signal<>(false, 1, null);

    public final Signal<Integer> getCompletion() {
        return this.completion;
    }

    public abstract ControllerState createState();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void start(Host host, int id, Activity activity, int requestCode);

    public abstract void cancel();
}
