/*
 * Shows a light bulb sprite from the current session's atlas and pulses its colour while in the
 * pulsing state. The pulse listener runs on each tick of the given container, computing an
 * intensity from the wall clock and applying it as a colour transform; setVisible adds or removes
 * that listener together with the sprite's visibility.
 */
package yo.app.promo;

import app.gl.TextureSprite;
import rs.lib.gl.display.Container;
import app.main.stage.WeatherSession;
import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public class IdeaBulbWidget {
    private static int STATE_IDLE = 1;
    private static int STATE_PULSING = 2;
    public TextureSprite bulbImage;
    private Container container;
    private EventListener pulseListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long dt = IdeaBulbWidget.this.container.deltaTime;
            if (IdeaBulbWidget.this.state == IdeaBulbWidget.STATE_PULSING) {
                int cycleMillis = 2000;
                double f = (float) (System.currentTimeMillis() % ((long) cycleMillis)) / ((float) cycleMillis);
                // Intensity follows a triangle wave over 2000 ms: f 0 gives 0.55 and f 0.5 gives
                // the low point 0.2.
                float intensity = (float) (Math.abs(f - 0.5d) * 0.699999988079071d + 0.20000000298023224d);
                float[] t = IdeaBulbWidget.this.bulbImage.requestColorTransform();
                ColorMatrix.setFromRgb(t, 1406915, intensity);
                IdeaBulbWidget.this.bulbImage.applyColorTransform();
            }
        }
    };
    private int state = STATE_IDLE;
    private boolean visible = true;

    public IdeaBulbWidget(Container container) {
        this.container = container;
        SpriteAtlas task = WeatherSession.current().task;
        TextureSprite textureSprite = new TextureSprite(task.createTextureRegion("idea-bulb"));
        this.bulbImage = textureSprite;
        textureSprite.setColorLight(1406915);
        this.state = STATE_PULSING;
        addListener();
    }

    private void addListener() {
        this.container.onTick.addListener(this.pulseListener);
    }

    private void removeListener() {
        this.container.onTick.removeListener(this.pulseListener);
    }

    public void setVisible(boolean value) {
        if (this.visible != value) {
            this.visible = value;
            if (value) {
                addListener();
            } else {
                removeListener();
            }
            this.bulbImage.setVisible(value);
            // Runs the pulse once with a null event so the colour is refreshed at once; the
            // listener does not read the event.
            this.pulseListener.onEvent((Event) null);
        }
    }
}
