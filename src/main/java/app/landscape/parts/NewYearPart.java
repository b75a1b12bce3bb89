/*
 * Shows a New Year scene at distance 270. The whole content hides while the stage's newYearMonitor
 * reports garlands to show, and an AngelPart child is added while the day's isNotableDate(2)
 * holds. update does four things: it sets visibility, swaps the angel child when the season key
 * changes, sets the "sweeper" child's visibility, and then reapplies light. It runs on attach, on
 * garland-visibility events, and on full or day deltas, while light-only deltas rerun only the
 * light pass. updateLight reads the sweeper cached by update, which doAttach guarantees by calling
 * update first.
 */
package app.landscape.parts;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewYearPart extends LandscapePart {

    /**
     * Current angel child, or null whenever the season key is not "angel".
     */
    private LandscapePart angelPart;
    private EventListener onGarlandsChange = (EventListener<Event>) event -> onGarlandsChanged(event);

    /**
     * Last season key applied. It starts as null, so a first update on an ordinary day builds
     * nothing.
     */
    private String seasonKey = null;
    private DisplayObject sweeper;

    public NewYearPart(String id) {
        super(id);
    }

    @Override
    protected void doInit() {
        float distance = 270;
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        update();
        // The listener is added only after the first update, so that pass is not repeated by an
        // event.
        stageModel.newYearMonitor.onGarlandsVisibleChange.addListener(onGarlandsChange);
    }

    @Override
    protected void doDetach() {
        stageModel.newYearMonitor.onGarlandsVisibleChange.removeListener(onGarlandsChange);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta deltas) {
        if (deltas.all || deltas.day) {
            update();
        }
        else if (deltas.light) {
            updateLight();
        }
    }

    private void onGarlandsChanged(Event event) {
        update();
    }

    private void update() {
        dob.setVisible(!stageModel.newYearMonitor.toShowGarlands());
        LandscapePart curAngelPart = null;
        String seasonKey = stageModel.getDay().isNotableDate(2) ? "angel" : null;
        // Only a change of key rebuilds. For example, repeated updates on the same notable day
        // keep one AngelPart instead of creating a new one each time.
        if (!CommonUtils.safeEquals(this.seasonKey, seasonKey)) {
            this.seasonKey = seasonKey;
            if (CommonUtils.safeEquals(seasonKey, "angel")) {
                curAngelPart = new AngelPart("angel");
            }
            // Because the key changed, exactly one of the two sides is non-null here. The old
            // angel is disposed before the new one, if any, is added.
            if (angelPart != curAngelPart) {
                if (angelPart != null) {
                    angelPart.dispose();
                }
                angelPart = curAngelPart;
                if (angelPart != null) {
                    add(angelPart);
                }
            }
        }
        // the sweeper is hidden while garlands or the angel are shown
        DisplayObject sweeper = getContentContainer().getChildByNameOrNull("sweeper");
        sweeper.setVisible(!stageModel.newYearMonitor.toShowGarlands() && angelPart == null);
        this.sweeper = sweeper;
        updateLight();
    }

    private void updateLight() {
        // A hidden sweeper is skipped, but "base" is tinted on every light pass.
        if (sweeper.isVisible()) {
            applyLightColor(sweeper);
        }
        applyLightColor(getContentContainer().getChildByNameOrNull("base"));
    }

    /**
     * With a "snow" child, the snow gets the "snow" transform and the "body" child gets the
     * "ground" one. Without it, the whole object gets "ground".
     */
    private void applyLightColor(DisplayObject dob) {
        DisplayObject snow = null;
        if (dob instanceof DisplayObjectContainer) {
            snow = ((DisplayObjectContainer)dob).getChildByNameOrNull("snow");
        }
        if (snow != null) {
            float[] ct = snow.requestColorTransform();
            stageModel.findColorTransform(ct, 225, "snow");
            snow.applyColorTransform();
            dob = ((DisplayObjectContainer) dob).getChildByNameOrNull("body");
        }
        float[] ct = dob.requestColorTransform();
        stageModel.findColorTransform(ct, 225, "ground");
        dob.applyColorTransform();
    }
}
