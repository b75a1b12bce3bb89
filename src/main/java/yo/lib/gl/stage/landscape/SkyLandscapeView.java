/*
 * Adapts the generic landscape view into a sky-only stage: doInit adds a classic sky part and a
 * land part, and doLayout and doReflectTransform size the sky model to the landscape viewport. A
 * viewport width or height of -1 marks a size not yet known, and layout stops there. doLayout also
 * sets the sky scale from the device density before laying out, so layoutSky divides by the
 * current scale.
 */
package yo.lib.gl.stage.landscape;

import app.core.DeviceProfile;

import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.model.SkyModel;

public final class SkyLandscapeView extends LandscapeView {
    public SkyLandscapeView(Landscape landscape) {
        super(landscape);
    }

    /**
     * Sizes the sky model in unscaled units, so the scaled result fills the viewport. For example,
     * a viewport width of 1080 with scale 2 gives a model width of 540, which also sets the sun
     * azimuth width.
     */
    private final void layoutSky() {
        ClassicSkyPart classicSkyPart = this.skyPart;
        if (classicSkyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float viewportWidth = getLandscape().getViewportWidth();
        float viewportHeight = getLandscape().getViewportHeight();
        if (viewportWidth == -1.0f || viewportHeight == -1.0f) {
            return;
        }
        float horizonLevel = getInfo().getManifest().getHorizonLevel();
        // A horizon level of -1 means the manifest sets none, so the sky keeps the full viewport
        // height.
        if (horizonLevel != -1.0f) {
            viewportHeight = horizonLevel;
        }
        Sky skyView = classicSkyPart.getSkyView();
        SkyModel skyModel = skyView.getModel();
        if (skyModel == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float scale = skyModel.getScale();
        skyModel.setLocation(0.0f, 0.0f);
        float scaledWidth = viewportWidth / scale;
        skyModel.setSize(scaledWidth, viewportHeight / scale);
        skyModel.setSunAzimuthWidth(scaledWidth);
    }

    @Override // yo.lib.gl.stage.landscape.LandscapeView
    protected void doInit() {
        addSkyPart(new ClassicSkyPart("sky"));
        addLandPart(new LandPart("land"));
    }

    @Override // yo.lib.gl.stage.landscape.LandscapeView
    protected void doLayout() {
        ClassicSkyPart classicSkyPart = this.skyPart;
        if (classicSkyPart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Leanback devices keep their existing scale. Otherwise the scale is dpi/160 times 1.2, so
        // 320 dpi gives 2.4.
        if (!DeviceProfile.isLeanback) {
            Sky skyView = classicSkyPart.getSkyView();
            skyView.getModel().setScale(((DeviceProfile.dpi / 160.0f) * 1.2f));
        }
        float viewportWidth = getLandscape().getViewportWidth();
        float viewportHeight = getLandscape().getViewportHeight();
        if (viewportWidth == -1.0f || viewportHeight == -1.0f) {
            return;
        }
        // Hidden content skips both the sky layout and the resize.
        if (!getLandscape().isContentVisible()) {
            return;
        }
        layoutSky();
        float landscapeWidth = getLandscape().getWidth();
        boolean sizeChanged = landscapeWidth != viewportWidth || getLandscape().getHeight() != viewportHeight;
        // Resizes only when the size differs, which avoids repeated layout work on unchanged
        // dimensions.
        if (sizeChanged) {
            setSize(viewportWidth, viewportHeight);
        }
    }

    @Override // yo.lib.gl.stage.landscape.LandscapeView
    protected void doReflectTransform() {
        layoutSky();
    }

    @Override // yo.lib.gl.stage.landscape.LandscapeView
    protected float doFindShinerOcclusion(float z, float stageDirection, float fromCameraDirection) {
        // Returns a constant 1 and ignores all three arguments.
        return 1.0f;
    }
}
