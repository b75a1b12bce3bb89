/*
 * Compound view that inflates weather_type_view and drives three children found by id: a selector,
 * an icon and a text. Focus changes toggle the selector's selected state. setHighLighted toggles
 * its activated state and switches the text and icon between white bold and their default look.
 * The text view starts hidden. The icon and text setters update the child and cache the value that
 * the getters return.
 */
package yo.host.ui.weather.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import k.a.o.view.ViewExtensionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.app.R;

public final class WeatherTypeView extends FrameLayout {
    private int iconResId;
    private CharSequence text = "";
    private int defaultTextColor;

    public WeatherTypeView(Context context, AttributeSet attrs) {
        // Mask 4 makes the delegating constructor pass 0 for defStyle while keeping attrs.
        this(context, attrs, 0, 4, null);
    }

    public WeatherTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.inflate(context, R.layout.weather_type_view, this);

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                View selector = WeatherTypeView.this.getSelector();
                selector.setSelected(hasFocus);
            }
        });

        // Captured right after inflation, before any highlight, so applyHighlight(false) can
        // restore the layout's original color.
        defaultTextColor = getTextView().getCurrentTextColor();
        // Starts gone; setText only changes the text and leaves the visibility as it is.
        ViewExtensionsKt.setVisibleOrGone(getTextView(), false);
    }

    // bit 2 of the mask: attrs defaults to null, bit 4: defStyle defaults to 0
    public WeatherTypeView(Context context, AttributeSet attrs, int defStyle, int defaultsMask, DefaultConstructorMarker marker) {
        // Example: mask 6 replaces attrs with null and defStyle with 0; mask 0 passes both through
        // unchanged.
        this(context, (defaultsMask & 2) != 0 ? null : attrs, (defaultsMask & 4) != 0 ? 0 : defStyle);
    }

    private final void applyHighlight(boolean highlighted) {
        if (highlighted) {
            // Opaque white for both the text and the icon tint.
            getTextView().setTextColor(Color.WHITE);
            getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            getIconView().setColorFilter(Color.WHITE);
        } else {
            getTextView().setTextColor(defaultTextColor);
            getTextView().setTypeface(Typeface.DEFAULT);
            // A transparent filter shows the icon without a visible tint.
            getIconView().setColorFilter(Color.TRANSPARENT);
        }
    }

    @SuppressLint("WrongViewCast")
    private final View getSelector() {
        // The child is looked up on every call rather than cached, so each accessor repeats the
        // findViewById search.
        return findViewById(R.id.selector);
    }

    private final ImageView getIconView() {
        return (ImageView) findViewById(R.id.icon);
    }

    @SuppressLint("WrongViewCast")
    private final TextView getTextView() {
        return (TextView) findViewById(R.id.text);
    }

    public final int getIconResId() {
        return iconResId;
    }

    public final CharSequence getText() {
        return text;
    }

    public final void setHighLighted(boolean highlighted) {
        // The selector's activated state and the text and icon styling are set together so they
        // stay in step.
        getSelector().setActivated(highlighted);
        applyHighlight(highlighted);
    }

    public final void setIconResId(int value) {
        getIconView().setImageResource(value);
        // The id is cached only after setImageResource, so getIconResId reports what was last
        // applied.
        iconResId = value;
    }

    public final void setText(CharSequence value) {
        getTextView().setText(value);
        text = value;
    }
}
