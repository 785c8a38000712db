// Stand-in for the Parrot ARSDK's ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM: the relative move end error values, with the SDK's unknown and max values (getFromValue gives the unknown value for a value it does not know).
package com.parrot.arsdk.arcommands;

public enum ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM {
    eARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE),
    ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_OK(0),
    ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_MAX(5);

    private final int value;

    ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM(int value) {
        this.value = value;
    }

    /**
     * Only 0 and 5 match here, so 1 to 4, which the SDK names, give the unknown value.
     */
    public static ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM getFromValue(int value) {
        for (ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return eARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_UNKNOWN_ENUM_VALUE;
    }
}
