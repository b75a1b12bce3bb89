/*
 * Shows the moment model's temperature as centred text, with an expand mark in the lower-left
 * corner that can pulse as a hint. doInit builds the text field and the mark. Stage-added hooks
 * model, unit-system and display-scheme events and renders once; stage-removed unhooks the same
 * three. update writes the text and then colours it from the display controller's "color" and
 * "alpha" values. doPickSkin uses the transparent skin while transparent mode is on.
 */
package yo.lib.gl.ui;

import app.event.DefaultEvent;
import app.event.Signal;
import app.gl.AnimatedBitmap;
import app.text.field.TextField;

import rs.lib.gl.button.SkinnedControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.theme.ViewHost;
import rs.lib.mp.units.UnitSystems;

import app.main.stage.WeatherSession;
import app.weather.current.TemperatureFormatter;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class TemperatureIndicator extends SkinnedControl {
    private boolean myIsExpandHintVisible;
    public Signal onExpandableChange = new Signal();
    private boolean myIsExpandable = false;
    private boolean myIsTransparent = false;
    private DisplayObjectContainer myTransparentSkin;
    private DisplayObject myExpandMark;
    private int myHighlightPeriod = 1500;

    /**
     * Only a delta flagged as all or weather reformats the text, so other moment changes cost
     * nothing.
     */
    private EventListener onMomentModelChange = (event) -> {
        MomentModelDelta delta = (MomentModelDelta)((DeltaEvent)event).delta;
        if(delta.all || delta.weather) {
            update();
        }
    };

    private EventListener onUnitSystemChange = (event) -> {
        // Unit-system changes do not update inline; the update is posted through the control's
        // thread controller.
        getThreadController().post(() -> {
            update();
            return null;
        });
    };

    private EventListener onSchemeChange = (e) -> {
        updateColor();
    };

    private MomentModel myMomentModel;

    /**
     * While the hint is on, the mark's alpha follows a triangle wave over the 1500 ms period: at 0
     * ms t=1, at 375 ms 0.25 gives t=0.5, at 750 ms t=0, and it climbs back to 1 by 1500 ms.
     */
    private EventListener tickHighlight = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (!myIsExpandHintVisible || myExpandMark == null) return;
            float deltaTime = (float)(myHighlightTimer.getElapsedMs() % myHighlightPeriod) / myHighlightPeriod;
            float t = 1 * Math.abs(2 * (deltaTime - 0.5f));
            myExpandMark.setAlpha(t);
        }
    };

    private MinuteTimer myHighlightTimer;


    public TemperatureIndicator(MomentModel momentModel) {
        super(null);
        myMomentModel = momentModel;

        name = "TemperatureIndicator";
    }

    /**
     * Needs the fields from doInit and a stage, because updateColor reads the stage's display
     * controller; the mark's visibility is re-synced with the expandable flag on every update.
     */
    private void update() {
        String text = TemperatureFormatter.format(myMomentModel.weather, false, false);
        myTxt.setText(text);
        updateColor();
        if (myExpandMark != null) {
            myExpandMark.setVisible(myIsExpandable);
        }
        invalidate();
    }

    public void refresh() {
        update();
    }

    /**
     * Alpha is copied to the mark only while the hint is off, so the pulse from tickHighlight is
     * not overwritten.
     */
    private void updateColor() {
        ViewHost w = getStage().getDisplayController();

        int color = w.getInt("color");
        float alpha = w.getFloat("alpha");

        myTxt.setColor(color);
        myTxt.setAlpha(alpha);

        myExpandMark.setColor(0xffffff);
        if (!myIsExpandHintVisible) {
            myExpandMark.setAlpha(alpha);
        }
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        // Dropping the timer means setExpandHintVisible builds a new one with its listener if the
        // hint is used again.
        if (myHighlightTimer != null) {
            myHighlightTimer.stop();
            myHighlightTimer = null;
        }
    }

    private TextField myTxt;
    /**
     * doInit reads this to build the text field, so it must be set before init.
     */
    public FontSpec fontStyle;

    @Override
    protected void doInit() {
        myTxt = new TextField(fontStyle);
        addChild(myTxt);

        myExpandMark = new AnimatedBitmap(WeatherSession.current().task.getRegions("expand-mark"));
        myExpandMark.setColor(0xffffff);
        // The mark starts hidden; setExpandable and update show it once the control is expandable.
        myExpandMark.setVisible(false);
        addChild(myExpandMark);
    }

    @Override
    protected void doLayout() {
        // Scale comes from the stage's display controller, so layout is skipped while off-stage.
        if (getStage() == null) return;
        if (myIsInvalidSkin) {
            updateSkin();
        }

        // Centring example: control width 100 and text width 40 gives x = floor(50 − 20) = 30.
        myTxt.setX((float) Math.floor(getWidth()/2.0f - myTxt.getWidth()/2.0f));
        myTxt.setY((float) Math.floor(getHeight()/2.0f - myTxt.getHeight()/2.0f));

        float scale = getStage().getDisplayController().scale;

        // The mark sits 4 × scale in from the left and bottom edges, so at scale 2 it is inset by
        // 8.
        myExpandMark.setX((int)(4 * scale));
        myExpandMark.setY((int)(actualHeight - DisplayUtil.INSTANCE.getObjectHeight(myExpandMark) - 4 * scale));
        DisplayUtil.INSTANCE.setObjectSize(skin, this.actualWidth, this.actualHeight);
    }

    @Override
    protected DisplayObject doPickSkin() {
        DisplayObject result = myDefaultSkin;
        if (myIsTransparent) result = myTransparentSkin;
        return result;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getDisplayController().getEvents().addListener(onSchemeChange);

        myMomentModel.onChange.addListener(onMomentModelChange);
        UnitSystems.unitSystemChanged.addListener(onUnitSystemChange);
        update();
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        getStage().getDisplayController().getEvents().removeListener(onSchemeChange);
        myMomentModel.onChange.removeListener(onMomentModelChange);
        UnitSystems.unitSystemChanged.removeListener(onUnitSystemChange);
    }

    public TextField getTxt() {
        return myTxt;
    }

    public boolean isExpandable() {
        return myIsExpandable;
    }

    /**
     * The timer and its listener are created only once. start runs on every change, and
     * tickHighlight does nothing while the flag is false.
     */
    public void setExpandHintVisible(boolean value) {
        if (myIsExpandHintVisible == value) return;
        myIsExpandHintVisible = value;

        if (myHighlightTimer == null) {
            myHighlightTimer = new MinuteTimer(16);
            myHighlightTimer.onTick.addListener(tickHighlight);
        }

        myHighlightTimer.start();
    }

    /**
     * A repeated value returns early, so onExpandableChange fires only on a real change, with a
     * null payload.
     */
    public void setExpandable(boolean value) {
        if (myIsExpandable == value) return;
        myIsExpandable = value;
        if (myExpandMark != null) {
            myExpandMark.setVisible(value);
        }
        invalidateSkin();
        onExpandableChange.dispatch(null);
    }

    /**
     * An unchanged value returns early, so the skin is not re-picked needlessly.
     */
    public void setTransparent(boolean value) {
        if (myIsTransparent == value) return;
        myIsTransparent = value;
        invalidateSkin();
    }

    public void setTransparentSkin(DisplayObjectContainer value) {
        if (myTransparentSkin == value) return;
        myTransparentSkin = value;
        invalidateSkin();
    }
}
