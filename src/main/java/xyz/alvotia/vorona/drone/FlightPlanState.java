/*
 * Holds the readiness flags reported for each flight-plan component, plus the current mission-file
 * playing state. setComponent maps each component report onto one boolean, and isValid combines
 * those booleans into a single go/no-go answer.
 */
package xyz.alvotia.vorona.drone;

import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;

public class FlightPlanState {
    public boolean gps;
    public boolean calibration;
    public boolean mavlinkFile;
    public boolean takeOff;

    public ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM state;

    /**
     * Any nonzero byte counts as true, so 1 and -1 both set the flag. A component not listed in
     * the switch is ignored and leaves every flag unchanged.
     */
    public void setComponent(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM component, byte state) {
        switch (component) {
            case ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_GPS:
                gps = state != 0;
                break;
            case ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_CALIBRATION:
                calibration = state != 0;
                break;
            case ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_MAVLINK_FILE:
                mavlinkFile = state != 0;
                break;
            case ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_TAKEOFF:
                takeOff = state != 0;
                break;
        }
    }

    /**
     * takeOff is not required: with gps, calibration and mavlinkFile all true, this returns true
     * even while takeOff is false.
     */
    public boolean isValid() {
        return gps && calibration && mavlinkFile;
    }
}
