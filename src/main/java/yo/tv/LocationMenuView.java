/*
 * A relative layout holding the four location menu buttons, looked up by id once inflation
 * finishes. It also links them to the location list fragment stored on its NavigationView parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton upButton;
    public LocationMenuButton downButton;
    public LocationMenuButton deleteButton;

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationListFragment getNavigationFragment() {
        // Assumes the parent is a NavigationView, and returns null until something assigns that
        // view's navigationFragment.
        NavigationView parentView = (NavigationView) getParent();
        return parentView.navigationFragment;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fields stay null before onFinishInflate runs, and each stays null if the layout has
        // no child with its id.
        deleteBetaButton = findViewById(R.id.delete_beta_button);
        upButton = findViewById(R.id.up_button);
        downButton = findViewById(R.id.down_button);
        deleteButton = findViewById(R.id.delete_button);
    }
}
