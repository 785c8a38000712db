// Stand-in for the Parrot ARSDK's ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM: the mavlink file type values, with the SDK's unknown and max values (getFromValue gives the unknown value for a value it does not know).
package com.parrot.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM {
    eARCOMMANDS_COMMON_MAVLINK_START_TYPE_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE),
    ARCOMMANDS_COMMON_MAVLINK_START_TYPE_FLIGHTPLAN(0),
    ARCOMMANDS_COMMON_MAVLINK_START_TYPE_MAPMYHOUSE(1),
    ARCOMMANDS_COMMON_MAVLINK_START_TYPE_MAX(2);

    private final int value;

    ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM getFromValue(int value) {
        for (ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return eARCOMMANDS_COMMON_MAVLINK_START_TYPE_UNKNOWN_ENUM_VALUE;
    }
}
