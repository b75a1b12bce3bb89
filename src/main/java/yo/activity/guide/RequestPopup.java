/*
 * Shows a tooltip pointing at one header button and finishes the guide once that button is pressed
 * or the tooltip ends. onStart posts the tooltip's creation to the app's thread controller. Both
 * listeners lead into close(), which detaches them, disposes the tooltip and records in cancelled
 * whether the tooltip ended rather than the button being pressed. close() then posts finish() to
 * the system controller.
 */
package yo.activity.guide;

import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Tooltip;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.app.header.HeaderView;

/**
 * A request to press a button of the header: a tooltip with the text points at the button. A
 * press of the button fulfils it; the tooltip's timeout, or a touch elsewhere when autoDismiss is
 * set, cancels it.
 */
public class RequestPopup extends Guide {
    public boolean hasCloseButton;
    public String text;
    public boolean autoDismiss;
    /**
     * Index into the header view's buttons array; it picks the button the tooltip points at and
     * whose press fulfils the request.
     */
    public int anchor;
    public boolean cancelled;
    private Tooltip tooltip;
    private Button2 target;

    private final EventListener<Event> pressListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            close(false);
        }
    };

    private final EventListener<Event> tooltipListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            close(true);
        }
    };

    public RequestPopup(GuideHost host) {
        super(host);
    }

    @Override
    protected void onStart() {
        AppController app = getApp();
        app.getThreadController().post(() -> {
            showTooltip(app);
            return null;
        });
    }

    private void showTooltip(AppController app) {
        HeaderView header = app.getStageView().view.getHeaderController().getView();
        target = header.buttons[anchor];
        target.onPress.addListener(pressListener);
        Stage stage = app.getStageView().getRootView();
        // The button's local origin in stage coordinates, so the target bounds given to the
        // tooltip match where the button appears on the stage.
        Point2 corner = target.localToGlobal(new Point2(0, 0), new Point2(0, 0));
        tooltip = new Tooltip();
        tooltip.setText(text);
        tooltip.setTimeout(hasCloseButton ? 0 : 8000L);
        tooltip.init();
        tooltip.setFontStyle(stage.getDisplayController().getTheme().getSmallFontStyle());
        stage.addChild(tooltip);
        tooltip.setTargetBounds(new Rect2(corner.x, corner.y, target.getWidth(), target.getHeight()));
        tooltip.onFinish.addOnceListener(tooltipListener);
        tooltip.show();
    }

    @Override
    protected void onTouch() {
        if (autoDismiss && tooltip != null) {
            getApp().getThreadController().post(() -> {
                // Checked again inside the posted task, since close() may have cleared the tooltip
                // before the task runs.
                if (tooltip != null) {
                    tooltip.hide();
                }
                return null;
            });
        }
    }

    /**
     * Runs on the GL thread; the guide finishes on the main thread.
     */
    private void close(boolean cancel) {
        // A null tooltip means close() already ran, so only the first of a press or a tooltip
        // finish takes effect.
        if (tooltip == null) {
            return;
        }
        target.onPress.removeListener(pressListener);
        tooltip.onFinish.removeListener(tooltipListener);
        tooltip.dispose();
        tooltip = null;
        cancelled = cancel;
        app.core.SystemContext.requireInstance().controller.post(() -> {
            // The guide may have been finished or destroyed before this posted task runs, so
            // finish() is only called while it is still started.
            if (isStarted()) {
                finish();
            }
            return null;
        });
    }
}
