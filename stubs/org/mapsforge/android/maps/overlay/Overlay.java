// Stand-in for mapsforge 0.3's Overlay: a layer drawn over its MapView and told of taps.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public abstract class Overlay {

    private MapView mapView;

    // Called by the MapView when the overlay is added to it.
    public final void setupOverlay(MapView mapView) {
        this.mapView = mapView;
        requestRedraw();
    }

    // Called by the MapView for each frame.
    public final void draw(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
    }

    protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection,
                                              byte drawZoomLevel);

    public boolean onTap(GeoPoint geoPoint, MapView mapView) {
        return false;
    }

    public final void requestRedraw() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }
}
