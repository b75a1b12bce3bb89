package com.google.android.gms.maps;

/** Stand-in for Google's map library (see GoogleMap): told on the main thread when the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
