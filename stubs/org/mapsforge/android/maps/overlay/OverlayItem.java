// Stand-in for mapsforge 0.3's OverlayItem: a point on the map with its marker.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.GeoPoint;

public class OverlayItem {

    private GeoPoint point;
    private Drawable marker;

    public synchronized GeoPoint getPoint() {
        return point;
    }

    public synchronized void setPoint(GeoPoint point) {
        this.point = point;
    }

    public synchronized Drawable getMarker() {
        return marker;
    }

    public synchronized void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
