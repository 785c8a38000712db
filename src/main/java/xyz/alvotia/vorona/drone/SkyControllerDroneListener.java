/*
 * Adapter that gives an empty body to every callback of SkyControllerDrone.Listener, so a subclass
 * overrides only the events it cares about. The class is abstract and cannot be instantiated
 * directly, even though it declares no abstract method of its own. Connection, battery, telemetry,
 * camera, video, media download and decoder events all arrive here and are dropped unless
 * overridden.
 */
package xyz.alvotia.vorona.drone;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerCodec;
import com.parrot.arsdk.arcontroller.ARFrame;

public abstract class SkyControllerDroneListener implements SkyControllerDrone.Listener {

    /**
     * Every override in this class has an empty body. An event that is not overridden is silently
     * discarded rather than raising an error, so a subclass that misses one gets no warning.
     */
    @Override
    public void onSkyControllerConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {

    }

    @Override
    public void onDroneConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {

    }

    @Override
    public void onSkyControllerBatteryChargeChanged(int batteryPercentage) {

    }

    @Override
    public void onDroneBatteryChargeChanged(int batteryPercentage) {

    }


    /**
     * The piloting, signal, satellite, position, attitude, altitude and speed callbacks below all
     * discard their arguments. A subclass must override each one whose values it needs to show or
     * store.
     */
    @Override
    public void onPilotingStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state) {

    }

    @Override
    public void onWifiSignalChargeChanged(short rssi) {
    }

    @Override
    public void onNumberOfSatelliteChanged(byte numberOfSatellite) {
    }

    @Override
    public void onDevicePositionChanged(double latitude, double longitude, double altitude) {
    }

    @Override
    public void onGpsPositionChanged(double latitude, double longitude, double altitude) {

    }

    @Override
    public void onAttitudeChanged(double roll, double pitch, double yaw) {

    }

    @Override
    public void onAltitudeChanged(double altitude) {

    }

    @Override
    public void onSpeedChanged(float speedX, float speedY, float speedZ) {

    }

    @Override
    public void onNavigateHomeStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM state, ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM reason) {

    }

    @Override
    public void onHomeChanged(double latitude, double longitude, double altitude) {

    }

    /**
     * Ignores both the travelled offsets and the error value, so code that depends on the move
     * result must override this.
     */
    @Override
    public void onMoveByEnd(float dX, float dY, float dZ, float dPsi, ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM error) {

    }

    @Override
    public void onPictureTaken(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event, ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {
    }

    @Override
    public void onCameraSettingsChanged(float fov, float tiltMin, float tiltMax, float panMin, float panMax) {

    }

    @Override
    public void onCameraOrientationChanged(float tilt, float pan) {

    }

    @Override
    public void onCameraOrientationCenterChanged(float tilt, float pan) {

    }

    /**
     * Receives both the previous and the new video state together with an error value; the default
     * ignores all three.
     */
    @Override
    public void onVideoStateChanged(ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM oldState, ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM newState, ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM error) {
    }


    /**
     * The default leaves the codec unused, and frames delivered later through onFrameReceived are
     * also discarded unless a subclass overrides both methods.
     */
    @Override
    public void configureDecoder(ARControllerCodec codec) {

    }

    @Override
    public void onFrameReceived(ARFrame frame) {

    }

    @Override
    public void onMatchingMediasFound(int nbMedias) {

    }

    /**
     * Download progress and completion go unreported unless a subclass overrides these callbacks.
     */
    @Override
    public void onDownloadProgressed(String mediaName, int progress) {

    }

    @Override
    public void onDownloadComplete(String mediaName) {

    }

}
