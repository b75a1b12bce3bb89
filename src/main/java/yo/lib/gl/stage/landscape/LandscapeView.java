/*
 * Positions a landscape's land and sky parts on screen and manages their pan, zoom and parallax.
 * Each layout recomputes a default transform from the manifest's orientation info and the
 * viewport. A user transform, created lazily as a copy of the default, takes precedence over it.
 * Pan, zoom and assign calls clamp the user transform with fitPan, then doReflectTransform moves
 * the land and lays out the sky again. Animations blend a start copy into an end copy on each
 * stage tick, and a direct pan or zoom cancels a running animation by jumping to its end. Parallax
 * rotation sets a shift vector that deepReflectParallax pushes down the part tree, scaled per part
 * by a distance factor.
 */
package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

import app.core.DeviceProfile;
import app.event.Signal;
import app.gl.PointF2;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Landscape view holding the land and sky parts, their pan, zoom and parallax.
 */
public class LandscapeView extends LandscapePart {
	/**
	 * Dispatched by setSize, and only when the width or height differs from the stored value
	 * according to MathUtil.isEqual.
	 */
	public Signal<Event> onResize = new Signal<>();
	/**
	 * Dispatched after every reflectParallax on this view, including each one triggered through
	 * deepReflectParallax.
	 */
	public Signal<Event> onParallaxChange = new Signal<>();
	/**
	 * Set by addLandPart; most layout, pan and occlusion methods throw IllegalStateException while
	 * it is null.
	 */
	public LandPart land;
	/**
	 * Set by addSkyPart; getSkyModel reaches the sky model through this part.
	 */
	public ClassicSkyPart skyPart;
	/**
	 * Transform computed from the current orientation and viewport.
	 * It is used while no user transform is set.
	 */
	public LandscapeTransform defaultTransform;
	/**
	 * Null until requestUserTransform copies the default transform. doLayout resets it on each
	 * orientation change and may restore a stored per-orientation transform.
	 */
	private LandscapeTransform userTransform;
	/**
	 * Source of the manifest and the per-orientation info; it is fixed at construction.
	 */
	private final LandscapeViewInfo info;

	/**
	 * Used to test whether a land point is covered. If null, no point is covered.
	 */
	private SkyLine skyLine;
	/**
	 * Created and added once, on the first doAfterAttach; later attaches reuse it.
	 */
	private SunGlowBoxPart sunGlowPart;
	private boolean ownParallaxAnimation;
	/**
	 * Set to 0 on attach, so the next doLayout always sees a change. After that it is 1 when the
	 * viewport is narrower than tall, else 2.
	 */
	private int orientation;
	/**
	 * When false, layout scales the land to cover the viewport and never sizes the sky model.
	 */
	private boolean wantSky = true;
	/**
	 * Starts as NaN and changes only through setSize; doLayout sets it to the scaled land width.
	 */
	private float _width = Float.NaN;
	private float _height = Float.NaN;
	/**
	 * Multiplies manifest coordinates (pivot, horizon level, pan limits) and the parallax radius
	 * before they are combined with land pixel sizes.
	 */
	private float vectorScale = 1.3333334F;
	private float pixelsPerMeter = 1;
	/**
	 * Largest parallax shift per axis, in units that are multiplied by vectorScale. Pan limits
	 * keep this much margin on each side so the shifted land never exposes an edge.
	 * setParallaxRotation scales it by the sine of each angle.
	 */
	private final Point2 landParallaxRadiusVector = new Point2(40, 10);
	/**
	 * Null until the first setParallaxRotation; while null, projectShiftAtDistance yields a zero
	 * shift.
	 */
	private Point2 landParallaxVector;
	/**
	 * Start and end states of the transform animation
	 */
	private final LandscapeTransform startAnimationTransform = new LandscapeTransform();
	/**
	 * Also the state copied into the user transform when an animation is cancelled.
	 */
	private final LandscapeTransform endAnimationTransform = new LandscapeTransform();
	/**
	 * Runs from 0 to 1 and grows each tick by deltaMs times transformAnimationSpeed.
	 */
	private float transformAnimationPhase;
	private final TimeInterpolator transformInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Phase gained per millisecond; the default 0.001 makes a full animation last 1000 ms of
	 * ticker time.
	 */
	private float transformAnimationSpeed = 0.001F;
	/**
	 * True from animateTransform until finishTransformAnimation; onStageTick is registered on the
	 * ticker exactly while this is true.
	 */
	private boolean isTransformAnimating;
	private boolean isReadyToTransform = true;
	/**
	 * NaN disables the ratio. Otherwise pan.x = (0.5 - ratio) * 2 * radius: ratio 0 gives +radius,
	 * 0.5 centres the land, and 1 gives -radius.
	 */
	private float xPanRatio = Float.NaN;
	private float parallaxFocalLength = 1;
	private float parallaxDistanceToLand = 500;
	/**
	 * Uses the landscape's default view info; defaultInfo throws if landscape.info is null.
	 */
	public LandscapeView(Landscape landscape) {
		this(landscape, defaultInfo(landscape));
	}

	public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape, null);
		this.info = info;
	}

	/**
	 * Jumps straight to the end state instead of leaving a half-blended transform. When no
	 * animation runs, it only records an exception and returns. It does not reflect the transform,
	 * so the calling methods apply it themselves.
	 */
	private final void cancelTransformAnimation() {
		if (!this.isTransformAnimating) {
			Crashlytics.Companion.recordException(new IllegalStateException("Animation is not in progress"));
			return;
		}
		requestUserTransform().assign(this.endAnimationTransform);
		finishTransformAnimation();
	}

	/**
	 * Returns the largest horizontal pan for the given scale.
	 */
	private final float computeXPanRadius(float scale) {
		// Returns the room the scaled land has beyond the viewport on each side, less the parallax
		// margin when parallax is on. Example: land 2000 px wide, scale 1, viewport 1000 gives
		// (2000 - 1000) / 2 = 500; with parallax, radius x 40 and vectorScale 1.3333 it gives 500
		// - 53.3 = 446.7. The result is never below 0.
		int viewportWidth = getLandscape().getViewportWidth();
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// When the land width is unknown, the full viewport width serves as the radius.
		if (landPart.getWidth() == -1) {
			return viewportWidth;
		}
		float f = viewportWidth;
		float radius = ((landPart.getWidth() != -1 ? landPart.getWidth() * scale : f) - f) / 2;
		return Math.max(0.0F, getYostage().isParallaxEnabled() ? radius - (this.landParallaxRadiusVector.x * getVectorScale() * scale) : radius);
	}

	/**
	 * Walks the part tree and stops at the first part that has a display object and no descendant
	 * that sets its own parallax; that part reflects parallax for its whole subtree. Otherwise the
	 * walk descends into the children. Null parts are ignored.
	 */
	private final void deepReflectParallax(LandscapePart landPart) {
		if (landPart == null) {
			return;
		}
		if (!landPart.isParallaxSetInDescendant() && landPart.dob != null) {
			landPart.reflectParallax();
			return;
		}
		ArrayList<LandscapePart> arrayList = landPart.children;
		int size = arrayList.size();
		for (int i = 0; i < size; i++) {
			LandscapePart landscapeToProcess = arrayList.get(i);
			deepReflectParallax(landscapeToProcess);
		}
	}

	/**
	 * Removes the tick listener but leaves the user transform as it currently is.
	 */
	private final void finishTransformAnimation() {
		this.isTransformAnimating = false;
		getStageModel().ticker.onTick.removeListener(this.onStageTick);
	}

	/**
	 * Clamps the transform's pan in place: x to ±computeXPanRadius, y to a lower bound and then an
	 * upper bound. If the lower bound exceeds the upper one, the upper bound wins because it is
	 * applied last.
	 */
	private final void fitPan(LandscapeTransform transform) {
		float scale = transform.scale;
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		float height = landPart.getHeight() * scale;
		LandscapeManifest manifest = this.info.getLandscapeInfo().getManifest();
		if (manifest == null) {
			throw new IllegalStateException("Required value was null.");
		}
		LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(this.orientation);
		float computeXPanRadius = computeXPanRadius(scale);
		if (transform.getPan().x < (-computeXPanRadius)) {
			transform.getPan().x = -computeXPanRadius;
		} else if (transform.getPan().x > computeXPanRadius) {
			transform.getPan().x = computeXPanRadius;
		}
		float yMinPan = 0.0F;
		// A manifest minimum only counts for "plugin" manifests that have info for the current
		// orientation and a non-NaN value. It is in manifest units, so it is scaled by vectorScale
		// and the zoom.
		if ("plugin".equals(manifest.getType()) && orientationInfo != null && !Float.isNaN(manifest.getYMinPan())) {
			yMinPan = manifest.getYMinPan() * getVectorScale() * scale;
		}
		// With parallax on, the land must be raised at least by the vertical parallax margin so
		// the shift cannot expose its bottom edge.
		if (getYostage().isParallaxEnabled()) {
			yMinPan += this.landParallaxRadiusVector.y * getVectorScale() * scale;
		}
		if (transform.getPan().y < yMinPan) {
			transform.getPan().y = yMinPan;
		}
		// Without orientation info the upper bound stays the full scaled land height. Otherwise
		// the manifest yMaxPan is used when set. Failing that, isPanDownAllowed keeps the full
		// height, and if it is false the pan stops where the pivot meets the viewport bottom.
		if (orientationInfo != null) {
			height = (Float.isNaN(manifest.getYMaxPan()) ?
					manifest.isPanDownAllowed ? height : (landPart.getHeight() - (orientationInfo.getPivot().y * getVectorScale())) * scale :
					(manifest.getYMaxPan() * getVectorScale()) * scale);
		}
		if (transform.getPan().y > height) {
			transform.getPan().y = height;
		}
	}

	/**
	 * Calculates default transform based on orientation info and screen sizes.
	 */
	private final LandscapeTransform layoutDefaultTransform(int orientationIndex) {
		// The result is written into the same defaultTransform object on every call, so any held
		// reference to it stays current.
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		int width = landPart.getWidth();
		int height = landPart.getHeight();
		boolean hasSize = width != -1 && height != -1;
		if (!hasSize) {
			throw new IllegalStateException("landWidth or landHeight is -1");
		}
		float vectorScale = getVectorScale();
		if (this.defaultTransform == null) {
			this.defaultTransform = new LandscapeTransform();
		}
		LandscapeTransform landscapeTransform = this.defaultTransform;
		if (landscapeTransform == null) {
			throw new IllegalStateException("Required value was null.");
		}
		if (!wantSky()) {
			// Without sky, the land covers the whole viewport. Example: viewport 1080x1920 and
			// land 2000x1000 give max(0.54, 1.92) = 1.92 with zero pan, and fitPan is not applied.
			landscapeTransform.scale = Math.max((float) getLandscape().getViewportWidth() / width, (float) getLandscape().getViewportHeight() / height);
			landscapeTransform.getPan().x = 0.0F;
			landscapeTransform.getPan().y = 0.0F;
			return landscapeTransform;
		}
		LandscapeManifest manifest = this.info.getLandscapeInfo().getManifest();
		if (manifest == null) {
			throw new IllegalStateException("Required value was null.");
		}
		LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(orientationIndex);
		Stage stage = getLandscape().getStage();
		if (stage == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// The base scale fits the stage width to the land width, or to the land width less both
		// parallax margins when parallax is on.
		landscapeTransform.scale = (float) stage.getWidth() / width;
		if (getYostage().isParallaxEnabled()) {
			landscapeTransform.scale = stage.getWidth() / (width - ((this.landParallaxRadiusVector.x * vectorScale) * 2));
		}
		// With orientation info and content loaded without error, the scale fits the undisclosed
		// size into both the viewport width and the height above the HUD disclosure line, taking
		// the smaller fit. It is never allowed below the scale that fills the viewport width minus
		// the parallax margins.
		if (orientationInfo != null && getLandscape().getContentTask().getError() == null) {
			PointF2 undisclosedSize = orientationInfo.getUndisclosedSize();
			// Viewport height less getHudDisclosureY(), used as the height available to the
			// undisclosed area.
			int hudDisclosureY = getLandscape().getViewportHeight() - getYostage().getHudDisclosureY();
			landscapeTransform.scale = getLandscape().getViewportWidth() / (undisclosedSize.x * vectorScale);
			float f = hudDisclosureY / (undisclosedSize.y * vectorScale);
			if (landscapeTransform.scale > f) {
				landscapeTransform.scale = f;
			}
			float viewportWidth = getLandscape().getViewportWidth() / (width - ((this.landParallaxRadiusVector.x * vectorScale) * 2));
			if (landscapeTransform.scale < viewportWidth) {
				landscapeTransform.scale = viewportWidth;
			}
		}
		if (orientationInfo != null) {
			// Places the pivot at the viewport centre horizontally. The land x is vw/2 - w*s/2 +
			// pan.x, so the pivot lands at vw/2 when pan.x = (w/2 - pivot.x*vs)*s. Note that width
			// / 2 is integer division.
			landscapeTransform.getPan().x = (int) (((width / 2) - (orientationInfo.getPivot().x * vectorScale)) * landscapeTransform.scale);
		}
		if (orientationInfo != null) {
			// Places the pivot on the viewport bottom. The land y is vh - h*s + pan.y, so the
			// pivot row lands at vh when pan.y = (h - pivot.y*vs)*s.
			landscapeTransform.getPan().y = (int) ((height - (orientationInfo.getPivot().y * vectorScale)) * landscapeTransform.scale);
		}
		// Clamping can move the pivot away from those positions when the land lacks room to pan
		// that far.
		fitPan(landscapeTransform);
		return landscapeTransform;
	}

	private final void reflectXPanRatio() {
		// Callers only invoke this with a set ratio; the vertical pan is left unchanged.
		if (!(!Float.isNaN(this.xPanRatio))) {
			throw new IllegalStateException("myXPanRatio is NaN");
		}
		LandscapeTransform requestUserTransform = requestUserTransform();
		float computeXPanRadius = computeXPanRadius(requestUserTransform.scale);
		setPan((0.5F - this.xPanRatio) * computeXPanRadius * 2, requestUserTransform.getPan().y);
	}

	/**
	 * Creates the user transform on first use as a copy of the default, so the default itself is
	 * never edited by pan or zoom. It throws if no layout has produced a default yet.
	 */
	private final LandscapeTransform requestUserTransform() {
		LandscapeTransform landscapeTransform = this.userTransform;
		if (landscapeTransform != null) {
			return landscapeTransform;
		}
		LandscapeTransform landscapeTransform2 = this.defaultTransform;
		if (landscapeTransform2 == null) {
			throw new IllegalStateException("defaultTransform is null");
		}
		LandscapeTransform landscapeTransform3 = new LandscapeTransform(landscapeTransform2);
		this.userTransform = landscapeTransform3;
		return landscapeTransform3;
	}

	private final void setPan(float x, float y) {
		if (this.isTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform requestUserTransform = requestUserTransform();
		requestUserTransform.getPan().x = x;
		requestUserTransform.getPan().y = y;
		fitPan(requestUserTransform);
		doReflectTransform();
	}

	/**
	 * Registers the land both as the field the layout code reads and as a child part.
	 */
	public final void addLandPart(LandPart landPart) {
		this.land = landPart;
		add(landPart);
	}

	public final void addSkyPart(ClassicSkyPart classicSkyPart) {
		this.skyPart = classicSkyPart;
		add(classicSkyPart);
	}

	/**
	 * Does nothing before the first layout, when no transform exists. The start is copied from the
	 * current transform and s is the phase gained per millisecond. The end is stored as given, and
	 * each tick writes the blend into the user transform.
	 */
	public final void animateTransform(LandscapeTransform landscapeTransform, float s) {
		LandscapeTransform transform = getTransform();
		if (transform == null) {
			return;
		}
		if (this.isTransformAnimating) {
			cancelTransformAnimation();
		}
		this.startAnimationTransform.assign(transform);
		this.endAnimationTransform.assign(landscapeTransform);
		this.transformAnimationPhase = 0;
		this.transformAnimationSpeed = s;
		this.isTransformAnimating = true;
		getStageModel().ticker.onTick.addListener(this.onStageTick);
	}

	/**
	 * Applies an external transform as the user transform.
	 */
	public final void assignTransform(LandscapeTransform landscapeTransform) {
		LandscapeTransform requestUserTransform = requestUserTransform();
		requestUserTransform.getPan().copyFrom(landscapeTransform.getPan());
		requestUserTransform.scale = landscapeTransform.scale;
		fitPan(requestUserTransform);
		doReflectTransform();
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	protected void doAfterAttach() {
		if (this.sunGlowPart == null) {
			SunGlowBoxPart sunGlowBoxPart = new SunGlowBoxPart();
			add(sunGlowBoxPart);
			this.sunGlowPart = sunGlowBoxPart;
		}
		this.orientation = 0;
		layout();
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	protected void doAttachDob() {
		DisplayObjectContainer displayObjectContainer = this._contentContainer;
		if (displayObjectContainer == null) {
			displayObjectContainer = new DisplayObjectContainer();
			displayObjectContainer.name = "landscape.view";
			this.createdDob = displayObjectContainer;
			this._contentContainer = displayObjectContainer;
		}
		LandscapePart landscapePart = this.parent;
		DisplayObjectContainer contentContainer = landscapePart != null ? landscapePart.getContentContainer() : null;
		if (contentContainer == null) {
			throw new IllegalStateException("Required value was null.");
		}
		contentContainer.addChildAt(displayObjectContainer, 0);
		this.dob = displayObjectContainer;
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	protected void doDetach() {
		if (this.isTransformAnimating) {
			cancelTransformAnimation();
		}
	}

	/**
	 * Samples 8 points on a circle around the shiner and returns the share of them that is not covered.
	 */
	protected float doFindShinerOcclusion(float x, float y, float radius) {
		// Screen y grows downward, so a sample below the global horizon counts as fully covered;
		// samples above it are tested against the sky line.
		float globalHorizonLevel = getGlobalHorizonLevel();
		float count = 8;
		float step = 1.0F / count * (float) Math.PI * 2.0F;
		float covered = 0.0F;
		// Eight samples at 45° steps. Example: if 3 of them are covered, the result is 1 - 3/8 =
		// 0.625 of the shiner visible.
		for (int i = 0; i < 8; i++) {
			Point2 point2 = this.tempPoint;
			double angle = i * step;
			point2.x = (float) Math.sin(angle) * radius + x;
			point2.y = y + (float) Math.cos(angle) * radius;
			covered += point2.y > globalHorizonLevel ? 1.0F : doGetLandPointAlpha(point2.x, point2.y);
		}
		return 1.0F - covered / count;
	}

	/**
	 * Returns 1.0 if the given global point is covered by the sky line, 0.0 otherwise.
	 */
	protected float doGetLandPointAlpha(float gx, float gy) {
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		Point2 point2 = this.tempPoint;
		point2.x = gx;
		point2.y = gy;
		DisplayObject displayObject = landPart.dob;
		if (displayObject == null) {
			throw new IllegalStateException("Required value was null.");
		}
		Point2 globalToLocal = displayObject.globalToLocal(point2, point2);
		Point2 projectShiftAtDistance = landPart.projectShiftAtDistance(Float.NaN);
		globalToLocal.x = globalToLocal.x - projectShiftAtDistance.x;
		globalToLocal.y = globalToLocal.y - projectShiftAtDistance.y;
		globalToLocal.x = globalToLocal.x * 0.75F;
		globalToLocal.y = globalToLocal.y * 0.75F;
		// With no sky line set, every point counts as uncovered.
		return (this.skyLine == null || !this.skyLine.isCovered(globalToLocal)) ? 0.0F : 1.0F;
	}

	/**
	 * Lays out the land and the sky for the current viewport and orientation.
	 */
	@Override // yo.lib.gl.stage.landscape.LandscapePart
	protected void doLayout() {
		Landscape landscape = getLandscape();
		int viewportWidth = landscape.getViewportWidth();
		int viewportHeight = landscape.getViewportHeight();
		// Layout is skipped entirely while the content is hidden or the viewport size is unknown
		// (-1).
		if (landscape.isContentVisible() && viewportWidth != -1 && viewportHeight != -1) {
			SkyModel skyModel = getSkyModel();
			skyModel.setScale((DeviceProfile.dpi / 160.0F) * 0.80F);
			LandPart landPart = this.land;
			if (landPart == null) {
				throw new IllegalStateException("Required value was null.");
			}
			int width = landPart.getWidth();
			int height = landPart.getHeight();
			YoStageModel stageModel = getStageModel();
			int newOrientation = viewportWidth < viewportHeight ? 1 : 2;
			// On an orientation change, a running animation is finished and the user transform is
			// discarded. Unless appRole is 4, the landscape info's stored transform for the new
			// orientation is restored as the user transform.
			if (this.orientation != newOrientation) {
				if (this.isTransformAnimating) {
					cancelTransformAnimation();
				}
				this.userTransform = null;
				if (stageModel.appRole != 4) {
					LandscapeTransform orientationTransform = this.info.getLandscapeInfo().getOrientationInfo(newOrientation).transform;
					if (orientationTransform != null) {
						this.userTransform = new LandscapeTransform(orientationTransform);
					}
				}
				this.orientation = newOrientation;
			}
			if (width != -1 && height != -1) {
				// The default is recomputed on every layout so it follows viewport changes even
				// while a user transform is in use.
				LandscapeTransform landscapeTransform = layoutDefaultTransform(newOrientation);
				LandscapeTransform landscapeTransform2 = this.userTransform;
				if (landscapeTransform2 != null) {
					landscapeTransform = landscapeTransform2;
				}
				float scale = landscapeTransform.scale;
				int skyHorizonLevel = landPart.getSkyHorizonLevel();
				float scaledWidth = width * scale;
				int roundedWidth = (int) scaledWidth;
				float scaledHeight = height * scale;
				int roundedHeight = (int) scaledHeight;
				// A set xPanRatio overrides the horizontal pan. This creates the user transform if
				// needed, and the override is clamped by fitPan.
				if (!Float.isNaN(this.xPanRatio)) {
					landscapeTransform = requestUserTransform();
					landscapeTransform.getPan().x = 2 * ((0.5F - this.xPanRatio) * computeXPanRadius(scale));
					fitPan(landscapeTransform);
				}
				landPart.setScale(scale);
				// Same placement formula as doReflectTransform: pan.x is measured from the
				// viewport centre and pan.y from the viewport bottom.
				landPart.setX((int) (viewportWidth / 2.0F - scaledWidth / 2.0F + landscapeTransform.getPan().x));
				landPart.setY((int) Math.ceil(viewportHeight - scaledHeight + landscapeTransform.getPan().y));
				if (wantSky()) {
					doLayoutSky();
					// The full height is the scaled land below the horizon plus the scaled sky
					// height. Example: land height 1000 and scale 1.5 give 1500; the horizon at
					// 600 gives 900, leaving 600; a sky model of height 400 at scale 1 adds 400,
					// for 1000.
					viewportHeight = (int) (scaledHeight - ((int) (skyHorizonLevel * scale)) + (skyModel.getHeight() * skyModel.getScale()));
				} else {
					viewportHeight = roundedHeight;
				}
				landPart.setFullHeight(viewportHeight);
				viewportWidth = roundedWidth;
			} else if (wantSky()) {
				doLayoutSky();
			}
			// When the land size is known, the view size becomes the scaled land width and the
			// full height; otherwise it stays the viewport size.
			if (!MathUtil.isEqual(this._width, viewportWidth) || !MathUtil.isEqual(this._height, viewportHeight)) {
				setSize(viewportWidth, viewportHeight);
			}
			// Parallax is reapplied across the whole tree after every successful layout, because
			// positions and scale may have changed.
			deepReflectParallax(this);
		}
	}

	/**
	 * Sizes the sky to the viewport width and from the top down to the land's on-screen horizon.
	 * With parallax it extends by the vertical parallax margin, and photo landscapes also shift
	 * the sky up by that margin. Example: horizon 600, scale 1.5 and land y -200 give 700; the
	 * margin 10 * 1.333 * 1.5 = 20 gives 720; a sky scale of 2 gives a model height of 360.
	 */
	protected void doLayoutSky() {
		int viewportWidth = getLandscape().getViewportWidth();
		int viewportHeight = getLandscape().getViewportHeight();
		SkyModel skyModel = getSkyModel();
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		int skyY = 0;
		float width = viewportWidth;
		float height = viewportHeight;
		if (landPart.getWidth() != -1 && landPart.getHeight() != -1) {
			float scale = landPart.getScale();
			float skyHorizonLevel = landPart.getSkyHorizonLevel() * scale;
			float horizonY = skyHorizonLevel + landPart.getY();
			float y = (this.landParallaxRadiusVector.y * getVectorScale()) * scale;
			if (getYostage().isParallaxEnabled()) {
				if (getLandscape() instanceof PhotoLandscape) {
					skyY = 0 - ((int) y);
				}
				height = horizonY + y;
			} else {
				height = horizonY;
			}
		}
		// A horizon at or above the top of the viewport leaves no sky area, so the model is left
		// unchanged.
		if (height <= 0) {
			return;
		}
		float skyScale = skyModel.getScale();
		// Sizes are divided by the sky scale because the model works in its own unscaled units.
		skyModel.setSize(width / skyScale, height / skyScale);
		skyModel.setSunAzimuthWidth(Math.max(viewportWidth, viewportHeight) / skyScale);
		skyModel.setLocation(0.0F, skyY);
		skyModel.apply();
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	protected void doReflectParallax() {
		// Offsets this view's display object by the parallax shift projected at this part's
		// distance and multiplied by the land scale.
		float requestDobParallaxDistance = requestDobParallaxDistance();
		float scale = getLandscape().getLand().getScale();
		Point2 projectShiftAtDistance = projectShiftAtDistance(requestDobParallaxDistance);
		projectShiftAtDistance.x = projectShiftAtDistance.x * scale;
		projectShiftAtDistance.y = projectShiftAtDistance.y * scale;
		DisplayObject displayObject = this.dob;
		if (displayObject == null) {
			throw new IllegalStateException("Required value was null.");
		}
		displayObject.setX(projectShiftAtDistance.x);
		displayObject.setY(projectShiftAtDistance.y);
	}

	/**
	 * Moves and scales only the land and, when wanted, relays out the sky; the view size and
	 * parallax are left as they were. It throws when no transform exists and returns silently when
	 * the land size is unknown.
	 */
	protected void doReflectTransform() {
		LandscapeTransform transform = getTransform();
		if (transform == null) {
			throw new IllegalStateException("Required value was null.");
		}
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		float width = landPart.getWidth();
		float height = landPart.getHeight();
		if (width == -1.0F || height == -1.0F) {
			return;
		}
		landPart.setScale(transform.scale);
		landPart.setX((int) ((getLandscape().getViewportWidth() / 2.0F) - ((width * transform.scale) / 2.0F) + transform.getPan().x));
		landPart.setY((int) Math.ceil((getLandscape().getViewportHeight() - (height * transform.scale)) + transform.getPan().y));
		if (wantSky()) {
			doLayoutSky();
		}
	}

	/**
	 * Uses the factor (distanceToLand + f) / (distance + f), which equals 1 at the land's
	 * distance. With defaults 500 and 1, distance 1000 gives 501/1001 ≈ 0.5 and distance 250 gives
	 * 501/251 ≈ 2. NaN means no distance and yields 1.
	 */
	public final float findParallaxFactorAtDistance(float distance) {
		if (Float.isNaN(distance)) {
			return 1.0F;
		}
		float distanceToLand = this.parallaxDistanceToLand;
		float focalLength = this.parallaxFocalLength;
		return (distanceToLand + focalLength) / (distance + focalLength);
	}

	/**
	 * Returns the share of a shiner of the given radius at the given global point that is not covered.
	 */
	public final float findShinerOcclusion(float gx, float gy, float radius) {
		return doFindShinerOcclusion(gx, gy, radius);
	}

	/**
	 * Finds horizon level in global coordinates.
	 */
	public final float getGlobalHorizonLevel() {
		// Returns 1 as a fallback when the land is not attached or the manifest has no horizon
		// (-1). Otherwise it converts the manifest horizon, scaled and truncated, through the
		// land's display object into global coordinates, overwriting tempPoint.
		LandscapePart landscapePart = this.land;
		if (landscapePart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		if (!landscapePart.isAttached) {
			return 1.0F;
		}
		int horizonLevel = this.info.getManifest().getHorizonLevel();
		if (horizonLevel == -1) {
			return 1.0F;
		}
		DisplayObject displayObject = landscapePart.dob;
		if (displayObject == null) {
			throw new IllegalStateException("Required value was null.");
		}
		Point2 point2 = this.tempPoint;
		point2.x = 0.0F;
		point2.y = (float) ((int) (horizonLevel * getVectorScale()));
		return displayObject.localToGlobal(point2).y;
	}

	public final float getHeight() {
		return this._height;
	}

	public final LandscapeViewInfo getInfo() {
		return this.info;
	}

	public final Point2 getLandParallaxRadiusVector() {
		return this.landParallaxRadiusVector;
	}

	public final Point2 getLandParallaxVector() {
		return this.landParallaxVector;
	}

	public final float getPixelsPerMeter() {
		return this.pixelsPerMeter;
	}

	public final SkyLine getSkyLine() {
		return this.skyLine;
	}

	/**
	 * Throws a NullPointerException (throw null) when the sky part, its view or the model is
	 * missing.
	 */
	public final SkyModel getSkyModel() {
		SkyModel model;
		Sky skyView;
		ClassicSkyPart classicSkyPart = this.skyPart;
		if (classicSkyPart != null && (skyView = classicSkyPart.getSkyView()) != null && (model = skyView.getModel()) != null) {
			return model;
		}
		throw null;
	}

	/**
	 * The user transform wins once it exists; the result is null before the first layout that
	 * creates a default.
	 */
	public final LandscapeTransform getTransform() {
		return this.userTransform != null ? this.userTransform : this.defaultTransform;
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	public float getVectorScale() {
		return this.vectorScale;
	}

	public final float getWidth() {
		return this._width;
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	public YoStage getYostage() {
		return getLandscape().getYostage();
	}

	public final float getZoom() {
		LandscapeTransform transform = getTransform();
		if (transform == null) {
			throw new IllegalStateException("Required value was null.");
		}
		return transform.scale;
	}

	@Override
	public LandscapeView getView() {
		return this;
	}

	public final boolean isOwnParallaxAnimation() {
		return this.ownParallaxAnimation;
	}

	public final boolean isReadyToTransform() {
		return this.isReadyToTransform;
	}

	private final Point2 parallaxProjectResult = new Point2();
	protected Point2 tempPoint = new Point2();
	/**
	 * Each tick advances the phase and clamps it at 1 on the last step. That step removes the
	 * listener but still writes the final frame. Example: speed 0.001 and 16 ms ticks add 0.016
	 * per tick, about 63 ticks in all. The eased value blends scale and both pan axes without
	 * fitPan.
	 */
	private final EventListener<Event> onStageTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (isDisposed) {
				return;
			}
			float elapsed = ((float) getStageModel().ticker.deltaMs) * transformAnimationSpeed;
			float phase = transformAnimationPhase + elapsed;
			if (phase > 1) {
				phase = 1.0F;
				finishTransformAnimation();
			}
			transformAnimationPhase = phase;
			float interpolation = transformInterpolator.getInterpolation(transformAnimationPhase);
			LandscapeTransform requestUserTransform = requestUserTransform();
			requestUserTransform.scale = startAnimationTransform.scale + ((endAnimationTransform.scale - startAnimationTransform.scale) * interpolation);
			requestUserTransform.getPan().x = startAnimationTransform.getPan().x + ((endAnimationTransform.getPan().x - startAnimationTransform.getPan().x) * interpolation);
			requestUserTransform.getPan().y = startAnimationTransform.getPan().y + ((endAnimationTransform.getPan().y - startAnimationTransform.getPan().y) * interpolation);
			doReflectTransform();
		}
	};

	/**
	 * Returns the same shared point on every call, so each call overwrites the previous result.
	 * The shift is minus the parallax vector times vectorScale times the distance factor. Example:
	 * vector (20, 5), vectorScale 1.333 and factor 1 give (-26.7, -6.7).
	 */
	public final Point2 projectShiftAtDistance(float distance) {
		Point2 point2 = this.parallaxProjectResult;
		point2.x = 0.0F;
		point2.y = 0.0F;
		float findParallaxFactorAtDistance = findParallaxFactorAtDistance(distance);
		if (getYostage().isParallaxEnabled() && !Float.isNaN(distance) && landParallaxVector != null) {
			point2.x = point2.x - ((landParallaxVector.x * getVectorScale()) * findParallaxFactorAtDistance);
			point2.y = point2.y - ((landParallaxVector.y * getVectorScale()) * findParallaxFactorAtDistance);
		}
		return point2;
	}

	@Override // yo.lib.gl.stage.landscape.LandscapePart
	public void reflectParallax() {
		super.reflectParallax();
		this.onParallaxChange.dispatch(null);
	}

	public final void setHeight(float height) {
		setSize(this._width, height);
	}

	/**
	 * The landscape is invalidated only when a component actually changes, since pan limits and
	 * default scale depend on this radius.
	 */
	public final void setLandParallaxRadiusVector(float x, float y) {
		if (this.landParallaxRadiusVector.x != x || this.landParallaxRadiusVector.y != y) {
			this.landParallaxRadiusVector.x = x;
			this.landParallaxRadiusVector.y = y;
			getLandscape().invalidate();
		}
	}

	public final void setOwnParallaxAnimation(boolean ownParallaxAnimation) {
		if (this.ownParallaxAnimation == ownParallaxAnimation) {
			return;
		}
		this.ownParallaxAnimation = ownParallaxAnimation;
	}

	/**
	 * Only stores the value; it takes effect at the next parallax reflection.
	 */
	public final void setParallaxDistanceToLand(float parallaxDistanceToLand) {
		if (this.parallaxDistanceToLand == parallaxDistanceToLand) {
			return;
		}
		this.parallaxDistanceToLand = parallaxDistanceToLand;
	}

	/**
	 * Only stores the value, like the distance setter above.
	 */
	public final void setParallaxFocalLength(float parallaxFocalLength) {
		if (this.parallaxFocalLength == parallaxFocalLength) {
			return;
		}
		this.parallaxFocalLength = parallaxFocalLength;
	}

	/**
	 * Sets the land parallax vector from two rotation angles in radians,
	 * scaled by the land parallax radius vector.
	 */
	public final void setParallaxRotation(float angleX, float angleY) {
		float x = (float) (Math.sin(angleX) * ((double) this.landParallaxRadiusVector.x));
		float y = (float) (Math.sin(angleY) * ((double) this.landParallaxRadiusVector.y));
		Point2 point2 = this.landParallaxVector;
		if (point2 == null) {
			point2 = new Point2(0.0F, 0.0F);
			this.landParallaxVector = point2;
		} else if (point2.x == x && point2.y == y) {
			return;
		}
		point2.x = x;
		point2.y = y;
		deepReflectParallax(this);
	}

	public final void setPixelsPerMeter(float pixelsPerMeter) {
		this.pixelsPerMeter = pixelsPerMeter;
	}

	public final void setReadyToTransform(boolean isReadyToTransform) {
		this.isReadyToTransform = isReadyToTransform;
	}

	/**
	 * Stores both values and notifies onResize only when either one differs by MathUtil.isEqual.
	 */
	public final void setSize(float width, float height) {
		if (MathUtil.isEqual(this._width, width) && MathUtil.isEqual(this._height, height)) {
			return;
		}
		this._width = width;
		this._height = height;
		this.onResize.dispatch(null);
	}

	public final void setSkyLine(SkyLine skyLine) {
		this.skyLine = skyLine;
	}

	/**
	 * Does not invalidate; the new factor is read on the next layout, clamp or reflection.
	 */
	public void setVectorScale(float value) {
		this.vectorScale = value;
	}

	/**
	 * Invalidates the landscape because the default scale and the sky layout both depend on this
	 * flag.
	 */
	public final void setWantSky(boolean wantSky) {
		if (this.wantSky == wantSky) {
			return;
		}
		this.wantSky = wantSky;
		getLandscape().invalidate();
	}

	public final void setWidth(float width) {
		setSize(width, this._height);
	}

	/**
	 * The ratio is applied at once if a default transform exists; otherwise the next doLayout
	 * applies it. Setting NaN turns it off without moving the pan.
	 */
	public final void setXPanRatio(float xPanRatio) {
		this.xPanRatio = xPanRatio;
		if (!Float.isNaN(this.xPanRatio) && this.defaultTransform != null) {
			reflectXPanRatio();
		}
	}

	/**
	 * The scale is clamped between the one that fills the viewport width minus the parallax
	 * margins and four times that.
	 */
	public final void setZoom(float scale, float focusX, float focusY) {
		if (this.isTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform requestUserTransform = requestUserTransform();
		LandPart landPart = this.land;
		if (landPart == null) {
			throw new IllegalStateException("Required value was null.");
		}
		float viewportWidth = getLandscape().getViewportWidth() / (landPart.getWidth() - ((this.landParallaxRadiusVector.x * getVectorScale()) * 2));
		if (scale < viewportWidth) {
			scale = viewportWidth;
		}
		float maxScale = 4 * viewportWidth;
		if (scale > maxScale) {
			scale = maxScale;
		}
		// The pan is moved so the point under the focus stays under it after scaling. X is measured
		// from the viewport centre and Y from the viewport bottom, which matches how land is
		// positioned in doReflectTransform.
		float zoomRatio = scale / requestUserTransform.scale;
		requestUserTransform.scale = scale;
		// Example: viewport width 1000, pan x 0, focus x 700, and scale going from 1 to 2 give
		// zoomRatio 2, so pan x = 0 - (700 - 500 - 0) * 1 = -200. The point 200 px right of the
		// centre stays put.
		requestUserTransform.getPan().x = requestUserTransform.getPan().x - ((((focusX - (getLandscape().getViewportWidth() / 2.0F)) - requestUserTransform.getPan().x) * (zoomRatio - 1)));
		requestUserTransform.getPan().y = requestUserTransform.getPan().y - ((zoomRatio - 1) * (focusY - getLandscape().getViewportHeight() - requestUserTransform.getPan().y));
		fitPan(requestUserTransform);
		doReflectTransform();
	}

	/**
	 * Adds the deltas to the current pan, then clamps, so a drag past a limit simply stops at that
	 * limit.
	 */
	public final void shiftPan(float dx, float dy) {
		if (this.isTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform requestUserTransform = requestUserTransform();
		requestUserTransform.getPan().x = requestUserTransform.getPan().x + dx;
		requestUserTransform.getPan().y = requestUserTransform.getPan().y + dy;
		fitPan(requestUserTransform);
		doReflectTransform();
	}

	public final boolean wantSky() {
		return this.wantSky;
	}

	/**
	 * Throws when the landscape has no info, because the view cannot work without its manifest.
	 */
	private static final LandscapeViewInfo defaultInfo(Landscape landscape) {
		LandscapeInfo landscapeInfo = landscape.info;
		if (landscapeInfo != null) {
			return landscapeInfo.getDefaultView();
		}
		throw new IllegalStateException("Required value was null.");
	}
}
