/*
 * Runs a one-time tutorial that points a finger sprite and a hint label at the temperature
 * indicator while pulsing the inspector folder's opacity, until the user triggers the folder's
 * action. start calls screen, which looks up the indicator and folder, hooks moment and
 * folder-action listeners, and starts the pulse timer. It then calls show, which adds the finger
 * and label and hooks per-frame, layout, resize, expandability and wait-screen listeners. Those
 * listeners call updateHintPosition or updateVisibility. finishTutorial logs completion, posts the
 * completion flag to the controller thread and calls cleanUp, which also runs from stop, unhooks
 * everything and dispatches events with null.
 */
package yo.activity.guide;

import app.core.DebugLog;
import app.core.SystemContext;
import app.event.Signal;
import kotlin.Unit;
import rs.lib.gl.button.Button2;
import rs.lib.gl.display.Container;
import rs.lib.mp.Analytics2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.theme.ViewHost;

import yo.app.AppController;
import yo.app.debug.DebugScreenHolder;
import yo.app.header.LandscapeScreen;
import yo.host.options.GeneralOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class TutorialInspectorTouchController {

    /**
     * Non-enabled Button2 used only as a text label. It is created in show and removed and nulled
     * in cleanUp.
     */
    private Button2 hintLabel;
    private TemperatureIndicator temperatureIndicator;
    /**
     * Dialog scale from DialogScale. It is multiplied by the stage's display scale to size the
     * finger.
     */
    private float scale;
    private boolean started;
    private MinuteTimer timer;
    /**
     * Finger sprite added directly to the stage. Its visibility is the single switch that
     * updateVisibility compares against.
     */
    private DisplayObjectContainer fingerSprite;
    /**
     * Dispatched with null once cleanUp has torn the tutorial down.
     */
    public Signal<Event> events = new Signal<>();
    private AppController activity;
    /**
     * Folder whose action ends the tutorial and whose alpha is pulsed. updateVisibility reads a
     * fresh local copy for its open check.
     */
    private InspectorFolder folder;

    public TutorialInspectorTouchController(AppController activity) {
        this.activity = activity;
    }

    private void finishTutorial() {
        Analytics2.logEvent("tut_inspector_touch_done", null);
        // The completion flag is set through the controller's post queue, while cleanUp runs
        // immediately on the current thread.
        SystemContext.requireInstance().controller.post(TutorialInspectorTouchController::markTutorialDone);
        cleanUp();
    }

    /**
     * Returns null as the Unit-typed result the posted Kotlin function expects.
     */
    private static Unit markTutorialDone() {
        GeneralOptions.setTutorialInspectorComplete(true);
        return null;
    }

    private void cleanUp() {
        // timer is null when screen found no temperature indicator. In that case nothing was
        // hooked or added, and nothing is dispatched.
        if (timer == null) {
            return;
        }
        timer.stop();
        timer.onTick.removeListener(alphaPulseListener);
        // Pulsing may have left the folder translucent, so full opacity is restored before
        // unhooking.
        folder.setAlpha(1);
        DebugScreenHolder stageView = activity.getStageView();
        Moment moment = activity.getModel().getMomentModel().moment;
        folder.onAction.removeListener(onActionClicked);
        moment.onChanged.removeListener(onMomentChanged);
        LandscapeScreen importer = stageView.view;
        Stage stage = stageView.getRootView();
        importer.getOnAfterLayout().removeListener(onLayoutChanged);
        temperatureIndicator.onResize.removeListener(onResized);
        temperatureIndicator.onExpandableChange.removeListener(onExpandableChanged);
        stage.enterFrameEvent.removeListener(onEnterFrame);
        stageView.waitScreen.onVisibleChange.removeListener(onVisibilityChanged);

        if (fingerSprite != null) {
            stage.removeChild(fingerSprite);
            fingerSprite = null;
        }

        if (hintLabel != null) {
            DisplayObject t = hintLabel;
            t.parent.removeChild(t);
            hintLabel = null;
        }

        events.dispatch(null);
    }

    private EventListener<Event> onActionClicked = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            finishTutorial();
        }
    };
    private EventListener<Event> onMomentChanged = (event) -> onTimeChanged(event);
    /**
     * Runs every frame, so the finger tracks the indicator even when no layout or resize event
     * fires.
     */
    private EventListener<Object> onEnterFrame = (event) -> onStageResized(null);


    private void onTimeChanged(Event event) {
        updateVisibility();
    }

    private EventListener<Event> onVisibilityChanged = (event) -> onVisibilityChanged(event);

    private void onLayoutChanged(Event event) {
        updateHintPosition();
    }

    private void onResized(Event event) {
        updateHintPosition();
    }

    private void onExpandableChanged(Event event) {
        updateVisibility();
    }

    private EventListener<Event> onLayoutChanged = (event) -> onLayoutChanged(event);
    private EventListener<Event> onResized = (event) -> onResized(event);
    private EventListener<Event> onExpandableChanged = (event) -> onExpandableChanged(event);

    private void onStageResized(Event event) {
        updateHintPosition();
    }

    private void onVisibilityChanged(Event event) {
        updateVisibility();
    }

    private void updateHintPosition() {
        // Skips work while the hint is hidden or the indicator is detached, because the coordinate
        // conversion below needs a parent.
        if (!fingerSprite.isVisible()) return;
        if (temperatureIndicator.parent == null) return;

        DebugScreenHolder stageView = activity.getStageView();
        Stage stage = stageView.getRootView();
        LandscapeScreen landscapeView = stageView.view;
        float scale = stage.getDisplayController().scale;
        temperatureIndicator.validate();
        // Target is the indicator's horizontal centre, 2·scale below its bottom edge. It is
        // converted from the indicator's parent to global coordinates, then into the finger's
        // parent coordinates.
        Point2 p = new Point2(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + scale * 2);
        temperatureIndicator.parent.localToGlobal(p, p);
        fingerSprite.parent.globalToLocal(p, p);
        fingerSprite.setX(p.x);
        fingerSprite.setY(p.y);

        hintLabel.apply();
        // Max width is the smaller of stage width minus 10·scale and 300·scale. For example, at
        // scale 2 on a 500-wide stage that is min(480, 600) = 480. The label is invalidated and
        // applied again before its width is read for centring.
        hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - scale * 10, scale * 300));
        hintLabel.invalidate();
        hintLabel.apply();

        int x = (int) (stage.getWidth() / 2 - hintLabel.getWidth() / 2);
        // The label is centred horizontally and sits below the time bar. For example, with bar
        // height 100 and scale 2, y = 100 + 50 + 100 = 250.
        int y = (int)(landscapeView.getTimeBarController().requestView().getHeight() + scale * 25);

        y += scale * 50;

        hintLabel.setX(x);
        hintLabel.setY(y);
    }

    private void show() {
        DebugScreenHolder stageView = activity.getStageView();
        LandscapeScreen landscapeView = stageView.view;
        Stage stage = stageView.getRootView();
        ViewHost host = stage.getDisplayController();
        float scale = host.scale;

        // The field holds the dialog scale, while the local scale is the stage's display scale,
        // and the finger uses their product.
        this.scale = DialogScale.getScale();

        if (temperatureIndicator == null) {
            DebugLog.logSevere("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
            return;
        }

        fingerSprite = activity.tutorialTask.getAtlas().getRegion("finger");
        // Pivot (72, 0) makes the sprite's x/y refer to that point at its top edge, which
        // updateHintPosition places on the target.
        fingerSprite.setPivotX(72);
        fingerSprite.setPivotY(0);
        fingerSprite.setScaleX(this.scale * scale);
        fingerSprite.setScaleY(this.scale * scale);
        stage.addChild(fingerSprite);

        Button2 t = new Button2();
        t.setAlphaKey("alpha");
        t.setColorKey("color");
        t.setEnabled(false);
        t.fontStyle = host.getTheme().getMediumFontStyle();
        t.setHudReadConflict(landscapeView.getHudReadConflict());
        hintLabel = t;
        landscapeView.addChild(t);

        String hintText = LocaleStrings.translate("Tap the temperature to reveal weather information");
        hintLabel.setLabelText(hintText);
        // Positioning is first done here, before the label text is laid out under listeners.
        stage.enterFrameEvent.addListener(onEnterFrame);
        updateHintPosition();

        landscapeView.getOnAfterLayout().addListener(onLayoutChanged);
        temperatureIndicator.onResize.addListener(onResized);
        temperatureIndicator.onExpandableChange.addListener(onExpandableChanged);
        stageView.waitScreen.onVisibleChange.addListener(onVisibilityChanged);

        // The pulse timer was started in screen, and this call pauses it if the hint should begin
        // hidden.
        updateVisibility();
    }

    private void updateVisibility() {
        if (fingerSprite == null) return;
        Moment moment = activity.getModel().getMomentModel().moment;
        DebugScreenHolder stageView = activity.getStageView();
        LandscapeScreen landscapeView = stageView.view;
        WaitScreen importer = stageView.waitScreen;
        InspectorFolder folder = landscapeView.getInspectorFolderController().getFolder();
        // The hint shows only when the indicator can expand, the folder is closed, time is live,
        // and the wait screen is hidden.
        boolean visible = temperatureIndicator.isExpandable() &&
                !folder.isOpen() &&
                moment.isLive() &&
                !importer.isVisible();

        // With no change there is no need to re-layout or toggle the timer.
        if (fingerSprite.isVisible() == visible) return;
        fingerSprite.setVisible(visible);
        hintLabel.setVisible(visible);
        updateHintPosition();

        timer.setRunning(visible);
        if (!visible) {
            // The pulse stops while hidden, so the folder is reset to opaque instead of freezing
            // mid-pulse.
            this.folder.setAlpha(1);
        }
    }

    public void stop() {
        cleanUp();
    }

    public void start() {
        // A repeated start only reports an assertion failure and then runs again.
        if (started) {
            DebugLog.assertFailure("TutorialInspectorTouchController.start() for the second time");
        }

        started = true;
        Analytics2.logEvent("tut_inspector_touch_start", null);
        screen();
    }

    private EventListener<Event> alphaPulseListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Triangle wave with a 1 s period, ranging 0.2 to 1.0. At 250 ms: 0.25 → |0.25−0.5| =
            // 0.25 → ×0.8 = 0.2 → ×2+0.2 = 0.6. At 500 ms: 0 → 0.2. At 0 ms: 0.5 → 0.4 → 1.0.
            float pulse = (float) (System.currentTimeMillis() % 1000) / 1000;
            pulse = Math.abs(pulse - 0.5f);
            pulse *= 0.8f;
            pulse = pulse * 2 + 0.2f;
            folder.setAlpha(pulse);
        }
    };

    private void screen() {
        DebugScreenHolder stageView = activity.getStageView();
        LandscapeScreen landscapeView = stageView.view;

        temperatureIndicator = landscapeView.getInspectorFolderController().getTempIndicator();
        // Without an indicator nothing is hooked and show is never reached.
        if (temperatureIndicator == null) {
            return;
        }

        Moment moment = activity.getModel().getMomentModel().moment;
        moment.onChanged.addListener(onMomentChanged);

        folder = landscapeView.getInspectorFolderController().getFolder();
        folder.onAction.addListener(onActionClicked);

        // The timer is created and started before show, so cleanUp's null check on it marks
        // whether listeners were hooked.
        timer = new MinuteTimer(16);
        timer.onTick.addListener(alphaPulseListener);
        timer.start();

        show();
    }
}
