/*
 * Way item with an empty drawing hook, which PolylinesOverlay calls after drawing the lines so
 * that subclasses such as MavlinkItem can add their marks.
 */
package xyz.alvotia.vorona.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.OverlayWay;

public class PolylineItem extends OverlayWay {

    public void drawOverlayBitmap(Canvas canvas, Point drawPosition,
                                         Projection projection, byte drawZoomLevel) {
    }

}
