/*
 * Compound row that inflates a layout holding a radio button, a title and a summary into a
 * vertical LinearLayout, and exposes them through setters and getters. All three constructors
 * funnel into init, which must inflate before the views are looked up, so the fields are set once
 * construction ends.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.res.ResId;
import app.res.ViewIds;

/**
 * Property view with radio button
 */
public class CheckedPropertyView extends LinearLayout {

    /**
     * Check state and the check listener are delegated to this button; the row itself keeps no
     * check state.
     */
    private RadioButton myRadioButton;
    private TextView myTitle;
    private TextView mySummary;

    public CheckedPropertyView(Context context) {
        this(context, null, 0);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as root and attached, so its children become
        // direct children of this LinearLayout and the findViewById calls below can find them.
        inflater.inflate(ViewIds.contentLayout, this, true);
        myRadioButton = (RadioButton) findViewById(ResId.radioButton);
        myTitle = (TextView) findViewById(ResId.title);
        mySummary = (TextView) findViewById(ResId.summary);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

    }

    public TextView getSummary() {
        return mySummary;
    }

    public TextView getTitle() {
        return myTitle;
    }

    public void setChecked(boolean check) {
        myRadioButton.setChecked(check);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        myRadioButton.setOnCheckedChangeListener(listener);
    }

    public void setSummary(CharSequence summary) {
        mySummary.setText(summary);
    }

    public void setTitle(CharSequence title) {
        myTitle.setText(title);
    }

    public void setTopBottomPadding(int value) {
        // Unlike PropertyView, the padding goes on the inner container view rather than on this
        // row, and the container's left and right padding are kept.
        View container = findViewById(ResId.container);
        int l = container.getPaddingLeft();
        int r = container.getPaddingRight();
        container.setPadding(l, value, r, value);
    }

}
