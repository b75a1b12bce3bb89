/*
 * Root display container that hosts one landscape at a time and forwards state to it.
 * setLandscapeOrNull is the single path for swapping landscapes. It puts a lazily created
 * SkyLandscape stub in place of null, tears down the old landscape, and attaches, sizes and plays
 * the new one. It then fires onLandscapeChange. doLayout fits the current landscape to the stage
 * size and centers it vertically. It also clips to their overlap and pushes the stored parallax
 * rotation. Play state goes to both the model and the landscape, and disposal releases the model,
 * landscape, textures and sound pool.
 */
package yo.lib.gl.stage;

import android.content.Context;

import java.util.Objects;

import app.core.DebugLog;
import app.gl.GlRenderer;
import app.sound.SoundManager;
import app.sound.SoundPoolPlayer;

import rs.lib.gl.display.Container;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.Event;
import app.event.Signal;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

public final class YoStage extends Container {
    public boolean landscapePreview;
    private YoStageModel model;
    private GlRenderer renderer;
    private SoundPoolPlayer soundPool;
    private YoStageTextureController textureController;
    private Landscape _landscape;
    private Container landscapeContainer = new Container();
    public Signal<Event> onLandscapeChange = new Signal<>();
    /**
     * Stored even while no landscape is set, so a later layout or swap can still apply the last
     * rotation.
     */
    private final Point2 parallaxRotation;
    private SkyLandscape stubLandscape;
    private int hudDisclosureY;
    private boolean isParallaxEnabled;
    public FontSpec smallFontStyle;
    public FontSpec mediumFontStyle;
    public Context activityContext;

    public YoStage(MomentModel momentModel, GlRenderer renderer, SoundManager soundManager) {
        super();

        this.textureController = new YoStageTextureController(renderer);
        this.model = new YoStageModel(momentModel, soundManager);
        this.parallaxRotation = new Point2(0, 0);

        this.setStage(renderer.stage);
        this.renderer = renderer;
        this.addChild(this.landscapeContainer);
        // Without a sound manager no pool is created, and getSoundPool returns null.
        if (soundManager != null) {
            this.soundPool = new SoundPoolPlayer(soundManager);
        }
    }

    public final YoStageModel getModel() {
        return this.model;
    }

    public final GlRenderer getRenderer() {
        return this.renderer;
    }

    public final YoStageTextureController getTextureController() {
        return this.textureController;
    }

    @Override
    public void doDispose() {
        this.model.dispose();
        DisplayObjectContainer landscape = this._landscape;
        if (landscape != null) {
            landscape.dispose();
        }

        this.textureController.dispose();
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }

        super.doDispose();
    }

    public final SoundPoolPlayer getSoundPool() {
        return this.soundPool;
    }

    public final Landscape getLandscapeOrNull() {
        return this._landscape;
    }

    /**
     * The stub is created once and reused. Closing a landscape never disposes it, so the same
     * instance can come back any number of times.
     */
    public final SkyLandscape requestStubLandscape() {
        SkyLandscape stub;
        if (this.stubLandscape != null) {
            stub = this.stubLandscape;
        } else {
            SkyLandscape created = new SkyLandscape(this);
            this.stubLandscape = created;
            stub = created;
        }
        return stub;
    }

    public final void setLandscape(Landscape value) {
        this.setLandscapeOrNull(value);
    }

    /**
     * Throws IllegalStateException when no landscape has been set yet.
     */
    public final Landscape getLandscape() {
        Landscape landscape = this.getLandscapeOrNull();
        if (landscape == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return landscape;
        }
    }

    public final void closeLandscape() {
        this.setLandscapeOrNull(null);
    }

    /**
     * Null means show the stub. Setting the landscape that is already current does nothing, so no
     * event fires.
     */
    public final void setLandscapeOrNull(Landscape value) {
        SkyLandscape localStub = this.requestStubLandscape();
        if (value == null) {
            value = localStub;
        }
        if (!Objects.equals(this._landscape, value)) {
            // A missing info is only reported; the swap still proceeds and attach receives null.
            if (value.info == null) {
                DebugLog.analyticsAssert2("YoStage.setLandscape(), landscape.info is null", "landscape=" + value);
            }

            Landscape old = this._landscape;
            if (old != null) {
                // The stub is only detached and removed, never disposed, because
                // requestStubLandscape keeps handing out that cached instance. Any other outgoing
                // landscape is disposed.
                if (Objects.equals(old, localStub)) {
                    localStub.detach();
                    this.landscapeContainer.removeChild(old);
                } else {
                    old.detach();
                    this.landscapeContainer.removeChild(old);
                    old.dispose();
                }
            }

            // A NaN width or height means the stage has no size yet; doLayout sets the viewport
            // later.
            if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
                value.setViewport((int) this.getWidth(), (int) this.getHeight());
            }

            LandscapeChangeEvent ev = new LandscapeChangeEvent();
            // The old landscape is captured before the field is overwritten, so listeners get
            // both.
            ev.oldLandscape = this._landscape;
            ev.newLandscape = value;
            this._landscape = value;

            this.landscapeContainer.addChild(value);
            value.attach(value.info);
            // The new landscape inherits the stage's play state so it does not run while the stage
            // is paused.
            value.setPlay(this.isContentPlay());
            if (this.isContentVisible()) {
                this.invalidate();
                this.apply();
            }

            LandscapeView view = value.getView();
            // The intro zoom is skipped when memory is low and when the view has no default
            // transform or cannot transform yet.
            if (!util.MemoryInfo.lowMemory) {
                if (view.isReadyToTransform()) {
                    if (view.defaultTransform != null) {
                        LandscapeTransform t = view.getTransform();
                        if (t == null) {
                            throw new IllegalStateException("Required value was null.");
                        }

                        // start slightly zoomed in and animate back to the current transform
                        LandscapeTransform transform = new LandscapeTransform(t);
                        LandscapeTransform scaledTransform = new LandscapeTransform(transform);
                        scaledTransform.scale *= 1.05F;
                        view.assignTransform(scaledTransform);
                        float scaleFactor = 1.0F / (float)1600;
                        view.animateTransform(transform, scaleFactor);
                    }
                }
            }

            // opened runs after the intro transform is set up, and the change event is dispatched
            // last, once the landscape is fully in place.
            value.opened();
            this.onLandscapeChange.dispatch(ev);
        }
    }

    public final void setStubLandscape() {
        this.setLandscapeOrNull(null);
    }

    public final void init() {
        super.init();
    }

    @Override
    protected void doBeforeChildrenDispose() {
        this.model.ticker.setPlay(false);
        Landscape landscape = this._landscape;
        if (landscape != null) {
            landscape.detach();
            landscape.dispose();
            this._landscape = null;
        }

        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doContentVisible(boolean v) {
        if (v) {
            this.invalidate();
        }

    }

    @Override
    protected void doContentPlay(boolean play) {
        this.model.setPlay(play);
        Container landscape = this._landscape;
        if (landscape != null) {
            landscape.setPlay(play);
        }

    }

    @Override
    protected void doLayout() {
        Landscape landscape = this._landscape;
        if (landscape != null) {
            if (!this.isContentVisible()) {
                return;
            }

            if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
                landscape.setViewport((int) this.getWidth(), (int) this.getHeight());
                landscape.apply();
            }

            // A landscape shorter than the stage is centered vertically; for example, height 400
            // on a 600 stage gives y = 300 - 200 = 100. A taller one is pinned to the top.
            if (landscape.getHeight() < this.getHeight()) {
                landscape.setY(this.getHeight() / (float) 2 - landscape.getHeight() / (float) 2);
            } else {
                landscape.setY(0.0F);
            }

            this.reflectScrollAndParallaxToLandscape();
            // Clipping to the overlap of the stage bounds and the landscape bounds hides anything
            // outside the landscape.
            this.setClipRect((new Rect2(0.0F, 0.0F, this.getWidth(), this.getHeight())).intersect(new Rect2(landscape.getX(), landscape.getY(), landscape.getWidth(), landscape.getHeight())));
        }

    }

    private final void reflectScrollAndParallaxToLandscape() {
        Landscape landscape = this._landscape;
        if (landscape == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            // A zero-width landscape is skipped, and so is a view that runs its own parallax
            // animation, so the stored rotation does not override it.
            if (landscape.getWidth() == 0.0F) {
                return;
            }

            LandscapeView view = landscape.getView();
            if (view.isOwnParallaxAnimation()) {
                return;
            }

            Point2 rotation = this.parallaxRotation;
            view.setParallaxRotation(rotation.x, rotation.y);
        }
    }

    public final int getHudDisclosureY() {
        return this.hudDisclosureY;
    }

    public final void setHudDisclosureY(int value) {
        this.hudDisclosureY = value;
    }

    public final Container getLandscapeContainer() {
        return this.landscapeContainer;
    }

    public final void setLandscapeContainer(Container container) {
        this.landscapeContainer = container;
    }

    public final boolean isParallaxEnabled() {
        return this.isParallaxEnabled;
    }

    /**
     * Only invalidates the landscape; the flag is read elsewhere through isParallaxEnabled.
     */
    public final void setParallaxEnabled(boolean value) {
        if (this.isParallaxEnabled != value) {
            this.isParallaxEnabled = value;
            Container landscape = this._landscape;
            if (landscape != null) {
                landscape.invalidate();
            }
        }

    }

    /**
     * Changes are applied right away only when a landscape is set; otherwise they wait in
     * parallaxRotation.
     */
    public final void setParallaxRotation(float x, float y) {
        if (this.parallaxRotation.x != x || this.parallaxRotation.y != y) {
            Point2 rotation = this.parallaxRotation;
            rotation.x = x;
            rotation.y = y;
            if (this._landscape != null) {
                this.reflectScrollAndParallaxToLandscape();
            }
        }
    }
}
