/*
 * A relative layout that carries a public reference to the location list fragment;
 * LocationMenuView reads it through its parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NavigationView extends RelativeLayout {

    public LocationListFragment navigationFragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
