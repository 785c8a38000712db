/*
 * Plane geometry helpers that rotate and scale points about a center, plus a double-precision
 * point with an in-place offset. Integer results are rounded to the nearest pixel, and all angles
 * are in radians.
 */
package xyz.alvotia.vorona.utils;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public class GeomUtils {

    public static double calcAngle(final Point a, final Point b) {
        // Angle of the vector from b to a in radians, in -PI..PI: a (0, 1) and b (0, 0) give PI /
        // 2.
        return Math.atan2(a.y - b.y, a.x - b.x);
    }

    public static class PointD {

        public PointD(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public PointD(PointD p) {
            this.x = p.x;
            this.y = p.y;
        }

        /**
         * Mutates this point and returns it for chaining.
         */
        public PointD offset(PointD o) {
            this.x += o.x;
            this.y += o.y;
            return this;
        }

        public double x;

        public double y;
    }

    public static GeoPoint rotate(final GeoPoint p, final GeoPoint center,
                                double phi) {
        // Treats longitude as x and latitude as y and rotates in degree space, with no scaling for
        // latitude.
        double dx = p.getLongitude() - center.getLongitude();
        double dy = p.getLatitude() - center.getLatitude();
        double x = (Math.cos(phi) * dx) - (Math.sin(phi) * dy);
        double y = (Math.sin(phi) * dx) + (Math.cos(phi) * dy);
        x += center.getLongitude();
        y += center.getLatitude();
        return new GeoPoint(y, x);
    }

    public static Point rotate(final Point p, final Point center, double phi) {
        double dx = p.x - center.x;
        double dy = p.y - center.y;
        double x = (Math.cos(phi) * dx) - (Math.sin(phi) * dy);
        double y = (Math.sin(phi) * dx) + (Math.cos(phi) * dy);
        x += center.x;
        y += center.y;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public static PointD rotate(double x, double y, double phi) {
        double rx = (Math.cos(phi) * x) - (Math.sin(phi) * y);
        double ry = (Math.sin(phi) * x) + (Math.cos(phi) * y);
        return new PointD(rx, ry);
    }

    /**
     * Scaling (3, 4) about (1, 1) with sf 2 gives (5, 7).
     */
    public static Point scale(final Point pt, final Point center, double sf) {
        double x = ((pt.x - center.x) * sf) + center.x;
        double y = ((pt.y - center.y) * sf) + center.y;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private GeomUtils() {
    }
}
