// Stand-in for mapsforge 0.3's ArrayItemizedOverlay: an ItemizedOverlay that holds its items in a list.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ArrayItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private final List<OverlayItem> overlayItems = new ArrayList<>();

    public ArrayItemizedOverlay(Drawable defaultMarker) {
        // The default marker keeps the bounds it was given here; mapsforge's constructor aligns it
        // with boundCenterBottom so its bottom centre sits on the point.
        super(defaultMarker);
    }

    public void addItem(OverlayItem overlayItem) {
        synchronized (overlayItems) {
            overlayItems.add(overlayItem);
        }
        requestRedraw();
    }

    public void clear() {
        synchronized (overlayItems) {
            overlayItems.clear();
        }
        requestRedraw();
    }

    @Override
    public int size() {
        synchronized (overlayItems) {
            return overlayItems.size();
        }
    }

    @Override
    protected OverlayItem createItem(int index) {
        synchronized (overlayItems) {
            return index < overlayItems.size() ? overlayItems.get(index) : null;
        }
    }
}
