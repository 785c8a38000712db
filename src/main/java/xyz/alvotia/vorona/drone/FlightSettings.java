/*
 * Plain data holder for flight limits: min, max and current values for altitude, rotation speed,
 * distance and vertical speed, plus a no-fly-over flag, the return-home delay and a horizontal
 * maximum.
 */
package xyz.alvotia.vorona.drone;

public class FlightSettings {
    public float altitudeMax;
    public float altitudeMin;
    public float altutudeCurrent;
    public float rotationSpeedMax;
    public float rotationSpeedMin;
    public float rotationSpeedCurrent;
    public boolean shouldNotFlyOver;
    public float distanceMax;
    public float distanceMin;
    public float distanceCurrent;
    public short returnHomeDelay;
    public float verticalSpeedMax;
    public float verticalSpeedMin;
    public float verticalSpeedCurrent;
    public float horizontalSpeedMax;
}
