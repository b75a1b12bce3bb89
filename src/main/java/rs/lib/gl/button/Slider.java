/*
 * Draws a horizontal slider: an optional text line showing the label followed by the formatted
 * value, then a grey track with a white square thumb. A motion listener turns a press and the
 * following drag into a value between minValue and maxValue, sends onChange for each new value and
 * sends onRelease on lift. The setters only store a value and invalidate; doLayout then rebuilds
 * the text and positions from the current state.
 */
package rs.lib.gl.button;

import app.event.Signal;
import app.gl.ColoredQuad;
import app.text.field.TextField;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A horizontal slider between minValue and maxValue: a label with the formatted value above a
 * track with a thumb. Dragging the thumb changes the value and sends onChange; letting it go sends
 * onRelease. A disabled slider ignores touches.
 */
public class Slider extends Control {
    public interface Formatter {
        String format(float value);
    }

    public final Signal<Event> onChange = new Signal<>();
    public final Signal<Event> onRelease = new Signal<>();
    private final ColoredQuad track = new ColoredQuad();
    private final ColoredQuad thumb = new ColoredQuad();
    private TextField text;
    private FontSpec fontStyle;
    private Formatter formatter;
    private String label = "";
    private float minValue = 0f;
    private float maxValue = 1f;
    private float value = 0f;
    private boolean enabled = true;
    private boolean dragging;

    private final EventListener<RsEvent> onMotion = new EventListener<RsEvent>() {
        @Override
        public void onEvent(RsEvent e) {
            if (!enabled) {
                return;
            }
            // A press anywhere on the slider starts a drag; moves with no earlier press are
            // ignored and left unconsumed.
            if (e.isDown()) {
                dragging = true;
            }
            if (!dragging) {
                return;
            }
            e.consumed = true;
            if (e.isDown() || e.isMove()) {
                float[] m = getWorldTransform();
                // The pointer x is offset by m[2] and divided by m[0]; if m[0] is zero, the
                // position falls back to 0.
                float localX = m[0] != 0f ? (e.getLocalX() - m[2]) / m[0] : 0f;
                // For example, width 200 and local x 50 give fraction 0.25, which is value 2.5 for
                // the range 0 to 10. Positions past either end clamp to that end.
                float fraction = getWidth() > 0f ? Math.max(0f, Math.min(1f, localX / getWidth())) : 0f;
                float next = minValue + (maxValue - minValue) * fraction;
                // Only a changed value invalidates and signals, so holding still sends nothing.
                if (next != value) {
                    value = next;
                    invalidate();
                    onChange.dispatch(null);
                }
            } else if (e.isUp()) {
                // Lifting ends the drag and sends onRelease even if the value never changed.
                dragging = false;
                onRelease.dispatch(null);
            }
        }
    };

    public Slider() {
        setInteractive(true);
        track.setColor(0x808080);
        thumb.setColor(0xffffff);
        addChild(track);
        addChild(thumb);
        getOnMotion().addListener(onMotion);
    }

    public void setFontStyle(FontSpec style) {
        fontStyle = style;
        invalidate();
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setMinValue(float value) {
        minValue = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /**
     * Setting the value from code sends no onChange.
     */
    public void setValue(float value) {
        if (this.value == value) {
            return;
        }
        this.value = value;
        invalidate();
    }

    public void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        // Disabling mid-drag drops the drag, so the later lift sends no onRelease even if the
        // slider is enabled again first.
        dragging = false;
        setAlpha(value ? 1f : 0.5f);
    }

    @Override
    protected void doLayout() {
        float top = 0f;
        if (fontStyle != null) {
            // The text field is made on the first layout that has a font and is then kept; a later
            // font change does not rebuild it.
            if (text == null) {
                text = new TextField(fontStyle);
                addChild(text);
            }
            text.setText(label + (formatter != null ? formatter.format(value) : String.valueOf(value)));
            top = text.getHeight();
        }
        float width = getWidth();
        // Sizes follow the text height. For example, 24 px of text gives a 6 px track and a 24 px
        // thumb; without text the track is 2 px and the thumb 8 px.
        float trackHeight = Math.max(2f, top / 4f);
        float thumbSize = trackHeight * 4f;
        track.setX(0f);
        track.setY(top + thumbSize / 2f - trackHeight / 2f);
        track.setSize(width, trackHeight);
        // An empty or inverted range gives fraction 0, which leaves the thumb at the left end.
        float fraction = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0f;
        thumb.setSize(thumbSize, thumbSize);
        // The thumb is centred on its position, so at either end half of it lies outside the
        // width.
        thumb.setX(Math.max(0f, Math.min(1f, fraction)) * width - thumbSize / 2f);
        thumb.setY(top);
        // The height becomes the text plus the thumb, while the width stays as it was set.
        setSizeInternal(width, top + thumbSize, false);
    }
}
