/*
 * Adds direct piloting to the shared drone base: take-off, landing, the axis values of the
 * piloting command, stopping a return home, and stepwise camera moves clamped to the reported
 * limits. Every command goes through the base's ARDrone3 feature and does nothing while there is
 * no controller. Events come in through the base's onCommand on the main thread. This class lets
 * the base store its state first, then tells its own listeners of battery, picture, GPS fix,
 * flight plan, Mavlink and mass storage changes, often using the fields the base has just filled.
 */
package xyz.alvotia.vorona.drone;

import android.content.Context;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerArgumentDictionary;
import com.parrot.arsdk.arcontroller.ARControllerDictionary;
import com.parrot.arsdk.arcontroller.ARFeatureARDrone3;
import com.parrot.arsdk.arcontroller.ARFeatureCommon;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

/**
 * A Bebop (or Bebop 2) flown directly: piloting, camera moves and the drone's events.
 */
public class BebopDrone extends Drone<BebopDrone.Listener> {

    /**
     * Extends the shared listener with the events that only this directly flown drone passes on.
     */
    public interface Listener extends Drone.Listener {
        void onBatteryChargeChanged(int batteryPercentage);

        void onPictureStateChanged(ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM state,
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM error);

        void onGpsFixChanged(boolean fixed);

        void onFlightPlanComponentStateChanged();

        void onMavlinkFilePlayingStateChanged(String filepath,
                ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM state);

        void onMavlinkPlayErrorStateChanged(String filepath,
                ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR_ENUM err);

        void onMassStorageStateListChanged();
    }

    /** Degrees the camera turns for one move of the camera pad or the gamepad hat. */
    private static final int CAMERA_STEP = 5;

    public BebopDrone(Context context, ARDiscoveryDeviceService service) {
        super(context, service);
    }

    /**
     * mState is written on the controller's thread as soon as it changes, so this can turn true
     * before listeners hear of the connection.
     */
    public boolean isRunningState() {
        return mState == ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_RUNNING;
    }

    /**
     * The last flying state the drone reported; it is LANDED until the first report.
     */
    public ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM getFlyingState() {
        return mFlyingState;
    }

    /**
     * Returns the live position object, not a copy: the base keeps updating its fields on the main
     * thread.
     */
    public DronePosition getPosition() {
        return mPosition;
    }

    public void takeOff() {
        if (ardrone3() != null) {
            ardrone3().sendPilotingTakeOff();
        }
    }

    public void land() {
        if (ardrone3() != null) {
            ardrone3().sendPilotingLanding();
        }
    }

    /**
     * Each axis setter writes one byte value of the feature's piloting command; none of them do
     * anything without a controller.
     */
    public void setRoll(byte roll) {
        if (ardrone3() != null) {
            ardrone3().setPilotingPCMDRoll(roll);
        }
    }

    public void setPitch(byte pitch) {
        if (ardrone3() != null) {
            ardrone3().setPilotingPCMDPitch(pitch);
        }
    }

    public void setYaw(byte yaw) {
        if (ardrone3() != null) {
            ardrone3().setPilotingPCMDYaw(yaw);
        }
    }

    public void setGaz(byte gaz) {
        if (ardrone3() != null) {
            ardrone3().setPilotingPCMDGaz(gaz);
        }
    }

    public void setFlag(byte flag) {
        if (ardrone3() != null) {
            ardrone3().setPilotingPCMDFlag(flag);
        }
    }

    /**
     * Sends 0 to the same command that startNavigateHome in the base sends 1 to.
     */
    public void stopNavigateHome() {
        if (ardrone3() != null) {
            ardrone3().sendPilotingNavigateHome((byte) 0);
        }
    }

    /**
     * One step from the camera's orientation in the direction of x (pan) and y (tilt, up positive),
     * within the camera's limits.
     */
    public void moveCamera(float x, float y) {
        // Only the sign of each axis counts. With tilt 10, y 0.3 and tiltMax 17, the new tilt is
        // 15; from 15 it would be 20, clamped to 17. An x of 0 leaves pan unchanged.
        int tilt = (int) (mCameraSettings.tilt + CAMERA_STEP * Math.signum(y));
        int pan = (int) (mCameraSettings.pan + CAMERA_STEP * Math.signum(x));
        // Tilt goes first, then pan, as sendCameraOrientation expects. The step starts from the
        // last reported orientation, so two moves made before a new report both aim at the same
        // target.
        sendCameraOrientation((byte) Math.max(mCameraSettings.tiltMin, Math.min(mCameraSettings.tiltMax, tilt)),
                (byte) Math.max(mCameraSettings.panMin, Math.min(mCameraSettings.panMax, pan)));
    }

    public void moveCameraLeft() {
        moveCamera(-1, 0);
    }

    public void moveCameraRight() {
        moveCamera(1, 0);
    }

    public void moveCameraUp() {
        moveCamera(0, 1);
    }

    public void moveCameraDown() {
        moveCamera(0, -1);
    }

    @Override
    protected void onConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {
        // Runs on the main thread, posted by the base after it has stored the new state.
        for (Listener listener : mListeners) {
            listener.onDroneConnectionChanged(state);
        }
    }

    @Override
    protected void onCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM key, ARControllerDictionary elementDictionary) {
        // The base must run first: it stores the battery level, GPS fix, Mavlink file path and
        // flight-plan components that the cases below pass on.
        super.onCommand(key, elementDictionary);
        // Single-value events keep their arguments under the single key; the picture state and
        // Mavlink error are read from here, because they are not stored.
        ARControllerArgumentDictionary<Object> args =
                elementDictionary.get(ARControllerDictionary.ARCONTROLLER_DICTIONARY_SINGLE_KEY);
        switch (key) {
            case ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED:
                for (Listener listener : mListeners) {
                    listener.onBatteryChargeChanged(mBatteryPercentage);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2:
                for (Listener listener : mListeners) {
                    listener.onPictureStateChanged(
                            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.getFromValue(
                                    intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE)),
                            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM.getFromValue(
                                    intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR)));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_GPSFIXSTATECHANGED:
                for (Listener listener : mListeners) {
                    // mPosition.fixed was set by the base from this same event just before.
                    listener.onGpsFixChanged(mPosition.fixed);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED:
                // Listeners get no arguments; they read the components the base has just stored
                // through getFlightPlanState.
                for (Listener listener : mListeners) {
                    listener.onFlightPlanComponentStateChanged();
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED:
                for (Listener listener : mListeners) {
                    // The base stored both the path and the state from this same event just
                    // before.
                    listener.onMavlinkFilePlayingStateChanged(mMavlinkFilePath, mFlightPlanState.state);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED:
                // The error names no file: it is the one last reported playing.
                for (Listener listener : mListeners) {
                    listener.onMavlinkPlayErrorStateChanged(mMavlinkFilePath,
                            ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR_ENUM.getFromValue(
                                    intArg(args, ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR)));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_MASSSTORAGESTATELISTCHANGED:
                for (Listener listener : mListeners) {
                    listener.onMassStorageStateListChanged();
                }
                break;

            default:
                break;
        }
    }
}
