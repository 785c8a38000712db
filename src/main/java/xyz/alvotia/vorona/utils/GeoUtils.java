/*
 * Converts between geographic latitude/longitude and two projected grids, UTM and a Lambert
 * conformal conic grid, and derives the bearing between two Android locations. The public static
 * methods are thin entry points. UTM calls build a fresh converter whose instance fields hold the
 * ellipsoid, while the Lambert calls go to static methods whose projection constants are computed
 * once at class load. Forward UTM conversion produces the zone label that the inverse later parses
 * back into a zone number and hemisphere, so both directions must agree on the number-plus-letter
 * format. Public methods take and return geographic values in degrees.
 */
package xyz.alvotia.vorona.utils;

import android.graphics.Point;
import android.location.Location;

import org.mapsforge.core.GeoPoint;

public class GeoUtils {

    /**
     * Result of a forward UTM conversion: whole-meter easting and northing, a zone label such as
     * "35V", and the grid convergence in radians.
     */
    public static class UtmPoint {

        public int easting, northing;
        public String zone;
        public double convergence;

        public UtmPoint(int easting, int northing, String zone,
                double convergence) {
            this.easting = easting;
            this.northing = northing;
            this.zone = zone;
            this.convergence = convergence;
        }

    }

    /**
     * Forward and inverse UTM on the ellipsoid given by its two instance fields, with the
     * central-meridian scale factor held in K0.
     */
    private static class UtmConverter {

        private static final double K0 = 0.9996;
        private int semiMajorAxis = 6378137;
        private double eccSquared = 0.00669438;

        public UtmPoint convertLatLngToUtm(double latitude, double longitude) {
            // Make sure the longitude is between -180.00 .. 179.9
            double longTemp = (longitude + 180.0) - (int) ((longitude + 180) / 360) * 360 - 180;
            double latRad = Math.toRadians(latitude);
            double longRad = Math.toRadians(longTemp);
            int zoneNumber;
            // Zone 32 is widened here for latitudes 54.5–58 between 8° and 13° east, and this
            // check runs before the general rule.
            if (longTemp >= 8.0 && longTemp <= 13.0 && latitude > 54.5
                    && latitude < 58.0) {
                zoneNumber = 32;
            } else
            // Special zone for Norway
            if (latitude >= 56.0 && latitude < 64.0 && longTemp >= 3.0
                    && longTemp < 12.0) {
                zoneNumber = 32;
            } else {
                // Regular 6° zones are counted from 180° west: longitude 24 gives (204 / 6) + 1 =
                // 35.
                zoneNumber = (int) ((longTemp + 180.0) / 6) + 1;
                // Special zones for Svalbard
                if (latitude >= 72.0 && latitude < 84.0) {
                    if (longTemp >= 0.0 && longTemp < 9.0) {
                        zoneNumber = 31;
                    } else if (longTemp >= 9.0 && longTemp < 21.0) {
                        zoneNumber = 33;
                    } else if (longTemp >= 21.0 && longTemp < 33.0) {
                        zoneNumber = 35;
                    } else if (longTemp >= 33.0 && longTemp < 42.0) {
                        zoneNumber = 37;
                    }
                }
            }
            // +3 puts origin in middle of zone
            double longOrigin = (zoneNumber - 1) * 6 - 180 + 3;
            double longOriginRad = Math.toRadians(longOrigin);
            // convergence
            double convergence = Math.atan(Math.tan(longRad - longOriginRad)
                    * Math.sin(latRad));
            // compose the UTM zone
            String utmZone = zoneNumber + getUtmLetterDesignator(latitude);
            double eccPrimeSquared = eccSquared / (1.0 - eccSquared);
            // N is the ellipsoid's radius of curvature at this latitude, T and C are tangent and
            // eccentricity terms, A is the longitude offset scaled by cos latitude, and M is the
            // meridian distance from the equator, built from an eccentricity series in latRad and
            // its sines.
            double N = semiMajorAxis
                    / Math.sqrt(1.0 - eccSquared * Math.sin(latRad)
                            * Math.sin(latRad));
            double T = Math.tan(latRad) * Math.tan(latRad);
            double C = Math.cos(latRad) * eccPrimeSquared * Math.cos(latRad);
            double A = Math.cos(latRad) * (longRad - longOriginRad);
            double M = semiMajorAxis
                    * ((1.0 - eccSquared / 4.0 - 3.0 * eccSquared
                            * eccSquared / 64.0 - 5.0 * eccSquared * eccSquared
                            * eccSquared / 256.0)
                            * latRad - (3.0 * eccSquared / 8.0 + 3.0
                            * eccSquared * eccSquared / 32.0 + 45.0
                            * eccSquared * eccSquared * eccSquared / 1024.0)
                            * Math.sin(2.0 * latRad) + (15.0 * eccSquared
                                * eccSquared / 256.0 + 45.0 * eccSquared
                                * eccSquared * eccSquared / 1024.0)
                            * Math.sin(4.0 * latRad) - (35.0 * eccSquared
                            * eccSquared * eccSquared / 3072.0)
                            * Math.sin(6.0 * latRad));
            // Series in A around the central meridian, scaled by K0 and shifted by a 500000 m
            // false easting so easting stays positive in the zone; a point on the central meridian
            // gets exactly 500000.
            double easting = (K0
                    * N
                    * (A + (1.0 - T + C) * A * A * A
                            / 6.0 + (5.0 - 18.0 * T + T * T + 72.0 * C - 58.0
                            * eccPrimeSquared)
                            * A * A * A * A * A / 120.0) + 500000.0);
            // Northing is meridian distance plus series terms in A; on the central meridian A is
            // 0, and this reduces to K0 * M.
            double northing = K0
                    * (M + (Math.tan(latRad) * N * (A * A / 2
                            + (5.0 - T + 9.0 * C + 4.0 * C * C) * A * A * A * A
                            / 24.0 + (61.0 - 58.0 * T + T * T + 600.0 * C - 330.0
                            * eccPrimeSquared)
                            * A * A * A * A * A * A / 720.0)));
            if (latitude < 0) {
                // 10000000 meter offset for
                // southern hemisphere
                northing += 10000000.0;
            }
            // Rounding to whole meters limits round trips to about a meter.
            int utmNorthing = (int) Math.round(northing);
            int utmEasting = (int) Math.round(easting);
            return new UtmPoint(utmEasting, utmNorthing, utmZone, convergence);
        }

        /**
         * Strips the final band letter and parses the rest, so "35V" gives 35. A non-numeric
         * prefix yields 0, and an empty label throws StringIndexOutOfBoundsException, which is not
         * caught here.
         */
        private static int getZoneNumber(String utmZone) {
            String zone = utmZone.substring(0, utmZone.length() - 1);
            int zoneNumber = 0;
            try {
                zoneNumber = Integer.parseInt(zone);
            } catch (NumberFormatException e) {
            }
            return zoneNumber;
        }

        public GeoPoint convertUtmToLatLng(int utmEasting, int utmNorthing,
                String utmZone) {
            // The inverse removes the false easting and, for southern bands, the false northing.
            // It finds the footpoint latitude phi1 from the meridian distance by a series in e1,
            // then corrects latitude and longitude offset by series in D, which is the easting
            // scaled by N1 * K0.
            double e1 = (1 - Math.sqrt(1 - eccSquared))
                    / (1 + Math.sqrt(1 - eccSquared));
            double x = utmEasting - 500000.0;
            double y = utmNorthing;
            int zoneNumber = getZoneNumber(utmZone);
            String zoneLetter = utmZone.substring(utmZone.length() - 1);
            // Letters that sort before "N" (C to M) are southern bands; the comparison is by
            // character code, so the label letter has to be upper case.
            if (("N".compareTo(zoneLetter) > 0)) {
                // remove 10000000 meter offset used for southern hemisphere
                y -= 10000000.0;
            }
            // +3 puts origin in middle of zone
            double longOrigin = (zoneNumber - 1) * 6 - 180 + 3;
            double eccPrimeSquared = eccSquared / (1 - eccSquared);
            double M = y / K0;
            double mu = M / (semiMajorAxis * (1 - eccSquared / 4 - 3 * eccSquared
                    * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256));
            double phi1Rad = mu + (3 * e1 / 2 - 27 * e1 * e1 * e1 / 32)
                    * Math.sin(2 * mu) + (21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32)
                    * Math.sin(4 * mu) + 151 * e1 * e1 * e1 / 96
                    * Math.sin(6 * mu);
            double N1 = semiMajorAxis
                    / Math.sqrt(1 - eccSquared * Math.sin(phi1Rad)
                            * Math.sin(phi1Rad));
            double T1 = Math.tan(phi1Rad) * Math.tan(phi1Rad);
            double C1 = Math.cos(phi1Rad) * eccPrimeSquared * Math.cos(phi1Rad);
            double R1 = semiMajorAxis * (1 - eccSquared)
                    / Math.pow(1 - eccSquared * Math.sin(phi1Rad)
                            * Math.sin(phi1Rad), 1.5);
            double D = x / (N1 * K0);
            double latRad = phi1Rad
                    - (N1 * Math.tan(phi1Rad) / R1)
                    * (D * D / 2 - (5 + 3 * T1 + 10 * C1 - 4 * C1 * C1 - 9 * eccPrimeSquared)
                            * D * D * D * D / 24 + (61 + 90 * T1 + 298 * C1 + 45 * T1 * T1 - 252
                            * eccPrimeSquared - 3 * C1 * C1)
                            * D * D * D * D * D * D / 720);
            double lat = Math.toDegrees(latRad);
            double lngRad = (D - (1 + 2 * T1 + C1) * D * D * D / 6 + (5 - 2 * C1 + 28 * T1 - 3 * C1
                    * C1 + 8 * eccPrimeSquared + 24 * T1 * T1)
                    * D * D * D * D * D / 120)
                    / Math.cos(phi1Rad);
            // Longitude is taken relative to the zone's central meridian, so the zone number
            // decides it in 6-degree steps.
            double lng = longOrigin + Math.toDegrees(lngRad);
            return new GeoPoint(lat, lng);
        }

        /**
         * Uses 8-degree bands from C at -80 northwards, except X, which alone spans 72–84.
         * Latitudes outside -80..84 map to "Z".
         */
        public static String getUtmLetterDesignator(double latitude) {
            String letterDesignator;
            if ((84 >= latitude) && (latitude >= 72))
                letterDesignator = "X";
            else if ((72 > latitude) && (latitude >= 64))
                letterDesignator = "W";
            else if ((64 > latitude) && (latitude >= 56))
                letterDesignator = "V";
            else if ((56 > latitude) && (latitude >= 48))
                letterDesignator = "U";
            else if ((48 > latitude) && (latitude >= 40))
                letterDesignator = "T";
            else if ((40 > latitude) && (latitude >= 32))
                letterDesignator = "S";
            else if ((32 > latitude) && (latitude >= 24))
                letterDesignator = "R";
            else if ((24 > latitude) && (latitude >= 16))
                letterDesignator = "Q";
            else if ((16 > latitude) && (latitude >= 8))
                letterDesignator = "P";
            else if ((8 > latitude) && (latitude >= 0))
                letterDesignator = "N";
            else if ((0 > latitude) && (latitude >= -8))
                letterDesignator = "M";
            else if ((-8 > latitude) && (latitude >= -16))
                letterDesignator = "L";
            else if ((-16 > latitude) && (latitude >= -24))
                letterDesignator = "K";
            else if ((-24 > latitude) && (latitude >= -32))
                letterDesignator = "J";
            else if ((-32 > latitude) && (latitude >= -40))
                letterDesignator = "H";
            else if ((-40 > latitude) && (latitude >= -48))
                letterDesignator = "G";
            else if ((-48 > latitude) && (latitude >= -56))
                letterDesignator = "F";
            else if ((-56 > latitude) && (latitude >= -64))
                letterDesignator = "E";
            else if ((-64 > latitude) && (latitude >= -72))
                letterDesignator = "D";
            else if ((-72 > latitude) && (latitude >= -80))
                letterDesignator = "C";
            else
                letterDesignator = "Z";
            return letterDesignator;
        }

    }

    /**
     * Lambert conformal conic projection with fixed constants; forward and inverse both use the
     * origin values tf and rf, computed once at class load.
     */
    private static class LestConverter {
        
        // Constants used in coordinate transformations.
        private static final double semiMajorAxis = 6378137d;
        private static final double e = 0.0818191910428158d;
        private static final double ee = 0.08181919104281579d;
        private static final double Lo = 0.41887902047863906d;
        private static final double p0 = 4020205.479d;
        private static final double n = 0.85417585805d;
        private static final double x0 = 6375000d;
        private static final double y0 = 500000d;
        public static final double nf = 6375000d;
        public static final double ef = 500000d;
        private static final double f = 1.7988478514d;
        private static final double epsilon = 1e-11d;
        // Start coordinates for coordinate conversion
        private static final double latf = deg2rad(57.51755393055556d);
        private static final double lonf = deg2rad(24.0);
        private static final double tf = Math.tan((Math.PI / 4d) - (latf / 2.0))
                / Math.pow((1.0 - (Math.sin(latf) * ee)) / ((Math.sin(latf) * ee) + 1.0), (ee / 2.0));
        private static final double rf = semiMajorAxis * f * Math.pow(tf, n);

        /**
         * Convert Geodesic (latitude, longitude) to L-EST-97 (X, Y).
         *
         * @param gll
         *            latitude and longitude (degrees)
         *
         * @return X and Y.
         */
        public static Point gllToLam(GeoPoint gll) {
            double lat = gll.getLatitude();
            double lon = gll.getLongitude();
            final double lat2 = deg2rad(lat);
            final double lon2 = deg2rad(lon);
            final double t = Math.tan((Math.PI / 4.0) - (lat2 / 2.0))
                    / Math.pow((1.0 - (ee * Math.sin(lat2))) / (1.0 + (ee * Math.sin(lat2))),
                            (ee / 2.0));
            // The radius from the cone apex shrinks as latitude grows through t; theta is the
            // longitude offset from lonf scaled by n.
            final double r = semiMajorAxis * f * Math.pow(t, n);
            final double theta = n * (lon2 - lonf);
            // Easting comes from the sine and northing from the cosine of theta, offset so that
            // latf on lonf lands exactly at (ef, nf). The int casts truncate toward zero, dropping
            // fractional meters.
            final double x = ef + (Math.sin(theta) * r);
            final double y = nf + rf - (Math.cos(theta) * r);
            Point p = new Point();
            p.x = (int) x;
            p.y = (int) y;
            return p;
        }

        /**
         * Convert L-EST-97 (X, Y) to Geodesic (latitude, longitude).
         *
         * @param x
         * @param y
         *
         * @return Latitude and longitude.
         */
        public static GeoPoint lamToGll(int x, int y) {
            // Inverts the forward step: the distance from the apex, divided by semiMajorAxis * f
            // and raised to 1 / n, recovers t, which iterateAngle turns back into latitude.
            final double r = Math.pow(
                    Math.sqrt(Math.pow(x - ef, 2.0) + Math.pow(rf - y + nf, 2.0))
                            * Math.signum(n) / (semiMajorAxis * f), 1 / n);
            // theta comes from the ratio of the easting offset to the apex-relative northing
            // offset; longitude is then theta / n plus lonf.
            final double theta = Math.atan((x - ef) / (rf - y + nf));
            final double lon = (theta / n) + lonf;
            final double lat = iterateAngle(ee, r);
            double latDeg = rad2deg(lat);
            double lonDeg = rad2deg(lon);
            return new GeoPoint(latDeg, lonDeg);
        }

        // Bisects the latitude between 0 and PI until it matches its
        // conformal value within epsilon.
        private static double iterateAngle(double ee2, final double r) {
            double phi_low = 0d;
            double phi_high = Math.PI;
            double phi = Math.PI / 2.0;
            double phi_next = (Math.PI / 2.0)
                    - (2.0 * Math.atan(Math.pow((1.0 - (Math.sin(phi) * ee2))
                            / (1.0 + (Math.sin(phi) * ee2)), (ee2 / 2.0)) * r));
            // Each pass recomputes phi_next at the new midpoint, raises phi_low when phi_next lies
            // above phi and lowers phi_high otherwise.
            while (Math.abs(phi - phi_next) > epsilon) {
                phi = phi_low + (phi_high - phi_low) / 2.0;
                phi_next = (Math.PI / 2.0)
                        - (2.0 * Math.atan(Math.pow((1.0 - (Math.sin(phi) * ee2))
                                / (1.0 + (Math.sin(phi) * ee2)), (ee2 / 2.0)) * r));
                // If the bounds collapse to one value before converging, the loop exits and 0 is
                // returned.
                if (phi_low == phi_high) {
                    phi_next = 0d;
                    break;
                }
                if (phi_next > phi) {
                    phi_low = phi;
                    continue;
                }
                phi_high = phi;
            }
            // Returns the last evaluated latitude, not the midpoint phi.
            return phi_next;
        }

        /**
         * Converts degrees to radians.
         *
         * @param deg Degrees
         */
        public static double deg2rad(double deg) {
            return (Math.PI * deg) / 180.0;
        }

        /**
         * Converts Radians to degrees. e.g. 0.79 (radians)
         *
         * @param rad
         *
         * @return degrees value
         */
        public static double rad2deg(double rad) {
            return (180.0 * rad) / Math.PI;
        }

    }
    
    /**
     * Converts location to gll point
     * 
     * @param p
     *            Location
     */
    public static GeoPoint toGeoPoint(Location p) {
        // Only latitude and longitude are copied; altitude, accuracy and time are dropped.
        return new GeoPoint(p.getLatitude(), p.getLongitude());
    }

    /**
     * Converts gll to lam
     * 
     * @param gll
     *            GeoPoint
     */
    public static Point gllToLam(GeoPoint gll) {
        // The result is in whole meters, with x as easting and y as northing.
        return LestConverter.gllToLam(gll);
    }

    /**
     * Converts lam to gll
     * 
     * @param x
     * @param y
     */
    public static GeoPoint lamToGll(int x, int y) {
        return LestConverter.lamToGll(x, y);
    }

    /**
     * Converts gll to utm
     *
     * @return UtmPoint
     */
    public static UtmPoint gllToUtm(double latitude, double longitude) {
        // A new converter per call keeps no state between calls, since the ellipsoid lives in
        // instance fields.
        return new UtmConverter().convertLatLngToUtm(latitude, longitude);
    }

    /**
     * Converts utm to gll
     *
     * @param easting
     * @param northing
     * @param zone
     */
    public static GeoPoint utmToGll(int easting, int northing, String zone) {
        // The zone must be in the number-plus-letter form produced by gllToUtm, such as "35V".
        return new UtmConverter().convertUtmToLatLng(easting, northing, zone);
    }

    // Calculates angle from start to finish
    public static float calcBearing(Location start, Location finish) {
        // Stays 0 when either location is null.
        float bearing = 0;
        if (start != null && finish != null) {
            float[] results = new float[2];
            // distanceBetween writes the distance in meters to results[0] and the initial bearing
            // in degrees to results[1]; a two-element array gets no final bearing.
            Location.distanceBetween(start.getLatitude(), start.getLongitude(),
                    finish.getLatitude(), finish.getLongitude(), results);
            bearing = results[1];
        }
        return bearing;
    }

    private GeoUtils() {
    }
}
