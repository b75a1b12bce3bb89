package yo.host.skin;

import yo.lib.gl.stage.YoStage;

/**
 * The landscape stage of an app screen. The subclass makes the stage; pause and resume are counted
 * sleep requests, so the stage plays again only when each pause has had its resume.
 */
public abstract class HostStage extends SkinRenderer {
    protected abstract YoStage createStage();

    public void init() {
        stage = createStage();
    }

    public YoStage getContainer() {
        return stage;
    }

    /**
     * The stage stands still while its textures and first landscape load.
     */
    public void startLoading() {
        stage.setPlay(false);
    }

    /**
     * Called when the loads are done: the stage is readied and plays unless paused.
     */
    public void prepareStage() {
        stage.init();
        applyPlay();
    }

    public void pause() {
        requestSleep();
    }

    public void resume() {
        releaseSleep();
    }

    /**
     * Lets the stage go; the stage itself is disposed by whoever holds it (the screen view it was
     * put in, or the app when no view took it).
     */
    public void dispose() {
        stage = null;
    }
}
