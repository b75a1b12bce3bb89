/*
 * Turns a wind speed into a swinging wind sock. A DynamicWindSpeedGenerator, ticking at 25 fps,
 * produces a fluctuating velocity around the set wind speed. Each change it fires calls
 * reflectWind, which tilts the sock bitmap and retunes the looping Track that plays its frames.
 * setWindSpeed reshapes the generator first and then redraws, so the new base, radius and
 * interpolation take effect at once. setPlay and every redraw pass the generator's play state to
 * the Track, so the frames only animate while the generator runs.
 */
package yo.lib.gl.effects.windSock;

import app.core.DebugLog;
import app.gl.AnimatedBitmap;

import rs.lib.gl.display.Track;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
    private DynamicWindSpeedGenerator myWindGenerator;
    /**
     * Kept in a field so dispose can remove the very same listener instance it added.
     */
    private EventListener<Object> onWindGeneratorChange = event -> reflectWind();
    private Track myPlayer;
    private float myWindSpeed = 0;

    private AnimatedBitmap mySockMc;

    public WindSock(DisplayObjectContainer container, AnimatedBitmap sockMc) {
        this.mySockMc = sockMc;
        myWindGenerator = new DynamicWindSpeedGenerator();
        myWindGenerator.setFps(25);
        myWindGenerator.onChange.addListener(onWindGeneratorChange);

        // An existing child named "sock_mc" is swapped for the supplied bitmap at the same child
        // index, keeping its draw order.
        DisplayObject placeholder = container.getChildByNameOrNull("sock_mc");
        if (placeholder != null) {
            int index = container.getChildren().indexOf(placeholder);
            container.removeChild(placeholder);
            container.addChildAt(sockMc, index);
            sockMc.name = "sock_mc";
        }
        if (mySockMc != null) {
            mySockMc.stop();
        }
        myPlayer = new Track(sockMc);
        myPlayer.setLoop(true);
        myPlayer.setFps((int)(20 / DebugLog.logScale));
        // The generator is shaped from the current wind speed before the first redraw, so the
        // initial tilt and frame rate come from that shape.
        updateWindGenerator();
        reflectWind();
        validateSockPlay();
    }

    /**
     * Tilt grows with the square of the velocity and is capped at 90 degrees; for example,
     * velocity 5 gives 25 * 1.7 = 42.5, so the rotation is 47.5 degrees in radians. Negative
     * velocity mirrors the tilt.
     */
    private void reflectWind() {
        float velocity = myWindGenerator.getValue();
        float da = Math.min(90, velocity * velocity * 1.7f);
        if (velocity < 0) {
            da = -da;
        }
        mySockMc.setRotation((float)((90 - da) * Math.PI / 180));
        // Frame rate follows the set wind speed, not the fluctuating velocity; when the mapping
        // yields 0, the Track keeps its previous rate.
        int fps = (int)MathUtil.map(Math.abs(myWindSpeed), 2, 12, 0, 100);
        if (fps != 0) {
            myPlayer.setFps((int)(fps / DebugLog.logScale));
        }
        validateSockPlay();
    }

    /**
     * Example: wind -10 gives base -10, radius 2 and interpolation speed 1.5, so the functor gets
     * 0.375 and 1.5.
     */
    private void updateWindGenerator() {
        DynamicWindSpeedGenerator gen = myWindGenerator;
        float speed = Math.abs(myWindSpeed);
        gen.setBaseValue(myWindSpeed);
        gen.setRadius(speed/5);
        float interpolationSpeed = Math.abs((speed + 5) / 10);
        DynamicWindSpeedGenerator.SimpleInterpolationFunctor ifunc = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(interpolationSpeed/4, interpolationSpeed);
        gen.setInterpolationFunctor(ifunc);
    }

    private void validateSockPlay() {
        boolean play = myWindGenerator.isPlay();
        myPlayer.setPlay(play);
    }

    public void dispose() {
        myWindGenerator.onChange.removeListener(onWindGeneratorChange);
        myWindGenerator.dispose();
        myPlayer.dispose();
    }

    public void setPlay(boolean v) {
        myWindGenerator.setPlay(v);
        validateSockPlay();
    }

    public void setWindSpeed(float wind) {
        if (Float.isNaN(wind)) {
            DebugLog.logSevere("Smoke.setWindSpeed(), windSpeed is Float.NaN");
            return;
        }
        // An unchanged value returns early, so the generator is not rebuilt and no redraw is
        // forced.
        if (myWindSpeed == wind) return;
        myWindSpeed = wind;
        updateWindGenerator();
        reflectWind();
    }
}
