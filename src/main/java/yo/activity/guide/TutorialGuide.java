/*
 * Starts the tutorial after a timer tick and finishes when the tutorial is marked complete. A
 * MinuteTimer is stopped in onEnter and reset and restarted in onExit until the tutorial has
 * started. Its tick starts the tutorial, which requires the app's tutorial task and posts a
 * HostInvoker to the thread controller. An options listener finishes the step once the tutorial is
 * complete. recheckSwipeTutorial subscribes to the help guide's time-swipe controller, and a
 * finished swipe posts ResetInvoker. Only one instance may exist: a second constructor call throws
 * with the debug log buffer, and a second dispose throws with the first dispose's stack trace.
 */
package yo.activity.guide;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.Unit;

import rs.lib.mp.Analytics2;
import rs.lib.mp.Log2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;

import yo.host.options.GeneralOptions;
import yo.lib.model.repository.Options;

public class TutorialGuide extends GuideStep {
    private MinuteTimer timer;
    /**
     * Set once startTutorial has run; after that, onExit no longer restarts the timer.
     */
    private boolean started2;
    /**
     * When true at onStart, the tutorial starts at once and the timer is skipped.
     */
    public boolean finished2 = false;
    /**
     * Holds the stack of the first dispose, so a second dispose can report where the first
     * happened.
     */
    private Exception disposeTrace;
    private static TutorialGuide instance;
    /**
     * Each listener forwards to a handler whose name differs from its own: options changes go to
     * onLocationAvailable, timer ticks to onStateStopped and swipe events to onWeatherUpdated.
     */
    private EventListener optionsListener = (EventListener<Event>) event -> onLocationAvailable(event);
    private final EventListener tickListener = (EventListener<Event>) event -> onStateStopped(event);
    private EventListener swipeFinishListener = (EventListener<Event>) event -> onWeatherUpdated(event);

    public TutorialGuide(GuideHost guide) {
        super(guide);
        this.timer = new MinuteTimer(5000, 1);
        this.timer.onTick.addListener(this.tickListener);

        if (instance != null) {
            throw new IllegalStateException("ourInstance is not null, log...\n" + DebugLog.logBuffer);
        }

        instance = this;
    }

    private Unit subscribeToSwipeFinish() {
        // With the host ready, nothing subscribes and start2 is not called.
        if (this.isHostReady()) {
            return null;
        }
        TutorialTimeSwipeController c = this.getApp().getLandscapeController().getHelpGuide();
        // The listener is added before start2, so events dispatched during start2 are received.
        c.events.addListener(this.swipeFinishListener);
        c.start2();
        return null;
    }

    static Unit markTutorialComplete() {
        GeneralOptions.setTutorialComplete(true);
        // The write is applied so the completed flag is stored; both ResetInvoker and other code
        // in the package can call this.
        Options.getWrite().apply();
        return null;
    }

    private void startTutorial() {
        this.started2 = true;
        // Precondition: the app's tutorial task must exist, or this throws.
        if (guide.getFragment().getAppController().tutorialTask == null) {
            throw new RuntimeException("myApp.tutorialAtlasTask is null");
        }

        this.getApp().getThreadController().post(new HostInvoker(this));
    }

    private void onLocationAvailable(Event e) {
        // Uses the inherited started flag, not started2, so an options change before the step
        // starts does not finish it.
        if (GeneralOptions.isTutorialComplete() && this.started) {
            this.finish();
        }
    }

    private void onStateStopped(Event e) {
        this.startTutorial();
    }

    private void onWeatherUpdated(Event event) {
        TutorialTimeSwipeController c = this.getApp().getLandscapeController().getHelpGuide();
        DebugLog.logDebug("onTimeSwipeTutorialFinish(), complete=" + c.isFinished());
        // Swipe events are ignored until the help guide reports itself finished.
        if (!c.isFinished()) {
            return;
        }

        SystemContext.requireInstance().controller.post(ResetInvoker.INSTANCE);
    }

    @Override
    protected void onDispose() {
        // Cleared before the double-dispose check, so even a throwing second dispose leaves the
        // static empty.
        instance = null;
        if (this.disposeTrace != null) {
            throw
                new RuntimeException("second dispose\nlastDisposeException...\n" + Log2.stackTraceToString(this.disposeTrace));
        }
        this.timer.stop();
        this.timer.onTick.removeListener(this.tickListener);
        Options.getRead().onChange.removeListener(this.optionsListener);
        // From here on the timer is null, so onEnter, onExit and onFinish must not run after
        // dispose.
        this.timer = null;
        // Created only to capture the current stack; it is never thrown.
        this.disposeTrace = new Exception();
    }

    @Override
    protected void onFinish() {
        Analytics2.logEvent("tutorial_complete", null);
        Options.getRead().onChange.removeListener(this.optionsListener);
        this.timer.stop();
    }

    @Override
    protected void onEnter() {
        this.timer.stop();
    }

    @Override
    protected void onExit() {
        if (this.started2) {
            return;
        }
        this.timer.reset();
        this.timer.start();
    }

    @Override
    protected void onStart() {
        Analytics2.logEvent("tutorial_begin", null);
        Options.getRead().onChange.addListener(this.optionsListener);
        if (this.finished2) {
            this.startTutorial();
            return;
        }
        // dependsOnWeather is inherited; when it is set, the timer is not started here, though
        // onExit can still start it.
        if (!this.dependsOnWeather) {
            this.timer.start();
        }
    }

    public Unit recheckSwipeTutorial() {
        this.subscribeToSwipeFinish();
        return null;
    }
}
