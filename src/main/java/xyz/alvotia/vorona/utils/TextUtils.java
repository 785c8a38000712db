/*
 * Builds the short status strings shown for the drone: battery, WiFi signal, satellite count,
 * speed, altitude, elapsed time, distance and relative bearing to the device or the home point,
 * plus settings labels. Every method is a stateless static formatter. The DronePosition and
 * HomeState overloads check isValidLocation before using coordinates and fall back to "?"
 * otherwise.
 */
package xyz.alvotia.vorona.utils;

import android.location.Location;

import java.util.concurrent.TimeUnit;

import xyz.alvotia.vorona.drone.DronePosition;
import xyz.alvotia.vorona.drone.HomeState;

public class TextUtils {

    public static String formatBattery(int batteryPercentage) {
        // "%%" prints a literal percent sign.
        return String.format("BB:%d%%", batteryPercentage);
    }

    public static String formatBattery(int droneBattery, int deviceBattery) {
        return String.format("BB:%d%% SC:%d%%", droneBattery, deviceBattery);
    }

    /**
     * Maps RSSI linearly from -100..-50 to 0..100 percent and clamps outside that range. For
     * example, -75 gives 2 * 25 = 50%.
     */
    public static String formatWifiSignal(short rssi) {
        int percent;
        String wifiText = "WiFi:";
        if (rssi <= -100) {
            wifiText += "0%";
        } else if (rssi >= -50) {
            wifiText += "100%";
        } else {
            percent = 2 * (rssi + 100);
            wifiText += percent + "%";
        }
        return wifiText;
    }

    public static String formatGps(byte numberOfSatellite) {
        return String.format("GPS:%d", numberOfSatellite);
    }

    public static String formatSpeed(float speed) {
        // The cast truncates toward zero, so 3.9 shows as 3.
        return String.format("SP:%d", (int) speed);
    }

    public static String formatSpeed(DronePosition dronePosition) {
        return String.format("SP:%d (%d, %d, %d)", (int) dronePosition.speed,
                (int) dronePosition.speedX, (int) dronePosition.speedY,
                (int) dronePosition.speedZ);
    }

    /**
     * The value is truncated first, so anything whose integer part is exactly 500, such as 500.7,
     * shows as "ALT:?".
     */
    public static String formatAltitude(double altitude) {
        int _altitude = (int) altitude;
        return String.format("ALT:%s", _altitude != 500 ? _altitude : "?");
    }

    /**
     * Splits the total into hours, minutes and seconds. Hours appear, unpadded, only when nonzero.
     * For example, 3725 s gives 1 h, 62 - 60 = 2 min and 3725 - 120 - 3600 = 5 s, so "1:02:05"; 65
     * s gives "01:05".
     */
    public static String formatTimer(long elapsedSeconds) {
        long hours = TimeUnit.SECONDS.toHours(elapsedSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(elapsedSeconds)
                - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.SECONDS.toSeconds(elapsedSeconds)
                - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);
        String recordingTime = "";
        if (hours > 0) {
            recordingTime += hours + ":";
        }
        recordingTime += String.format("%02d:%02d", minutes, seconds);
        return recordingTime;
    }

    /**
     * Shows the truncated distance in metres, or "?" when either location is null.
     */
    public static String formatDistanceInfo(Location droneLocation, Location deviceLocation) {
        String displayString;
        if (droneLocation != null && deviceLocation != null) {
            float distance[] = new float[2];
            Location.distanceBetween(deviceLocation.getLatitude(), deviceLocation.getLongitude(),
                    droneLocation.getLatitude(), droneLocation.getLongitude(), distance);
            displayString = "D: ".concat(String.valueOf((int) distance[0])).concat("m");
        } else {
            displayString = "?";
        }
        return displayString;
    }

    /**
     * The bearing from the drone to the device minus the drone's yaw (converted with toDegrees, so
     * taken in radians) is folded into -180..180 by IEEEremainder. A positive value shows "->", a
     * negative one "<-", and zero shows no arrow. Example: bearing 100° and yaw 30° give "D:->70°
     * 120m". deviceLocation is dereferenced without a null check.
     */
    public static String formatDistanceInfo(DronePosition dronePosition, Location deviceLocation) {
        String displayString;
        if (!dronePosition.isValidLocation()) {
            displayString = "?";
        } else {
            float distance[] = new float[2];
            Location.distanceBetween(dronePosition.latitude, dronePosition.longitude,
                    deviceLocation.getLatitude(), deviceLocation.getLongitude(), distance);

            int targetDirection = (int) Math.IEEEremainder(distance[1] - Math.toDegrees(dronePosition.yaw), 360);
            double speedXY = dronePosition.hasSpeedXY() ? dronePosition.speedXY : 5.0; // default
            StringBuilder sb = new StringBuilder();
            sb.append("D:");
            if (targetDirection > 0) {
                sb.append("->");
            } else if (targetDirection < 0) {
                sb.append("<-");
            }
            sb.append(Math.abs(targetDirection)).append("\u00B0  ").append((int) distance[0]).append("m");
            // Estimated seconds to cover the distance at the horizontal speed, or at 5 when no
            // speed is known. For example, 120 m / 5 gives "/24\"". It is omitted when it
            // truncates to 0.
            int dt = (int) (distance[0] / speedXY);
            if (dt > 0) {
                sb.append("/").append(dt).append("\"");
            }
            displayString = sb.toString();
        }
        return displayString;
    }

    /**
     * Same relative-bearing and time scheme as the device overload, but toward the home point. It
     * uses the "H:" prefix and a single space after the degree sign.
     */
    public static String formatHomeInfo(DronePosition dronePosition, HomeState homeState) {
        String displayString;
        if (!dronePosition.isValidLocation()) {
            displayString = "?";
        } else if (!homeState.isValidLocation()) {
            displayString = "?";
        } else {
            float distance[] = new float[2];
            Location.distanceBetween(dronePosition.latitude, dronePosition.longitude,
                    homeState.latitude, homeState.longitude, distance);

            int targetDirection = (int) Math.IEEEremainder(distance[1] - Math.toDegrees(dronePosition.yaw), 360);
            double speedXY = dronePosition.hasSpeedXY() ? dronePosition.speedXY : 5.0; // default
            StringBuilder sb = new StringBuilder();
            sb.append("H:");
            if (targetDirection > 0) {
                sb.append("->");
            } else if (targetDirection < 0) {
                sb.append("<-");
            }
            sb.append(Math.abs(targetDirection)).append("\u00B0 ").append((int) distance[0]).append("m");
            int dt = (int) (distance[0] / speedXY);
            if (dt > 0) {
                sb.append("/").append(dt).append("\"");
            }
            displayString = sb.toString();
        }
        return displayString;
    }

    public static String formatHomeInfo(Location droneLocation, Location homeLocation) {
        String displayString;
        if (droneLocation != null && homeLocation != null) {
            // Only the distance is needed, so a one-element array is enough. This overload returns
            // an empty string instead of "?" when a location is missing.
            float distance[] = new float[1];
            Location.distanceBetween(droneLocation.getLatitude(), droneLocation.getLongitude(),
                    homeLocation.getLatitude(), homeLocation.getLongitude(), distance);
            displayString = "H:".concat(String.valueOf((int) distance[0]).concat("m"));
        } else {
            displayString = "";
        }
        return displayString;
    }

    /**
     * These labels use String.format with the default locale, so the one-decimal values may show a
     * comma as the decimal separator.
     */
    public static String formatMaxAltitude(float maxAltitude) {
        return String.format("Max. altitude: %.1f m", maxAltitude);
    }

    public static String formatMaxDistance(float maxDistance) {
        return String.format("Max. distance: %.1f m", maxDistance);
    }

    public static String formatMaxVerticalSpeed(float verticalSpeed) {
        return String.format("Max. vertical speed: %.1f m/s", verticalSpeed);
    }

    public static String formatMaxRotationSpeed(float rotationSpeed) {
        return String.format("Max. rotation speed: %.1f \u00B0/s", rotationSpeed);
    }

    public static String formatReturnHomeDelay(short returnHomeDelay) {
        return String.format("Return home delay: %d s", returnHomeDelay);
    }

    private TextUtils() {
    }
}
