/*
 * Animates a water pump whose wheel turns with the wind. update turns the 2D wind speed into a
 * signed rotation rate and shades the body, wheel, vane and optional snow. A ticker listener,
 * added on attach and removed on detach, advances the wheel by that rate times the elapsed time.
 */
package app.landscape.halloween;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WaterPumpPart extends LandscapePart {

    private DisplayObject snow;
    private DisplayObject vane;
    private DisplayObject wheel;
    private DisplayObject body;
    /**
     * Wheel rotation rate in radians per second, set by update and read on every tick.
     */
    private float rotationStep = 0;

    private EventListener<Event> tickListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event)
        {
            // Converts the tick length to seconds, so a 16 ms tick turns the wheel by 0.016 times
            // the rate.
            float dt = stageModel.ticker.deltaMs/1000f;
            float r = rotationStep * dt;
            wheel.setRotation(wheel.getRotation() + r);
        }
    };

    public WaterPumpPart () {
        super("waterPump");
        
    }

    private void update () {
        float v = stageModel.getWindSpeed2d();
        float w = v*v;
        // The speed is squared to give degrees per second, then converted to radians. Squaring
        // drops the sign, so it is restored below: a speed of -3 gives 9 degrees, about 0.157
        // radians, then negated.
        rotationStep = (float)(w * Math.PI/180);
        if (v < 0)
        {
            rotationStep = -rotationStep;
        }

        stageModel.light.isDarkForHuman();
        DisplayObjectContainer content = (DisplayObjectContainer)dob;
        float[] a = body.requestColorTransform();
        stageModel.findColorTransform(a, 1200f);
        body.applyColorTransform();

        DisplayObject o = wheel;
        float[] b = o.requestColorTransform();
        ColorMatrix colorMatrix = ColorMatrix.INSTANCE;
        // Wheel and vane copy the body's transform, so all three are shaded alike.
        colorMatrix.copy(a, b);
        o.applyColorTransform();

        o = vane;
        b = o.requestColorTransform();
        colorMatrix.copy(a, b);
        o.applyColorTransform();

        if (snow != null)
        {
            b = snow.requestColorTransform();
            stageModel.findColorTransform(b, 1200f, "snow");
            snow.applyColorTransform();
        }
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer content = getContentContainer();
        body = (DisplayObject)content.getChildByNameOrNull("body");
        snow = content.getChildByNameOrNull("snow");
        // Without a body child, the content container itself is shaded as the body.
        if (body == null)
        {
            body = getContentContainer();
        }
        vane = (DisplayObject)content.getChildByNameOrNull("vane");
        wheel = (DisplayObject)content.getChildByNameOrNull("wheel");
        // update runs before the listener is added, so the first tick already has a rate.
        update();
        stageModel.ticker.onTick.addListener(tickListener);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta dm) {
        if (dm.all || dm.weather || dm.light) {
            update();
        }
    }

    @Override
    protected void doDetach () {
        stageModel.ticker.onTick.removeListener(tickListener);
    }

}
