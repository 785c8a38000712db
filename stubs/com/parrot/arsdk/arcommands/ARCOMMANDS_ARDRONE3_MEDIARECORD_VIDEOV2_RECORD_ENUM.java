// Stand-in for the Parrot ARSDK's ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM: the video record command values, with the SDK's unknown and max values (getFromValue gives the unknown value for a value it does not know).
package com.parrot.arsdk.arcommands;

public enum ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM {
    eARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE),
    ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_STOP(0),
    ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_START(1),
    ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_MAX(2);

    private final int value;

    ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM getFromValue(int value) {
        for (ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return eARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_UNKNOWN_ENUM_VALUE;
    }
}
