/*
 * Holds battery level, connection state and a location in which the value 500 marks an unknown
 * coordinate.
 */
package xyz.alvotia.vorona.drone;

import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;

public class DeviceState {
    public int batteryPercentage = 0;
    public ARCONTROLLER_DEVICE_STATE_ENUM state;

    public double latitude = 500; // 500 means unknown
    public double longitude = 500;
    public double altitude = 500;

    public boolean isValidLocation() {
        // Only latitude is checked, by exact comparison with the 500 marker.
        return Double.compare(this.latitude, 500) != 0;
    }
}
