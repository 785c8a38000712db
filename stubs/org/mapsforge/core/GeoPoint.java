// Stand-in for mapsforge 0.3's GeoPoint: a latitude/longitude pair kept in microdegrees.
package org.mapsforge.core;

public class GeoPoint {

    public final int latitudeE6;
    public final int longitudeE6;

    public GeoPoint(double latitude, double longitude) {
        latitudeE6 = (int) Math.round(latitude * 1e6);
        longitudeE6 = (int) Math.round(longitude * 1e6);
    }

    public double getLatitude() {
        return latitudeE6 / 1e6;
    }

    public double getLongitude() {
        return longitudeE6 / 1e6;
    }
}
