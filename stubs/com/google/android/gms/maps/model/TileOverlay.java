package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): a tile overlay on the map; the map asks its provider for the tiles it shows. */
public interface TileOverlay {
    void clearTileCache();

    boolean isVisible();

    void setVisible(boolean visible);

    void remove();
}
