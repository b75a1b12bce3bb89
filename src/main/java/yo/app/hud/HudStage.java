package yo.app.hud;

import rs.lib.mp.theme.ThemeBase;
import yo.app.AppController;
import yo.host.skin.HostStage;
import yo.lib.gl.stage.YoStage;

/**
 * The landscape stage of the main screen: the YoStage over the app's moment, drawn by the stage
 * view's renderer with the app's sounds. HostStage readies it when the loads are done and counts
 * its pauses.
 */
public class HudStage extends HostStage {
    private final AppController app;

    public HudStage(AppController app) {
        this.app = app;
    }

    @Override
    protected YoStage createStage() {
        YoStage stage = new YoStage(app.getModel().getMomentModel(), app.getStageView().getRenderer(), app.getSoundManager());
        stage.name = "YoStage App";
        stage.activityContext = app.getContext();
        stage.getModel().appRole = app.getRole();
        return stage;
    }

    /**
     * The loads are done, so the skin made at the end of the UI preload is there: the landscapes
     * that attach from now on read its fonts from the stage.
     */
    @Override
    public void prepareStage() {
        ThemeBase skin = app.getStageView().getRootView().getDisplayController().getTheme();
        stage.smallFontStyle = skin.getSmallFontStyle();
        stage.mediumFontStyle = skin.getMediumFontStyle();
        super.prepareStage();
    }
}
