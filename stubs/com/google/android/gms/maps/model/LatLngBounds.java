package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): the corners of a region. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
