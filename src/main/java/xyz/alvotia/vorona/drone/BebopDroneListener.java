/*
 * Adapter for BebopDrone.Listener that gives an empty body to each drone callback it declares.
 * Subclasses extend it and override only the events they handle; every other callback is silently
 * ignored. Because the class is abstract, it is only ever used through such a subclass.
 */
package xyz.alvotia.vorona.drone;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerCodec;
import com.parrot.arsdk.arcontroller.ARFrame;

public abstract class BebopDroneListener implements BebopDrone.Listener {

    /**
     * Default ignores connection state changes; a subclass that must react to connect or
     * disconnect overrides this.
     */
    @Override
    public void onDroneConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) { }

    @Override
    public void onBatteryChargeChanged(int batteryPercentage) { }

    @Override
    public void onWifiSignalChargeChanged(short rssi) { }

    @Override
    public void onNumberOfSatelliteChanged(byte numberOfSatellite) { }

    @Override
    public void onPilotingStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state) { }

    /**
     * Both the event and its error value are discarded by default, so a failed picture is not
     * reported unless a subclass overrides this.
     */
    @Override
    public void onPictureTaken(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM  event,
                               ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM  error) { }

    @Override
    public void onPictureStateChanged(
            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM state,
            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM 	error) { }

    /**
     * The defaults ignore both the codec and the frames that follow it, so a subclass handling the
     * video stream must override configureDecoder and onFrameReceived together.
     */
    @Override
    public void configureDecoder(ARControllerCodec codec) { }

    @Override
    public void onFrameReceived(ARFrame frame) { }

    @Override
    public void onMatchingMediasFound(int nbMedias) { }

    @Override
    public void onDownloadProgressed(String mediaName, int progress) { }

    @Override
    public void onDownloadComplete(String mediaName) { }

    /**
     * Limits arrive here as floats, while CameraSettings stores them as bytes, so a subclass that
     * copies them into it has to narrow each value.
     */
    @Override
    public void onCameraSettingsChanged(float fov, float tiltMin,
            float tiltMax, float panMin, float panMax)
    { }

    @Override
    public void onCameraOrientationCenterChanged(float tilt, float pan) { }

    @Override
    public void onCameraOrientationChanged(float tilt, float pan) { }

    /**
     * Receives both the old and the new state, so an override can act on a transition without
     * keeping the previous state itself.
     */
    @Override
    public void onVideoStateChanged(
            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM oldState,
            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM newState,
            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM error)
    { }

    /**
     * The default drops position updates, so a subclass that fills DronePosition must override
     * this and the altitude, attitude and speed callbacks that follow.
     */
    @Override
    public void onGpsPositionChanged(
            double latitude, double longitude, double altitude) 
    { }

    @Override
    public void onAltitudeChanged(double altitude) 
    { }

    @Override
    public void onAttitudeChanged(double roll, double pitch, double yaw) 
    { }

    @Override
    public void onSpeedChanged(float speedX, float speedY, float speedZ) 
    { }

    @Override
    public void onNavigateHomeStateChanged(
            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM state,
            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM reason)
    { }

    @Override
    public void onHomeChanged(double latitude, double longitude, double altitude) 
    { }

    @Override
    public void onGpsFixChanged(boolean fixed)
    { }

    @Override
    public void onFlightPlanComponentStateChanged()
    { }

    /**
     * The file path comes with each state or error change, so an override can tell which flight
     * plan file the event refers to.
     */
    @Override
    public void onMavlinkFilePlayingStateChanged(String filepath,
            ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM state)
    { }

    @Override
    public void onMavlinkPlayErrorStateChanged(String filepath, 
            ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR_ENUM err)
    { }

    @Override
    public void onMassStorageStateListChanged()
    { }

    /**
     * Reports the move that was completed along with its error value; the default ignores both.
     */
    @Override
    public void onMoveByEnd(float dX, float dY, float dZ, float dPsi,
            ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM err)
    { }

}
