/*
 * Event named "landscape-change" that carries the outgoing and incoming landscapes.
 */
package yo.lib.gl.stage;

import rs.lib.mp.x.Event;

import yo.lib.gl.stage.landscape.Landscape;

public final class LandscapeChangeEvent extends Event {
    public Landscape oldLandscape;
    public Landscape newLandscape;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}
