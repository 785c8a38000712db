// Stand-in for mapsforge 0.3's MapViewPosition: the centre and zoom level of a MapView.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapViewPosition {

    private GeoPoint mapCenter;
    private byte zoomLevel;

    public synchronized GeoPoint getMapCenter() {
        return mapCenter;
    }

    public synchronized byte getZoomLevel() {
        return zoomLevel;
    }

    public synchronized boolean isValid() {
        return mapCenter != null;
    }

    synchronized void setMapCenter(GeoPoint mapCenter) {
        this.mapCenter = mapCenter;
    }

    synchronized void setZoomLevel(byte zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
}
