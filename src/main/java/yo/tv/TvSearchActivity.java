/*
 * Hosts a LocationSearchFragment in main_dock, reuses one that the fragment manager restored after
 * recreation, and sends the system search request to it.
 */
package yo.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import yo.app.R;

public class TvSearchActivity extends Activity {
	
	private LocationSearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_activity);
        // An empty dock means a fresh start. After recreation the restored fragment is looked up
        // so that it is not added twice.
        if (getFragmentManager().findFragmentById(R.id.main_dock) == null) {
            searchFragment = new LocationSearchFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_dock, searchFragment).commit();
        } else {
            searchFragment = (LocationSearchFragment) getFragmentManager().findFragmentById(R.id. main_dock );
        }

    }

    @Override
    public View onCreateView (String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onSearchRequested() {
        searchFragment.startSearch();
        return true;
    }


}
