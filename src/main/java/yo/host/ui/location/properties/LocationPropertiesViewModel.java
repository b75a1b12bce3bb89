/*
 * Backs the location properties screen: onViewCreated reads the location id and home flag from the
 * arguments, resolves them through the location manager fetched from HostManager, and fills the
 * MutableValue fields that the view observes. One-time requests such as opening an activity,
 * asking for permissions, or showing a dialog or toast go out through Signal fields. The view
 * reports user actions back through the public on* methods, which change state and then call the
 * matching update* methods. onViewCreated must run before any other call, because _locationId and
 * resolvedLocationId are set there. onBackPressed calls done, which stores the season override and
 * dispatches the result.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import app.core.DebugLog;
import app.core.SystemContext;
import util.AppPermissions;
import util.MemoryInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.ListenerFactory;
import app.event.Signal;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.observable.MutableValue;

import yo.app.PermissionResultCallback;
import yo.app.R;
import yo.host.HostManager;
import yo.host.LandscapeIdResolver;
import yo.host.LocationPermissions;
import yo.host.ui.landscape.state.model.ChoiceDialogData;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.Notice;
import yo.host.ui.landscape.state.model.PermissionRequest;
import yo.host.ui.landscape.permission.NullPermissionChecker;
import yo.host.ui.landscape.permission.PermissionChecker;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.location.season.SeasonMap;

/**
 * Most update* methods read three shared fields: isHome, _locationId and resolvedLocationId.
 * Handlers change these fields first and then refresh the sections that depend on them.
 */
public final class LocationPropertiesViewModel extends ViewModel {
    public static final Companion Companion = new Companion(null);
    /**
     * Request codes carried in LaunchRequest and compared in onActivityResult.
     */
    public static final int RC_LANDSCAPE_ORGANIZER = 12;
    /**
     * onActivityResult takes no action for this code, so nothing resumes after the location
     * settings screen closes.
     */
    public static final int RC_LOCATION_SETTINGS = 11;
    private Bundle args;
    private final Context context;
    private final MutableValue<String> currentLandscapeName;
    /**
     * Set from the arguments in onViewCreated, or replaced by onGeoLocationDisable; it stays null
     * until then, and getLocationId throws while it is null.
     */
    private String _locationId;
    private final MutableValue<HomeSectionState> homeSectionState;
    /**
     * Set by the geo-location toggles and by onMakeHomeClick; done reports it only when isHome is
     * still true.
     */
    private boolean homeLocationChanged;
    private boolean isHome;
    private final MutableValue<String> locationIdSectionValue;
    /**
     * Stays true once onRenameConfirmed receives a name that differs from the current one.
     */
    private boolean locationRenamed;
    /**
     * Non-null only while a manifest load is running; it blocks a second concurrent load and is
     * cleared in the finish listener.
     */
    private LandscapeManifestLoadTask manifestLoadTask;
    private final MutableValue<LocationPropertiesMenuState> menuState;
    private final Signal<LaunchRequest> onActivityOpen;
    private final Signal<PermissionRequest> onPermissionRequested;
    private final Signal<LocationPropertiesResult> onResult = new Signal<>(false, 1, null);
    private final Signal<ChoiceDialogData> onShowPermissionBlockedDialog;
    private final Signal<String> onShowRenamedDialogWithValue;
    private final Signal<Integer> onShowSeasonListDialog;
    private final Signal<String> onShowSeasonOverrideConfirmationDialog;
    private final Signal<Notice> onShowToast;
    private final MutableValue<LandscapeSeasonState> overrideSeasonState;
    /**
     * Starts as a NullPermissionChecker until the view installs a real checker through
     * setPermissionApi.
     */
    private PermissionChecker permissionApi = new NullPermissionChecker();
    /**
     * An index into SeasonMap.seasonIds; -1 means no season override is selected.
     */
    private int selectedSeasonIndex = -1;
    /**
     * The id that getLocationInfo reads; in geo mode it is the geo location id whenever the
     * manager reports one.
     */
    private String resolvedLocationId;
    private final MutableValue<String> title;
    /**
     * Holds false in geo mode; see updateWeatherSection.
     */
    private final MutableValue<Boolean> weatherPropertiesVisibility;

    /**
     * Fetched from the HostManager singleton on each call, not cached in a field.
     */
    private final LocationManager2 getLocationManager() {
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        return hostManager.getModel().getLocationModel();
    }

    /**
     * Resolves the id taken from the current location info's getServerLandscapeIdRaw value and
     * throws IllegalStateException when resolveId returns null; the rename prompt, landscape
     * choice and non-geo season storage all use this info.
     */
    private final LocationInfo getCityInfo() {
        String locationId = this.getLocationManager().resolveId(this.getLocationInfo().getServerLandscapeIdRaw());
        if (locationId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return LocationInfoCollection.requireInfo(locationId);
    }

    /**
     * Geo mode needs both the home flag and an enabled location manager, so a non-home location is
     * never in geo mode.
     */
    private final boolean isGeoLocation() {
        return this.isHome && this.getLocationManager().isEnabled();
    }

    /**
     * Reads the name from the cached landscape info. It publishes an empty string when the info is
     * missing or has no manifest, and that empty value tells loadLandscapeName to fetch the
     * manifest.
     */
    private final void updateLandscapeName() {
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        LandscapeIdResolver resolver = hostManager.getSessionHelper();
        String resolvedId = resolver.resolveLandscapeId(this._locationId);
        LandscapeInfo info = LandscapeInfoCollection.get(resolvedId);
        String name = "";
        // A null manifest name becomes "" before translation.
        if (info != null && info.hasManifest()) {
            name = info.getManifest().getName();
            name = (name != null ? name : "");
            name = LocaleStrings.translate(name);
        }

        this.currentLandscapeName.setCurrent(name);
    }

    /**
     * Example: with index -1 the selected id is null, so the label falls back to the "winter"
     * title but enabled is false; with index 2 the id is seasonIds.get(2) and enabled is true. The
     * section is visible only when Flags.enabled is set.
     */
    private final void updateSeasonSection() {
        LandscapeSeasonState state = new LandscapeSeasonState();
        state.setVisible(Flags.enabled);
        String selectedSeasonId = this.selectedSeasonIndex < 0 ? null : SeasonMap.seasonIds.get(this.selectedSeasonIndex);
        String selectedSeasonId2 = (selectedSeasonId != null) ? selectedSeasonId : "winter";
        String seasonName = SeasonMap.seasonTitles.get(selectedSeasonId2);
        if (seasonName == null) {
            seasonName = "";
        }
        Intrinsics.checkNotNullExpressionValue(seasonName, "SeasonMap.SEASON_NAMES[selectedSeasonId] ?: \"\"");
        seasonName = LocaleStrings.translate(seasonName);
        state.setSeasonName(seasonName);
        // Enabled follows the real selection, not the "winter" fallback used only for the label.
        state.setEnabled(selectedSeasonId != null);
        this.overrideSeasonState.setCurrent(state);
    }

    private final void updateLocationIdSection() {
        // The resolved id is shown only when Flags.enabled or tracing is on; otherwise null is
        // published.
        String id = (Flags.enabled || DebugLog.traceEnabled) ? this.resolvedLocationId : null;
        this.locationIdSectionValue.setCurrent(id);
    }

    /**
     * Non-home locations get an invisible section. For the home location, the icon switches to
     * near-me in geo mode with fine location granted. "Using current location" also requires
     * device location services to be on.
     */
    private final void updateHomeSection() {
        if (!this.isHome) {
            this.homeSectionState.setCurrent(HomeSectionState.Companion.makeInvisibleState());
            return;
        }
        HomeSectionState state = new HomeSectionState();
        state.setVisible(true);
        state.setIconResId(R.drawable.ic_home_grey600_24dp);
        // Checks through AppPermissions on the context, not through permissionApi.
        boolean locationGranted = AppPermissions.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION");
        if (this.isGeoLocation() && locationGranted) {
            state.setIconResId(R.drawable.ic_near_me_grey_24dp);
        }
        state.setUsingCurrentLocation(this.isGeoLocation() && locationGranted && MemoryInfo.isLocationEnabled(this.context));
        state.setName(this.getLocationInfo().getFullDisplayName());
        this.homeSectionState.setCurrent(state);
    }

    /**
     * Publishes the cached name right away. If that name is empty, the landscape is remote and no
     * load is running, it starts a manifest load, and the name is refreshed when the load finishes
     * successfully.
     */
    private final void loadLandscapeName() {
        updateLandscapeName();
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        LandscapeIdResolver resolver = hostManager.getSessionHelper();
        String resolvedId = resolver.resolveLandscapeId(this._locationId);
        boolean needNameUpdate = ((CharSequence) this.currentLandscapeName.getCurrent()).length() == 0;
        if (needNameUpdate && LandscapeInfo.Companion.isRemote(resolvedId) && this.manifestLoadTask == null) {
            this.loadLandscapeManifest(resolvedId);
        }
    }

    /**
     * Reads the season from the IP location source in geo mode and from the city info otherwise.
     * indexOf returns -1 for an id missing from seasonIds, which the code treats the same as no
     * override.
     */
    private final void updateSelectedSeasonIndex() {
        String id = this.isGeoLocation() ? this.getLocationManager().getIpLocationSource().getSeasonId() : this.getCityInfo().getSeasonId();
        this.selectedSeasonIndex = id == null ? -1 : SeasonMap.seasonIds.indexOf(id);
    }

    /**
     * "Set as home" is offered only for a location that is not home; rename is offered in every
     * case.
     */
    private final void updateMenuState() {
        LocationPropertiesMenuState state = new LocationPropertiesMenuState();
        state.setSetAsHome(!this.isHome);
        state.setRename(true);
        this.menuState.setCurrent(state);
    }

    /**
     * Turns geo mode off. The geo location id, when known, becomes the new fixed home; otherwise
     * the existing fixed home id is kept. If both are null it throws, and the manager is already
     * disabled by then.
     */
    private final void onGeoLocationDisable() {
        DebugLog.logTagged("LocationPropertiesViewModel", "onGeoLocationDisable");

        String locationId = this.getLocationManager().getFixedHomeId();
        String ipId = this.getLocationManager().getGeoLocationId();
        if (ipId != null) {
            this.getLocationManager().setFixedHomeId(ipId);
            locationId = ipId;
        }
        this.getLocationManager().setEnabled(false);
        if (locationId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The id must change before updateResolvedLocationId runs, because the following updates
        // read getLocationInfo.
        this._locationId = locationId;
        this.updateResolvedLocationId();
        this.updateTitle();
        this.updateHomeSection();
        this.updateWeatherSection();
        this.homeLocationChanged = true;
    }

    /**
     * Takes one of three paths. If location services are off, it resets the toggle and asks to
     * open location settings. If permission is missing and no rationale is due, it requests
     * permissions. Otherwise it enables geo mode and refreshes every section.
     */
    private final void onGeoLocationEnable() {
        DebugLog.logTagged("LocationPropertiesViewModel", "onGeoLocationEnable");

        if (!MemoryInfo.isLocationEnabled(this.context)) {
            MutableValue<HomeSectionState> value1 = this.homeSectionState;
            HomeSectionState state = (HomeSectionState) value1.getCurrent();
            state.setUsingCurrentLocation(false);
            value1.setCurrent(state);
            this.onActivityOpen.dispatch(new LaunchRequest(RC_LOCATION_SETTINGS, null, 2, null));
        } else if (!this.permissionApi.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION") && !this.permissionApi.shouldShowRationale("android.permission.ACCESS_FINE_LOCATION")) {
            String[] permissions = LocationPermissions.getRequiredPermissions();
            Intrinsics.checkNotNullExpressionValue(permissions, "permissions");
            // Only the first entry of grantResults decides the outcome, even though several
            // permissions may be requested.
            PermissionRequest request = new PermissionRequest(permissions);
            request.host = new PermissionResultCallback() {

                @Override
                public void onResult(int[] grantResults) {
                    Intrinsics.checkNotNullParameter(grantResults, "grantResults");
                    // An empty array, as from a cancelled request, counts as denied.
                    if ((!(grantResults.length == 0)) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Re-entering this method checks location services and permission again
                        // before enabling.
                        LocationPropertiesViewModel.this.onGeoLocationEnable();
                    } else {
                        MutableValue<HomeSectionState> value2 = LocationPropertiesViewModel.this.getHomeSectionState();
                        HomeSectionState state = (HomeSectionState) value2.getCurrent();
                        state.setUsingCurrentLocation(false);
                        value2.setCurrent(state);
                    }
                }
            };
            this.onPermissionRequested.dispatch(request);
        } else {
            // The manager must be enabled first, because isGeoLocation reads that flag and
            // updateResolvedLocationId then switches to the geo id.
            this.getLocationManager().setEnabled(true);
            this.homeLocationChanged = true;
            this.updateResolvedLocationId();
            this.updateTitle();
            this.updateHomeSection();
            this.loadLandscapeName();
            this.updateSelectedSeasonIndex();
            this.updateSeasonSection();
            this.updateWeatherSection();
            String text = LocaleStrings.translate("Current Location") + ": " + this.getLocationInfo().getFullDisplayName();
            this.onShowToast.dispatch(new Notice(text, false));
        }
    }

    /**
     * Stores the chosen landscape on the city info, dispatches the change, then reloads the
     * displayed name; a missing extra leaves everything as it was.
     */
    private final void onLandscapeOrganizerResult(Intent data) {
        String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
        if (selectedLandscapeId != null) {
            LocationInfo cityInfo = this.getCityInfo();
            cityInfo.setLandscapeId(selectedLandscapeId);
            cityInfo.dispatchChange();
            this.loadLandscapeName();
        }
    }

    /**
     * Stores the season override on the geo source in geo mode, or on the city info otherwise. The
     * override is null, which clears it, when it is disabled or the index is -1. The method then
     * notifies the location manager and dispatches the result.
     */
    private final void done() {
        String seasonId = null;
        if (this.overrideSeasonState.getCurrent().isEnabled() && this.selectedSeasonIndex >= 0) {
            seasonId = SeasonMap.seasonIds.get(this.selectedSeasonIndex);
        }
        if (this.isGeoLocation()) {
            GeoLocationInfo locationInfo = this.getLocationManager().getIpLocationSource();
            locationInfo.setSeasonId(seasonId);
            locationInfo.fireChanges();
        } else {
            LocationInfo info = this.getCityInfo();
            info.setSeasonId(seasonId);
            info.dispatchChange();
        }
        LocationManager2 locationManager = this.getLocationManager();
        locationManager.notifyUpdated();
        locationManager.flushPendingEvent();
        LocationPropertiesResult result = new LocationPropertiesResult();
        // The non-short-circuit & on two booleans means the change is reported only while this is
        // still the home location.
        result.setHomeLocationChanged(this.homeLocationChanged & this.isHome);
        String locationId = this._locationId;
        if (locationId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_locationId");
        }
        result.setLocationId(locationId);
        result.setLocationRenamed(this.locationRenamed);
        this.onResult.dispatch(result);
    }

    /**
     * Resolves _locationId through the manager and throws if the result is null; in geo mode the
     * geo location id replaces it when known. This must run before any update that calls
     * getLocationInfo.
     */
    private final void updateResolvedLocationId() {
        LocationManager2 locationManager = this.getLocationManager();
        if (this._locationId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_locationId");
        }
        String resolveId = locationManager.resolveId(this._locationId);
        if (resolveId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.resolvedLocationId = resolveId;
        if (this.isGeoLocation()) {
            String ipId = this.getLocationManager().getGeoLocationId();
            if (ipId != null) {
                this.resolvedLocationId = ipId;
            }
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logTagged("LocationPropertiesViewModel", "onActivityResult: request=" + requestCode + ", result=" + resultCode);
        // Only an OK result from the landscape organizer that carries
        // data is handled.
        if (requestCode == RC_LANDSCAPE_ORGANIZER && Activity.RESULT_OK == resultCode && data != null) {
            this.onLandscapeOrganizerResult(data);
        }
    }

    /**
     * Leaving the screen is the only path to done and to the onResult dispatch.
     */
    public final void onBackPressed() {
        DebugLog.logTagged("LocationPropertiesViewModel", "onBackPressed");
        this.done();
    }

    /**
     * Clears the listeners on each value and signal listed here, so a recreated view must
     * subscribe again.
     */
    public final void onDestroyView() {
        this.title.removeAll();
        this.homeSectionState.removeAll();
        this.onPermissionRequested.removeAll();
        this.onActivityOpen.removeAll();
        this.onShowToast.removeAll();
        this.onShowPermissionBlockedDialog.removeAll();
        this.onResult.removeAll();
        this.menuState.removeAll();
        this.onShowRenamedDialogWithValue.removeAll();
        this.currentLandscapeName.removeAll();
        this.overrideSeasonState.removeAll();
        this.onShowSeasonListDialog.removeAll();
        this.onShowSeasonOverrideConfirmationDialog.removeAll();
        this.locationIdSectionValue.removeAll();
    }

    /**
     * Valid only after updateResolvedLocationId has set the id; before that it passes null to
     * requireInfo.
     */
    public final LocationInfo getLocationInfo() {
        return LocationInfoCollection.requireInfo(this.resolvedLocationId);
    }

    /**
     * Opens the landscape organizer in selection mode, passing the location ids and the current
     * landscape id; the chosen landscape comes back through onActivityResult under
     * RC_LANDSCAPE_ORGANIZER.
     */
    public final void onLandscapeClick() {
        DebugLog.logTagged("LocationPropertiesViewModel", "onLandscapeClick");
        LaunchRequest launchRequest = new LaunchRequest(RC_LANDSCAPE_ORGANIZER, null, 2, null);
        Bundle intentExtras = new Bundle();
        intentExtras.putString("locationId", this._locationId);
        intentExtras.putString("resolvedLocationId", this.resolvedLocationId);
        HostManager hostManager = HostManager.getInstance();
        Intrinsics.checkNotNullExpressionValue(hostManager, "Host.geti()");
        LandscapeIdResolver resolver = hostManager.getSessionHelper();
        String selectedLandscapeId = resolver.resolveLandscapeId(this._locationId);
        intentExtras.putString("selectedLandscapeId", selectedLandscapeId);
        intentExtras.putBoolean("extra_landscape_selection_mode", true);
        launchRequest.extras = intentExtras;
        this.onActivityOpen.dispatch(launchRequest);
    }

    /**
     * A missing extra_location_id throws, and extra_is_home defaults to false.
     */
    public final void onViewCreated(Bundle args) {
        Intrinsics.checkNotNullParameter(args, "args");
        this.args = args;
        this.isHome = args.getBoolean("extra_is_home", false);
        String string = args.getString("extra_location_id");
        if (string == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this._locationId = string;
        StringBuilder builder = new StringBuilder();
        builder.append("onViewCreated: locationId=");
        String locationId = this._locationId;
        if (locationId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_locationId");
        }
        builder.append(locationId);
        DebugLog.logTagged("LocationPropertiesViewModel", builder.toString());
        // The order matters: the resolved id comes first because the title and home section read
        // getLocationInfo, and the season index must be set before the season section reads it.
        this.updateResolvedLocationId();
        this.updateTitle();
        this.updateHomeSection();
        this.updateMenuState();
        this.loadLandscapeName();
        this.updateSelectedSeasonIndex();
        this.updateSeasonSection();
        this.updateWeatherSection();
        this.updateLocationIdSection();
    }

    public final MutableValue<String> getTitle() {
        return this.title;
    }

    private final void updateTitle() {
        // Example: home in geo mode shows "Current Location", home with a fixed place shows
        // "Home", and any other location shows its own name.
        String requireInfo = this.isGeoLocation() ? LocaleStrings.translate("Current Location") : (this.isHome ? LocaleStrings.translate("Home") : this.getLocationInfo().getNameOrServerName());
        this.title.setCurrent(requireInfo);
    }

    public final MutableValue<HomeSectionState> getHomeSectionState() {
        return this.homeSectionState;
    }

    /**
     * Handles the "use current location" switch; false always goes to onGeoLocationDisable.
     */
    public final void onUseCurrentLocationChange(boolean value) {
        HomeSectionState state;
        DebugLog.logTagged("LocationPropertiesViewModel", Intrinsics.stringPlus("onUseCurrentLocation: ", value));
        // A true value with the permission refused before (a rationale due) takes the blocked-dialog
        // path and resets the toggle. This branch runs before the location-services check.
        if (value && this.permissionApi.shouldShowRationale("android.permission.ACCESS_FINE_LOCATION")) {
            MutableValue<HomeSectionState> value1 = this.homeSectionState;
            state = (HomeSectionState) value1.getCurrent();
            state.setUsingCurrentLocation(false);
            value1.setCurrent(state);
            this.onShowPermissionBlockedDialog.dispatch(new ChoiceDialogData(true));
        } else if (value && !MemoryInfo.isLocationEnabled(this.context)) {
            this.onActivityOpen.dispatch(new LaunchRequest(RC_LOCATION_SETTINGS, null, 2, null));
            MutableValue<HomeSectionState> value1 = this.homeSectionState;
            state = (HomeSectionState) value1.getCurrent();
            state.setUsingCurrentLocation(false);
            value1.setCurrent(state);
        } else if (value) {
            this.onGeoLocationEnable();
        } else {
            this.onGeoLocationDisable();
        }
    }

    public final MutableValue<LocationPropertiesMenuState> getMenuState() {
        return this.menuState;
    }

    public final Signal<ChoiceDialogData> getOnShowPermissionBlockedDialog() {
        return this.onShowPermissionBlockedDialog;
    }

    /**
     * Disables geo mode and pins this location as the fixed home. isHome is set before the
     * updates, so the title becomes "Home" and the menu drops "set as home".
     */
    public final void onMakeHomeClick() {
        DebugLog.logTagged("LocationPropertiesViewModel", "onMakeHomeClick");
        this.getLocationManager().setEnabled(false);
        this.getLocationManager().setFixedHomeId(this._locationId);
        this.homeLocationChanged = true;
        this.isHome = true;
        this.updateResolvedLocationId();
        this.updateTitle();
        this.updateHomeSection();
        this.updateMenuState();
    }

    /**
     * The dialog is prefilled from the city info's name.
     */
    public final void onRenameClick() {
        DebugLog.logTagged("LocationPropertiesViewModel", "onRenameClick");
        String text = this.getCityInfo().getNameOrServerName();
        this.onShowRenamedDialogWithValue.dispatch(text);
    }

    public final Signal<String> getOnShowRenamedDialogWithValue() {
        return this.onShowRenamedDialogWithValue;
    }

    /**
     * Does nothing when the landscape is not remote or a load is already running.
     */
    public final void loadLandscapeManifest(String landscapeId) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        DebugLog.logTagged("LocationPropertiesViewModel", "loadLandscapeManifest: " + landscapeId);

        if (LandscapeInfo.Companion.isRemote(landscapeId) && this.manifestLoadTask == null) {
            LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(landscapeId);
            task.onFinishSignal.addListener(ListenerFactory.fromLambda(
                    new Function1<Event, Unit>() {
                        public Unit invoke(Event event) {
                            // The listener removes itself and clears the task before checking for
                            // success, so a failed load can be retried by a later call; the name
                            // is updated only on success.
                            task.onFinishSignal.removeAll();
                            manifestLoadTask = null;
                            if (!task.isSuccess()) {
                                return Unit.INSTANCE;
                            }
                            LocationPropertiesViewModel.this.updateLandscapeName();
                            return Unit.INSTANCE;
                        }
                   }));
            this.manifestLoadTask = task;
            task.start();
        }
    }

    /**
     * The name is stored and a change dispatched even when the text is unchanged; only a differing
     * text sets locationRenamed.
     */
    public final void onRenameConfirmed(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (!Intrinsics.areEqual(this.getLocationInfo().getNameOrServerName(), text)) {
            this.locationRenamed = true;
        }
        this.getLocationInfo().setName(text);
        this.getLocationInfo().dispatchChange();
        this.updateTitle();
        this.updateHomeSection();
    }

    public final MutableValue<String> getCurrentLandscapeName() {
        return this.currentLandscapeName;
    }

    /**
     * Turning the override off clears the selection at once. Turning it on only asks for
     * confirmation; the actual choice comes through onSeasonOverrideConfirmed and then
     * onSeasonSelected.
     */
    public final void onOverrideSeasonChanged(boolean overrideSeason) {
        if (!overrideSeason) {
            this.selectedSeasonIndex = -1;
            this.updateSeasonSection();
        } else {
            String text = this.isGeoLocation() ? LocaleStrings.translate("Current Location") : this.getLocationInfo().getNameOrServerName();
            this.onShowSeasonOverrideConfirmationDialog.dispatch(text);
        }
    }

    public final Signal<String> getOnShowSeasonOverrideConfirmationDialog() {
        return this.onShowSeasonOverrideConfirmationDialog;
    }

    public final MutableValue<LandscapeSeasonState> getOverrideSeasonState() {
        return this.overrideSeasonState;
    }

    /**
     * Marks the override as enabled before any season is picked; done still stores nothing while
     * the index is -1. The list opens with the current index, or 0 when none is selected.
     */
    public final void onSeasonOverrideConfirmed() {
        MutableValue<LandscapeSeasonState> value3 = this.overrideSeasonState;
        LandscapeSeasonState state = (LandscapeSeasonState) value3.getCurrent();
        state.setEnabled(true);
        value3.setCurrent(state);
        int dialogSelectedIndex = this.selectedSeasonIndex < 0 ? 0 : this.selectedSeasonIndex;
        this.onShowSeasonListDialog.dispatch(dialogSelectedIndex);
    }

    public final Signal<Integer> getOnShowSeasonListDialog() {
        return this.onShowSeasonListDialog;
    }

    /**
     * The index is stored without a range check; updateSeasonSection passes it straight to
     * seasonIds.get.
     */
    public final void onSeasonSelected(int value) {
        DebugLog.logTagged("LocationPropertiesViewModel", "onSeasonSelected: " + value);
        this.selectedSeasonIndex = value;
        this.updateSeasonSection();
    }

    public final MutableValue<String> getLocationIdSectionValue() {
        return this.locationIdSectionValue;
    }

    /**
     * Dispatches the raw index, which can be -1 when no season is selected.
     */
    public final void onSeasonNameClick() {
        this.onShowSeasonListDialog.dispatch(this.selectedSeasonIndex);
    }

    public final void onOverrideSeasonClick() {
        this.onShowSeasonListDialog.dispatch(this.selectedSeasonIndex);
    }

    public final PermissionChecker getPermissionApi() {
        return this.permissionApi;
    }

    /**
     * The view installs its real checker here; until then every check goes to the null checker.
     */
    public final void setPermissionApi(PermissionChecker permissionChecker) {
        Intrinsics.checkNotNullParameter(permissionChecker, "<set-?>");
        this.permissionApi = permissionChecker;
    }

    public final MutableValue<Boolean> getWeatherPropertiesVisibility() {
        return this.weatherPropertiesVisibility;
    }

    /**
     * Weather properties are hidden in geo mode and shown for fixed locations.
     */
    private final void updateWeatherSection() {
        this.weatherPropertiesVisibility.setCurrent(!this.isGeoLocation());
    }

    public final Signal<PermissionRequest> getOnPermissionRequested() {
        return this.onPermissionRequested;
    }

    public final String getLocationId() {
        String locationId = this._locationId;
        if (locationId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_locationId");
        }
        return locationId;
    }

    public final Signal<LocationPropertiesResult> getOnResult() {
        return this.onResult;
    }

    public final Signal<LaunchRequest> getOnActivityOpen() {
        return this.onActivityOpen;
    }

    public final Signal<Notice> getOnShowToast() {
        return this.onShowToast;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    {
        // Each observable starts with an empty or default value until onViewCreated fills it;
        // locationIdSectionValue starts as null.
        this.title = new MutableValue<String>("");
        this.homeSectionState = new MutableValue<HomeSectionState>(new HomeSectionState());
        this.menuState = new MutableValue<LocationPropertiesMenuState>(new LocationPropertiesMenuState());
        this.currentLandscapeName = new MutableValue<String>("");
        this.overrideSeasonState = new MutableValue<LandscapeSeasonState>(new LandscapeSeasonState());
        MutableValue<Boolean> mutableValue = new MutableValue<Boolean>(false);
        this.weatherPropertiesVisibility = mutableValue;
        MutableValue<String> mutableValue2 = new MutableValue<String>(null);
        this.locationIdSectionValue = mutableValue2;
        Signal<LaunchRequest> create = new Signal<>(false, 1, null);
        this.onActivityOpen = create;
        Signal<PermissionRequest> create2 = new Signal<>(false, 1, null);
        this.onPermissionRequested = create2;
        Signal<Notice> create3 = new Signal<>(false, 1, null);
        this.onShowToast = create3;
        Signal<ChoiceDialogData> create4 = new Signal<>(false, 1, null);
        this.onShowPermissionBlockedDialog = create4;
        Signal<String> create5 = new Signal<>(false, 1, null);
        this.onShowRenamedDialogWithValue = create5;
        Signal<Integer> create6 = new Signal<>(false, 1, null);
        this.onShowSeasonListDialog = create6;
        Signal<String> create7 = new Signal<>(false, 1, null);
        this.onShowSeasonOverrideConfirmationDialog = create7;
        // The context comes from the SystemContext singleton and is used for permission and
        // location-services checks.
        Context instance = SystemContext.companion.getInstance().getContext();
        this.context = instance;
    }
}
