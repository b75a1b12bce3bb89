/*
 * Title-and-summary row that inflates its layout into a vertical LinearLayout and reads a
 * summaryVisible styled attribute to decide whether the summary shows. The three constructors
 * share init. The setters only change text, visibility or padding, and YoSwitch embeds this view
 * as its label.
 */
package yo.lib.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ResId;
import app.res.StyleRes;
import app.res.ViewIds;

public class PropertyView extends LinearLayout {

    private TextView myTitle;
    private TextView mySummary;

    public PropertyView(Context context) {
        this(context, null, 0);
    }

    public PropertyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropertyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ViewIds.fragmentLayout, this, true);

        myTitle = (TextView) findViewById(ResId.title);
        mySummary = (TextView) findViewById(ResId.summary);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleRes.ViewStyleable, defStyleAttr, 0);
        // The attribute defaults to true, so a view declared without it, or created in code with
        // null attrs, shows its summary.
        boolean summaryVisible = typedArray.getBoolean(StyleRes.summaryVisible, true);
        setSummaryVisible(summaryVisible);
    }

    public TextView getSummary() {
        return mySummary;
    }

    public TextView getTitle() {
        return myTitle;
    }

    public void setSummary(CharSequence summary) {
        mySummary.setText(summary);
    }

    public void setSummaryVisible(boolean isVisible) {
        // GONE is used rather than INVISIBLE, so a hidden summary takes no space and the title
        // alone sets the row height.
        mySummary.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setTitle(CharSequence title) {
        myTitle.setText(title);
    }

    public void setTopBottomPadding(int value) {
        // Left and right padding are kept, and the value, in pixels, applies to top and bottom
        // alike.
        int l = getPaddingLeft();
        int r = getPaddingRight();
        setPadding(l, value, r, value);
    }

}
