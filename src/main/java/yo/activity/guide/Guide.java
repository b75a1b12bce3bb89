/*
 * Forms the base lifecycle for guide steps, driven by the host fragment. start subscribes to
 * pause, resume, GL touch, game-finished and native-window signals, and records whether the app is
 * currently active. Those signals are translated into the onEnter, onExit and onTouch hooks.
 * finish undoes every subscription, runs onFinish, removes the guide from its host, tells
 * onFinished listeners and then destroys it. Each step must call start before finish.
 */
package yo.activity.guide;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import app.event.Signal;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.AppController;
import yo.app.loader.GameController;

public class Guide {
    /**
     * start attaches these six listeners. Pause reaches onEnter, resume reaches onExit, GL touch
     * reaches onTouch, and game finish plus native window open and close reach refreshState.
     */
    private EventListener onLocationChange = (EventListener<Event>) e -> onLocationAvailable(e);
    private EventListener onStateChange = (EventListener<Event>) e -> onStateStopped(e);
    private EventListener onPhotoChange = (EventListener<Event>) e -> onPhotoUpdated(e);
    private EventListener onSettingChange = (EventListener<Event>) e -> onSettingUpdated(e);
    private EventListener onWeatherChange = (EventListener<Event>) e -> onWeatherUpdated(e);
    private EventListener onTouchListener = (EventListener<Event>) e -> onTouchEvent(e);

    public Signal<Guide> onFinished = new Signal<>();
    protected boolean started;
    /**
     * Holds the last isActive value seen by start or refreshState, so onEnter and onExit fire only
     * when that value changes.
     */
    protected boolean dependsOnWeather = false;
    /**
     * Within this class only cancel sets this field. It therefore marks a cancelled guide, not
     * every finished one.
     */
    protected boolean finished;
    /**
     * Guards destroy, so onDestroyed runs at most once.
     */
    protected boolean disposed;
    protected final GuideHost guideHost;

    public Guide(GuideHost guideHost) {
        this.guideHost = guideHost;
    }

    private void onTouchEvent(Event event) {
        onTouch();
    }

    private void onLocationAvailable(Event event) {
        onEnter();
    }

    private void onStateStopped(Event event) {
        onExit();
    }

    private void onPhotoUpdated(Event event) {
        refreshState();
    }

    private void onSettingUpdated(Event event) {
        refreshState();
    }

    private void onWeatherUpdated(Event event) {
        refreshState();
    }

    private void refreshState() {
        boolean isActive = isActive();
        // If the stored value is false and a native window opens, isActive becomes true, the field
        // flips and onEnter runs. A repeat event with the same state returns here.
        if (dependsOnWeather == isActive) {
            return;
        }

        dependsOnWeather = isActive;
        if (isActive) {
            onEnter();
        } else {
            onExit();
        }
    }

    private boolean isActive() {
        GameController gameController = getApp().getLandscapeController();
        // The app counts as active when the activity is paused, a game is running or a native
        // window is open.
        return getActivity().isPaused() || gameController.hasGame() || getApp().isNativeWindowOpen();
    }

    public final void start() {
        GameController gameController = getApp().getLandscapeController();
        started = true;
        getActivity().pauseSignal.addListener(onLocationChange);
        getActivity().resumeSignal.addListener(onStateChange);
        getHost().getAppController().getStageView().layer.onGlTouch.addListener(onTouchListener);
        gameController.finishedEvent.addListener(onPhotoChange);
        getApp().nativeWindowOpenSignal.addListener(onSettingChange);
        getApp().nativeWindowClosedSignal.addListener(onWeatherChange);

        // Seeding with the current state means the first refreshState call reacts only to a real
        // change.
        dependsOnWeather = isActive();
        onStart();
    }

    /**
     * True once the main screen is destroyed; the steps then skip the work they would post.
     */
    protected boolean isHostReady() {
        return getHost().isDestroyed();
    }

    public boolean isCancelled() {
        return finished;
    }

    public void cancel() {
        // Setting finished before finish lets subclass onFinish code and result listeners tell a
        // cancel apart from a normal finish.
        finished = true;
        finish();
    }

    public final void destroy() {
        if (disposed) {
            return;
        }

        disposed = true;
        // cancel leads to finish, which calls destroy again. That inner call returns because
        // disposed is already true, so onDestroyed runs once, here.
        if (started) {
            cancel();
        }
        onDestroyed();
    }

    public void finish() {
        // A second finish, or one before start, is reported to Crashlytics and ignored.
        if (!started) {
            Crashlytics.setString("this", this.toString());
            Crashlytics.recordException(new IllegalStateException("Guide was finished, skipped"));
            return;
        }

        AppController controller = getHost().getAppController();
        // Without a controller the method returns early, leaving started and all subscriptions as
        // they were.
        if (controller == null) {
            Crashlytics.recordException(new IllegalStateException("app is null, skipped"));
            return;
        }

        GameController gameController = controller.getLandscapeController();
        // Clearing started first makes the destroy call at the end skip cancel, which prevents
        // re-entry.
        started = false;
        getActivity().pauseSignal.removeListener(onLocationChange);
        getActivity().resumeSignal.removeListener(onStateChange);
        getHost().getAppController().getStageView().layer.onGlTouch.removeListener(onTouchListener);
        gameController.finishedEvent.removeListener(onPhotoChange);
        getApp().nativeWindowOpenSignal.removeListener(onSettingChange);
        getApp().nativeWindowClosedSignal.removeListener(onWeatherChange);

        // onFinish runs after unsubscribing but before the host drops the guide and before
        // listeners hear about it.
        onFinish();
        guideHost.removeGuide(this);

        // Listeners are notified only after the guide has been removed from its host.
        onFinished.dispatch(this);
        destroy();
    }

    protected void onEnter() {
    }

    protected void onExit() {
    }

    protected void onTouch() {
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onDestroyed() {
    }

    public boolean isStarted() {
        return started;
    }

    protected AppController getApp() {
        return getHost().getAppController();
    }

    protected MainActivity getActivity() {
        return getHost().getMainActivity();
    }

    protected MainFragment getHost() {
        return guideHost.getFragment();
    }
}
