/*
 * Runs an on-screen tutorial that teaches collapsing and expanding the HUD panel. start() hooks
 * listeners into the HUD swipe panel, the inspector folder, the layout pass and the stage ticker;
 * adds a finger sprite, a hint label and a hidden close button; and picks the expanded or
 * collapsed state. Each tick in expanded state animates the finger dragging upward and nudges the
 * panel's swipe offset, and in collapsed state it pulses the folder's alpha. The panel listeners
 * switch states and complete once the panel returns to its starting state, or on an open in
 * swipe-down mode. release() tears everything down and dispatches onChange, the owner's only
 * signal.
 */
package yo.activity.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.event.Signal;
import app.core.time.Ticker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Control;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.Analytics2;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.theme.ViewHost;

import yo.app.AppController;
import yo.app.debug.DebugScreenHolder;
import yo.app.hud.InspectorController;
import yo.app.header.HeaderSwipePanel;
import yo.app.header.LandscapeScreen;
import yo.host.options.GeneralOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

public class TutorialHudSwipeController {
    /**
     * Swipe-down mode always starts in collapsed state and completes on the first observed open;
     * default mode starts from whatever the panel currently shows.
     */
    public static int swipeDownMode = 1;
    public static int defaultMode = 0;
    /**
     * Values for state and lastState; lastState keeps the state chosen in start and never changes
     * later, so it tells which way the round trip began.
     */
    private static int idleState = 0;
    private static int expandedState = 1;
    private static int collapsedState = 2;
    /**
     * Countdown in ms before the close button appears, counted down by the ticker deltas.
     */
    private static long expandDelayMs = 2000L;
    private AppController app;
    private TemperatureIndicator temperatureIndicator;
    private HeaderSwipePanel swipeController;
    private InspectorFolder inspectorFolder;
    private Inspector inspector;
    private TimeBar timeBar;
    public Signal onChange = new Signal();
    private int state;
    private int lastState;
    private Interpolator interpolator;
    private EventListener layoutListener = (EventListener<Event>) event -> {
        this.onLayoutChanged(event);
    };
    /**
     * On a panel open, clears the folder's pressed look and refreshes the finger's visibility.
     */
    private EventListener swipeDownListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TutorialHudSwipeController.this.inspectorFolder.skin.setPressed(false);
            TutorialHudSwipeController.this.updateHudVisibility();
        }
    };
    private EventListener swipeStateListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TutorialHudSwipeController.this.updateHudVisibility();
            if (TutorialHudSwipeController.this.state == TutorialHudSwipeController.expandedState) {
                if (!TutorialHudSwipeController.this.swipeController.isOpen()) {
                    // The tutorial began collapsed, was expanded, and is now closed again, so the
                    // round trip is complete.
                    if (TutorialHudSwipeController.this.lastState == TutorialHudSwipeController.collapsedState) {
                        TutorialHudSwipeController.this.completeTutorial();
                        return;
                    }

                    TutorialHudSwipeController.this.state = TutorialHudSwipeController.collapsedState;

                    // Resets the scale to scale times display scale (for example, 1.5 × 2 = 3),
                    // because the press factor from updateSwipeAnimation would otherwise remain,
                    // and that animation does not run while collapsed.
                    float pixelScale = TutorialHudSwipeController.this.app.getStageView().getRootView().getDisplayController().scale;
                    TutorialHudSwipeController.this.fingerSprite.setScaleX(TutorialHudSwipeController.this.scale * pixelScale);
                    TutorialHudSwipeController.this.fingerSprite.setScaleY(TutorialHudSwipeController.this.scale * pixelScale);

                    TutorialHudSwipeController.this.updateHintText();
                }
            } else if (TutorialHudSwipeController.this.state == TutorialHudSwipeController.collapsedState && TutorialHudSwipeController.this.swipeController.isOpen()) {
                // The option write is posted to the system controller instead of being done on
                // this thread.
                SystemContext.requireInstance().controller.post(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        GeneralOptions.setTutorialSwipeDownComplete(true);
                        return null;
                    }
                });

                // Completes if the tutorial began expanded (a full round trip), or at once in
                // swipe-down mode, which needs only this one open.
                if (TutorialHudSwipeController.this.lastState == TutorialHudSwipeController.expandedState || TutorialHudSwipeController.this.mode == TutorialHudSwipeController.swipeDownMode) {
                    TutorialHudSwipeController.this.completeTutorial();
                    return;
                }

                TutorialHudSwipeController.this.state = TutorialHudSwipeController.expandedState;

                // The close-button delay is only re-armed while the button is still hidden.
                if (!TutorialHudSwipeController.this.closeButton.isVisible()) {
                    TutorialHudSwipeController.this.remainingDelay = TutorialHudSwipeController.expandDelayMs;
                }

                TutorialHudSwipeController.this.updateHudVisibility();
                TutorialHudSwipeController.this.updateSwipeAnimation();

                TutorialHudSwipeController.this.updateHintText();
            }

            TutorialHudSwipeController.this.updateHudPosition();
        }
    };
    /**
     * In collapsed state after starting expanded, any folder action removes the hint label for
     * good; updateHudPosition skips the label once it is null.
     */
    private EventListener inspectorActionListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (TutorialHudSwipeController.this.state != TutorialHudSwipeController.collapsedState) {
                return;
            }

            if (TutorialHudSwipeController.this.lastState != TutorialHudSwipeController.expandedState) {
                return;
            }

            if (TutorialHudSwipeController.this.hintText != null) {
                TutorialHudSwipeController.this.hintText.parent.removeChild(TutorialHudSwipeController.this.hintText);
                TutorialHudSwipeController.this.hintText = null;
            }
        }
    };
    private DisplayObjectContainer fingerSprite;
    private Button2 hintText;
    private EventListener closeListener;
    private EventListener<Event> tickListener;
    /**
     * startX, startY and endY give the finger's path in its parent's coordinates;
     * animationStartTime is the zero point of the 2-second cycle.
     */
    private float startX;
    private float startY;
    private float endY;
    private long animationStartTime;
    private boolean stopped;
    /**
     * -1 means no countdown is running.
     */
    private long remainingDelay;
    private Ticker ticker;
    private float scale;
    private int mode;
    private boolean started;
    private Button2 closeButton;


    public TutorialHudSwipeController (AppController app) {
        this.state = TutorialHudSwipeController.idleState;
        this.lastState = this.state;
        this.interpolator = new AccelerateInterpolator();
        this.stopped = false;
        this.remainingDelay = -1;
        this.ticker = null;
        this.mode = TutorialHudSwipeController.defaultMode;

        this.app = app;
        // In expanded state the swipe offset is reset to 0 so the panel is not left nudged by the
        // animation; the cancellation is then recorded and the tutorial released.
        this.closeListener = new EventListener() {
            @Override
            public void onEvent(Object event) {
                if (TutorialHudSwipeController.this.state == TutorialHudSwipeController.expandedState) {
                    TutorialHudSwipeController.this.swipeController.getSwipeController().setSwipeOffset(0.0F);
                }
                SystemContext.requireInstance().controller.post(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        GeneralOptions.setTutorialSwipeDownCancelled(true);
                        return null;
                    }
                });
                TutorialHudSwipeController.this.release();
            }
        };
        this.tickListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                long dt = TutorialHudSwipeController.this.ticker.deltaMs;
                // For example, with 2000 ms left and 16 ms ticks, the value reaches 0 after 125
                // ticks and turns negative on the 126th; it is then reset to -1, and the button is
                // shown only if the state is still expanded.
                if (TutorialHudSwipeController.this.remainingDelay != -1) {
                    TutorialHudSwipeController.this.remainingDelay -= dt;
                    if (TutorialHudSwipeController.this.remainingDelay < 0) {
                        TutorialHudSwipeController.this.remainingDelay = -1;
                        if (TutorialHudSwipeController.this.state == TutorialHudSwipeController.expandedState) {
                            TutorialHudSwipeController.this.closeButton.setVisible(true);
                        }
                    }
                }

                if (TutorialHudSwipeController.this.state == TutorialHudSwipeController.expandedState) {
                    TutorialHudSwipeController.this.updateSwipeAnimation();
                }
                else {
                    if (TutorialHudSwipeController.this.state != TutorialHudSwipeController.collapsedState) {
                        return;
                    }

                    // pulse the folder alpha between 0.2 and 1 once per second
                    float phase = (float)(System.currentTimeMillis() % 1000) / 1000;
                    // For example, at 250 ms into the second the phase is 0.25, |0.25-0.5| = 0.25,
                    // and 0.2 + 1.6 × 0.25 = 0.6; near 0 ms it is about 1.0, and at 500 ms it is
                    // 0.2.
                    phase = Math.abs(phase - 0.5f);
                    phase = 0.2f + 0.8F * 2 * phase;
                    TutorialHudSwipeController.this.inspectorFolder.setAlpha(phase);
                }
            }
        };
    }

    /**
     * mode is read in start() and again by swipeStateListener, so changing it mid-run changes the
     * completion rule.
     */
    public void setMode(int value) {
        if (this.mode == value) {
            return;
        }

        this.mode = value;
    }

    /**
     * A second call only logs an assertion failure and then proceeds, adding every listener and
     * display object again.
     */
    public void start() {
        if (this.started) {
            DebugLog.assertFailure("TutorialHudSwipeController.start() for the second time");
        }
        this.started = true;
        Analytics2.logEvent("tut_hud_swipe_start", null);

        DebugScreenHolder stageView = this.app.getStageView();
        LandscapeScreen landscapeView = stageView.view;
        ViewHost viewHost = stageView.getRootView().getDisplayController();
        float matrixScale = viewHost.scale;
        this.stopped = false;
        this.swipeController = landscapeView.getHud();
        this.swipeController.openedCallbacks.addListener(this.swipeDownListener);
        this.swipeController.closedCallbacks.addListener(this.swipeStateListener);

        InspectorController ic = landscapeView.getInspectorFolderController();
        this.temperatureIndicator = ic.getTempIndicator();
        this.inspector = ic.getInspector();
        this.inspectorFolder = ic.getFolder();
        this.inspectorFolder.onAction.addListener(this.inspectorActionListener);

        this.timeBar = landscapeView.getTimeBarController().requestView();
        this.scale = DialogScale.getScale();

        this.fingerSprite = this.app.tutorialTask.getAtlas().getRegion("finger");
        // With the pivot at x 72 on the top edge, setX and setY place that point of the sprite.
        this.fingerSprite.setPivotX(72.0F);
        this.fingerSprite.setPivotY(0);
        this.fingerSprite.setScaleX(this.scale * matrixScale);
        this.fingerSprite.setScaleY(this.scale * matrixScale);

        landscapeView.addChild(this.fingerSprite);

        this.hintText = new Button2();
        this.hintText.setAlphaKey("alpha");
        this.hintText.setColorKey("color");
        this.hintText.setEnabled(false);
        this.hintText.fontStyle = viewHost.getTheme().getMediumFontStyle();
        this.hintText.setHudReadConflict(landscapeView.getHudReadConflict());

        landscapeView.addChild(this.hintText);

        this.closeButton = new Button2();
        this.closeButton.name = "close-button";
        this.closeButton.init();
        // The close button's touch area is at least 50 scaled units square.
        this.closeButton.minTouchWidth = this.closeButton.minTouchHeight = 50.0F * matrixScale;

        landscapeView.addChild(this.closeButton);
        this.closeButton.setVisible(false);
        this.closeButton.onPress.addListener(this.closeListener);

        // In default mode with the panel already open, the close-button countdown is armed at
        // once.
        if (this.mode == TutorialHudSwipeController.defaultMode && this.swipeController.isOpen()) {
            this.remainingDelay = TutorialHudSwipeController.expandDelayMs;
        }

        landscapeView.getOnAfterLayout().addListener(this.layoutListener);

        this.state = TutorialHudSwipeController.expandedState;

        // An open panel in swipe-down mode is reported to Crashlytics but still treated as
        // collapsed.
        if (!this.swipeController.isOpen() || this.mode == TutorialHudSwipeController.swipeDownMode) {
            if (this.swipeController.isOpen()) {
                Crashlytics.recordException(new IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"));
            }

            this.state =  TutorialHudSwipeController.collapsedState;
        }

        this.lastState = this.state;
        this.updateHintText();
        this.animationStartTime = System.currentTimeMillis();

        // release() uses a non-null ticker as the sign that this setup ran and there is something
        // to detach.
        this.ticker = landscapeView.yostage.getModel().ticker;
        this.ticker.onTick.addListener(this.tickListener);

        this.updateHudVisibility();

        this.updateHudPosition();
    }

    public void cancel() {
        // Once stopped, cancel does nothing, so the owner's onChange is not dispatched twice
        // through this path.
        if (this.stopped) {
            return;
        }

        this.release();
    }

    private void completeTutorial() {
        Analytics2.logEvent("tut_hud_swipe_done", null);

        this.release();
    }

    private void release() {
        // stopped is set first, so updateHudPosition, whether from the layout or the panel
        // listener, returns early during and after teardown.
        this.stopped = true;
        this.started = false;

        if (this.ticker != null) {
            this.ticker.onTick.removeListener(this.tickListener);

            this.swipeController.openedCallbacks.removeListener(this.swipeDownListener);
            this.swipeController.closedCallbacks.removeListener(this.swipeStateListener);
            this.swipeController = null;

            // Restores full alpha, because the collapsed-state pulse may have left the folder
            // dimmed.
            this.inspectorFolder.setAlpha(1.0F);
            this.inspectorFolder.onAction.removeListener(this.inspectorActionListener);
            this.app.getStageView().view.getOnAfterLayout().removeListener(this.layoutListener);


            if (this.fingerSprite != null) {
                this.fingerSprite.parent.removeChild(this.fingerSprite);
                this.fingerSprite = null;
            }

            if (this.hintText != null) {
                this.hintText.parent.removeChild(this.hintText);
                this.hintText = null;
            }

            if (this.closeButton != null) {
                this.closeButton.onPress.removeListener(this.closeListener);
                this.closeButton.parent.removeChild(this.closeButton);
                this.closeButton = null;
            }
        }

        // Dispatched even when start never ran (ticker null), so an owner waiting on onChange is
        // still told.
        this.onChange.dispatch(null);
    }

    private void onLayoutChanged(Event e) {
        this.updateHudPosition();
    }

    private void updateHudPosition() {
        if (this.stopped) {
            return;
        }

        DebugScreenHolder stageView = this.app.getStageView();
        LandscapeScreen landscapeView = stageView.view;
        Stage stage = stageView.getRootView();
        float matrixScale = stage.getDisplayController().scale;
        boolean isPortrait = stage.getWidth() < stage.getHeight();

        // The anchor is the centre of the inspector if the folder is open, else of the time bar if
        // visible, else of the temperature indicator, converted to the finger's parent
        // coordinates.
        if (this.state == TutorialHudSwipeController.expandedState) {
            Point2 position = new Point2();
            if (this.inspectorFolder.isOpen()) {
                position.x  = this.inspector.getX() + this.inspector.getWidth() / 2.0F;
                position.y = this.inspector.getY() + this.inspector.getHeight() / 2.0F;
                this.inspector.parent.localToGlobal(position, position);
            } else if (this.timeBar.isVisible()) {
                position.x = this.timeBar.getX() + this.timeBar.getWidth() / 2.0F;
                position.y = this.timeBar.getY() + this.timeBar.getHeight() / 2.0F;
                this.timeBar.parent.localToGlobal(position, position);
            } else {
                position.x = this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2.0F;
                position.y = this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() / 2.0F;
                this.temperatureIndicator.parent.localToGlobal(position, position);
            }

            this.fingerSprite.parent.globalToLocal(position, position);

            // The animation clock restarts only when the x anchor moves; a change in y alone
            // updates the path without resetting the phase.
            if (this.startX != position.x) {
                this.startX = position.x;
                this.animationStartTime = System.currentTimeMillis();
            }

            this.startY = position.y;
            // The drag ends two sprite heights above the parent's top edge.
            this.endY = -DisplayUtil.INSTANCE.getObjectHeight(this.fingerSprite) * 2.0F;

            this.updateSwipeAnimation();
        } else if (this.state == collapsedState) {
            // Validated first so its size is current, then the finger sits 2 scaled units below
            // the indicator's bottom centre.
            this.temperatureIndicator.validate();
            Point2 position = new Point2(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2.0F, this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + 2.0F * matrixScale);
            this.temperatureIndicator.parent.localToGlobal(position, position);
            this.fingerSprite.parent.globalToLocal(position, position);
            this.fingerSprite.setX(position.x);
            this.fingerSprite.setY(position.y);
        }

        Control hintText = this.hintText;
        if (hintText != null) {
            hintText.apply();
            // For example, with stage width 1080 and scale 3, the maximum width is min(1050, 900)
            // = 900.
            this.hintText.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10.0F * matrixScale, 300.0F * matrixScale));
            this.hintText.invalidate();
            this.hintText.apply();
            // The label is centred horizontally and placed under the panel's current swipe
            // position plus its height; on landscape tablets it goes under the time bar plus 25
            // scaled units instead.
            int x = (int)(((float)(stage.getWidth() / 2)) - this.hintText.getWidth() / 2.0F);
            Control swipePanel = landscapeView.getHud();
            int y = (int)(this.swipeController.getSwipeController().getPosition() + swipePanel.getHeight());
            if (DeviceProfile.isTablet && !isPortrait) {
                TimeBar bar = landscapeView.getTimeBarController().requestView();
                y = (int)(bar.getY() + bar.getHeight() + 25.0F * matrixScale);
            }

            // Adds a further 25 scaled units in expanded state or 50 in collapsed state; for
            // example, at scale 2 with base y 300, that gives 350 or 400.
            y = (int)(((float)y) + (this.state == expandedState ? 25.0F * matrixScale : 50.0F * matrixScale));
            this.hintText.setX(x);
            this.hintText.setY(y);

            this.closeButton.apply();
            // Centres the close button on the label's top-right corner.
            this.closeButton.setX(((float)x) + this.hintText.getWidth() - this.closeButton.getWidth() / 2.0F);
            this.closeButton.setY(y - this.closeButton.getHeight() / 2.0F);
        }
    }

    private void updateSwipeAnimation() {
        float matrixScale = this.app.getStageView().getRootView().getDisplayController().scale;
        float v3 = 1.3F;
        long elapsed = System.currentTimeMillis() - this.animationStartTime;
        // While the finger is hidden, neither the sprite nor the panel offset is updated.
        if (!this.fingerSprite.isVisible()) {
            return;
        }

        // 2 second cycle: hold, press (shrink), then drag towards endY
        float phase = Math.abs(elapsed % 2000.0F / 2000.0F);
        float fx = this.startX;
        float fy;
        // For phase 0 to 0.2 the finger holds at the start with scale factor 1.3. From 0.2 to 0.4
        // it shrinks linearly to 1.0; for example, at 0.3 the factor is 1.3 - 0.3 × 0.5 = 1.15.
        // From 0.4 to 1 it moves towards endY with accelerating easing.
        if (phase < 0.2) {
            fy = this.startY;
        } else if (phase < 0.4) {
            fy = this.startY;
            v3 = 1.3F - 0.3F * (phase - 0.2F) / 0.2F;
        } else {
            // For example, elapsed 3000 ms gives phase 0.5 and input 0.1/0.6 ≈ 0.167; the default
            // AccelerateInterpolator squares this to about 0.028 of the way.
            float progress = this.interpolator.getInterpolation((phase - 0.4F) / 0.6F);
            fy = this.startY;
            fy += (this.endY - fy) * progress;
            v3 = 1.0F;
        }

        this.fingerSprite.setX(fx);
        this.fingerSprite.setY(fy);
        this.fingerSprite.setScaleX(this.scale * v3 * matrixScale);
        this.fingerSprite.setScaleY(this.scale * v3 * matrixScale);

        float swipePhase = 1.0F;
        if (((double)phase) > 0.4 && phase < 1) {
            swipePhase = (phase - 0.4F) / 0.6F;
        }

        // swipePhase stays 1 outside the drag, giving offset 0; during the drag the offset dips to
        // -37.5 scaled units at the midpoint and returns to 0 at both ends.
        float swipePos = 75 * ((Math.abs(swipePhase - 0.5F)) - 0.5F) * matrixScale;
        this.swipeController.getSwipeController().setSwipeOffset(swipePos);
    }

    private void updateHintText() {
        // The wording follows the state: expanded asks for an upward drag, and collapsed asks for
        // a tap on the temperature.
        String hintText = this.state == TutorialHudSwipeController.expandedState ? LocaleStrings.translate("To hide weather information, drag it upwards") : LocaleStrings.translate("Tap the temperature to reveal weather information");
        this.hintText.setLabelText(hintText);
    }

    private void updateHudVisibility() {
        // A null sprite means the tutorial has been released.
        if (this.fingerSprite == null) {
            return;
        }

        boolean visible = !this.swipeController.isSwiping();

        // Acts only when visibility actually changes, so the animation clock is reset once per
        // swipe start or end, and the cycle resumes at its hold phase.
        if (this.fingerSprite.isVisible() == visible) {
            return;
        }

        this.animationStartTime = System.currentTimeMillis();

        this.fingerSprite.setVisible(visible);

        if (this.state == TutorialHudSwipeController.collapsedState && !visible) {
            this.inspectorFolder.setAlpha(1.0F);
        }
    }
}
