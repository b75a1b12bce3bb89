package yo.app.hud.copyright;

import rs.lib.gl.button.Control;

import yo.app.header.LandscapeScreen;

/**
 * The bar for the credits of the landscape shown; the landscapes' manifests carry no credits, so
 * it stays empty.
 */
public class CopyrightBar extends Control {
    private final LandscapeScreen screen;

    public CopyrightBar(LandscapeScreen screen) {
        this.screen = screen;
    }
}
