// Stand-in for mapsforge 0.3's Projection: converts GeoPoints and MapView pixels.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public interface Projection {

    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);
}
