/*
 * Hosts the GL landscape screen on TV. onCreateView builds an AppTv controller, wires its
 * landscape, host-ready and preload signals to listeners, and attaches it to the content frame; if
 * startup failed, it shows a resource error instead. When the landscape signal fires, the splash
 * is hidden and the GL view starts taking keys, which are copied and posted to the controller
 * thread. onKeyEvent then routes them to swipe paging, the stage or back handling. Much of the
 * work is posted as callback objects that return through the public run and switch methods, and
 * several of these check isDestroyRequested so that they do nothing once onDestroy has begun.
 */
package yo.tv;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.event.Signal;
import app.gl.GlStage;
import app.json.JsonUtil;
import util.MemoryInfo;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.gl.button.FocusManager;
import rs.lib.gl.button.ListScroller;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.display.Stage;
import rs.lib.mp.time.Moment;
import rs.lib.mp.theme.EventHub;
import rs.lib.util.CommonUtils;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.activity.ActivityInputParser;
import yo.activity.BackStackController;
import yo.app.R;
import yo.app.AppController;
import yo.app.PermissionResultCallback;
import yo.app.PermissionUiController;
import yo.app.debug.DebugScreenHolder;
import yo.app.header.LandscapeScreen;
import yo.app.header.LocationSearchButton;
import yo.host.HostManager;
import yo.host.model.LicenseManager;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundPrefs;
import yo.host.nav.UnlockNavigator;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;
import yo.tv.hud.AppTabletScreenController;

public class TvFragment extends Fragment {
    /**
     * Null until onCreateView builds it, left null when startup failed, and cleared in onDestroy;
     * the lifecycle callbacks check for null before using it.
     */
    private AppTv controller;
    private View splashView;
    /**
     * Set in focusScreen. onKeyEvent drops every key until it is true, which also keeps
     * isSwipeLocked from running before the screen exists.
     */
    private boolean isGlStarted;
    private BackStackController landscapeLoader;
    private PermissionUiController permissionHelper;
    /**
     * True while a controller resume is owed. It also forces the sound volume to zero in
     * applyScrollOffset, and MainActivity can seed it at creation.
     */
    private boolean resumePending;
    /**
     * Set at the start of onDestroy. Posted tasks check it and return early, because they can run
     * after the fragment is gone.
     */
    private boolean isDestroyRequested;
    /**
     * Dispatched once, after an orientation change, when the first layout reports a width that
     * differs from the old one.
     */
    public Signal postLayoutCallbacks = new Signal<>();
    private boolean isBackRequested;
    private int orientation;
    /**
     * The hub that loadListener was added to, kept so that onDestroy can remove the listener from
     * the same instance.
     */
    private EventHub screenFocusToken;

    public BackStackController getLandscapeLoader() {
        return landscapeLoader;
    }

    public TvFragment() {
        isGlStarted = false;
    }

    /**
     * The key listener of the GL view, whose keys are handled later on the controller thread.
     */
    abstract static class KeyEventHandler implements View.OnKeyListener {
        /**
         * Public so that a posted action can dispatch the copied event together with the time at
         * which it was captured.
         */
        public abstract Unit runDispatchKey(KeyEvent event, long time);
    }

    /**
     * The listeners are held in fields so that onDestroy can remove exactly the same instances
     * from the controller signals.
     */
    private EventListener screenReadyListener = (EventListener<Event>) event -> {
        onScreenReadyEvent(event);
    };

    private EventListener scrollListener = (EventListener<Event>) event -> {
        onScrollEvent(event);
    };

    private EventListener glFocusListener = (EventListener<Event>) event -> {
        onGlFocusEvent(event);
    };

    private EventListener loadListener = (EventListener<Event>) event -> {
        onLoadEvent(event);
    };

    private View.OnKeyListener keyListener = new KeyEventHandler() {
        private Unit dispatchKey(KeyEvent event, long time) {
            TvFragment.this.onKeyEvent(event, time);
            return null;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            // copy the event, it is handled later on the controller thread
            KeyEvent eventCopy = new KeyEvent(event);
            // The time is taken now, on the thread that received the key, not when the posted
            // action runs.
            long time = System.currentTimeMillis();
            AppTv controller = TvFragment.this.controller;

            controller.getThreadController().post(new TvKeyEventAction(this, eventCopy, time));
            // Back and left are reported as consumed at once, on both down and up, before the
            // posted handler has decided anything, so the system never acts on them itself. Other
            // keys return false and continue through normal dispatch.
            return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
        }

        public Unit runDispatchKey(KeyEvent event, long time) {
            dispatchKey(event, time);
            return null;
        }
    };

    /**
     * Decides from the HUD swipe scroller whether keys belong to the swipe. With the scroller at
     * rest, index 1 gives true and any other index gives false. While it moves, only the velocity
     * counts: a negative velocity gives true and a positive one gives false, whatever the index.
     */
    private boolean isSwipeLocked() {
        LandscapeScreen screen = controller.getStageView().view;
        // Throws rather than returning false when the screen is not built yet; onKeyEvent only
        // gets here after isGlStarted is set.
        if (screen == null) throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + isGlStarted + ", myIsDestroyRequested=" + isDestroyRequested);
        ListScroller swipeController = screen.getHud().getSwipeController();
        boolean lockRequested = swipeController.getIndex() == 1;
        float swipeVelocity = swipeController.getVelocity();

        boolean moving = swipeVelocity != 0f;
        if (!lockRequested && !moving) return false;

        return lockRequested && !moving || swipeVelocity < 0;
    }

    private Unit focusScreenTask() {
        focusScreen();
        return null;
    }

    private Unit bindFocusListener() {
        // Runs from the callback that hideSplashAndStart posts to the controller thread.
        EventHub focusToken = controller.getStageView().getRootView().getDisplayController().getHub();
        screenFocusToken = focusToken;
        screenFocusToken.getSecondaryEvents().addListener(loadListener);
        return null;
    }

    private Unit handleBackTask() {
        // Skipped once destroy has been requested, because the fragment may no longer be attached
        // to its activity.
        if (isDestroyRequested) return null;
        getActivity().onBackPressed();
        return null;
    }

    private Unit showRootScreen() {
        // Has the same body as showRootScreenTask; both only scroll the root fragment to the
        // current location.
        TvRootFragment folder = getRootFragment();
        folder.scrollToCurrentLocation();
        return null;
    }

    private void onScreenReadyEvent(Event event) {
        hideSplashAndStart();
    }

    private void onScrollEvent(Event event) {
        refreshScrollOffset();
    }

    private void onGlFocusEvent(Event event) {
        enableGlFocus();
    }

    private Unit showRootScreenTask() {
        TvRootFragment folder = getRootFragment();
        folder.scrollToCurrentLocation();
        return null;
    }

    private void onLoadEvent(Event e) {
        // Each secondary event from the display hub posts one deferred update callback to the
        // system controller, so repeated events post repeated callbacks.
        SystemContext kernelContext = SystemContext.requireInstance();
        kernelContext.controller.post(new TvFragmentDeferredUpdateCallback(this));
    }

    private void handleActivityResult(int requestCode, Intent data, int resultCode) {
        // Request code 2 belongs to the landscape organizer, which both openLandscapeOrganizer
        // variants start; any other code is ignored.
        if (requestCode == 2) {
            applySelectedLandscape(data);
            // refreshScreen calls onNativeWindowClosed, which balances the onNativeWindowOpen from
            // pauseScreen, but only while the counter is still nonzero.
            if (this.controller.getNativeWindowCounter() != 0) {
                this.refreshScreen();
            }

            // Result code 11 additionally opens the store listing, after the selection has been
            // applied.
            if (resultCode == 11) {
                UnlockNavigator.openStoreListing(this.getActivity());
            }
        }
    }

    private void showResourceError() {
        // Two distinct tags separate a library load failure from any other startup error, both in
        // the dialog and in the crash report.
        if (SystemContext.loadFailed) {
            UnlockNavigator.showIncompatibleDialog(this.getActivity(), "tv-rslib");
            Crashlytics.recordException(new RuntimeException("TV, Rslib load error reported"));
        }
        else {
            UnlockNavigator.showIncompatibleDialog(this.getActivity(), "tv-res");
            Crashlytics.recordException(new RuntimeException("TV, Resource NOT found dialog shown"));
        }
    }

    private Unit openLandscapeDirect(String landscapeId) {
        // Ignored while the controller is disposing.
        if (controller.isDisposing()) return null;
        this.controller.selectLandscape(landscapeId, false);
        return null;
    }

    private Unit switchLandscapeIfChanged(String id) {

        if (!this.isDestroyRequested) {
            String currentId = controller.getModel().getLocation().getCurrentId();
            // Selects only when the id differs from the current one, so posting the same id again
            // changes nothing.
            if (!CommonUtils.safeEquals(currentId, id)) {
                this.controller.selectLocationDirect(id, false);
            }
        }
        return null;
    }

    private Unit markBackRequested() {
        this.isBackRequested = true;
        return null;
    }

    private void handleViewIntent(Intent intent) {
        String dataString = intent.getDataString();
        // A data string equal to error is ignored. Anything else is parsed as JSON, and its
        // geoname_id is handed to the controller thread.
        if (CommonUtils.safeEquals(dataString, "error")) {
            return;
        }
        else {
            String geonameId = null;

            try {
                JSONObject json = new JSONObject(dataString);
                geonameId = JsonUtil.getString(json, "geoname_id");
            }
            catch (JSONException e) {
                // Malformed JSON is only logged and leaves geonameId null, so nothing is posted.
                DebugLog.logThrowable(e);
            }

            if (geonameId == null) {
                return;
            }
            else {
                TvFragmentTextAction action = new TvFragmentTextAction(this, geonameId);
                controller.getThreadController().post(action);
            }
        }
    }

    private void initScreenLoad() {
        // Does nothing after destroy; otherwise it posts the scheduled task to the system
        // controller.
        if (isDestroyRequested) return;

        DebugScreenHolder screenHolder = controller.getStageView();
        AppTabletScreenController screen = (AppTabletScreenController) screenHolder.view;
        // The cast requires the display hub to be a FocusManager, or a ClassCastException is
        // thrown here.
        FocusManager focusManager = (FocusManager)screenHolder.getRootView().getDisplayController().getHub();
        focusManager.getFocusedControl();

        SystemContext kernelContext = SystemContext.requireInstance();
        kernelContext.controller.post(new TvFragmentScheduledTaskCallback(this));
    }

    private void refreshScrollOffset() {
        applyScrollOffset();
    }


    private void hideSplashAndStart() {
        // Keys are wired to the GL layer only at this point, so a key pressed during the splash
        // never reaches the controller.
        splashView.setVisibility(View.GONE);
        GLSurfaceView layer = controller.getStageView().layer;
        layer.setOnKeyListener(keyListener);

        // The focus listener is bound on the controller thread, while the scheduled screen load is
        // posted separately to the system controller.
        controller.getThreadController().post(new TvFragmentBindFocusListenerCallback(this));

        initScreenLoad();
    }

    private void focusScreen() {
        if (isDestroyRequested) return;

        // Setting this flag is what lets onKeyEvent start handling keys.
        isGlStarted = true;

        AppTv appController = controller;
        // onCreateView sets the role to 3, so initial focus is given unless the role is later 2.
        if (appController.getRole() != 2) {
            LandscapeScreen screen = (AppTabletScreenController) controller.getStageView().view;
            // The host model is refreshed before the location is read, so the empty check sees
            // current data.
            HostManager.getInstance().getModel().refresh();
            LocationSelector selector = controller.getModel().getLocation();

            // With no location chosen, focus goes to the highlighted search button; otherwise it
            // goes to the forecast panel view.
            if (selector.isEmptyLocation()) {
                LocationSearchButton button = screen.getSceneController();
                button.enterHighlight();
                button.setFocused(true);
            }
            else {
                screen.getForecastPanelController().requestView().setFocused(true);
            }
        }
    }

    private void goLiveOrExit() {
        AppTv appController = controller;

        Moment moment = appController.getModel().getMomentModel().moment;
        // Back first returns a non-live moment to live time, so a second back press is needed to
        // reach the pending task. When the moment is already live, or verbose debug logging is on,
        // the pending task is posted instead.
        if (!DebugLog.verbose && !moment.isLive()) {
            controller.getMomentController().goLive();
        }
        else {
            SystemContext kernelContext = SystemContext.requireInstance();
            TvFragmentPendingTaskCallback kernelTask = new TvFragmentPendingTaskCallback(this);
            kernelContext.controller.post(kernelTask);
        }
    }

    private void onKeyEvent(KeyEvent event, long time) {
        int keyCode = event.getKeyCode();
        Stage stage = controller.getStageView().getRootView();

        // The checks run in a fixed order: the stage must exist, the GL start must have happened,
        // then the swipe lock, then the GL stage, and last the fallback keys.
        if (stage == null) return;

        if (!isGlStarted) return;

        if (isSwipeLocked()) {
            // While the swipe is locked, every key ends here. On key down, back goes live or
            // exits, left posts a deferred refresh, and any other key calls scrollByPage(0). Key
            // up does nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goLiveOrExit();
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    TvFragmentDeferredRefreshCallback kernelTask = new TvFragmentDeferredRefreshCallback(this);
                    SystemContext.requireInstance().controller.post(kernelTask);
                }
                else {
                    controller.getStageView().view.getHud().getSwipeController().scrollByPage(0);
                }
            }
            return;
        }

        // The GL stage handles the key first, and only keys it does not handle reach the fallback
        // switch below.
        if (((GlStage) stage).handleKeyEvent(event, time)) return;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                    // Select and confirm keys call scrollByPage(1), the counterpart of the
                    // scrollByPage(0) used while locked.
                    controller.getStageView().view.getHud().getSwipeController().scrollByPage(1);
                    break;
                }
                case KeyEvent.KEYCODE_BACK: {
                    goLiveOrExit();
                    break;
                }
            }
        }
    }

    public void onViewIntent(Intent intent) {
        // Only ACTION_VIEW intents are handled, and the action is compared case-insensitively; a
        // null action would throw here.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            this.handleViewIntent(intent);
        }
    }

    public void refreshScreen() {
        this.controller.onNativeWindowClosed();
    }

    public boolean hasActiveLandscape() {
        // Reports whether the back stack controller popped an entry, which lets back presses
        // unwind nested landscape screens first.
        if (landscapeLoader.popBackStack()) return true;

        return false;
    }

    public void pauseScreen() {
        this.controller.onNativeWindowOpen();
    }

    void applySelectedLandscape(Intent data) {
        // Stores the landscape chosen in the organizer. Null data or a missing id leaves
        // everything unchanged.
        if (data == null) return;

        String id = data.getStringExtra("selectedLandscapeId");
        if (id == null) return;

        GeneralOptions.markLandscapeSelected();
        // Ids with this prefix are also recorded as named selections, in addition to the general
        // selected flag.
        if (id.indexOf("com.yowindow.") == 0) {
            GeneralOptions.markNamedLandscapeSelected(id);
        }

        LocationSelector selector = this.getController().getModel().getLocation();

        LocationManager2 locationManager = selector.getLocationManager();

        String locationId = selector.getLocationId();
        // The selector's id is resolved first, and requireInfo expects info to exist for the
        // resolved id.
        String remoteId = locationManager.resolveId(locationId);
        LocationInfo info = LocationInfoCollection.requireInfo(remoteId);
        // For the home location, the landscape is saved on the IP location source. For any other
        // location it is saved on that location's info, but the info's change is dispatched in
        // both cases.
        if (selector.isHomeSelected()) {
            locationManager.getIpLocationSource().setLandscape(id);
        }
        else {
            info.setLandscapeId(id);
        }

        info.dispatchChange();
        locationManager.notifyUpdated();
        locationManager.flushPendingEvent();

        // After the model is updated, the chosen id is passed to a text update action on the
        // controller thread.
        this.controller.getThreadController().post(new TvFragmentTextUpdateAction(this, id));
    }

    /**
     * Pauses the screen first, which counts the organizer as an open native window. The result
     * comes back through onActivityResult with request code 2.
     */
    public void openLandscapeOrganizer(String landscapeId) {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, TvLandscapeOrganizerActivity.class);
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        pauseScreen();
        startActivityForResult(intent, 2);
    }

    /**
     * Uses the same extras and request code as openLandscapeOrganizer, but opens the non-TV
     * organizer activity.
     */
    public void openLandscapeOrganizerLegacy(String landscapeId) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        pauseScreen();
        startActivityForResult(intent, 2);
    }

    @TargetApi(23)
    public void requestStoragePermission(final PermissionResultCallback callback) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The permission request uses code 2, and the result is delivered through
        // onRequestPermissionsResult to the helper.
        permissionHelper.requestPermissionsWithCallback(2, permissions, callback);
    }

    public void applyScrollOffset() {
        // Sets the sound volume to a fifth of the stored volume, or to zero while a resume is
        // pending; for example, a stored volume of 0.5 gives 0.1.
        float soundVolume = SoundPrefs.getVolume();
        float volume = soundVolume * 0.2F;
        if (this.resumePending) {
            volume = 0.0F;
        }

        AppController appController = this.controller;
        appController.getSoundManager().setVolume(volume);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handling the result needs loaded content. If preload is not done yet, the handling waits
        // for one preloadDoneSignal event.
        Runnable callback = () -> {
            handleActivityResult(requestCode, data, resultCode);
        };

        AppTv model = this.controller;

        if (model.isContentReady()) {
            callback.run();
            return;
        }

        this.controller.preloadDoneSignal.addOnceListener((EventListener<Event>) event -> {
            callback.run();
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int newOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        // The orientation starts at 0, so the first change always counts. Each real change adds a
        // layout listener that removes itself and fires postLayoutCallbacks on the first layout
        // whose width differs from the width read now.
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            View parent = this.getView();
            ViewTreeObserver observer = parent.getViewTreeObserver();

            int width = parent.getWidth();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (parent.getWidth() != width) {
                        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        postLayoutCallbacks.dispatchNull();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceProfile.isLeanback = true;
        FragmentActivity activity = getActivity();
        // The permission helper is created before the activity checks, so it exists under any host
        // activity.
        permissionHelper = new PermissionUiController(this);
        if (activity instanceof TvActivity) {
            return;
        }
        else if (activity instanceof MainActivity) {
            // Under MainActivity, the fragment starts with resumePending set if that activity is
            // already paused, so that the next onResume resumes the controller.
            resumePending = ((MainActivity)activity).isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        View v = inflater.inflate(R.layout.tv_fragment, container, false);
        boolean isProjectBroken = (SystemContext.loadFailed || SystemContext.startupError != null);
        // When startup failed, only the error dialog is shown after the host load. The controller
        // stays null, and the lifecycle methods rely on that.
        if (isProjectBroken) {
            Task2 callback = () -> {
                showResourceError();
            };
            HostManager.getInstance().requestLoadWithCallback(callback);
            return v;
        }

        splashView = v.findViewById(R.id.splash_view);

        FrameLayout contentFrame = (FrameLayout) v.findViewById(R.id.main_content);

        ActivityInputParser inputOptions = new ActivityInputParser();
        try {
            inputOptions.parseIntent(intent);
        }
        catch(YoActivityInputException e) {
            // A parse error only shows a toast, and startup continues with the options object
            // anyway.
            Toast.makeText(this.getActivity(), LocaleStrings.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
        }

        controller = new AppTv(this);
        controller.setContentView(container);
        AppController appController = this.controller;
        appController.startupOptions = inputOptions;
        // Role 3 is set here; focusScreen skips giving initial focus only for role 2.
        appController.setRole(3);
        // The signals drive startup: the landscape signal hides the splash, host ready sets the
        // volume, and preload done makes the GL view focusable.
        controller.landscapeSignal.addListener(screenReadyListener);
        controller.hostReadySignal.addListener(scrollListener);
        controller.preloadDoneSignal.addListener(glFocusListener);
        controller.onCreate();
        controller.attachView(contentFrame);
        // getRootFragment requires this fragment to be nested in a TvRootFragment.
        landscapeLoader = new BackStackController(controller, getRootFragment());
        String locationId = inputOptions.locationId;
        // A location id from the launching intent becomes the root location of the back stack.
        if (locationId != null) {
            landscapeLoader.changeRootLocation(locationId);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the null check, so posted tasks see it even when startup failed and no
        // controller exists.
        isDestroyRequested = true;
        if (this.controller == null) return;

        permissionHelper.release();
        permissionHelper = null;
        this.controller.landscapeSignal.removeListener(this.screenReadyListener);
        this.controller.hostReadySignal.removeListener(this.scrollListener);
        this.controller.preloadDoneSignal.removeListener(this.glFocusListener);
        DebugScreenHolder stageView = controller.getStageView();
        if (stageView == null) return;

        GLSurfaceView view = stageView.layer;
        if (view != null) {
            view.setOnKeyListener(null);
        }

        if (screenFocusToken != null) {
            screenFocusToken.getSecondaryEvents().removeListener(loadListener);
            screenFocusToken = null;
        }
        // The back stack controller and the controller are disposed last, and the field is nulled
        // so later lifecycle calls return early.
        landscapeLoader.dispose();
        this.controller.dispose();
        this.controller = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logDebug("TvActivity.onPause()");
        if (!this.isDestroyRequested) {
            AppController model = this.controller;
            if (model != null) {
                // Marking a resume as pending makes the volume zero; the volume is left alone
                // while the controller is still preloading.
                this.resumePending = true;
                model.pause();
                AppController appController = this.controller;
                if (appController.isPreloading()) {
                    return;
                }

                applyScrollOffset();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug("TvActivity.onResume()");
        if (!this.isDestroyRequested) {
            AppController model = this.controller;
            if (model != null) {
                // A resume happens only after a matching pause, or after a paused MainActivity at
                // creation, so the first onResume after creation usually does nothing.
                if (!this.resumePending) {
                    return;
                }

                this.resumePending = false;
                model.resume();
                AppController appController = this.controller;
                if (appController.isPreloading()) {
                    return;
                }

                // resumePending was cleared above, so the volume goes back to a fifth of the
                // stored value.
                applyScrollOffset();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AppController model = this.controller;
        if (model == null) return;

        model.onStart();
        DebugLog.logDebug("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppController model = this.controller;
        if (model == null) return;

        model.onStop();
        DebugLog.logDebug("TvActivity.onStop()");
    }

    public void enableGlFocus() {
        // Called when preload is done. It makes the GL layer focusable for keys, then posts
        // focusScreen to the controller thread.
        if (isDestroyRequested) return;

        GLSurfaceView view = controller.getStageView().layer;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // With an unlimited license, the flags off and the free package installed, the uninstall
        // dialog is shown instead of focusing the screen, so keys stay ignored.
        if (LicenseManager.license == LicenseManager.LicenseType.UNLIMITED && !rs.lib.mp.Flags.enabled && MemoryInfo.isPackageInstalled(this.getActivity(), "yo.app.free")) {
            UnlockNavigator.showUninstallFreeDialog(this.getActivity());
            return;
        }

        TvFragmentFocusScreenCallback kernelTask = new TvFragmentFocusScreenCallback(this);
        controller.getThreadController().post(kernelTask);
        if (rs.lib.mp.Flags.enabled) {
            return;
        }
    }

    @TargetApi(23)
    public void requestPermissionsWithCallback(String[] permissions, final PermissionResultCallback callback) {
        permissionHelper.requestPermissionsWithCallback(2, permissions, callback);
    }

    public AppController getController() {
        return controller;
    }

    public TvRootFragment getRootFragment() {
        getActivity().getFragmentManager();
        // The cast throws if the parent fragment is not a TvRootFragment, and returns null if
        // there is no parent.
        Fragment f = getParentFragment();
        return (TvRootFragment)f;
    }

    /**
     * These public methods return Unit so that the posted callback classes can call them; each one
     * forwards to a private step.
     */
    public Unit runFocusScreen() {
        focusScreenTask();
        return null;
    }

    public Unit runBindFocusListener() {
        bindFocusListener();
        return null;
    }

    public Unit runBackTask() {
        handleBackTask();
        return null;
    }

    public Unit runShowRootScreen() {
        showRootScreen();
        return null;
    }

    public Unit runShowRootScreenTask() {
        showRootScreenTask();
        return null;
    }

    public Unit openLandscape(String landscapeId) {
        openLandscapeDirect(landscapeId);
        return null;
    }

    public Unit switchLandscape(String landscapeId) {
        switchLandscapeIfChanged(landscapeId);
        return null;
    }

    public Unit requestBack() {
        markBackRequested();
        return null;
    }
}
