// Stand-in for mapsforge 0.3's OverlayWay: a way (rings of GeoPoints) with its own fill and outline paints.
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

import org.mapsforge.core.GeoPoint;

public class OverlayWay {

    private GeoPoint[][] wayNodes;
    private Paint paintFill;
    private Paint paintOutline;
    private boolean hasPaint;

    public synchronized GeoPoint[][] getWayNodes() {
        return wayNodes;
    }

    public synchronized void setWayNodes(GeoPoint[][] wayNodes) {
        this.wayNodes = wayNodes;
    }

    public synchronized void setPaint(Paint paintFill, Paint paintOutline) {
        this.paintFill = paintFill;
        this.paintOutline = paintOutline;
        hasPaint = true;
    }

    synchronized Paint getPaintFill(Paint defaultPaintFill) {
        return hasPaint ? paintFill : defaultPaintFill;
    }

    synchronized Paint getPaintOutline(Paint defaultPaintOutline) {
        return hasPaint ? paintOutline : defaultPaintOutline;
    }
}
