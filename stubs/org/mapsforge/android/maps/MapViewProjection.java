// Stand-in for mapsforge 0.3's MapViewProjection: Web Mercator (256 px tiles) around the MapView's centre.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

class MapViewProjection implements Projection {

    private static final int TILE_SIZE = 256;
    private static final double LATITUDE_MAX = 85.05112877980659;

    private final MapView mapView;

    MapViewProjection(MapView mapView) {
        this.mapView = mapView;
    }

    static double getMapSize(byte zoomLevel) {
        return (double) TILE_SIZE * (1L << zoomLevel);
    }

    static double longitudeToPixelX(double longitude, byte zoomLevel) {
        return (longitude + 180) / 360 * getMapSize(zoomLevel);
    }

    static double latitudeToPixelY(double latitude, byte zoomLevel) {
        double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * getMapSize(zoomLevel);
    }

    static double pixelXToLongitude(double pixelX, byte zoomLevel) {
        return pixelX / getMapSize(zoomLevel) * 360 - 180;
    }

    static double pixelYToLatitude(double pixelY, byte zoomLevel) {
        double y = 0.5 - pixelY / getMapSize(zoomLevel);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }

    // Map pixel of the view's top-left corner, or null without a centre.
    double[] getTopLeft(GeoPoint center, byte zoomLevel) {
        if (center == null) {
            return null;
        }
        return new double[]{longitudeToPixelX(center.getLongitude(), zoomLevel) - mapView.getWidth() / 2,
                latitudeToPixelY(center.getLatitude(), zoomLevel) - mapView.getHeight() / 2};
    }

    @Override
    public GeoPoint fromPixels(int x, int y) {
        MapViewPosition position = mapView.getMapPosition();
        byte zoomLevel = position.getZoomLevel();
        double[] topLeft = getTopLeft(position.getMapCenter(), zoomLevel);
        if (topLeft == null) {
            return null;
        }
        return new GeoPoint(pixelYToLatitude(topLeft[1] + y, zoomLevel), pixelXToLongitude(topLeft[0] + x, zoomLevel));
    }

    @Override
    public Point toPixels(GeoPoint in, Point out) {
        MapViewPosition position = mapView.getMapPosition();
        byte zoomLevel = position.getZoomLevel();
        double[] topLeft = getTopLeft(position.getMapCenter(), zoomLevel);
        if (topLeft == null) {
            return null;
        }
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(longitudeToPixelX(in.getLongitude(), zoomLevel) - topLeft[0]);
        out.y = (int) Math.round(latitudeToPixelY(in.getLatitude(), zoomLevel) - topLeft[1]);
        return out;
    }
}
