package xyz.alvotia.vorona.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ArrayWayOverlay;

public class PolylinesOverlay extends ArrayWayOverlay {

    private List<PolylineItem> mItems = new ArrayList<>();

    public PolylinesOverlay() {
        super(null, null);
    }

    /**
     * Each item is also added as a way, so the base overlay draws its line; the loop in
     * drawOverlayBitmap then draws the item's own marks on top.
     */
    public void addItem(PolylineItem item) {
        synchronized (mItems) {
            mItems.add(item);
        }
        addWay(item);
    }

    @Override
    public void clear() {
        synchronized (mItems) {
            mItems.clear();
        }
        super.clear();
    }

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,
                                     Projection projection, byte drawZoomLevel) {
        super.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
        // Locked so clear() on another thread cannot change the list while it is being walked.
        synchronized (mItems) {
            for (PolylineItem item : mItems) {
                item.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
            }
        }
    }

}
