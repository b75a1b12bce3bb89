package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): gives an overlay's tiles; the map calls it off the main thread. */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
