/*
 * Shared base for the wallpaper's on-screen controllers. The stage is wrapped in a container whose
 * y offset can be animated, with an overlay layer for the location label, scene layer and
 * inspector. The stage field must be set before initialize, which wires listeners, builds overlays
 * and then calls the subclass's createContent. Visibility, resize and pause changes call
 * invalidate so the subclass's doLayout recomputes positions. Dark glass, top cover and bottom
 * cover quads are created lazily and shared with subclasses.
 */
package yo.wallpaper.stage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.animator.PropertyAnimator;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.Container;
import rs.lib.gl.button.Control;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.MathUtil;

import app.core.SystemContext;
import app.gl.ColoredQuad;
import app.core.gl.LandscapeMask;
import app.core.util.ScreenUtil;

import yo.app.hud.DebugStatsView;
import yo.app.header.LandscapePanel;
import yo.host.skin.BasicFadeRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.wallpaper.Wallpaper;

public abstract class BaseWallpaperViewController extends Container {
	public YoStage stage;
	protected LandscapePanel sceneLayer;
	protected LocationLabel locationLabel;
	protected BasicFadeRenderer topCover;
	protected ColoredQuad darkGlassCover;
	protected ColoredQuad bottomCover;
	protected Control overlayLayer;
	protected LandscapeMask landscapeMask;
	protected boolean paused;
	private boolean active;
	protected DisplayObjectContainer stageContainer;
	protected int statusBarHeight;
	private PropertyAnimator animator;
	private float verticalOffset = 0;
	protected DebugStatsView statusBarOverlay;
	protected int topOffset = 0;
	/**
	 * On stage model changes, re-derives the dark glass alpha from sun altitude, but only once
	 * that cover has been created.
	 */
	private EventListener modelListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (darkGlassCover != null) {
				updateCoverAlpha(darkGlassCover);
			}
		}
	};
	private EventListener visibleListener = event -> {
		invalidate();
	};
	private EventListener resizeListener = event -> {
		invalidate();
	};
	protected Wallpaper.WallpaperEngine wallpaper;

	public BaseWallpaperViewController(Wallpaper.WallpaperEngine wallpaper) {
		this.wallpaper = wallpaper;

		// Two vertices are fully transparent and two opaque black, so the quad fades from clear to
		// black.
		this.bottomCover = new ColoredQuad();
		this.bottomCover.name = "bottom_cover";
		int alpha = 0;
		this.bottomCover.setVertexColor24(0, alpha); //invisible
		this.bottomCover.setVertexColor24(1, alpha); //invisible
		this.bottomCover.setVertexColor24(2, 0xff000000); //opaque
		this.bottomCover.setVertexColor24(3, 0xff000000); //opaque

		this.stageContainer = new DisplayObjectContainer();
		addChild(stageContainer);

	}

	private Unit ensureNotDisposed()	{
		if (isDisposed()) return null;
        return null;
    }

    public Wallpaper.WallpaperEngine getWallpaper() {
		return wallpaper;
	}

	/**
	 * Requires stage to be set. The action posted to the system controller calls handleDispose on
	 * this controller. The status bar height is read once here and later used by phone layout.
	 */
	public void initialize() {
		YoStageModel model = this.stage.getModel();
		statusBarOverlay = new DebugStatsView(model);

		SystemContext context = SystemContext.requireInstance();
		context.controller.post(new ViewControllerAction(this));
		this.statusBarHeight = ScreenUtil.getStatusBarHeight(SystemContext.requireInstance().getContext());

		this.stageContainer.addChild(this.stage);

		overlayLayer = new Control();
		addChild(overlayLayer);
		locationLabel = new LocationLabel(this);

		DisplayUtil.nest(overlayLayer, locationLabel, true);

		this.landscapeMask = new LandscapeMask();
		// The mask attaches to the landscape container; subclasses nest it into the stage
		// container only when a vertical shift is active.
		this.landscapeMask.attach(this.stage.getLandscapeContainer());

		//scene
		sceneLayer = new WallpaperStageLayer(this.stage);
		overlayLayer.addChild(sceneLayer);
		sceneLayer.onVisibleChange.addListener(this.visibleListener);
		sceneLayer.onResize.addListener(resizeListener);
		this.stage.getModel().onChange.addListener(modelListener);

		// createContent runs after listeners are in place, and the deferrer is flushed so queued
		// work completes before the first layout.
		createContent();
		getThreadController().getDeferrer().flush();
	}

	protected abstract void createContent();

	@Override
	protected void doBeforeChildrenDispose () {
		if (sceneLayer != null) {
			sceneLayer.onVisibleChange.removeListener(this.visibleListener);
			sceneLayer.onResize.removeListener(this.resizeListener);
		}

		YoStageModel model = this.stage.getModel();
		if (model.onChange.hasListener(this.modelListener)) {
			model.onChange.removeListener(this.modelListener);
		}

		SystemContext context = SystemContext.requireInstance();
		context.controller.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				return null;
			}
		});

	}

	protected ColoredQuad getDarkGlassCover() {
		// Created on first use. Alpha 96 in the top byte gives the same translucent black on all
		// four vertices (0x60000000).
		if (this.darkGlassCover == null) {
			this.darkGlassCover = new ColoredQuad();
			this.darkGlassCover.name = "darkGlass";
			int alpha = 96;
			int color = alpha << 24;
			this.darkGlassCover.setVertexColor24(0, color);
			this.darkGlassCover.setVertexColor24(1, color);
			this.darkGlassCover.setVertexColor24(2, color);
			this.darkGlassCover.setVertexColor24(3, color);
		}
		return this.darkGlassCover;
	}

	protected BasicFadeRenderer getTopCover() {
		if (this.topCover == null) {
			this.topCover = new BasicFadeRenderer();
			this.topCover.name = "top_cover";
		}
		return this.topCover;
	}

	/**
	 * Repeated values are ignored; a change triggers a relayout.
	 */
	public void setPaused(boolean value) {
		if (this.paused == value) return;
		this.paused = value;
		invalidate();
	}

	/**
	 * The first call only creates the animator and places the container at the value directly.
	 * Later calls animate to the new target over a 250 duration, cancelling any run in progress
	 * first.
	 */
	protected void animateOffset(float value) {
		if (this.verticalOffset == value) return;
		this.verticalOffset = value;
		if (this.animator == null) {
			this.animator = PropertyAnimator.create(this.stageContainer, "y");
			PropertyAnimator animator = this.animator;
			animator.setDuration(250);
			this.stageContainer.setY(value);
			return;
		}
		this.animator.setTargetValue(value);
		if (this.animator.isRunning()) {
			this.animator.cancel();
		}
		this.animator.start();
	}

	public void setActive (boolean value) {
		if (this.active == value) return;
		this.active = value;
		invalidate();
	}

	protected boolean isSkyOrOcean(Landscape landscape) {
		// A null landscape counts as neither. Otherwise the landscape id is compared against two
		// fixed ids.
		if (landscape == null) return false;
		String id = landscape.info.getId();
		return "com.yowindow.sky".equals(id) || "com.yowindow.ocean".equals(id);
	}

	/**
	 * Linearly maps sun altitude from the range 3..5 to alpha 0..1. For example, altitude 4 gives
	 * alpha 0.5.
	 */
	protected void updateCoverAlpha(ColoredQuad darkGlassCover) {
		float minAlpha = 0;
		float maxAlpha = 1;
		float elevation = (float) this.stage.getModel().getAstro().sunMoonState.sunPosition.altitude;
		float start = 3;
		float end = 5;
		float alpha = MathUtil.mapRange(elevation, start, end, minAlpha,maxAlpha);
		darkGlassCover.setAlpha(alpha);
	}

    public Unit handleDispose() {
        ensureNotDisposed();
        return null;
    }
}
