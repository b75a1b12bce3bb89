package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): what a tile overlay is made of. */
public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private boolean visible = true;
    private float transparency;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * No range check here; the library throws IllegalArgumentException outside [0, 1].
     */
    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getTransparency() {
        return transparency;
    }
}
