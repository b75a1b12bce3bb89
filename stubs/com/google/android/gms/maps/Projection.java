package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google's map library (see GoogleMap): screen pixels of the map's view and points on the
 * earth in Web Mercator, as the camera and the view's size were when it was taken.
 */
public final class Projection {
    static final int TILE_SIZE = 256;

    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.worldSize = TILE_SIZE * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + (point.x - width / 2) / worldSize;
        double y = worldY(target.latitude) + (point.y - height / 2) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = (worldX(latLng.longitude) - worldX(target.longitude)) * worldSize + width / 2;
        double y = (worldY(latLng.latitude) - worldY(target.latitude)) * worldSize + height / 2;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** 0 to 1 from 180 degrees west. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 to 1 from the north edge of the Mercator square (85.05 degrees). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Where the north-west corner of tile (x, y) of n x n is on the screen. */
    Point tileCorner(int x, int y, int n) {
        double wx = ((double) x / n - worldX(target.longitude)) * worldSize + width / 2;
        double wy = ((double) y / n - worldY(target.latitude)) * worldSize + height / 2;
        return new Point((int) Math.round(wx), (int) Math.round(wy));
    }
}
