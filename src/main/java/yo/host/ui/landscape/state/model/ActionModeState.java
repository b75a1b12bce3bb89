/*
 * Holds whether an action mode is started and which menu actions it offers, as a MenuFlags bit
 * set.
 */
package yo.host.ui.landscape.state.model;

public final class ActionModeState {
    public static final Companion Companion = new Companion();
    public MenuFlags actions;
    public boolean started;

    @Override
    public String toString() {
        // Example: started true with flags 0x3 gives "ActionModeState: started=true, menu
        // flags=3".
        return String.format("ActionModeState: started=" + started + ", " + actions, new Object[0]);
    }

    public ActionModeState(boolean started) {
        this.started = started;
        this.actions = new MenuFlags(0);
    }

    public ActionModeState(int actions) {
        // Passing an int of actions implies the mode is started.
        this(true);
        this.actions = new MenuFlags(actions);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
