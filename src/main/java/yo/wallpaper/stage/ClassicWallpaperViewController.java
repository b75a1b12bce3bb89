/*
 * Lays out the classic wallpaper. The inspector is right-aligned near the top, with the scene
 * layer centered beneath it and the location label centered on screen. Once the stage has a
 * non-zero size, the method applies the top cover, vertical shift with its landscape mask, dark
 * glass cover and debug overlay. The shift value feeds both the stage model's screen top and the
 * animated container offset. Layout ends by flushing the deferrer and requesting a GL render.
 */
package yo.wallpaper.stage;

import app.core.DebugLog;
import app.gl.ColoredQuad;
import app.host.DisplayDensity;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.Container;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.display.Stage;
import rs.lib.mp.theme.ViewHost;
import yo.app.hud.DebugStatsView;
import yo.app.header.LandscapePanel;
import yo.host.options.DebugSettings;
import yo.host.skin.BasicFadeRenderer;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

public class ClassicWallpaperViewController extends BaseWallpaperViewController {
    private ClassicInspectorHolder inspectorHolder;

    public ClassicWallpaperViewController(Wallpaper.WallpaperEngine wallpaper) {
        super(wallpaper);
    }

    /**
     * Returns -1 when shift is off, though doLayout only calls it when shift is on. An unset shift
     * pixel value becomes density × 0.75, truncated; for example, density 3 gives 2. Paused forces
     * 0.
     */
    private int computeTopOffset() {
        boolean shiftEnabled = WallpaperSettings.isShiftEnabled();
        int topOffset = -1;
        if (shiftEnabled) {
            topOffset = WallpaperSettings.getShiftPx();
            if (topOffset == -1) {
                float density = DisplayDensity.getInstance().getDensity();
                float productDensity = density * 0.75f;
                topOffset = (int) productDensity;
            }
        }
        if (this.paused) {
            topOffset = 0;
        }
        return topOffset;
    }

    @Override
    protected void createContent() {
        this.inspectorHolder = new ClassicInspectorHolder(wallpaper.getModel());
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.inspectorHolder != null) {
            this.inspectorHolder = null;
        }

        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // Layout is skipped until createContent has created the holder.
        if (this.inspectorHolder == null) return;
        ViewHolder stageHolder = this.wallpaper.getStageHolder();
        Stage stage = stageHolder.getModel();
        ViewHost controller = stage.getDisplayController();
        float density = controller.scale;

        // Example at density 2: the inspector top is 180, so an inspector 100 tall pushes the
        // scene layer to 180 + 100 + 5 = 285.
        float top = 90 * density;

        float right = 10 * density;
        float spaceBelowInspector = 2.5f * density;
        float inspectorTop = top;

        boolean isInspectorVisible = InspectorSettings.isInspectorVisible();
        ClassicInspector inspector = inspectorHolder.getInspector();
        // The inspector is built only when it first needs to be shown, and afterwards just toggled
        // visible.
        if (isInspectorVisible && inspector == null) {
            inspector = inspectorHolder.createInspector();
            overlayLayer.addChild(inspector);
        }
        if (inspector != null) {
            inspector.setVisible(isInspectorVisible);
        }

        if (isInspectorVisible) {
            inspector.validate();
            float inspectorWidth = inspector.getWidth();
            // Right-aligns the inspector with a margin of 10 × density, floored to whole pixels.
            float inspectorX = getWidth() - right - inspectorWidth;
            float inspectorY = inspectorTop;
            inspector.setX((float) Math.floor(inspectorX));
            inspector.setY((float) Math.floor(inspectorY));

            float inspectorHeight = inspector.getHeight();
            inspectorTop += inspectorHeight + spaceBelowInspector;
        }

        LandscapePanel sceneLayer = this.sceneLayer;
        if (sceneLayer != null) {
            sceneLayer.validate();
            float sceneLayerWidth = sceneLayer.getWidth();
            float x = (int) (getWidth() / 2 - sceneLayerWidth / 2);
            float y = inspectorTop;
            sceneLayer.setX(x);
            sceneLayer.setY(y);
        }

        LocationLabel locationLabel = this.locationLabel;
        if (locationLabel.isVisible()) {
            locationLabel.validate();
            float locationLabelWidth = locationLabel.getWidth();
            float x = (float) Math.floor(getWidth() / 2 - locationLabelWidth / 2);
            float y = (float) Math.floor(getHeight() / 2 - locationLabel.getHeight() / 2);
            locationLabel.setX(x);
            locationLabel.setY(y);
        }

        ViewHolder holder = this.wallpaper.getStageHolder();

        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();

        // An unsized stage logs and returns early, so covers, shift and overlay stay unchanged
        // until a later layout with real dimensions.
        if (stageWidth == 0 || stageHeight == 0) {
            DebugLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }

        // The top cover is shown only with the dark status bar option on and dark glass off.
        boolean hasTopCover = WallpaperSettings.isDarkStatusBarBackground() && !WallpaperSettings.isDarkGlass();

        BasicFadeRenderer topCover = getTopCover();
        DisplayUtil.nest(this, topCover, hasTopCover);
        if (hasTopCover) {
            ColorMatrix.setOffsetRgb(topCover.requestColorTransform(), 0, 1);
            topCover.applyColorTransform();
            float topCoverHeight = 82 * density;
            topCover.setSize(stageWidth, (int) topCoverHeight);
        }

        Container stageView = holder.view.stage;

        stageView.setSize(stageWidth, stageHeight);

        Landscape landscape = this.stage.getLandscapeOrNull();
        // No shift is applied for the sky and ocean landscapes, or when shift is disabled.
        boolean hasVirtualSceneKeeper = WallpaperSettings.isShiftEnabled() && !isSkyOrOcean(landscape);

        this.topOffset = 0;
        if (hasVirtualSceneKeeper) {
            this.topOffset = computeTopOffset();
        }
        // The stage model's screen top equals the offset, while the container moves up by the same
        // amount. Paused keeps it at 0.
        float stageTopY = this.topOffset;
		this.stage.getModel().setScreenTopY(stageTopY);

		animateOffset(this.paused ? 0 : -this.topOffset);

		DisplayUtil.nest(this.stageContainer, this.landscapeMask, hasVirtualSceneKeeper);
		if (hasVirtualSceneKeeper) {
			this.landscapeMask.setX(0);
			// The mask sits at the bottom edge of the stage view, with height equal to the offset.
			// Its visible height is the view height minus the offset.
			this.landscapeMask.setY(stageView.getHeight());
			this.landscapeMask.setSize(this.getWidth(),this.topOffset);
			this.landscapeMask.setVisibleHeight(stageView.getHeight() - this.topOffset);
		}

		boolean hasDarkGlassCover = WallpaperSettings.isDarkGlass() && !this.paused;

		if (hasDarkGlassCover) {
			ColoredQuad shape = this.getDarkGlassCover();
			shape.setSize(stageWidth, stageHeight);
			this.updateCoverAlpha(shape);
		}
		// In this controller the dark glass cover lives in the stage container, so it moves with
		// the vertical shift.
		DisplayUtil.nest(this.stageContainer, this.darkGlassCover, hasDarkGlassCover);

		boolean isStatusBarOverlayVisible = DebugSettings.isNanoMonitorEnabled();
		DebugStatsView statusBarOverlay = this.statusBarOverlay;
		// The debug overlay is added on first enable and then only toggled visible. When shown, it
		// sits at half the stage height.
		if (isStatusBarOverlayVisible && statusBarOverlay.parent == null) {
			this.addChild(statusBarOverlay);
		}
		statusBarOverlay.setVisible(isStatusBarOverlayVisible);
		if (isStatusBarOverlayVisible) {
			statusBarOverlay.validate();
			statusBarOverlay.setX(0);
			statusBarOverlay.setY((int) (stageHeight / 2));
		}
		// Flushing deferred work before requestRender ensures the next GL frame reflects this
		// layout.
		ControllerRegistry.getController().getDeferrer().flush();
		wallpaper.glSurfaceView.requestRender();
	}


}
