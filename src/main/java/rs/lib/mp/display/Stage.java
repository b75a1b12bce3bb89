/*
 * The root container of a display tree, holding stage-wide state: pixel size, background colour,
 * signals for frames, resizes, mouse and keys, and colour matrix buffers for the objects drawn on
 * it. Input, display, render and bound helpers are built lazily on first get through overridable
 * create methods, so subclasses can swap them. The constructor starts a MinuteTimer whose ticks
 * dispatch the mouse signal. doDispose resets or disposes the helpers, detaches and stops the
 * timer, and drops the event hub.
 */
package rs.lib.mp.display;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.cache.StateHolder;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.component.StageComponent;
import rs.lib.mp.theme.ViewHost;

public class Stage extends DisplayObjectContainer {
    private EventHub eventHub;
    private final EventListener<Event> tickListener;
    /**
     * Colour matrix buffers, each an identity at construction; the getters return the arrays
     * themselves, so a write is seen by every holder.
     */
    private float[] v;
    private float[] compositeTransform;
    private float[] worldTransform;
    public Signal<Object> enterFrameEvent;
    private Signal<Object> resizeEvent;
    private Signal<Object> mouseEvent;
    private final Signal<Event> onKeyEvent = new Signal<>();
    /**
     * Red, green and blue as 0..1 floats, filled by setBackgroundColor.
     */
    private final float[] backgroundColor;

    private int width;

    private int height;

    private boolean isSized;
    /**
     * Lazy holders; each create method runs on the first getValue, not in the constructor.
     */
    private final Lazy<StageBound> lazyStageBound;
    private final Lazy<StateHolder> lazyInputController;
    private final Lazy<ViewHost> lazyDisplayController;
    private final Lazy<StageComponent> lazyRenderController;
    private MinuteTimer ticker;
    private final StageOptions options = new StageOptions();
    private final StageLifecycle lifecycle = new StageLifecycle();

    public StateHolder createInputController() {
        return new StateHolder();
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * A square stage is neither portrait nor landscape: 800x800 makes both false.
     */
    public final boolean isPortrait() {
        return this.height > this.width;
    }

    public final boolean isLandscape() {
        return this.width > this.height;
    }

    public final StageOptions getOptions() {
        return this.options;
    }

    public final StageLifecycle getLifecycle() {
        return this.lifecycle;
    }

    /**
     * A stage whose shorter side is under 600 of its view host's units (a phone-sized stage) is
     * compact.
     */
    public final boolean isCompact() {
        // Also builds the display controller on the first call. Example: with scale 2 the
        // threshold is 1200, so a 1080x1920 stage is compact.
        return Math.min(this.width, this.height) < 600 * getDisplayController().scale;
    }

    public final boolean isSized() {
        return this.isSized;
    }

    public final Signal<Object> getResizeEvent() {
        return this.resizeEvent;
    }

    /**
     * Key events on their way to the stage's controls; a listener sets consumed when it used the key.
     */
    public final Signal<Event> getOnKeyEvent() {
        return this.onKeyEvent;
    }

    public final Signal<Object> getMouseEvent() {
        return this.mouseEvent;
    }

    public final float[] getCompositeTransform() {
        return this.compositeTransform;
    }

    public final float[] getV() {
        return this.v;
    }

    public final float[] getWorldTransform2() {
        return this.worldTransform;
    }

    /**
     * More stage-owned colour transform buffers, for parts that need several at once (lit, snow,
     * air and lamp colours); each is overwritten by the next caller that fills it.
     */
    private final float[] lightV = ColorMatrix.identity();
    private final float[] snowV = ColorMatrix.identity();
    private final float[] airColorBuffer = ColorMatrix.identity();
    private final float[] lightColorBuffer = ColorMatrix.identity();

    public final float[] getLightV() {
        return this.lightV;
    }

    public final float[] getSnowV() {
        return this.snowV;
    }

    public final float[] getAirColorBuffer() {
        return this.airColorBuffer;
    }

    public final float[] getLightColorBuffer() {
        return this.lightColorBuffer;
    }

    @Override
    public void addChild(DisplayObject child) {
        super.addChild(child);
        // The root is then set to this stage explicitly, whatever stage the base call passed down.
        child.setStageRoot(this);
    }

    @Override
    public void addChildAt(DisplayObject child, int index) {
        super.addChildAt(child, index);
        child.setStageRoot(this);
    }

    @Override
    public void removeChild(DisplayObject child) {
        super.removeChild(child);
        // The stage root is cleared again after the base call, even where the base call found none
        // to clear.
        child.setStageRoot(null);
    }

    public StageBound createStageBound() {
        return new StageBound(this);
    }

    @Override
    public void updateTransform() {
        // Unlike the base container, the stage skips its own transform update and only walks its
        // children.
        int i = 0;

        for(int count = this.getChildren().size(); i < count; ++i) {
            this.getChildren().get(i).updateTransform();
        }

    }

    public final EventHub getEventHub() {
        return this.eventHub;
    }

    public StageComponent createRenderController() {
        return new StageComponent(this);
    }

    @Override
    protected void doDispose() {
        // Tear-down order: the input controller is reset, the display and then the render
        // controller are disposed, and the ticker is detached before being stopped; getEventHub
        // returns null afterwards.
        this.getInputController().reset();
        this.getDisplayController().dispose();
        this.getRenderController().dispose();
        this.ticker.onTick.removeListener(this.tickListener);
        this.ticker.stop();
        this.eventHub = null;
    }

    public final StageComponent getRenderController() {
        return this.lazyRenderController.getValue();
    }

    public ViewHost createDisplayController() {
        return new ViewHost(this);
    }

    public final ViewHost getDisplayController() {
        return this.lazyDisplayController.getValue();
    }

    public final StageBound getStageBound() {
        return this.lazyStageBound.getValue();
    }

    public final void setSize(int width, int height) {
        // The signals fire only on a real change, so setting the same size again dispatches
        // nothing; both carry a null payload, enter-frame first.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            this.isSized = width <= height;
            // The enter-frame signal is the size change that its listeners (inspector, wallpaper) wait for.
            this.enterFrameEvent.dispatch(null);
            this.resizeEvent.dispatch(null);
        }

    }

    public final StateHolder getInputController() {
        return this.lazyInputController.getValue();
    }

    public final void setBackgroundColor(int value) {
        // Bits 16 to 23, 8 to 15 and 0 to 7 become red, green and blue, and higher bits are
        // ignored. Example: 0xFF8000 gives 1.0, about 0.502, and 0.
        this.backgroundColor[0] = (float)(value >> 16 & 255) / 255;
        this.backgroundColor[1] = (float)(value >> 8 & 255) / 255;
        this.backgroundColor[2] = (float)(value & 255) / 255;
    }

    public final float[] getBackgroundColor() {
        return this.backgroundColor;
    }

    public Stage(EventHub eventHub) {
        this.eventHub = eventHub;
        this.tickListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                Stage.this.getMouseEvent().dispatch(null);
            }
        };
        this.v = ColorMatrix.identity();
        this.compositeTransform = ColorMatrix.identity();
        this.worldTransform = ColorMatrix.identity();
        this.enterFrameEvent = new Signal<>();
        this.resizeEvent = new Signal<>();
        this.mouseEvent = new Signal<>();
        this.backgroundColor = new float[]{0.0F, 0.0F, 0.0F};
        // Each lazy calls back into an overridable factory, so a subclass's version runs on first
        // use, when that subclass's own fields are already initialised.
        this.lazyStageBound = LazyKt.lazy(new Function0<StageBound>() {
            @Override
            public StageBound invoke() {
                return Stage.this.createStageBound();
            }
        });
        this.lazyInputController = LazyKt.lazy(new Function0<StateHolder>() {
            @Override
            public StateHolder invoke() {
                return Stage.this.createInputController();
            }
        });
        this.lazyDisplayController = LazyKt.lazy(new Function0<ViewHost>() {
            @Override
            public ViewHost invoke() {
                return Stage.this.createDisplayController();
            }
        });
        this.lazyRenderController = LazyKt.lazy(new Function0<StageComponent>() {
            @Override
            public StageComponent invoke() {
                return Stage.this.createRenderController();
            }
        });
        // The ticker runs from construction until doDispose stops it.
        MinuteTimer ticker = new MinuteTimer(43200000L);
        ticker.onTick.addListener(this.tickListener);
        ticker.start();
        this.ticker = ticker;
        this.setInteractive(true);
    }
}
