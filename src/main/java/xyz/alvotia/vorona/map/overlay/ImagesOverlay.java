/*
 * Holds the image items drawn over the map and finds which ones a tap or long press hits. On each
 * frame the base overlay first draws the item outlines, then every item draws its bitmap against
 * the geographic corners of the visible area. Each frame also restarts a five-second timer whose
 * task frees the bitmaps of all items. Because that task runs on the timer thread, every use of
 * the item list is synchronized on the list.
 */
package xyz.alvotia.vorona.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ArrayWayOverlay;
import org.mapsforge.core.GeoPoint;

import xyz.alvotia.vorona.map.MapContext;

public class ImagesOverlay extends ArrayWayOverlay {

    /**
     * Items are drawn in list order, so later items cover earlier ones.
     */
    private List<ImageItem> mItems = new ArrayList<ImageItem>();

    private TimerTask mTimerTask;
    private Timer mTimer = new Timer();

    private MapContext.TapListener mTapListener;

    public ImagesOverlay() {
        super(null, null);
    }

    public void addItem(ImageItem item) {
        synchronized (mItems) {
            mItems.add(item);
        }
        // Registers the item with the base overlay, which draws its outline.
        addWay(item);
    }

    public void clear() {
        synchronized (mItems) {
            for (ImageItem item : mItems)
                item.clear();
            mItems.clear();
        }
        super.clear();
    }

    /**
     * Sorts by descending altitude: the highest item is drawn first and so lies beneath lower
     * ones.
     */
    public void sortByAltitude() {
        synchronized (mItems) {
            Collections.sort(mItems, new Comparator<ImageItem>() {
                public int compare(ImageItem lhs, ImageItem rhs) {
                    return Double.compare(rhs.getAltitude(), lhs.getAltitude());
                }
            });
        }
    }

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,
                                     Projection projection, byte drawZoomLevel) {
        super.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);

        Rect canvasRect = canvas.getClipBounds();
        // An empty clip is replaced by the whole canvas, so the visible-area test still has real
        // bounds.
        if (canvasRect.isEmpty()) {
            canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        GeoPoint gllTopLeft = projection.fromPixels(canvasRect.left, canvasRect.top);
        GeoPoint gllBottomRight = projection.fromPixels(canvasRect.right, canvasRect.bottom);

        synchronized (mItems) {
            for (ImageItem item : mItems) {
                item.drawOverlayBitmap(canvas, projection, gllTopLeft, gllBottomRight);
            }
        }

        startCleanupTask();
    }

    // Releases the loaded bitmaps once drawing has been idle for a while
    private void startCleanupTask() {
        // Only the latest task stays pending, so cleanup runs 5000 ms after the last draw rather
        // than after the first.
        if (mTimerTask != null)
            mTimerTask.cancel();

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                cleanup();
            }
        };
        mTimer.schedule(mTimerTask, 5000);
    }

    public void cleanup() {
        synchronized (mItems) {
            for (int index = mItems.size() - 1; index >= 0; --index) {
                ImageItem item = mItems.get(index);
                item.clear();
            }
        }
    }

    public boolean onTap(GeoPoint geoPoint, MapView mapView) {
        // Taps are ignored while a zoom animation runs or when no listener is set; the result is
        // true only when at least one item was hit and the listener handled it.
        if (mTapListener != null && !mapView.isZoomAnimatorRunning()) {
            ArrayList<ImageItem> discovered = discoverItems(geoPoint, mapView);
            return (discovered.size() != 0 && mTapListener.onTapImageItem(discovered));
        }
        return false;
    }

    public boolean onLongPress(GeoPoint geoPoint, MapView mapView) {
        if (mTapListener != null && !mapView.isZoomAnimatorRunning()) {
            ArrayList<ImageItem> discovered = discoverItems(geoPoint, mapView);
            return (discovered.size() != 0 && mTapListener.onLongPress(discovered));
        }
        return false;
    }

    private ArrayList<ImageItem> discoverItems(GeoPoint tap, MapView mapView) {
        ArrayList<ImageItem> discoveredItems = new ArrayList<>();
        synchronized (mItems) {
            // Walks backwards so the topmost item, the last one drawn, comes first in the result.
            for (int index = mItems.size() - 1; index >= 0; --index) {
                ImageItem item = mItems.get(index);
                if (item.contains(tap))
                    discoveredItems.add(item);
            }
        }
        return discoveredItems;
    }

    public void setTapListener(MapContext.TapListener tapListener) {
        mTapListener = tapListener;
    }

}
