/*
 * Pops a line of text over a host container and animates it on each frame of the stage it joined.
 * show centres the text on the balloon's origin, starts at scale zero and adds the balloon to the
 * host. It then listens to the stage's enter-frame event. tick grows the balloon over GROW_MS,
 * moves it and fades it over the rest of the duration. Once the duration has passed, finish takes
 * the balloon away, dispatches finishSignal and disposes it.
 */
package yo.app.hud;

import app.event.Signal;
import app.text.field.TextField;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A line of text that pops up over the screen: it grows to its full size (readySignal), floats in
 * its direction while it fades out over its duration, then takes itself away (finishSignal). It is
 * centred on centerX, centerY when they are set, else on x, y.
 */
public class Balloon extends DisplayObjectContainer {
    /**
     * A direction multiplies the y step in tick, so -1 lowers y each frame and moves the balloon
     * up the screen, while 0 keeps it in place.
     */
    public static final int DIRECTION_UP = -1;
    public static final int DIRECTION_NONE = 0;

    private static final long GROW_MS = 300;

    public final Signal<Event> readySignal = new Signal<>();
    public final Signal<Event> finishSignal = new Signal<>();
    public float centerX = Float.NaN;
    public float centerY = Float.NaN;
    private final DisplayObjectContainer host;
    private final TextField textField;
    private int direction = DIRECTION_NONE;
    private float maxScale = 1;
    private float textScale = 1;
    private float speed = 1;
    private long duration = 3000;
    private long startMs;
    private long lastMs;
    private boolean ready;
    /**
     * The stage is kept so finish removes the frame listener from the same stage, even after the
     * balloon has left its parent.
     */
    private Stage frameStage;

    private final EventListener<Object> frameListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            tick(System.currentTimeMillis());
        }
    };

    public Balloon(ThemeBase theme, DisplayObjectContainer host) {
        this.host = host;
        textField = new TextField(theme.getMediumFontStyle());
        addChild(textField);
    }

    public TextField getTextField() {
        return textField;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setMaxScale(float value) {
        maxScale = value;
    }

    public void setTextScale(float value) {
        textScale = value;
    }

    /**
     * Pixels per frame in the balloon's direction.
     */
    public void setSpeed(float value) {
        speed = value;
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    @Override
    public void setColor(int value) {
        super.setColor(value);
        textField.setColor(value);
    }

    public void show() {
        if (!Float.isNaN(centerX)) {
            setX(centerX);
        }
        if (!Float.isNaN(centerY)) {
            setY(centerY);
        }
        // Setting the text's offset to minus half its size puts the balloon's origin at the text's
        // centre, so the scaling grows from the middle. The text must already have its final
        // content and size at this point.
        textField.setX(-textField.getWidth() / 2);
        textField.setY(-textField.getHeight() / 2);
        setScaleX(0);
        setScaleY(0);
        host.addChild(this);
        startMs = lastMs = System.currentTimeMillis();
        // The stage is read right after the balloon is added to the host, so the host has to be on
        // a stage when show is called.
        frameStage = getStage();
        frameStage.enterFrameEvent.addListener(frameListener);
    }

    private void tick(long now) {
        long age = now - startMs;
        // The scale grows linearly up to maxScale times textScale. At age 150 ms of GROW_MS 300,
        // with both factors at 1, the scale is 0.5.
        float scale = maxScale * textScale * Math.min(1, age / (float) GROW_MS);
        setScaleX(scale);
        setScaleY(scale);
        // ready makes readySignal fire only once, on the first frame at or after GROW_MS.
        if (!ready && age >= GROW_MS) {
            ready = true;
            readySignal.dispatch(null);
        }
        // The step is measured in 16 ms frames, so the speed per frame holds whatever the real
        // frame rate. A gap of 32 ms at speed 1 moving up changes y by -2.
        float frames = (now - lastMs) / 16f;
        lastMs = now;
        setY(getY() + direction * speed * frames);
        if (age >= GROW_MS) {
            // Alpha falls from 1 to 0 between GROW_MS and duration. With duration 3000 and age
            // 1650, alpha is 1 - 1350 / 2700 = 0.5. The divisor is at least 1, so a duration at or
            // below GROW_MS does not divide by zero.
            setAlpha(Math.max(0, 1 - (age - GROW_MS) / (float) Math.max(1, duration - GROW_MS)));
        }
        // A duration shorter than GROW_MS ends the balloon before readySignal has fired.
        if (age >= duration) {
            finish();
        }
    }

    private void finish() {
        // The listener is removed first, so no tick runs on a balloon that has been disposed.
        frameStage.enterFrameEvent.removeListener(frameListener);
        if (parent != null) {
            parent.removeChild(this);
        }
        // finishSignal goes out before dispose, so its listeners still see a balloon that has not
        // yet been disposed.
        finishSignal.dispatch(null);
        dispose();
    }
}
