/*
 * Imitates the library's map with a single view that draws the visible tile overlays and the
 * markers from the camera's target and zoom, and turns a short press into a tap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Google's map library (play-services-maps), whose map draws only with Play services on
 * the device. The map is a flat view in Web Mercator at the camera's zoom: no base map (a style is
 * only parsed), no gestures but a tap, no animation. It asks its visible tile overlays' providers
 * for the 256 px tiles that cover the view, on a worker thread as the library does, and draws them
 * with the markers above (each by its icon, its bottom centre on its point). A tap goes to the
 * marker under it, else to the map's click listener.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final MapSurface view;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so a slow tile provider holds up every other tile; the library may
     * call getTile from several threads at once.
     */
    private final ExecutorService tileThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GoogleMap tiles");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<PlacedMarker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private int markerCount;
    private boolean destroyed;

    GoogleMap(Context context) {
        this.context = context;
        this.view = new MapSurface(context);
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position, icon and alpha are taken from the options, so the anchor, rotation,
        // title and z-index, which the library applies, have no effect here.
        Drawable icon = options.getIcon() == null ? null : options.getIcon().toDrawable(context);
        PlacedMarker marker = new PlacedMarker("m" + markerCount++, options.getPosition(), icon, options.getAlpha());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        requestTiles();
        return overlay;
    }

    /** Removes the markers and the overlays. */
    public void clear() {
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.remove();
        }
        markers.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    /**
     * A fixed value, while the library's maximum zoom can depend on the map type and the place
     * shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMinZoomPreference(float zoom) {
        minZoomPreference = Math.max(MIN_ZOOM, zoom);
        maxZoomPreference = Math.max(maxZoomPreference, minZoomPreference);
        moveTo(target, this.zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = Math.min(MAX_ZOOM, zoom);
        minZoomPreference = Math.min(minZoomPreference, maxZoomPreference);
        moveTo(target, this.zoom);
    }

    /** The style is not drawn (there is no base map); false when its JSON doesn't parse, as in the library. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.position.target, update.position.zoom);
    }

    /** Moves at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The zoom is kept within the preferences. */
    private void moveTo(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, zoom));
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        requestTiles();
    }

    /** The map's view is gone: no more tiles are asked for. */
    void destroy() {
        destroyed = true;
        tileThread.shutdownNow();
    }

    /** Asks every visible overlay for the tiles of the view (at the camera's whole zoom) that it doesn't hold yet. */
    private void requestTiles() {
        view.invalidate();
        if (destroyed || view.getWidth() == 0) {
            return;
        }
        int z = (int) Math.floor(zoom);
        int n = 1 << z;
        double worldSize = Projection.TILE_SIZE * Math.pow(2, zoom);
        double x = Projection.worldX(target.longitude);
        double y = Projection.worldY(target.latitude);
        int x0 = (int) Math.floor((x - view.getWidth() / 2.0 / worldSize) * n);
        int x1 = (int) Math.floor((x + view.getWidth() / 2.0 / worldSize) * n);
        int y0 = Math.max(0, (int) Math.floor((y - view.getHeight() / 2.0 / worldSize) * n));
        int y1 = Math.min(n - 1, (int) Math.floor((y + view.getHeight() / 2.0 / worldSize) * n));
        for (Overlay overlay : new ArrayList<>(overlays)) {
            if (!overlay.visible) {
                continue;
            }
            for (int column = x0; column <= x1; column++) {
                for (int row = y0; row <= y1; row++) {
                    overlay.request(column, row, z);
                }
            }
        }
    }

    private final class Overlay implements TileOverlay {
        final TileOverlayOptions options;
        /** By column (as placed on the screen, not wrapped), row and zoom; null while it loads. */
        final Map<String, Bitmap> tiles = new HashMap<>();
        boolean visible;
        boolean removed;

        Overlay(TileOverlayOptions options) {
            this.options = options;
            this.visible = options.isVisible();
        }

        void request(int x, int y, int z) {
            String key = x + "/" + y + "/" + z;
            if (tiles.containsKey(key)) {
                return;
            }
            tiles.put(key, null);
            tileThread.execute(() -> {
                Bitmap bitmap;
                try {
                    Tile tile = options.getTileProvider().getTile(Math.floorMod(x, 1 << z), y, z);
                    bitmap = tile == null || tile.data == null || tile.data.length == 0 ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                } catch (Exception e) {
                    // the map went while the provider worked
                    return;
                }
                handler.post(() -> {
                    if (removed || !tiles.containsKey(key)) {
                        return;
                    }
                    tiles.put(key, bitmap);
                    view.invalidate();
                });
            });
        }

        @Override
        public void clearTileCache() {
            tiles.clear();
            requestTiles();
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
            requestTiles();
        }

        @Override
        public void remove() {
            removed = true;
            overlays.remove(this);
            view.invalidate();
        }
    }

    private final class PlacedMarker extends Marker {
        final LatLng position;
        final Drawable icon;
        final float alpha;

        PlacedMarker(String id, LatLng position, Drawable icon, float alpha) {
            super(id);
            this.position = position;
            this.icon = icon;
            this.alpha = alpha;
        }

        @Override
        protected void changed() {
            view.invalidate();
        }

        /** Where its icon is drawn: its bottom centre on the point. */
        Rect bounds(Projection p) {
            Point s = p.toScreenLocation(position);
            int w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24;
            int h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24;
            return new Rect(s.x - w / 2, s.y - h, s.x + w / 2, s.y);
        }
    }

    final class MapSurface extends View {
        private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX;
        private float downY;

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xC8, 0xD8, 0xC0));
            markerPaint.setColor(Color.rgb(0x20, 0x60, 0xE0));
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            handler.post(GoogleMap.this::requestTiles);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection p = getProjection();
            int z = (int) Math.floor(zoom);
            for (Overlay overlay : overlays) {
                if (!overlay.visible) {
                    continue;
                }
                tilePaint.setAlpha(Math.round(255 * (1 - overlay.options.getTransparency())));
                for (Map.Entry<String, Bitmap> entry : overlay.tiles.entrySet()) {
                    String[] xyz = entry.getKey().split("/");
                    if (entry.getValue() == null || Integer.parseInt(xyz[2]) != z) {
                        continue;
                    }
                    int x = Integer.parseInt(xyz[0]);
                    int y = Integer.parseInt(xyz[1]);
                    Point a = p.tileCorner(x, y, 1 << z);
                    Point b = p.tileCorner(x + 1, y + 1, 1 << z);
                    canvas.drawBitmap(entry.getValue(), null, new Rect(a.x, a.y, b.x, b.y), tilePaint);
                }
            }
            for (PlacedMarker marker : markers) {
                if (!marker.isVisible()) {
                    continue;
                }
                Rect bounds = marker.bounds(p);
                if (marker.icon != null) {
                    marker.icon.setBounds(bounds);
                    marker.icon.setAlpha(Math.round(255 * marker.alpha));
                    marker.icon.draw(canvas);
                } else {
                    // A marker without an icon is a blue dot here, where the library draws its
                    // default red pin.
                    canvas.drawCircle(bounds.centerX(), bounds.bottom, 8, markerPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                tap((int) event.getX(), (int) event.getY());
            }
            return true;
        }

        /** The topmost visible marker under the point gets the tap, else the map. */
        private void tap(int x, int y) {
            Projection p = getProjection();
            for (int i = markers.size() - 1; i >= 0; i--) {
                PlacedMarker marker = markers.get(i);
                if (marker.isVisible() && marker.bounds(p).contains(x, y)) {
                    if (markerClickListener != null) {
                        // The listener's result is ignored: in the library, false lets the map
                        // also centre on the marker and open its info window.
                        markerClickListener.onMarkerClick(marker);
                    }
                    return;
                }
            }
            if (mapClickListener != null) {
                mapClickListener.onMapClick(p.fromScreenLocation(new Point(x, y)));
            }
        }
    }
}
