/*
 * Pairs a stage with its own event signal; Stage builds one lazily through createStageBound, and
 * subclasses reach the stage through getStage.
 */
package rs.lib.mp.display;

import rs.lib.mp.x.Event;
import app.event.Signal;

public class StageBound {
    private final Stage stage;
    private Signal<Event> events;

    public StageBound(Stage stage) {
        this.stage = stage;
        this.events = new Signal<>();
    }

    public final Signal<Event> getEvents() {
        return this.events;
    }

    protected final Stage getStage() {
        return this.stage;
    }
}
