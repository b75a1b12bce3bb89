/*
 * Runs the HUD swipe tutorial as a guide step. On begin it posts work to the app's thread
 * controller that fetches the landscape's TutorialHudSwipeController, applies the chosen mode,
 * subscribes to its onChange signal and starts it. When the controller signals, the listener
 * unsubscribes and posts a finish attempt to the system controller. A static field tracks the
 * single live launcher. Dispose clears it and posts a cancel of the controller back to the thread
 * controller.
 */
package yo.activity.guide;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.x.EventListener;

import yo.app.AppController;

public class SwipeTutorialLauncher extends SimpleGuideStep {
    private static SwipeTutorialLauncher instance;
    /**
     * Read only when the posted startTutorial runs, so setMode must be called before that to take
     * effect.
     */
    private int mode;
    /**
     * Set when a press in place of the swipe is let pass.
     */
    public boolean allowMispress;
    private TutorialHudSwipeController hudSwipeController;
    private EventListener finishListener = new EventListener() {
        public void onEvent(Object e) {
            // Removes itself first, so a single onChange dispatch leads to one finish attempt.
            SwipeTutorialLauncher.this.hudSwipeController.onChange.removeListener(this);
            SystemContext.requireInstance().controller.post(this::runFinish);
        }

        // Finishes the step unless it has already finished or isHostReady() reports true.
        private Unit tryFinish() {
            if (SwipeTutorialLauncher.this.finished) {
                return null;
            }

            if (SwipeTutorialLauncher.this.isHostReady()) {
                return null;
            }

            SwipeTutorialLauncher.this.finish();
            return null;
        }

        public Unit runFinish() {
            this.tryFinish();
            return null;
        }
    };

    public SwipeTutorialLauncher(GuideHost guide) {
        super(guide);
        this.mode = TutorialHudSwipeController.defaultMode;

        // A second live launcher only logs an assertion failure; it still replaces the static
        // reference.
        if (instance != null) {
            DebugLog.assertFailure("ourInstance is not null");
        }

        instance = this;
    }

    private void startTutorial(AppController app) {
        // When the host is ready, no controller is fetched or subscribed.
        if (this.isHostReady()) {
            return;
        }

        this.hudSwipeController = app.getLandscapeController().getWelcomeGuide();
        TutorialHudSwipeController controller = this.hudSwipeController;
        controller.setMode(mode);
        controller.onChange.addListener(this.finishListener);

        controller.start();
    }

    @Override
    protected void onBegin() {
        AppController app = this.getApp();
        app.getThreadController().post(() -> this.startTutorial(app));
    }

    public void setMode(int value) {
        this.mode = value;
    }

    @Override
    protected void onDispose() {
        super.onDispose();

        // The cancel runs on the same thread controller that started the tutorial. The null check
        // covers a dispose that happens before startTutorial has run.
        this.getApp().getThreadController().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (SwipeTutorialLauncher.this.hudSwipeController != null) {
                    SwipeTutorialLauncher.this.hudSwipeController.cancel();
                    SwipeTutorialLauncher.this.hudSwipeController = null;
                }
                return null;
            }
        });

        // Cleared right away rather than in the posted task, so a new launcher can be built before
        // the cancel runs.
        instance = null;
    }
}
