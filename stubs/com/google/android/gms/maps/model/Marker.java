package com.google.android.gms.maps.model;

/** Stand-in for Google's map library (see LatLng): a marker on the map. The map draws it while it is visible. */
public class Marker {
    private final String id;
    private boolean visible = true;

    protected Marker(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    /** Asks the map to draw again. */
    protected void changed() {
    }
}
