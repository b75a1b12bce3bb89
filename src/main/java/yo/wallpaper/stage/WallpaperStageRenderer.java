/*
 * Builds the wallpaper's YoStage from the engine's moment model, GL renderer and sound controller,
 * and routes horizontal pan offsets into the stage's landscape view. createStage stores the stage
 * in the inherited field that setXOffset and updateParallax later read. updateOffset pulls the
 * engine's current x offset and passes it to setXOffset. setXOffset requests a render whenever a
 * landscape exists.
 */
package yo.wallpaper.stage;

import app.core.DeviceProfile;
import app.gl.GlRenderer;

import yo.host.skin.StageRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WallpaperStageRenderer extends StageRenderer {
    private Wallpaper.WallpaperEngine wallpaper;

    public WallpaperStageRenderer(Wallpaper.WallpaperEngine wallpaper) {
        this.wallpaper = wallpaper;
    }

    @Override
    protected YoStage createStage() {
        GlRenderer glRenderer = (GlRenderer) wallpaper.glSurfaceView.renderer;
        YoStage stage = new YoStage(wallpaper.getModel().getMomentModel(), glRenderer, wallpaper.getSoundController());
        stage.name = "YoStage Wallpaper";
        stage.getModel().name = "YoStage Wallpaper";
        stage.getModel().clipDir = "clip";
        stage.getModel().appRole = 4;
        // Parallax starts off on leanback devices; updateParallax later replaces this value with
        // the user's parallax setting.
        stage.setParallaxEnabled(!DeviceProfile.isLeanback);
        // The initial offset is taken from the engine before the stage field is assigned.
        setInitialOffset(wallpaper.getOffsetX());
        this.stage = stage;
        return stage;
    }

    @Override
    protected void updateOffset() {
        float xOffset = wallpaper.getOffsetX();
        setXOffset(xOffset);
    }

    @Override
    protected void updateParallax() {
        stage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
    }

    /**
     * Returns without rendering while the stage or its landscape is missing. The centered setting
     * forces a pan ratio of 0.5, whatever value is passed. The ratio is applied only once the
     * landscape is initialised, but a render is requested either way.
     */
    public void setXOffset(float value) {
        if (stage == null) return;

        Landscape landscape = stage.getLandscapeOrNull();
        if (landscape == null) return;
        if (WallpaperSettings.isCentered()) {
            value = 0.5f;
        }

        if (landscape.isInitialised()) {
            landscape.getView().setXPanRatio(value);
        }

        wallpaper.glSurfaceView.requestRender();

    }
}
