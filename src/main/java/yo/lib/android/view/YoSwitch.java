/*
 * Switch row combining an embedded PropertyView label with a SwitchCompat toggle inside a
 * FrameLayout. Check state lives only in the toggle: clicking anywhere on the frame flips it, and
 * setChecked and isChecked pass straight through. The change listener is attached to the toggle,
 * so it is notified whenever the state changes, by click or by code.
 */
package yo.lib.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import app.res.ResId;
import app.res.StyleRes;
import app.res.ViewIds;

public class YoSwitch extends FrameLayout {

    /**
     * Both fields are looked up after inflation in init and used by every public method, so both
     * ids must exist in the inflated layout.
     */
    private PropertyView myPropertyView;
    private SwitchCompat myToggle;

    public YoSwitch(Context context) {
        this(context, null, 0);
    }

    public YoSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ViewIds.splashLayout, this, true);
        myPropertyView = (PropertyView)findViewById(ResId.propertyView);
        myToggle = (SwitchCompat)findViewById(ResId.toggle);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleRes.ViewStyleable, defStyleAttr, 0);
        boolean checked = typedArray.getBoolean(StyleRes.checked, true);
        myPropertyView.setSummaryVisible(checked);

        setOnClickListener(v -> {
            myToggle.setChecked(!myToggle.isChecked());
        });
    }

    public boolean isChecked() {
        return myToggle.isChecked();
    }

    public void setChecked(boolean checked) {
        myToggle.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        // The enabled state is pushed to both children as well, because disabling the frame alone
        // does not grey out or block the toggle and the label.
        myToggle.setEnabled(flag);
        myPropertyView.setEnabled(flag);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        myToggle.setOnCheckedChangeListener(listener);
    }

    public void setText(CharSequence text) {
        myPropertyView.setTitle(text);
    }

}
