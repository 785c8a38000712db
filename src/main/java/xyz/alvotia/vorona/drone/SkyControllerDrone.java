/*
 * Tracks a drone reached through a SkyController and relays its events to listeners. The
 * controller's connection state, battery and GPS position are copied into a DeviceState, and then
 * each Listener is told. The drone's own connection arrives as the extension state, and its
 * battery arrives through the common battery command. onCommand lets the base class handle each
 * key first, so base-class fields such as mBatteryPercentage are current before listeners hear of
 * them.
 */
package xyz.alvotia.vorona.drone;

import android.content.Context;

import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_ERROR_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerArgumentDictionary;
import com.parrot.arsdk.arcontroller.ARControllerDictionary;
import com.parrot.arsdk.arcontroller.ARDeviceController;
import com.parrot.arsdk.arcontroller.ARFeatureSkyController;
import com.parrot.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

/**
 * A drone flown through a SkyController. The SkyController is the device controller: its own
 * events (connection, battery, position) and the drone's, forwarded through it, reach this class;
 * the drone's connection is the controller's extension state.
 */
public class SkyControllerDrone extends Drone<SkyControllerDrone.Listener> {

    /**
     * The callbacks are split between the two devices: the SkyController ones carry the
     * controller's own state, while onDroneBatteryChargeChanged reports the drone's battery
     * relayed through the controller.
     */
    public interface Listener extends Drone.Listener {
        void onSkyControllerConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state);

        void onSkyControllerBatteryChargeChanged(int batteryPercentage);

        void onDroneBatteryChargeChanged(int batteryPercentage);

        void onDevicePositionChanged(double latitude, double longitude, double altitude);
    }

    /**
     * Holds the controller's last known connection state, battery and position. getDeviceState
     * returns this same object, so callers holding it see later updates through that reference.
     */
    private final DeviceState mDeviceState = new DeviceState();

    public SkyControllerDrone(Context context, ARDiscoveryDeviceService service) {
        super(context, service);
        // Seeds the state from mState as the base constructor left it, so getDeviceState has a
        // value before the first connection change.
        mDeviceState.state = mState;
    }

    public boolean isSkyControllerRunningState() {
        return mState == ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_RUNNING;
    }

    public DeviceState getDeviceState() {
        return mDeviceState;
    }

    public int getDroneBatteryPercentage() {
        return mBatteryPercentage;
    }

    public DronePosition getDronePosition() {
        return mPosition;
    }

    @Override
    protected void onConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {
        // Updated before listeners run, so a listener that reads getDeviceState sees the new
        // state.
        mDeviceState.state = state;
        for (Listener listener : mListeners) {
            listener.onSkyControllerConnectionChanged(state);
        }
    }

    @Override
    public void onExtensionStateChanged(ARDeviceController deviceController, final ARCONTROLLER_DEVICE_STATE_ENUM newState,
            ARDISCOVERY_PRODUCT_ENUM product, String name, ARCONTROLLER_ERROR_ENUM error) {
        // Posted to mHandler rather than called in place, so listeners get the drone's connection
        // change on that handler's thread. newState is final so the runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDroneConnectionChanged(newState);
                }
            }
        });
    }

    @Override
    protected void onCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM key, ARControllerDictionary elementDictionary) {
        // The base class handles the key first; the common battery case below depends on this,
        // because it reads mBatteryPercentage without setting it.
        super.onCommand(key, elementDictionary);
        // Only the SkyController cases below read these arguments.
        ARControllerArgumentDictionary<Object> args =
                elementDictionary.get(ARControllerDictionary.ARCONTROLLER_DICTIONARY_SINGLE_KEY);
        switch (key) {
            case ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED:
                for (Listener listener : mListeners) {
                    listener.onDroneBatteryChargeChanged(mBatteryPercentage);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_BATTERYCHANGED:
                mDeviceState.batteryPercentage = intArg(args,
                        ARFeatureSkyController.ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_BATTERYCHANGED_PERCENT);
                for (Listener listener : mListeners) {
                    listener.onSkyControllerBatteryChargeChanged(mDeviceState.batteryPercentage);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED:
                // All three coordinates are stored before listeners are called with them, and they
                // stay readable afterwards through getDeviceState.
                mDeviceState.latitude = doubleArg(args, ARFeatureSkyController.ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED_LATITUDE);
                mDeviceState.longitude = doubleArg(args, ARFeatureSkyController.ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED_LONGITUDE);
                mDeviceState.altitude = doubleArg(args, ARFeatureSkyController.ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED_ALTITUDE);
                for (Listener listener : mListeners) {
                    listener.onDevicePositionChanged(mDeviceState.latitude, mDeviceState.longitude, mDeviceState.altitude);
                }
                break;

            default:
                break;
        }
    }
}
