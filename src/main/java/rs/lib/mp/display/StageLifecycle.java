package rs.lib.mp.display;

/**
 * Whether the stage's view is paused (its surface stopped, as a live wallpaper that is not
 * visible). The view sets it from its own thread; the stage's parts read it on the stage's.
 */
public final class StageLifecycle {
    private volatile boolean paused = false;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        paused = value;
    }
}
