/*
 * Hosts the main screen and chooses the first fragment: the TV root on leanback devices, a
 * location onboarding flow when its conditions hold, and MainFragment otherwise. When onboarding
 * reports done, MainFragment is shown and the controller is stopped. Configuration, key, pause and
 * resume events are re-broadcast through public Signals, and back, focus, new-intent and
 * post-resume events are passed to the current YoFragment. The static flag ourIsDestroyed lets a
 * duplicate copy of the activity detect itself in doBeforeCreate. For alarms, window flags and the
 * static FullWakeLockHolder keep the screen on over the lock screen until releaseAlarmWakeLock or
 * doDestroy releases them.
 */
package yo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.event.Signal;
import app.gl.KeyEventMessage;
import util.AppPermissions;
import util.MemoryInfo;

import app.host.BaseActivity;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.util.CommonUtils;

import yo.activity.locationonboarding.LocationOnboardingController;
import yo.alarm.lib.FullWakeLockHolder;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.host.HostManager;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.options.GeneralOptions;
import yo.lib.mp.model.location.LocationManager2;
import yo.tv.TvRootFragment;

public class MainActivity extends BaseActivity {

    static {
        // Static initializer: runs once when the class is loaded, before the first instance is
        // created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Counts live instances: raised in doCreate and lowered in doDestroy, which checks the wake
     * lock when it reaches 0.
     */
    private static int instanceCounter;
    /**
     * Shared by all instances and true while no primary copy is alive; doBeforeCreate clears it
     * for the copy that stays, and doDestroy sets it again only for an instance that did not
     * request finishing.
     */
    private static boolean ourIsDestroyed = true;

    public Signal configurationSignal = new Signal<>();
    public Signal pauseSignal = new Signal<>();
    public Signal resumeSignal = new Signal<>();
    public Signal<KeyEventMessage> keyEventSignal = new Signal<>();

    /**
     * Starts true, so the first onResume passes its guard and dispatches resumeSignal.
     */
    private boolean paused = true;
    private FullWakeLockHolder alarmWakeLock;
    private LocationOnboardingController onboardingController;
    private PermissionUiController permissionsHelper;
    private boolean isDestroyed;
    /**
     * Set on a duplicate copy in doBeforeCreate, so that its doDestroy leaves ourIsDestroyed
     * unchanged.
     */
    private boolean finishRequested;

    public MainActivity() {
        super(HostManager.getInstance().loadCallback, R.id.dock);
        // FullWakeLockHolder.instance is a static field, so every MainActivity works with the same
        // holder.
        this.alarmWakeLock = FullWakeLockHolder.instance;
        this.permissionsHelper = new PermissionUiController(this);
        this.isNavBarThemesSupported = false;
    }

    private void showMainFragment() {
        showFragment(new MainFragment());
    }

    private Fragment createStartFragment() {
        // Leanback devices skip every onboarding check.
        if (DeviceProfile.isLeanback) {
            return new TvRootFragment();
        }

        RemoteConfigController configController = HostManager.getInstance().getStateManager();
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        boolean isOnboardingRequired = false;
        // Onboarding is chosen only when all of these hold: it was never marked seen, fine
        // location is not granted or the API level is below 23, MemoryInfo.isSupported passes, the
        // remote flag "location_onboarding" is on, and no fixed home id is set.
        if (!GeneralOptions.getBooleanPref("pref_location_onboarding_seen", false)) {
            if (Build.VERSION.SDK_INT < 23 || !AppPermissions.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                if (MemoryInfo.isSupported(this) && configController.isFlagEnabled("location_onboarding") && locationManager.getFixedHomeId() == null) {
                    isOnboardingRequired = true;
                }
            }
        }
        // Separate from the choice above: logs an analytics event on API 23+ when no fixed home is
        // set and the remote config download is fresh.
        if (!locationManager.hasFixedHome() && Build.VERSION.SDK_INT >= 23) {
            if (RemoteConfigController.isDownloadFresh()) {
                Analytics2.logEvent("onboarding_perms_rcd", null);
            }
        }
        if (isOnboardingRequired) {
            LocationOnboardingController controller = new LocationOnboardingController(this);
            // A new controller must not already be finished; this throws only when Flags.enabled
            // is set.
            CommonUtils.throwIfTrue(controller.isFinished(), "Already started");
            controller.finishedSignal.addListener(future -> {
                onOnboardingDone(future);
            });
            Fragment fragment = controller.createInitialFragment();
            this.onboardingController = controller;
            // Marked as seen before the flow starts, so later launches skip onboarding even if
            // this one is abandoned.
            GeneralOptions.setBooleanPref("pref_location_onboarding_seen", true);
            controller.start();
            return fragment;
        }

        return new MainFragment();
    }

    private void dismissOnboarding() {
        if (this.onboardingController != null) {
            this.onboardingController.stop();
            this.onboardingController = null;
        }
    }

    private YoFragment getMainScreenFragment() {
        if (this.isDestroyed) {
            return null;
        }
        // The cast fails if the current fragment is not a YoFragment, which is why callers check
        // the fragment type first.
        return (YoFragment)this.getFragment();
    }

    private void handleIntent(Intent intent) {
    }

    /**
     * The Boolean result does not change what happens: MainFragment is shown, then the controller
     * is stopped and cleared.
     */
    private void onOnboardingDone(Boolean result) {
        showMainFragment();
        dismissOnboarding();
    }

    @Override
    protected void doBeforeCreate(Bundle savedInstanceState) {
        if (DeviceProfile.isLeanback) {
            this.setTheme(R.style.YoTvTheme);
        }
        Intent intent = this.getIntent();
        this.handleIntent(intent);

        // a second copy of this activity finishes itself, unless it was started by the alarm
        boolean isTaskRoot = this.isTaskRoot();
        boolean isBroughtToFront = (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        // For example, with isTaskRoot=false, the activity brought to front and
        // ourIsDestroyed=true, this is false, so this copy is a duplicate.
        boolean isPrimaryCopy = ourIsDestroyed && (isTaskRoot || !isBroughtToFront);

        String info = String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", isTaskRoot, isBroughtToFront, ourIsDestroyed);
        if (DEBUG_LIFECYCLE) {
            DebugLog.logDebug("MainActivity.doBeforeCreate() " + info);
        }

        boolean isAlarmTriggeredAction = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(this.getIntent().getAction());
        if (!isPrimaryCopy) {
            this.finishRequested = true;
            // An alarm-started duplicate stays open but keeps finishRequested set, so its
            // doDestroy does not reset ourIsDestroyed.
            if (isAlarmTriggeredAction) {
                return;
            }

            this.finish();
            return;
        } else {
            // This copy becomes the primary copy, and its doDestroy resets the flag.
            ourIsDestroyed = false;
            if (isAlarmTriggeredAction) {
                this.addWakeLockFlags();
            }
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.main_activity);
        DebugLog.logTagged("MainActivity", "doCreate: ourInstanceCounter=" + instanceCounter);
        // Logged before the increment, so the first instance logs 0.
        instanceCounter++;
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        Fragment fragment = this.createStartFragment();
        DebugLog.logFormattedTagged("MainActivity", "doCreateFragment: %s", fragment);
        return fragment;
    }

    @Override
    protected void doDestroy() {
        DebugLog.logTagged("MainActivity", "doDestroy: ourInstanceCounter=" + instanceCounter);
        instanceCounter--;
        // Each destroyed instance releases the shared wake lock if it is still held.
        if (this.alarmWakeLock.isHeld()) {
            this.alarmWakeLock.releaseWakeLock();
        }
        // If the last instance is gone and the lock is still held after the release, this throws
        // when Flags.extraFlag is set; otherwise the exception is only recorded with Crashlytics.
        if (instanceCounter == 0 && this.alarmWakeLock.isHeld()) {
            if (Flags.extraFlag) {
                throw new IllegalStateException("Wake lock NOT released");
            } else {
                Crashlytics.recordException(new IllegalStateException("Wake lock NOT released"));
            }
        }
        this.isDestroyed = true;
        // Only a copy that did not request finishing resets the static flag, so destroying a
        // duplicate does not mark the live primary as gone.
        if (!this.finishRequested) {
            ourIsDestroyed = true;
        }
        this.dismissOnboarding();
    }

    /**
     * These window flags let the alarm screen show over the lock screen and keep the display on;
     * releaseAlarmWakeLock clears the same set.
     */
    public void addWakeLockFlags() {
        @SuppressLint("WrongConstant") int FLAGS =
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        this.getWindow().addFlags(FLAGS);
        // Also takes the shared wake lock, which releaseAlarmWakeLock and doDestroy release.
        this.alarmWakeLock.requestWakeLock();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logDebug("MainActivity.onActivityResult(), requestCode=" + requestCode);
    }

    @Override
    public void onBackPressed() {
        // Back goes first to onboarding, then to MainFragment's handleBack, and only then to
        // finishing or the default handling; the first stage that consumes it ends the chain.
        if (this.onboardingController != null && this.onboardingController.onBackPressed()) {
            return;
        }
        if (this.getFragment() == null) {
            return;
        }

        if (this.getFragment() instanceof MainFragment && this.getMainScreenFragment().handleBack()) {
            return;
        }

        // While paused, the activity finishes directly instead of using the default back handling.
        if (this.paused) {
            this.finish();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configurationSignal.dispatch(new ConfigurationEvent(newConfig));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.logDebug("onKeyDown, keyCode=" + keyCode + ", event=" + event);
        this.keyEventSignal.dispatch(new KeyEventMessage(event, event.getDownTime()));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards the intent only when the fragment is a YoFragment that is still attached to an
        // activity.
        if (this.getFragment() != null && this.getFragment() instanceof YoFragment && this.getMainScreenFragment().getActivity() != null) {
            this.getMainScreenFragment().handleIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        this.pauseSignal.dispatch(null);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (this.getFragment() != null) {
            if (this.getFragment() instanceof YoFragment) {
                // Every post-resume resets the current YoFragment through onReset.
                this.getMainScreenFragment().onReset();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for requests registered with PermissionUiController go to it; all other results
        // go to the default handler.
        if (this.permissionsHelper.hasCallback(requestCode)) {
            this.permissionsHelper.handlePermissionResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.logDebug("MainActivity.onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the dispatch when no onPause came since the last resume, so resumeSignal does not
        // fire twice in a row.
        if (!this.paused) {
            return;
        }

        this.paused = false;
        this.resumeSignal.dispatch(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.getFragment() != null && this.getFragment() instanceof YoFragment) {
            this.getMainScreenFragment().setSelectedState(hasFocus);
        }
    }

    public LocationOnboardingController getOnboardingController() {
        return this.onboardingController;
    }

    public PermissionUiController getPermissionsHelper() {
        return this.permissionsHelper;
    }

    public boolean isAlarmWakeLockHeld() {
        return this.alarmWakeLock.isHeld();
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void releaseAlarmWakeLock() {
        DebugLog.logDebug(this + ".releaseAlarmWakeLock()");
        @SuppressLint("WrongConstant") int FLAGS =
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        this.getWindow().clearFlags(FLAGS);
        // Releases the shared wake lock after clearing the window flags.
        this.alarmWakeLock.releaseWakeLock();
    }
}
