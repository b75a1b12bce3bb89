package yo.host.init;

import app.core.graphics.BitmapRegistry;

/**
 * Makes the host's start-time helpers.
 */
public class AppInitHelper {
    public BitmapRegistry create() {
        return new BitmapRegistry();
    }
}
