/*
 * Hosts a location search fragment in picker mode and turns the user's choice into an activity
 * result. doCreateFragment subscribes to two view model events: launch requests open voice input
 * or a location's properties, and a selection is recorded as a recent location, returned to the
 * caller under "locationId", and the activity finishes. Voice input goes through the
 * ActivityResultController that doCreate creates, so onActivityResult hands results to that
 * controller before the default handling. Back presses go to the fragment first, and closing uses
 * no transition animation.
 */
package yo.host.ui.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.android.util.Database;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.host.BaseActivity;

import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.location.organizer.LocationSearchFragment;
import yo.host.ui.location.organizer.LocationSelection;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.mp.model.location.LocationManager2;

public final class LocationPickerActivity extends BaseActivity<LocationSearchFragment> {
    public static final Companion Companion = new Companion(null);
    /**
     * Null until doCreate runs; handleStateEvent and onActivityResult dereference it without a
     * check, so they rely on doCreate having run first.
     */
    private ActivityResultController activityResultController;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public LocationPickerActivity() {
        // Hands the host manager's load callback and the placeholder view id to the base class,
        // which places the fragment from doCreateFragment there.
        super(HostManager.getInstance().loadCallback, R.id.fragment_placeholder);
    }

    /**
     * Type 13 (voice input) and type 14 (a location's properties) are handled; any other launch
     * request is ignored. The listener forwards the voice result to the fragment under the same
     * request code 13.
     */
    private final void handleStateEvent(LaunchRequest request) {
        if (request.type == 14) {
            startActivity(new Intent(this, LocationPropertiesActivity.class).putExtras(request.extras));
        }
        if (request.type == 13) {
            Intent intent = Database.createIntent();
            ActivityResultController activityResultController = this.activityResultController;
            // The listener is added before the launch, so the result that handleActivityResult
            // routes to resultEvent reaches the fragment.
            activityResultController.resultEvent.addListener(value -> {
                ActivityResultController.ActivityResultEvent result = value;
                if (result != null) {
                    getFragment().onActivityResult(13, result.resultCode, result.resultData);
                }
            });
            ActivityResultController activityResultController2 = this.activityResultController;
            activityResultController2.startFromActivity(this, intent);
        }
    }

    /**
     * Records only a real, non-home location, and only once: an id already among the recents is
     * left alone. After a new id is added, flushPendingEvent sends out the pending change.
     */
    private final void saveSelectedLocation(String locationId, boolean isHome) {
        if (locationId == null || locationId.length() == 0) {
            return;
        }
        if (isHome) {
            return;
        }
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        if (locationManager.containsRecent(locationId)) {
            return;
        }
        locationManager.addRecentTrimmed(locationId);
        locationManager.flushPendingEvent();
    }

    @Override // app.host.BaseActivity
    protected void doBackPressed() {
        LocationSearchFragment fragment = getFragment();
        // The fragment consumes the back press first, for example to close its own search state;
        // only when it declines, or no fragment exists, does the activity handle it.
        if (fragment == null || !fragment.doBackPressed()) {
            super.doBackPressed();
        }
        // Runs even when the fragment consumed the back press, cancelling the transition animation
        // either way.
        overridePendingTransition(0, 0);
    }

    @Override // app.host.BaseActivity
    protected void doCreate(Bundle bundle) {
        setContentView(R.layout.location_picker_activity);
        this.activityResultController = new ActivityResultController();
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultController activityResultController = this.activityResultController;
        // A true result means the controller handled the request, so the default handling is
        // skipped.
        if (activityResultController.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // app.host.BaseActivity
    protected LocationSearchFragment doCreateFragment(Bundle bundle) {
        LocationSearchFragment fragment = LocationSearchFragment.Companion.createPicker();
        fragment.getViewModel().onLaunchRequest.addListener(value -> {
            LaunchRequest request = (LaunchRequest) value;
            if (request != null) {
                handleStateEvent(request);
            }
        });
        fragment.getViewModel().onLocationSelected.addListener(value -> {
            LocationSelection selection = (LocationSelection) value;
            if (selection == null) {
                // A selection event must carry a value; null is treated as a broken contract.
                throw new IllegalStateException("Required value was null.");
            }
            saveSelectedLocation(selection.locationId, selection.isHome);
            Intent intent = new Intent();
            // A home selection is returned as the "#home" marker instead of its id.
            intent.putExtra("locationId", selection.isHome ? "#home" : selection.locationId);
            setResult(RESULT_OK, intent);
            // An empty id turns the result into a cancellation with no data. A home selection
            // whose id is empty therefore also cancels, even though "#home" was put in the intent.
            if (TextUtils.isEmpty(selection.locationId)) {
                setResult(RESULT_CANCELED);
            }
            finish();
            // Zero resource ids disable the closing animation, as in doBackPressed.
            overridePendingTransition(0, 0);
        });
        return fragment;
    }
}
