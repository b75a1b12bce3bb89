/*
 * Base for a paged inspector control. On init it adds an optional skin, a horizontally laid-out
 * scroll container and, if enabled, a crumb bar, and it creates a ListScroller that follows the
 * control's motion while on stage. While staged it reads the display controller's "color" and
 * "alpha" values and rereads them on each controller event before calling the doSchemeChange hook.
 * Subclasses supply the temperature text field and time label returned by the public getters.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import app.text.field.TextField;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.ListScroller;
import rs.lib.gl.ui.ScrollContainer;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.theme.ViewHost;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import app.event.Signal;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.model.location.moment.MomentModel;

public abstract class Inspector extends Control  {
    public DisplayObjectContainer skin;
    public Signal onAction = new Signal();
    public Signal onPageChange = new Signal();
    public boolean allowClip = true;
    protected MomentModel myMomentModel;
    protected CrumbBar myCrumbBar;
    protected ScrollContainer myScrolledContainer;
    protected ListScroller mySwipeController;
    protected List<Control> myPages;
    protected Rect2 myHelperRect;
    protected int myFlowRowCount;
    protected boolean myIsProviderOnFrontPage;
    private boolean myIsCrumbBarVisible;
    private int myTextColor;
    private float myTextAlpha;
    private EventListener<Event> onSchemeChange;

    public Inspector(MomentModel model) {
        // Kept in a field so the same listener instance can be removed in doStageRemoved.
        this.onSchemeChange = ((Event e) -> {
            this.updateColor();
            this.doSchemeChange();
        });
        this.myIsCrumbBarVisible = true;
        this.myPages = new ArrayList();
        this.myHelperRect = new Rect2();
        this.myFlowRowCount = 5;
        this.myIsProviderOnFrontPage = false;
        // Defaults that last until updateColor runs when the inspector is added to a stage.
        this.myTextColor = 16777215;
        this.myTextAlpha = 0.0F;
        this.myMomentModel = model;
    }

    protected void doSchemeChange() {
    }

    private void updateColor() {
        // Needs a stage, so it is reached only from doStageAdded and from the scheme listener that
        // is registered while staged.
        ViewHost host = this.getStage().getDisplayController();
        this.myTextColor = host.getInt("color");
        this.myTextAlpha = host.getFloat("alpha");
    }

    @Override
    protected void doDispose() {
        if (this.mySwipeController != null) {
            this.mySwipeController.dispose();
        }

    }

    @Override
    protected void doInit() {
        if (this.skin != null) {
            this.addChild(this.skin);
        }

        ScrollContainer scrolledContainer = new ScrollContainer(new HorizontalLayout());
        this.myScrolledContainer = scrolledContainer;
        this.myScrolledContainer.name = "container";
        // Scrolling on the container is turned off; the ListScroller created next follows the
        // inspector's motion once it is staged.
        this.myScrolledContainer.setScrollable(false);
        this.addChild(this.myScrolledContainer);
        this.mySwipeController = new ListScroller();
        this.mySwipeController.passTouches = true;
        // The crumb bar is only created if it is visible at init; otherwise myCrumbBar stays null until shown.
        if (this.myIsCrumbBarVisible) {
            this.myCrumbBar = new CrumbBar();
            this.addChild(this.myCrumbBar);
        }

    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        this.updateColor();
        // Colors are read before the listener is added, so the first values don't wait for a
        // scheme event.
        this.getStage().getDisplayController().getEvents().addListener(this.onSchemeChange);
        this.mySwipeController.attachMotion(this);
    }

    @Override
    protected void doStageRemoved() {
        // Listener and motion are detached before super runs, the reverse of doStageAdded, where
        // super runs first.
        this.getStage().getDisplayController().getEvents().removeListener(this.onSchemeChange);
        this.mySwipeController.detachMotion();
        super.doStageRemoved();
    }

    public CrumbBar getCrumbBar() {
        return this.myCrumbBar;
    }

    public MomentModel getMomentModel() {
        return this.myMomentModel;
    }

    public int getSelectedPageIndex() {
        // Throws NullPointerException if called before doInit creates the swipe controller.
        return this.mySwipeController.getIndex();
    }

    public ListScroller getSwipeController() {
        return this.mySwipeController;
    }

    public TextField getTemperatureTxt() {
        return this.doGetTemperatureTxt();
    }

    public float getTextAlpha() {
        return this.myTextAlpha;
    }

    public int getTextColor() {
        return this.myTextColor;
    }

    public TimeLabel getTimeLabel() {
        return this.doGetTimeLabel();
    }

    protected abstract TextField doGetTemperatureTxt();

    protected abstract TimeLabel doGetTimeLabel();

    /**
     * Before init only the flag changes, and doInit reads it. After init, a bar hidden at init is
     * created on its first show, then DisplayUtil.nest is given the new visibility.
     */
    public void setCrumbBarVisible(boolean isVisible) {
        if (this.myIsCrumbBarVisible != isVisible) {
            this.myIsCrumbBarVisible = isVisible;
            if (isVisible && this.myCrumbBar == null && this.myScrolledContainer != null) {
                this.myCrumbBar = new CrumbBar();
            }
            if (this.myCrumbBar != null) {
                DisplayUtil.nest(this, this.myCrumbBar, isVisible);
            }
        }
    }
}
