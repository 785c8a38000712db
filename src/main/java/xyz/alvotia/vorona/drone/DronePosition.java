/*
 * Mutable snapshot of drone location, attitude and speed, in which 500 marks an unknown latitude,
 * longitude or altitude. setSpeed stores the three speed components and derives horizontal and
 * total magnitudes from them. getDeclination returns the magnetic declination in radians for the
 * stored location at the current time. clone gives an independent copy.
 */
package xyz.alvotia.vorona.drone;

import android.hardware.GeomagneticField;

public class DronePosition implements Cloneable {
    public double latitude = 500; // 500 means unknown
    public double longitude = 500;
    public double altitude = 500;
    public double altitudeRel;
    public boolean fixed;

    public double roll;
    public double pitch;
    public double yaw;

    public float speedX;
    public float speedY;
    public float speedZ;

    public float speedXY;
    public float speed;

    public boolean isValidLocation() {
        return Double.compare(this.latitude, 500) != 0;
    }

    public void setSpeed(float speedX, float speedY, float speedZ) {
        this.speedX = speedX;
        this.speedY = speedY;
        this.speedZ = speedZ;

        // Both magnitudes are Euclidean norms: components (3, 4, 12) give speedXY 5 and speed 13.
        this.speedXY = 
            (float)Math.sqrt(speedX * speedX + speedY * speedY);
        this.speed = 
            (float)Math.sqrt(speedX * speedX + speedY * speedY + speedZ * speedZ);
    }

    public double getDeclination() {
        // Falls back to altitudeRel when the absolute altitude still holds the 500 marker.
        double altitude = (this.altitude != 500)?
            this.altitude : this.altitudeRel;
        GeomagneticField gf = new GeomagneticField(
            (float)this.latitude,
            (float)this.longitude,
            (float)altitude,
            System.currentTimeMillis());
        float declination = gf.getDeclination();
        // GeomagneticField gives degrees, which are converted here; for example 10° becomes about
        // 0.1745 rad.
        return Math.toRadians(declination);
    }

    public boolean hasSpeedXY() {
        // The 0.2 threshold is in the same units as the speed components, so (0.1, 0.1) gives
        // about 0.141 and returns false.
        return this.speedXY > 0.2;
    }

    @Override
    public Object clone() {
        Object clone = null;
        try {
            // A shallow copy is enough because all fields are primitives. The catch branch does
            // not run because the class implements Cloneable.
            clone = super.clone();
        } catch(CloneNotSupportedException e) {
            clone = new DronePosition();
        }
        return clone;
    }

    @Override
    public String toString() {
        return "DronePosition{" + 
            "fixed:" + this.fixed +
            ",latitude:" + this.latitude + ",longitude:" + this.longitude +
            ",altitude:" + this.altitude + ",altitudeRel:" + this.altitudeRel +
            ",roll:" + this.roll + ",pitch:" + this.pitch + ",yaw:" + this.yaw + 
            "}";
    }
}
