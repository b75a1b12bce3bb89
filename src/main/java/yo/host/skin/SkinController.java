package yo.host.skin;

import app.event.Signal;

/**
 * A skin as the code that waits on it sees it: readyEvent is dispatched when the task the skin
 * watches has finished and its wait screen is gone; isReady() tells that such an event is due.
 */
public abstract class SkinController {
    public Signal readyEvent = new Signal();

    public abstract boolean isReady();
}
