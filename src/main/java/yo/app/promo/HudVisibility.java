package yo.app.promo;

import java.util.ArrayList;

import rs.lib.gl.button.Control;
import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.lib.model.location.moment.MomentModel;

/**
 * The HUD's event box at the bottom of the screen: the promo widgets that are active now (the
 * World Cup ball). It is disabled while a game runs.
 */
public class HudVisibility extends Container {
    private final AppController app;
    private final ArrayList<BaseWidget> widgets = new ArrayList<>();
    private boolean enabled = true;
    private final MomentModel momentModel;
    private final EventListener<Event> dayListener = e -> check();

    public HudVisibility(AppController app) {
        super(new HorizontalLayout());
        this.app = app;
        momentModel = app.getModel().getMomentModel();
        name = "eventBox";
        widgets.add(new WorldCupWidget(app));
    }

    public void start() {
        momentModel.day.onChange.addListener(dayListener);
        check();
    }

    /**
     * At start and on each new day (the app left open past midnight) the widgets check their dates,
     * and the box shows those active now.
     */
    private void check() {
        for (BaseWidget widget : widgets) {
            widget.start();
        }
        update();
    }

    public void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        update();
    }

    private void update() {
        for (BaseWidget widget : widgets) {
            boolean show = enabled && widget.isActive();
            if (show && widget.parent == null) {
                addChild(widget);
            } else if (!show && widget.parent == this) {
                removeChild(widget);
            }
        }
        invalidate();
        // the screen places the box again, by its new size
        if (parent instanceof Control) {
            ((Control) parent).invalidate();
        }
    }

    /**
     * The widgets are laid out first, so that the box takes their size.
     */
    @Override
    protected void doLayout() {
        for (BaseWidget widget : widgets) {
            if (widget.parent == this) {
                widget.validate();
            }
        }
        super.doLayout();
    }

    @Override
    protected void doDispose() {
        momentModel.day.onChange.removeListener(dayListener);
        for (BaseWidget widget : widgets) {
            if (widget.parent == null) {
                widget.dispose();
            }
        }
        widgets.clear();
        super.doDispose();
    }
}
