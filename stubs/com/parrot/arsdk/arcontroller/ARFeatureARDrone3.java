// Stand-in for the Parrot ARSDK's ARFeatureARDrone3: the argument keys of the ARDrone3 events, and the ARDrone3 commands, each kept by the device controller.
package com.parrot.arsdk.arcontroller;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM;

public class ARFeatureARDrone3 {
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE = "arcontroller_dictionary_key_ardrone3_pilotingstate_flyingstatechanged_state";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE = "arcontroller_dictionary_key_ardrone3_pilotingstate_alertstatechanged_state";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE = "arcontroller_dictionary_key_ardrone3_pilotingstate_navigatehomestatechanged_state";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON = "arcontroller_dictionary_key_ardrone3_pilotingstate_navigatehomestatechanged_reason";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LATITUDE = "arcontroller_dictionary_key_ardrone3_pilotingstate_positionchanged_latitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LONGITUDE = "arcontroller_dictionary_key_ardrone3_pilotingstate_positionchanged_longitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_ALTITUDE = "arcontroller_dictionary_key_ardrone3_pilotingstate_positionchanged_altitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDX = "arcontroller_dictionary_key_ardrone3_pilotingstate_speedchanged_speedx";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDY = "arcontroller_dictionary_key_ardrone3_pilotingstate_speedchanged_speedy";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDZ = "arcontroller_dictionary_key_ardrone3_pilotingstate_speedchanged_speedz";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_ROLL = "arcontroller_dictionary_key_ardrone3_pilotingstate_attitudechanged_roll";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_PITCH = "arcontroller_dictionary_key_ardrone3_pilotingstate_attitudechanged_pitch";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_YAW = "arcontroller_dictionary_key_ardrone3_pilotingstate_attitudechanged_yaw";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED_ALTITUDE = "arcontroller_dictionary_key_ardrone3_pilotingstate_altitudechanged_altitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DX = "arcontroller_dictionary_key_ardrone3_pilotingevent_movebyend_dx";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DY = "arcontroller_dictionary_key_ardrone3_pilotingevent_movebyend_dy";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DZ = "arcontroller_dictionary_key_ardrone3_pilotingevent_movebyend_dz";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DPSI = "arcontroller_dictionary_key_ardrone3_pilotingevent_movebyend_dpsi";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR = "arcontroller_dictionary_key_ardrone3_pilotingevent_movebyend_error";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT = "arcontroller_dictionary_key_ardrone3_mediarecordevent_pictureeventchanged_event";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR = "arcontroller_dictionary_key_ardrone3_mediarecordevent_pictureeventchanged_error";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE = "arcontroller_dictionary_key_ardrone3_mediarecordstate_picturestatechangedv2_state";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR = "arcontroller_dictionary_key_ardrone3_mediarecordstate_picturestatechangedv2_error";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE = "arcontroller_dictionary_key_ardrone3_mediarecordstate_videostatechangedv2_state";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR = "arcontroller_dictionary_key_ardrone3_mediarecordstate_videostatechangedv2_error";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION_TILT = "arcontroller_dictionary_key_ardrone3_camerastate_orientation_tilt";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION_PAN = "arcontroller_dictionary_key_ardrone3_camerastate_orientation_pan";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION_TILT = "arcontroller_dictionary_key_ardrone3_camerastate_defaultcameraorientation_tilt";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION_PAN = "arcontroller_dictionary_key_ardrone3_camerastate_defaultcameraorientation_pan";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_FOV = "arcontroller_dictionary_key_ardrone3_camerasettingsstate_camerasettingschanged_fov";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_PANMAX = "arcontroller_dictionary_key_ardrone3_camerasettingsstate_camerasettingschanged_panmax";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_PANMIN = "arcontroller_dictionary_key_ardrone3_camerasettingsstate_camerasettingschanged_panmin";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_TILTMAX = "arcontroller_dictionary_key_ardrone3_camerasettingsstate_camerasettingschanged_tiltmax";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_TILTMIN = "arcontroller_dictionary_key_ardrone3_camerasettingsstate_camerasettingschanged_tiltmin";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_LATITUDE = "arcontroller_dictionary_key_ardrone3_gpssettingsstate_homechanged_latitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_LONGITUDE = "arcontroller_dictionary_key_ardrone3_gpssettingsstate_homechanged_longitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_ALTITUDE = "arcontroller_dictionary_key_ardrone3_gpssettingsstate_homechanged_altitude";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_GPSFIXSTATECHANGED_FIXED = "arcontroller_dictionary_key_ardrone3_gpssettingsstate_gpsfixstatechanged_fixed";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_RETURNHOMEDELAYCHANGED_DELAY = "arcontroller_dictionary_key_ardrone3_gpssettingsstate_returnhomedelaychanged_delay";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSTATE_NUMBEROFSATELLITECHANGED_NUMBEROFSATELLITE = "arcontroller_dictionary_key_ardrone3_gpsstate_numberofsatellitechanged_numberofsatellite";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_CURRENT = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_maxaltitudechanged_current";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_MIN = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_maxaltitudechanged_min";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_MAX = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_maxaltitudechanged_max";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED_CURRENT = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_maxdistancechanged_current";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED_MIN = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_maxdistancechanged_min";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED_MAX = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_maxdistancechanged_max";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_NOFLYOVERMAXDISTANCECHANGED_SHOULDNOTFLYOVER = "arcontroller_dictionary_key_ardrone3_pilotingsettingsstate_noflyovermaxdistancechanged_shouldnotflyover";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED_CURRENT = "arcontroller_dictionary_key_ardrone3_speedsettingsstate_maxverticalspeedchanged_current";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED_MIN = "arcontroller_dictionary_key_ardrone3_speedsettingsstate_maxverticalspeedchanged_min";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED_MAX = "arcontroller_dictionary_key_ardrone3_speedsettingsstate_maxverticalspeedchanged_max";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED_CURRENT = "arcontroller_dictionary_key_ardrone3_speedsettingsstate_maxrotationspeedchanged_current";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED_MIN = "arcontroller_dictionary_key_ardrone3_speedsettingsstate_maxrotationspeedchanged_min";
    public static final String ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED_MAX = "arcontroller_dictionary_key_ardrone3_speedsettingsstate_maxrotationspeedchanged_max";

    /**
     * Every command below only calls the controller's send with the method's own name and its
     * arguments boxed, so a test finds it in sentCommands; for example
     * sendCameraOrientation((byte) -10, (byte) 0) is recorded with the Bytes -10 and 0 and prints
     * as sendCameraOrientation(-10, 0). The SDK sends these to the drone instead.
     */
    private final ARDeviceController mDeviceController;

    ARFeatureARDrone3(ARDeviceController deviceController) {
        mDeviceController = deviceController;
    }

    /**
     * No flying-state event follows here, unlike a real drone taking off; a test must deliver one
     * through deliverCommand.
     */
    public ARCONTROLLER_ERROR_ENUM sendPilotingTakeOff() {
        return mDeviceController.send("sendPilotingTakeOff");
    }

    public ARCONTROLLER_ERROR_ENUM sendPilotingLanding() {
        return mDeviceController.send("sendPilotingLanding");
    }

    /**
     * The SDK keeps the PCMD values and sends them to the drone periodically; here each set call
     * adds one more command to sentCommands, even when the value is unchanged.
     */
    public ARCONTROLLER_ERROR_ENUM setPilotingPCMDFlag(byte flag) {
        return mDeviceController.send("setPilotingPCMDFlag", flag);
    }

    public ARCONTROLLER_ERROR_ENUM setPilotingPCMDRoll(byte roll) {
        return mDeviceController.send("setPilotingPCMDRoll", roll);
    }

    public ARCONTROLLER_ERROR_ENUM setPilotingPCMDPitch(byte pitch) {
        return mDeviceController.send("setPilotingPCMDPitch", pitch);
    }

    public ARCONTROLLER_ERROR_ENUM setPilotingPCMDYaw(byte yaw) {
        return mDeviceController.send("setPilotingPCMDYaw", yaw);
    }

    public ARCONTROLLER_ERROR_ENUM setPilotingPCMDGaz(byte gaz) {
        return mDeviceController.send("setPilotingPCMDGaz", gaz);
    }

    /**
     * The floats are kept as boxed Floats, so 1.5f prints as 1.5 in the command text; no MOVEBYEND
     * event follows, as the drone would send after a real move.
     */
    public ARCONTROLLER_ERROR_ENUM sendPilotingMoveBy(float dX, float dY, float dZ, float dPsi) {
        return mDeviceController.send("sendPilotingMoveBy", dX, dY, dZ, dPsi);
    }

    public ARCONTROLLER_ERROR_ENUM sendPilotingNavigateHome(byte start) {
        return mDeviceController.send("sendPilotingNavigateHome", start);
    }

    public ARCONTROLLER_ERROR_ENUM sendMediaRecordPictureV2() {
        return mDeviceController.send("sendMediaRecordPictureV2");
    }

    /**
     * The enum constant itself is kept, so the command text shows its name.
     */
    public ARCONTROLLER_ERROR_ENUM sendMediaRecordVideoV2(ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM record) {
        return mDeviceController.send("sendMediaRecordVideoV2", record);
    }

    public ARCONTROLLER_ERROR_ENUM sendPictureSettingsVideoAutorecordSelection(byte enabled, byte massStorageId) {
        return mDeviceController.send("sendPictureSettingsVideoAutorecordSelection", enabled, massStorageId);
    }

    public ARCONTROLLER_ERROR_ENUM sendCameraOrientation(byte tilt, byte pan) {
        return mDeviceController.send("sendCameraOrientation", tilt, pan);
    }

    public ARCONTROLLER_ERROR_ENUM sendGPSSettingsResetHome() {
        return mDeviceController.send("sendGPSSettingsResetHome");
    }

    /**
     * The delay is kept as a boxed Short, so a test comparing args must use a Short, not an
     * Integer.
     */
    public ARCONTROLLER_ERROR_ENUM sendGPSSettingsReturnHomeDelay(short delay) {
        return mDeviceController.send("sendGPSSettingsReturnHomeDelay", delay);
    }

    public ARCONTROLLER_ERROR_ENUM sendPilotingSettingsMaxAltitude(float current) {
        return mDeviceController.send("sendPilotingSettingsMaxAltitude", current);
    }

    public ARCONTROLLER_ERROR_ENUM sendPilotingSettingsMaxDistance(float value) {
        return mDeviceController.send("sendPilotingSettingsMaxDistance", value);
    }

    public ARCONTROLLER_ERROR_ENUM sendPilotingSettingsNoFlyOverMaxDistance(byte shouldNotFlyOver) {
        return mDeviceController.send("sendPilotingSettingsNoFlyOverMaxDistance", shouldNotFlyOver);
    }

    public ARCONTROLLER_ERROR_ENUM sendSpeedSettingsMaxVerticalSpeed(float current) {
        return mDeviceController.send("sendSpeedSettingsMaxVerticalSpeed", current);
    }

    public ARCONTROLLER_ERROR_ENUM sendSpeedSettingsMaxRotationSpeed(float current) {
        return mDeviceController.send("sendSpeedSettingsMaxRotationSpeed", current);
    }
}
