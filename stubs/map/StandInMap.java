package map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.map.CameraPosition2;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.LatLngBounds2;
import rs.lib.mp.map.MapApi;
import rs.lib.mp.map.Marker;
import rs.lib.mp.map.MarkerOptions2;
import rs.lib.mp.map.Projection;
import rs.lib.mp.map.ScreenPoint;
import rs.lib.mp.map.UiSettings;
import rs.lib.mp.map.VisibleRegion2;
import rs.lib.mp.map.overlay.TileOverlay;
import rs.lib.mp.map.overlay.TileOverlayOptions2;
import rs.lib.mp.x.EventListener;
import app.event.Signal;

/**
 * Stand-in for the Google map, which can't draw here (no Play services). A plain view in the map's
 * container: a flat background, the markers, and the tile overlays, whose providers it asks for the
 * Web Mercator tiles (256 px) that cover the view at the camera's zoom, as the Google map does; it
 * draws no base map, has no gestures and ignores map styles.
 */
public final class StandInMap implements MapApi {
    private static final int TILE_SIZE = 256;

    private final Activity activity;
    private final Signal<Boolean> onMapReady = new Signal<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileThread = Executors.newSingleThreadExecutor();
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<PlacedMarker> markers = new ArrayList<>();
    private MapSurface surface;
    private LatLng2 target = new LatLng2(0, 0);
    private float zoom = 2;
    private int minZoom = 0;
    private int maxZoom = 21;
    private EventListener<CameraPosition2> cameraListener;
    private boolean disposed;

    public StandInMap(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean getApplyTransparencyToTiles() {
        return false;
    }

    /** Only visible overlays are asked for tiles. */
    @Override
    public boolean isInvisibleOverlayTileLoadAllowed() {
        return false;
    }

    @Override
    public CameraPosition2 getCameraPosition() {
        return new CameraPosition2(target, zoom);
    }

    @Override
    public VisibleRegion2 getVisibleRegion() {
        int w = surface == null ? 0 : surface.getWidth();
        int h = surface == null ? 0 : surface.getHeight();
        Projection p = getMapProjection();
        LatLng2 farLeft = p.fromScreenLocation(new ScreenPoint(0, 0));
        LatLng2 farRight = p.fromScreenLocation(new ScreenPoint(w, 0));
        LatLng2 nearLeft = p.fromScreenLocation(new ScreenPoint(0, h));
        LatLng2 nearRight = p.fromScreenLocation(new ScreenPoint(w, h));
        return new VisibleRegion2(new LatLngBounds2(nearLeft, farRight), farRight, nearRight, nearLeft, farLeft);
    }

    @Override
    public Signal<Boolean> getOnMapReady() {
        return onMapReady;
    }

    @Override
    public boolean getSupportsSettingMinMaxZoom() {
        return true;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setOnMarkerClickListener(Function1<? super Marker, Boolean> listener) {
    }

    @Override
    public void setOnMapClickListener(Function1<? super LatLng2, Unit> listener) {
    }

    @Override
    public void setOnCameraChangeListener(EventListener<CameraPosition2> listener) {
        cameraListener = listener;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public Marker addMarkerFromBitmap(MarkerOptions2 options) {
        return addMarker(options, null);
    }

    @Override
    public Marker addMarkerFromResource(MarkerOptions2 options) {
        return addMarker(options, ContextCompat.getDrawable(activity, options.getIconResId()));
    }

    private Marker addMarker(MarkerOptions2 options, Drawable icon) {
        PlacedMarker marker = new PlacedMarker("m" + markers.size(), options.getPosition(), icon);
        markers.add(marker);
        invalidate();
        return marker;
    }

    @Override
    public void loadStyle(int styleResId) {
    }

    @Override
    public UiSettings getUISettings() {
        return new UiSettings() {
            @Override
            public void setRotateGesturesEnabled(boolean enabled) {
            }

            @Override
            public void setZoomControlsEnabled(boolean enabled) {
            }
        };
    }

    /** The map is ready on the next pass of the main loop. */
    @Override
    public void loadMapAsync() {
        handler.post(() -> {
            if (!disposed) onMapReady.dispatch(true);
        });
    }

    @Override
    public void showErrorDialog() {
    }

    /** Reads the camera and the view's size on each call, as the Google map's projection does. */
    @Override
    public Projection getMapProjection() {
        return new Projection() {
            @Override
            public LatLng2 fromScreenLocation(ScreenPoint point) {
                double worldSize = worldSize();
                double x = (worldX(target.getLongitude()) * worldSize + point.getX() - halfWidth()) / worldSize;
                double y = (worldY(target.getLatitude()) * worldSize + point.getY() - halfHeight()) / worldSize;
                double lng = x * 360 - 180;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
                return new LatLng2(lat, lng);
            }

            @Override
            public ScreenPoint toScreenLocation(LatLng2 latLng) {
                double worldSize = worldSize();
                double x = (worldX(latLng.getLongitude()) - worldX(target.getLongitude())) * worldSize + halfWidth();
                double y = (worldY(latLng.getLatitude()) - worldY(target.getLatitude())) * worldSize + halfHeight();
                return new ScreenPoint((int) Math.round(x), (int) Math.round(y));
            }
        };
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private int halfWidth() {
        return surface == null ? 0 : surface.getWidth() / 2;
    }

    private int halfHeight() {
        return surface == null ? 0 : surface.getHeight() / 2;
    }

    private static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    private static double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    public void dispose() {
        disposed = true;
        overlays.clear();
        markers.clear();
        tileThread.shutdownNow();
    }

    @Override
    public void moveCamera(LatLng2 latLng, int zoomLevel) {
        moveCamera(latLng, (float) zoomLevel, false);
    }

    /** A negative zoom keeps the current one. */
    @Override
    public void moveCamera(LatLng2 latLng, float zoomLevel, boolean animated) {
        target = latLng;
        if (zoomLevel >= 0) zoom = Math.max(minZoom, Math.min(maxZoom, zoomLevel));
        EventListener<CameraPosition2> listener = cameraListener;
        if (listener != null) listener.onEvent(getCameraPosition());
        requestTiles();
    }

    @Override
    public TileOverlay addTileOverlay(TileOverlayOptions2 options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        requestTiles();
        return overlay;
    }

    @Override
    public boolean isMapServiceAvailable() {
        return true;
    }

    /** Puts the map's view into the container, where the Google map puts its fragment. */
    @Override
    public void createMapFragment(int containerId) {
        surface = new MapSurface(activity);
        ViewGroup container = activity.findViewById(containerId);
        container.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void invalidate() {
        if (surface != null) surface.invalidate();
    }

    /** Asks every visible overlay for the tiles of the view that it doesn't hold yet. */
    private void requestTiles() {
        if (surface == null || surface.getWidth() == 0 || disposed) return;
        int z = (int) Math.floor(zoom);
        int n = 1 << z;
        Projection p = getMapProjection();
        LatLng2 topLeft = p.fromScreenLocation(new ScreenPoint(0, 0));
        LatLng2 bottomRight = p.fromScreenLocation(new ScreenPoint(surface.getWidth(), surface.getHeight()));
        int x0 = (int) Math.floor(worldX(topLeft.getLongitude()) * n);
        int x1 = (int) Math.floor(worldX(bottomRight.getLongitude()) * n);
        int y0 = Math.max(0, (int) Math.floor(worldY(topLeft.getLatitude()) * n));
        int y1 = Math.min(n - 1, (int) Math.floor(worldY(bottomRight.getLatitude()) * n));
        for (Overlay overlay : new ArrayList<>(overlays)) {
            if (!overlay.visible) continue;
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    overlay.request(Math.floorMod(x, n), y, z);
                }
            }
        }
        invalidate();
    }

    private final class Overlay implements TileOverlay {
        final TileOverlayOptions2 options;
        final Map<String, Bitmap> tiles = new HashMap<>();
        boolean visible;
        boolean removed;

        Overlay(TileOverlayOptions2 options) {
            this.options = options;
            this.visible = options.isVisible();
        }

        void request(int x, int y, int z) {
            String key = x + "/" + y + "/" + z;
            if (tiles.containsKey(key)) return;
            tiles.put(key, null);
            Runnable load = () -> {
                byte[] data = options.getProvider().getTile(x, y, z);
                Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                handler.post(() -> {
                    if (removed || !tiles.containsKey(key)) return;
                    tiles.put(key, bitmap);
                    invalidate();
                });
            };
            if (options.isWorkInMainThread()) {
                handler.post(load);
            } else {
                tileThread.execute(load);
            }
        }

        @Override
        public void clearTileCache() {
            tiles.clear();
            requestTiles();
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
            requestTiles();
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void remove() {
            removed = true;
            overlays.remove(this);
            invalidate();
        }
    }

    private static final class PlacedMarker implements Marker {
        final String id;
        final LatLng2 position;
        final Drawable icon;
        boolean visible = true;

        PlacedMarker(String id, LatLng2 position, Drawable icon) {
            this.id = id;
            this.position = position;
            this.icon = icon;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    private final class MapSurface extends View {
        private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xC8, 0xD8, 0xC0));
            markerPaint.setColor(Color.rgb(0x20, 0x60, 0xE0));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            handler.post(StandInMap.this::requestTiles);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection p = getMapProjection();
            for (Overlay overlay : overlays) {
                if (!overlay.visible) continue;
                tilePaint.setAlpha(Math.round(255 * (1 - overlay.options.getTransparency())));
                for (Map.Entry<String, Bitmap> entry : overlay.tiles.entrySet()) {
                    Bitmap bitmap = entry.getValue();
                    if (bitmap == null) continue;
                    String[] xyz = entry.getKey().split("/");
                    int x = Integer.parseInt(xyz[0]);
                    int y = Integer.parseInt(xyz[1]);
                    int n = 1 << Integer.parseInt(xyz[2]);
                    ScreenPoint a = p.toScreenLocation(corner(x, y, n));
                    ScreenPoint b = p.toScreenLocation(corner(x + 1, y + 1, n));
                    canvas.drawBitmap(bitmap, null, new Rect(a.getX(), a.getY(), b.getX(), b.getY()), tilePaint);
                }
            }
            for (PlacedMarker marker : markers) {
                if (!marker.visible) continue;
                ScreenPoint s = p.toScreenLocation(marker.position);
                if (marker.icon != null) {
                    int w = marker.icon.getIntrinsicWidth() > 0 ? marker.icon.getIntrinsicWidth() : 24;
                    int h = marker.icon.getIntrinsicHeight() > 0 ? marker.icon.getIntrinsicHeight() : 24;
                    marker.icon.setBounds(s.getX() - w / 2, s.getY() - h, s.getX() + w / 2, s.getY());
                    marker.icon.draw(canvas);
                } else {
                    canvas.drawCircle(s.getX(), s.getY(), 8, markerPaint);
                }
            }
        }

        private LatLng2 corner(int x, int y, int n) {
            double lng = (double) x / n * 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
            return new LatLng2(lat, lng);
        }
    }
}
