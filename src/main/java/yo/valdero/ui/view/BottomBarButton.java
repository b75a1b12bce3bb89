/*
 * Builds a vertical, centred button from an inflated layout that holds an icon and a caption. Its
 * setters swap the icon, show or hide the caption, and pass the enabled state on to the icon.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

/**
 * Bottom bar button consisting of Image and (optionally) Caption below it.
 */
public class BottomBarButton extends LinearLayout {
    private ImageView iconView;
    private TextView captionView;


    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as parent and attachToRoot set to true adds the layout's views
        // as children, so the findViewById calls below can find them.
        li.inflate(R.layout.bottom_bar_button, this, true);
        iconView = findViewById(R.id.image);
        captionView = findViewById(R.id.caption);

        // Lets the children draw outside this view's bounds.
        setClipChildren(false);
    }

    public void setButtonDrawable(@DrawableRes int resId) {
        // The cast requires the layout's image view to be an AppCompatImageView; otherwise it
        // throws ClassCastException.
        AppCompatImageView iconView = (AppCompatImageView) this.iconView;
        iconView.setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), resId, getContext().getTheme()));
    }

    public void setButtonDrawable(Drawable drawable) {
        this.iconView.setImageDrawable(drawable);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
        // A null or empty caption collapses the caption view so it takes no space.
        captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the icon follows the enabled state; the caption keeps its own.
        iconView.setEnabled(enabled);
    }
}
