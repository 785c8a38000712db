/*
 * Mutable holder for camera field of view, centre and current tilt and pan, their limits, and the
 * last known video state, each starting from a fixed default. clone gives an independent copy that
 * can be handed out without sharing later changes.
 */
package xyz.alvotia.vorona.drone;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;

public class CameraSettings implements Cloneable {
    public byte fov = 70;
    public byte centerTilt = -13;
    public byte centerPan = 0;

    /**
     * Field initializers run in order, so tilt and pan start at the centre values (-13 and 0);
     * later changes to centerTilt or centerPan do not move them.
     */
    public byte tilt = centerTilt;
    public byte pan = centerPan;

    public byte tiltMax = 17;
    public byte tiltMin = -83;
    public byte panMax = 35;
    public byte panMin = -35;

    public ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM videoState = 
        ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM
            .eARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_UNKNOWN_ENUM_VALUE;

    @Override
    public Object clone() {
        Object clone = null;
        try {
            // A shallow copy is enough because every field is a primitive or an enum constant.
            // Since the class implements Cloneable, the catch branch below does not run.
            clone = super.clone();
        } catch(CloneNotSupportedException e) {
            clone = new CameraSettings();
        }
        return clone;
    }

    @Override
    public String toString() {
        return "CameraSettings{" + 
            "fov:" + this.fov + 
            ",centerTilt:" + this.centerTilt + ",centerPan:" + this.centerPan + 
            ",tilt:" + this.tilt + ",pan:" + this.pan + 
            ",tiltMin:" + this.tiltMin + ",tiltMax:" + this.tiltMax + 
            ",panMin:" + this.panMin + ",panMax:" + this.panMax + 
            "}";
    }
}
