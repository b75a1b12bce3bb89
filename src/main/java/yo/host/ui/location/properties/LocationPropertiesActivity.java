/*
 * Hosts the location properties screen. The base activity is given the host manager's load
 * callback and the fragment container id. The layout is inflated in doCreate, and doCreateFragment
 * builds the fragment with the launching intent's extras as its arguments.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;

import app.host.BaseActivity;

import yo.app.R;
import yo.host.HostManager;

public class LocationPropertiesActivity extends BaseActivity<LocationPropertiesFragment> {

    /**
     * Keys for intent extras; because the extras become the fragment's arguments, the fragment
     * reads them back under these same keys.
     */
    public static final String CAN_DELETE = "canDelete";
    public static final String EXTRA_GLOBAL_LOCATION_CONTEXT = "globalLocationContext";
    public static final String EXTRA_HOME_LOCATION_CHANGED = "exta_location_changed";
    public static final String EXTRA_IS_DELETED = "isDeleted";
    public static final String EXTRA_IS_HOME = "extra_is_home";
    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    public static final String EXTRA_LOCATION_RENAMED = "extra_location_renamed";

    public LocationPropertiesActivity() {
        super(HostManager.getInstance().loadCallback, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle bundle) {
        setContentView(R.layout.location_properties_activity);
    }

    @Override
    protected LocationPropertiesFragment doCreateFragment(Bundle bundle) {
        LocationPropertiesFragment f = new LocationPropertiesFragment();
        // Passes every extra across, so no key needs to be copied one by one.
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
