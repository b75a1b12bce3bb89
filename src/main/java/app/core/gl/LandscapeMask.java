package app.core.gl;

import app.gl.ColoredQuad;
import rs.lib.gl.display.Container;
import rs.lib.mp.display.Rect2;

/**
 * Covers the band a landscape leaves bare when it is shifted up: an opaque quad its holder places
 * under the landscape, while the landscape's container is clipped to the height that still shows.
 */
public class LandscapeMask extends ColoredQuad {
    private Container target;

    public LandscapeMask() {
        name = "landscapeMask";
        setColor(0x000000);
    }

    public void attach(Container target) {
        this.target = target;
    }

    /**
     * The landscape shows its lowest visibleHeight pixels above the mask; what is above them is off
     * the screen.
     */
    public void setVisibleHeight(float visibleHeight) {
        if (target == null) return;
        float height = target.getHeight();
        if (!(height > 0)) return;
        target.setClipRect(new Rect2(0, height - visibleHeight, target.getWidth(), visibleHeight));
    }
}
