package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): where the camera looks, and its zoom. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder() {
        }

        /** Starts from the given position: what is not set again stays as it was. */
        public Builder(CameraPosition previous) {
            this.target = previous.target;
            this.zoom = previous.zoom;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** A zoom not given is 0, as in the library. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
