// Stand-in for mapsforge 0.3's MapView: keeps centre and zoom, draws its overlays (no tiles), pans and passes taps to them.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.mapgenerator.FileSystemTileCache;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class MapView extends ViewGroup {

    private static final int DEFAULT_TILE_CACHE_SIZE_FILE_SYSTEM = 100;
    private static final byte DEFAULT_ZOOM_LEVEL_MAX = 22;

    private final MapViewPosition mapViewPosition = new MapViewPosition();
    private final MapController mapController = new MapController(this);
    private final MapViewProjection projection = new MapViewProjection(this);
    private final MapScaleBar mapScaleBar = new MapScaleBar();
    private final FileSystemTileCache fileSystemTileCache;
    private final ZoomControls zoomControls;
    private final int touchSlop;
    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>() {
        @Override
        public boolean add(Overlay overlay) {
            super.add(overlay);
            overlay.setupOverlay(MapView.this);
            return true;
        }

        @Override
        public void add(int index, Overlay overlay) {
            super.add(index, overlay);
            overlay.setupOverlay(MapView.this);
        }
    });
    private MapGenerator mapGenerator;

    private float touchDownX;
    private float touchDownY;
    private GeoPoint touchDownCenter;
    private boolean moved;

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
        // A context that is not a MapActivity gets id 1 here, where mapsforge's MapView throws an
        // IllegalArgumentException instead.
        int mapViewId = context instanceof MapActivity ? ((MapActivity) context).registerMapView(this) : 1;
        fileSystemTileCache = new FileSystemTileCache(DEFAULT_TILE_CACHE_SIZE_FILE_SYSTEM, mapViewId);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        zoomControls = new ZoomControls(context);
        zoomControls.setVisibility(GONE);
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(mapViewPosition.getZoomLevel() + 1);
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(mapViewPosition.getZoomLevel() - 1);
            }
        });
        addView(zoomControls);
    }

    public MapController getController() {
        return mapController;
    }

    public MapViewPosition getMapPosition() {
        return mapViewPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapScaleBar getMapScaleBar() {
        return mapScaleBar;
    }

    public FileSystemTileCache getFileSystemTileCache() {
        return fileSystemTileCache;
    }

    public void setMapGenerator(MapGenerator mapGenerator) {
        this.mapGenerator = mapGenerator;
        if (mapViewPosition.getZoomLevel() > getZoomLevelMax()) {
            setZoom(getZoomLevelMax());
        }
    }

    public void setBuiltInZoomControls(boolean showZoomControls) {
        zoomControls.setVisibility(showZoomControls ? VISIBLE : GONE);
    }

    // Zoom changes take effect at once, so no zoom animation ever runs.
    public boolean isZoomAnimatorRunning() {
        return false;
    }

    public void setCenter(GeoPoint geoPoint) {
        mapViewPosition.setMapCenter(geoPoint);
        postInvalidate();
    }

    void setZoom(int zoomLevel) {
        mapViewPosition.setZoomLevel((byte) Math.max(0, Math.min(zoomLevel, getZoomLevelMax())));
        postInvalidate();
    }

    private byte getZoomLevelMax() {
        return mapGenerator == null ? DEFAULT_ZOOM_LEVEL_MAX : (byte) Math.min(DEFAULT_ZOOM_LEVEL_MAX, mapGenerator.getZoomLevelMax());
    }

    void destroy() {
        fileSystemTileCache.destroy();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        zoomControls.layout(right - left - zoomControls.getMeasuredWidth(), bottom - top - zoomControls.getMeasuredHeight(),
                right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        byte zoomLevel = mapViewPosition.getZoomLevel();
        double[] topLeft = projection.getTopLeft(mapViewPosition.getMapCenter(), zoomLevel);
        if (topLeft == null) {
            return;
        }
        Point drawPosition = new Point((int) Math.round(topLeft[0]), (int) Math.round(topLeft[1]));
        for (Overlay overlay : overlays.toArray(new Overlay[0])) {
            overlay.draw(canvas, drawPosition, projection, zoomLevel);
        }
    }

    /**
     * Only one-finger panning and taps are handled here; mapsforge's MapView also zooms by pinch
     * and by double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchDownCenter = mapViewPosition.getMapCenter();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchDownX;
                float dy = event.getY() - touchDownY;
                moved |= Math.hypot(dx, dy) > touchSlop;
                if (moved && touchDownCenter != null) {
                    byte zoomLevel = mapViewPosition.getZoomLevel();
                    setCenter(new GeoPoint(
                            MapViewProjection.pixelYToLatitude(MapViewProjection.latitudeToPixelY(touchDownCenter.getLatitude(), zoomLevel) - dy, zoomLevel),
                            MapViewProjection.pixelXToLongitude(MapViewProjection.longitudeToPixelX(touchDownCenter.getLongitude(), zoomLevel) - dx, zoomLevel)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    onTap((int) event.getX(), (int) event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // The topmost overlay is asked first, until one takes the tap.
    private void onTap(int x, int y) {
        GeoPoint geoPoint = projection.fromPixels(x, y);
        if (geoPoint == null) {
            return;
        }
        Overlay[] tapOverlays = overlays.toArray(new Overlay[0]);
        for (int i = tapOverlays.length - 1; i >= 0; --i) {
            if (tapOverlays[i].onTap(geoPoint, this)) {
                return;
            }
        }
    }
}
