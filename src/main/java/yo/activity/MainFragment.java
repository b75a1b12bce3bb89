package yo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.core.lib.model.server.ServerConfig;
import app.radar.tile.CountryCode;

import rs.lib.mp.Analytics2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.activity.guide.GuideController;
import yo.app.ActivityResultController;
import yo.app.AppController;
import yo.app.PermissionResultCallback;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.app.moment.LocationMoment;
import yo.host.HostManager;
import yo.host.nav.UnlockNavigator;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.cardimage.LandscapeFileInfoReader;
import yo.host.ui.location.LocationPickerActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.radar.RadarActivity;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The main screen: the GL stage with the landscape, the weather and the header, driven by the app
 * controller for the fragment's lifecycle; it reads the intents the activity is started with.
 */
public class MainFragment extends YoFragment {
    public static boolean verbose;

    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_PERMISSIONS = 3;
    private static final int REQUEST_SETTINGS = 4;
    private static final int REQUEST_RADAR = 5;
    /** Europe's radar: the countries (geoname ids) of the European Union and the EEA, Switzerland and the United Kingdom. */
    private static final List<String> EUROPE = Arrays.asList("2782113", "2802361", "732800", "3202326", "146669", "3077311",
            "2623032", "453733", "660013", "3017382", "2921044", "390903", "719819", "2963597", "3175395", "458258", "597427",
            "2960313", "2562770", "2750405", "798544", "2264397", "798549", "3057568", "3190538", "2510769", "2661886",
            "2629691", "3042058", "3144096", "2658434", "2635167");

    private MainAppController controller;
    private ActivityInputParser startupArgs;
    private PermissionUiController permissionManager;
    private final ActivityResultController activityResultController = new ActivityResultController();
    private final AppUpdateChecker updateChecker = new AppUpdateChecker();
    private GuideController guideController;
    private ShareController shareController;
    private NotificationIntentHandler notificationHandler;
    private BackStackController backStack;
    private DialogsController dialogsController;
    private int openDialogCount;
    private boolean resumePending;
    private boolean destroyed;

    private final EventListener<Event> readyListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            onAppReady();
        }
    };

    public MainFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionManager = new PermissionUiController(this);
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            resumePending = ((MainActivity) activity).isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        ViewGroup content = rootView.findViewById(R.id.main_content);
        Intent intent = getActivity().getIntent();
        startupArgs = parse(intent);

        controller = new MainAppController(this);
        controller.setContentView(rootView);
        controller.startupOptions = startupArgs;
        controller.setRole(1);
        controller.preloadDoneSignal.addListener(readyListener);
        controller.onCreate();
        controller.attachView(content);

        guideController = new GuideController(this);
        shareController = new ShareController(this);
        notificationHandler = new NotificationIntentHandler(this);
        backStack = new BackStackController(controller, this);
        dialogsController = new DialogsController(this);
        if (startupArgs.locationId != null) {
            backStack.changeRootLocation(startupArgs.locationId);
        }
        return rootView;
    }

    private ActivityInputParser parse(Intent intent) {
        ActivityInputParser parser = new ActivityInputParser();
        try {
            parser.parseIntent(intent);
        } catch (YoActivityInputException e) {
            DebugLog.logThrowable(e);
            Toast.makeText(getActivity(), LocaleStrings.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        return parser;
    }

    /**
     * Called once the first landscape is shown: the start intent's pending work is done and the
     * guides that are due are offered.
     */
    private void onAppReady() {
        if (destroyed) {
            return;
        }
        active = true;
        handleStartupArgs(startupArgs, getActivity().getIntent());
        guideController.onAppReady();
    }

    private void handleStartupArgs(ActivityInputParser args, Intent intent) {
        if (args.uri != null) {
            openPhotoEditor(args.uri);
        }
        if (intent.getStringExtra(NotificationExtras.ID_EXTRA) != null || intent.getStringExtra("landscape") != null) {
            notificationHandler.handleNotification(intent);
        }
    }

    /**
     * An image opens in the photo landscape editor; a landscape file is opened as a landscape.
     */
    private void openPhotoEditor(Uri uri) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        LandscapeFileInfoReader.LandscapeFileInfo info = LandscapeFileInfoReader.INSTANCE.getInfo(getActivity(), uri);
        if (info != null && info.isYla()) {
            intent.setAction("ACTION_OPEN_LANDSCAPE.yo.valdero.activity");
        }
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void handleIntent(Intent intent) {
        controller.onNewIntent(intent);
        ActivityInputParser args = parse(intent);
        if (args.locationId != null) {
            selectLocation(args.locationId);
        }
        if (controller.isContentReady()) {
            handleStartupArgs(args, intent);
            // the intent's day and time (a forecast notification's cell), as the app controller applies them at start
            controller.getThreadController().post(() -> {
                controller.applyInputTime(args);
                return null;
            });
        } else {
            startupArgs = args;
        }
    }

    /**
     * Selects the location on the GL thread once the stage is ready, remembering it in the back
     * stack unless it is home.
     */
    public void selectLocation(String locationId) {
        if (!"#home".equals(locationId)) {
            backStack.selectLocation(locationId, false);
        }
        if (!controller.isStageReady()) {
            controller.startupOptions.locationId = locationId;
            return;
        }
        controller.getThreadController().post(() -> {
            if (!controller.isDisposing()) {
                controller.selectLocationDirect(locationId, false);
            }
            return null;
        });
    }

    @Override
    public boolean handleBack() {
        controller.onBackPressed();
        return backStack.popBackStack();
    }

    @Override
    public void onReset() {
        if (controller != null && controller.isContentReady()) {
            controller.startResetHomeTimer();
        }
    }

    @Override
    public void setSelectedState(boolean selected) {
        visible = selected;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            shareController.share();
            return true;
        }
        if (id == R.id.location_search) {
            openLocationSearch();
            return true;
        }
        if (id == R.id.landscapes) {
            openLandscapeOrganizer();
            return true;
        }
        if (id == R.id.report_weather) {
            showReportWeatherDialog();
            return true;
        }
        if (id == R.id.settings) {
            openSettings();
            return true;
        }
        if (id == R.id.radar) {
            openRadar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openLandscapeOrganizer() {
        controller.onNativeWindowOpen();
        Intent intent = new Intent(getActivity(), LandscapeOrganizerActivity.class);
        intent.putExtra("selectedLandscapeId", HostManager.getInstance().getSessionHelper().resolveLandscapeId(controller.getModel().getLocation().getLocationId()));
        activityResultController.startFromFragment(2, this, intent);
    }

    public void openSettings() {
        controller.onNativeWindowOpen();
        activityResultController.startFromFragment(REQUEST_SETTINGS, this, new Intent(getActivity(), SettingsActivity.class));
    }

    /**
     * The radar of the selected location, from the radar service under the app's server, with
     * the service's ids from the remote config.
     */
    public void openRadar() {
        controller.onNativeWindowOpen();
        String locationId = controller.getModel().getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.requireInfo(locationId);
        Intent intent = new Intent(getActivity(), RadarActivity.class);
        intent.putExtra("extra_base_url", ServerConfig.serverUrl + "/radar/");
        intent.putExtra("extra_network_id", HostManager.getInstance().getStateManager().getString("radar_network_id"));
        intent.putExtra("extra_content_provider_id", HostManager.getInstance().getStateManager().getString("radar_content_provider_id"));
        intent.putExtra("extra_lat", info.getEarthPosition().getLatitude());
        intent.putExtra("extra_long", info.getEarthPosition().getLongitude());
        intent.putExtra("extra_resolved_location_id", locationId);
        intent.putExtra("extra_loc_cat", radarRegion(info.getCountryId()).getCode());
        activityResultController.startFromFragment(REQUEST_RADAR, this, intent);
    }

    /** The radar's region of a country (its geoname id), under the code the radar reads. */
    private static CountryCode radarRegion(String countryId) {
        switch (countryId) {
            case "6252001": return CountryCode.UNITED_STATES;
            case "6251999": return CountryCode.CANADA;
            case "1861060": return CountryCode.JAPAN;
            case "2077456": return CountryCode.AUSTRALIA;
            default: return EUROPE.contains(countryId) ? CountryCode.EU : CountryCode.OTHER;
        }
    }

    public void openLocationSearch() {
        if (controller.getNativeWindowCounter() != 0) {
            return;
        }
        controller.onNativeWindowOpen();
        Intent intent = new Intent(getActivity(), LocationPickerActivity.class);
        activityResultController.startFromFragment(REQUEST_LOCATION, this, intent);
    }

    /**
     * Opens the search only when no home location is known yet.
     */
    public void openLocationSearchIfEmpty(boolean fromHelp) {
        if (HostManager.getInstance().getModel().getLocationModel().getFixedHomeId() == null) {
            openLocationSearch();
        }
    }

    public void leaveSearchMode() {
        activityResultController.reset();
    }

    public void startLandscapeCard(String landscapeId) {
        controller.onNativeWindowOpen();
        Intent intent = new Intent(getActivity(), LandscapeOrganizerActivity.class);
        intent.putExtra("extra_scroll_to_landscape", landscapeId);
        activityResultController.startFromFragment(2, this, intent);
    }

    public void showReportWeatherDialog() {
        ReportWeatherDialogFragment dialog = new ReportWeatherDialogFragment();
        dialog.dismissListener = d -> onDialogClose();
        onDialogOpen();
        dialog.show(getParentFragmentManager(), "reportWeather");
    }

    /**
     * A dialog over the screen pauses the stage until it closes.
     */
    public void onDialogOpen() {
        openDialogCount++;
        controller.onNativeWindowOpen();
    }

    public void onDialogClose() {
        if (openDialogCount == 0) {
            return;
        }
        openDialogCount--;
        controller.onNativeWindowClosed();
    }

    public void resetForCapture() {
        controller.onNativeWindowOpen();
    }

    public void onShareCompleted() {
        Analytics2.logEvent("share_completed", null);
    }

    public void openReviewOrStore() {
        UnlockNavigator.openStoreListing(getActivity());
    }

    /**
     * Reloads the licence state, as after a purchase made outside the app.
     */
    public void handleBillingResume() {
        HostManager.getInstance().getModel().getInfoRegistry().readPurchases();
    }

    public void requestStoragePermission(PermissionResultCallback callback) {
        permissionManager.requestPermissionsWithCallback(REQUEST_PERMISSIONS, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (controller.getNativeWindowCounter() != 0) {
            controller.onNativeWindowClosed();
        }
        if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            String locationId = data.getStringExtra("locationId");
            if (locationId != null) {
                selectLocation(locationId);
            }
        }
        if (requestCode == LandscapeOrganizerController.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String landscapeId = data.getStringExtra("selectedLandscapeId");
            if (landscapeId != null) {
                // the location's landscape changes; the app controller's location listener shows it
                controller.getModel().getLocation().applyLandscapeId(landscapeId);
            }
        }
        if (!activityResultController.handleActivityResult(requestCode, resultCode, data, resultCode == Activity.RESULT_OK)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumePending) {
            return;
        }
        resumePending = false;
        controller.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumePending = true;
        controller.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        active = false;
        if (controller == null) {
            return;
        }
        controller.preloadDoneSignal.removeListener(readyListener);
        guideController.dispose();
        shareController.markFinished();
        notificationHandler.detach();
        backStack.dispose();
        permissionManager.release();
        controller.dispose();
        controller = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public AppController getAppController() {
        return controller;
    }

    public LocationMoment getGlController() {
        return controller.getModel();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public ActivityInputParser getStartupArgs() {
        return startupArgs;
    }

    public GuideController getGuideController() {
        return guideController;
    }

    public ShareController getAppStateController() {
        return shareController;
    }

    public PermissionUiController getPermissionManager() {
        return permissionManager;
    }

    public AppUpdateChecker getPermissionHelper() {
        return updateChecker;
    }

    public ActivityResultController getActivityResultController() {
        return activityResultController;
    }

    public DialogsController getDialogsController() {
        return dialogsController;
    }
}
