package yo.host.skin;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.lib.gl.stage.YoStage;

/**
 * Makes the landscape stage of a surface on its GL thread, and keeps the landscape's horizontal
 * pan and parallax in line with its host; each landscape that comes is given the current offset.
 */
public abstract class StageRenderer extends SkinRenderer {
    /**
     * The host's offset when the stage was made.
     */
    protected float initialOffset;
    private final EventListener<Event> landscapeListener = e -> updateOffset();

    protected abstract YoStage createStage();

    protected abstract void updateOffset();

    protected abstract void updateParallax();

    public void setInitialOffset(float offset) {
        initialOffset = offset;
    }

    public YoStage getStage() {
        return stage;
    }

    public void start() {
        stage = createStage();
        stage.onLandscapeChange.addListener(landscapeListener);
        applyPlay();
        updateParallax();
        updateOffset();
    }
}
