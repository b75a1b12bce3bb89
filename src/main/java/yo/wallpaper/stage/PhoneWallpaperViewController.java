/*
 * Lays out the phone wallpaper. A full-width inspector sits below the status bar, with the scene
 * layer under it and the location label centered on screen. Once the stage has a non-zero size,
 * the method applies the top cover, vertical shift with its landscape mask, dark glass cover and
 * debug overlay. The shift value feeds both the stage model's screen top and the animated
 * container offset. Layout ends by flushing the deferrer and requesting a GL render.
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
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

public class PhoneWallpaperViewController extends BaseWallpaperViewController {
    private PhoneInspectorHolder inspectorHolder;

    public PhoneWallpaperViewController(Wallpaper.WallpaperEngine wallpaper) {
        super(wallpaper);
    }

    /**
     * Returns -1 when shift is off, though doLayout only calls it when shift is on. An unset shift
     * pixel value becomes the density truncated to an int; for example, density 2.75 gives 2. That
     * default drops to 0 while the stage is unsized, but a stored pixel value is returned as is.
     */
    private int computeTopOffset() {
        boolean shiftEnabled = WallpaperSettings.isShiftEnabled();
        int topOffset = -1;
        if (shiftEnabled) {
            topOffset = WallpaperSettings.getShiftPx();
            if (topOffset == -1) {
                float density = DisplayDensity.getInstance().getDensity();
                float productDensity = density * 1f;
                topOffset = (int) productDensity;
                if(!getStage().isSized()) {
                    topOffset = 0;
                }
            }
        }
        return topOffset;
    }

    @Override
    protected void createContent() {
        this.inspectorHolder = new PhoneInspectorHolder(wallpaper.getModel());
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

        // The value 2.5 × density serves as both the side margin and the gap below the inspector.
        float top = 2.5f * density;
        float statusBarBottom = this.statusBarHeight;
        float minSpaceTop = statusBarBottom + top;

        float minimalTempControlTopOffset = 0.5625f * 100;
        minimalTempControlTopOffset = minimalTempControlTopOffset * density;
        // Example at density 2 with a 48-pixel status bar: 48 + 5 + 112.5 gives an inspector top
        // of 165.5, floored to 165 when placed.
        float minimalTempControlTop = minSpaceTop + minimalTempControlTopOffset;
        float inspectorTop = minimalTempControlTop;

        boolean isInspectorVisible = InspectorSettings.isInspectorVisible();
        PhoneInspector inspector = inspectorHolder.getInspector();

        if (isInspectorVisible && inspector == null) {
            inspector = inspectorHolder.createInspector();
            overlayLayer.addChild(inspector);
        }
        if (inspector != null) {
            inspector.setVisible(isInspectorVisible);
        }

        if (isInspectorVisible) {
            float inspectorLeft = top;
            inspector.setX(inspectorLeft);
            inspector.setY((float) Math.floor(inspectorTop));
            // The inspector spans the width minus a margin on each side. Its width is set before
            // validate so its height is computed for that width.
            float inspectorWidth = getWidth() - top * 2;
            inspector.setWidth(inspectorWidth);
            inspector.validate();

            float inspectorHeight = inspector.getHeight();
            // The scene layer starts one margin below the inspector's bottom edge.
            inspectorTop = inspectorTop + inspectorHeight + top;
        }

        LandscapePanel sceneLayer = this.sceneLayer;
        if (sceneLayer != null) {
            float sceneLayerWidth = sceneLayer.getWidth();
            sceneLayer.setX((int) (getWidth() / 2 - sceneLayerWidth / 2));
            sceneLayer.setY(inspectorTop);
        }

        LocationLabel locationLabel= this.locationLabel;
        if (locationLabel.isVisible()) {
            locationLabel.validate();
            float locationLabelWidth = locationLabel.getWidth();
            locationLabel.setX((float) Math.floor(getWidth() / 2 - locationLabelWidth / 2));
            float locationLabelHeight = locationLabel.getHeight();
            locationLabel.setY((float) Math.floor(getHeight() / 2 - locationLabelHeight / 2));
        }

        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();

        // An unsized stage logs and returns early, so covers, shift and overlay stay unchanged
        // until a later layout with real dimensions.
        if (stageWidth == 0 || stageHeight == 0) {
            DebugLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }

        // The top cover is shown only with the dark status bar option on and dark glass off.
        boolean hasTopCover = WallpaperSettings.isDarkStatusBarBackground() && (!WallpaperSettings.isDarkGlass());
        BasicFadeRenderer topCover = getTopCover();
        DisplayUtil.nest(this, topCover, hasTopCover);
        if (hasTopCover) {
            ColorMatrix.setOffsetRgb(topCover.requestColorTransform(), 0, 1);
            topCover.applyColorTransform();
            float topCoverHeight = 82 * density;
            topCover.setSize(stageWidth, (int) topCoverHeight);
        }

        Landscape landscape = this.stage.getLandscapeOrNull();
        // Besides shift being on and the landscape not being sky or ocean, a shift here also
        // requires a sized stage.
        boolean hasVirtualSceneKeeper = WallpaperSettings.isShiftEnabled() && (getStage().isSized()) && !isSkyOrOcean(landscape);
        this.topOffset = 0;
        if (hasVirtualSceneKeeper) {
            this.topOffset = computeTopOffset();
        }
        // The stage model's screen top equals the offset, while the container moves up by the same
        // amount. Paused keeps it at 0.
        float stageTopY = this.topOffset;
		this.stage.getModel().setScreenTopY(stageTopY);

		animateOffset(this.paused ? 0 : -this.topOffset);

		Container stageView = stageHolder.view.stage;

		stageView.setSize(stageWidth, stageHeight);

		DisplayUtil.nest(this.stageContainer, this.landscapeMask, hasVirtualSceneKeeper);
		if (hasVirtualSceneKeeper) {
			this.landscapeMask.setX(0);
			// The mask sits at the bottom edge of the stage view, with height equal to the offset.
			// Its visible height is the view height minus the offset.
			this.landscapeMask.setY(stageView.getHeight());
			this.landscapeMask.setSize(this.getWidth(), this.topOffset);
			this.landscapeMask.setVisibleHeight(stageView.getHeight() - this.topOffset);
		}

		boolean hasDarkGlassCover = WallpaperSettings.isDarkGlass() && (!this.paused);

		if (hasDarkGlassCover) {
			ColoredQuad cover = this.getDarkGlassCover();
			cover.setSize(stageWidth, stageHeight);
			this.updateCoverAlpha(this.darkGlassCover);
		}
		// In this controller the dark glass cover is nested directly in the controller rather than
		// the stage container, so the vertical shift does not move it.
		DisplayUtil.nest(this, this.darkGlassCover, hasDarkGlassCover);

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
			statusBarOverlay.setY((int) (stageHeight / 2.0f));
		}
		// Flushing deferred work before requestRender ensures the next GL frame reflects this
		// layout.
		ControllerRegistry.getController().getDeferrer().flush();
		wallpaper.glSurfaceView.requestRender();
	}
}
