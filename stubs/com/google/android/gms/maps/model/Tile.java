package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): a tile's image (PNG or JPEG bytes) and size. */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
