/*
 * Horizontal row of dot indicators. setItemsCount rebuilds one inflated child per item with the
 * current drawable as its background, and setSelected marks one of them as activated.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.res.ViewIds;

public class YoDotsView extends LinearLayout {

    private int drawableRes;

    public YoDotsView(Context context) {
        this(context, null, 0);
    }

    public YoDotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoDotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    /**
     * The drawable is used only when setItemsCount inflates dots, so it must be set before that
     * call; existing dots keep their old background.
     */
    public void setDrawableRes(int res) {
        drawableRes = res;
    }


    public void setItemsCount(int count) {
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < count; i++) {
            View v = inflater.inflate(ViewIds.toolbarLayout, this, false);
            v.setBackgroundResource(drawableRes);
            addView(v);
        }
    }

    public void setSelected(int i) {
        for (int j = 0, n = getChildCount(); j < n; j++) {
            // Exactly one dot is activated when i is in range; an index such as -1 or the child
            // count deactivates every dot.
            getChildAt(j).setActivated(j == i);
        }
    }

}
