package yo.app.hud;

import yo.app.AppController;
import yo.lib.gl.stage.YoStage;

/**
 * The landscape stage of the main screen: the YoStage over the app's moment, drawn by the stage
 * view's renderer with the app's sounds; it plays while the screen is shown.
 */
public class HudStage {
    private final AppController app;
    private YoStage container;

    public HudStage(AppController app) {
        this.app = app;
    }

    public void init() {
        container = new YoStage(app.getModel().getMomentModel(), app.getStageView().getRenderer(), app.getSoundManager());
        container.name = "YoStage App";
        container.activityContext = app.getContext();
        container.getModel().appRole = app.getRole();
        container.init();
    }

    public YoStage getContainer() {
        return container;
    }

    /**
     * The stage plays from the end of the preload on; until then only the wait screen moves.
     */
    public void startLoading() {
        container.setPlay(false);
    }

    /**
     * Called once the screen holds the stage.
     */
    public void prepareStage() {
        container.setPlay(true);
    }

    public void pause() {
        container.setPlay(false);
    }

    public void resume() {
        container.setPlay(true);
    }

    public void dispose() {
        container.setPlay(false);
    }
}
