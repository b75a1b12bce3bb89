/*
 * A horizontal row that inflates a colour box and a text view from R.layout.color_text_view, then
 * forwards the box colour and text to them.
 */
package yo.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

public class ColorBoxTextView extends LinearLayout {
    private TextView textView;
    private ColorBoxView boxView;

    public ColorBoxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated straight into this view so findViewById finds the children. The layout must
        // hold a ColorBoxView with id color_box and a TextView with id text_view.
        vi.inflate(R.layout.color_text_view, this, true);

        boxView = (ColorBoxView) findViewById(R.id.color_box);
        textView = (TextView) findViewById(R.id.text_view);
    }

    public void setBoxColor(int color) {
        boxView.setColor(color);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
