// Stand-in for mapsforge 0.3's ArrayWayOverlay: holds OverlayWays and draws them as paths through the Projection.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public class ArrayWayOverlay extends Overlay {

    private final Paint defaultPaintFill;
    private final Paint defaultPaintOutline;
    private final List<OverlayWay> overlayWays = new ArrayList<>();

    public ArrayWayOverlay(Paint defaultPaintFill, Paint defaultPaintOutline) {
        this.defaultPaintFill = defaultPaintFill;
        this.defaultPaintOutline = defaultPaintOutline;
    }

    public void addWay(OverlayWay way) {
        synchronized (overlayWays) {
            overlayWays.add(way);
        }
        requestRedraw();
    }

    public void clear() {
        synchronized (overlayWays) {
            overlayWays.clear();
        }
        requestRedraw();
    }

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        Point point = new Point();
        synchronized (overlayWays) {
            for (OverlayWay way : overlayWays) {
                GeoPoint[][] wayNodes = way.getWayNodes();
                if (wayNodes == null) {
                    continue;
                }
                Path path = new Path();
                for (GeoPoint[] nodes : wayNodes) {
                    for (int i = 0; i < nodes.length; i++) {
                        projection.toPixels(nodes[i], point);
                        if (i == 0) {
                            path.moveTo(point.x, point.y);
                        } else {
                            path.lineTo(point.x, point.y);
                        }
                    }
                }
                Paint paintFill = way.getPaintFill(defaultPaintFill);
                Paint paintOutline = way.getPaintOutline(defaultPaintOutline);
                if (paintFill != null) {
                    canvas.drawPath(path, paintFill);
                }
                if (paintOutline != null) {
                    canvas.drawPath(path, paintOutline);
                }
            }
        }
    }
}
