// Stand-in for mapsforge 0.3's ItemizedOverlay: draws each item's marker (or the default one) at its point.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    // Centres the marker's bounds on (0, 0), so it is drawn centred on its point.
    public static Drawable boundCenter(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return balloon;
    }

    public abstract int size();

    // Returns null when there is no item at that index any more.
    protected abstract Item createItem(int index);

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        Point point = new Point();
        for (int i = 0; i < size(); i++) {
            Item item = createItem(i);
            if (item == null) {
                continue;
            }
            GeoPoint geoPoint = item.getPoint();
            Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
            if (geoPoint == null || marker == null || projection.toPixels(geoPoint, point) == null) {
                continue;
            }
            Rect bounds = marker.copyBounds();
            marker.setBounds(bounds.left + point.x, bounds.top + point.y, bounds.right + point.x, bounds.bottom + point.y);
            marker.draw(canvas);
            marker.setBounds(bounds);
        }
    }
}
