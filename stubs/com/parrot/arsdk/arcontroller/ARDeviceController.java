// Stand-in for the Parrot ARSDK's ARDeviceController: starts and stops, keeps every command sent
// through its features, and hands the device's events (which a test delivers) to its listeners.
package com.parrot.arsdk.arcontroller;

import com.parrot.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ARDeviceController {

    /** Test-facing: the device controller made last. */
    public static ARDeviceController lastInstance;

    /** Test-facing: every command sent through the features, in order. */
    public final List<Command> sentCommands = Collections.synchronizedList(new ArrayList<Command>());

    private final List<ARDeviceControllerListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<ARDeviceControllerStreamListener> mStreamListeners = new CopyOnWriteArrayList<>();
    private final ARFeatureARDrone3 mFeatureARDrone3 = new ARFeatureARDrone3(this);
    private final ARFeatureCommon mFeatureCommon = new ARFeatureCommon(this);
    private ARCONTROLLER_DEVICE_STATE_ENUM mState = ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPED;

    /**
     * The device is ignored and nothing is thrown here, whereas the SDK builds a native controller
     * from it; this only records itself as lastInstance.
     */
    public ARDeviceController(ARDiscoveryDevice device) throws ARControllerException {
        lastInstance = this;
    }

    public ARCONTROLLER_ERROR_ENUM addListener(ARDeviceControllerListener listener) {
        mListeners.add(listener);
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    public ARCONTROLLER_ERROR_ENUM addStreamListener(ARDeviceControllerStreamListener listener) {
        mStreamListeners.add(listener);
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    public ARFeatureARDrone3 getFeatureARDrone3() {
        return mFeatureARDrone3;
    }

    public ARFeatureCommon getFeatureCommon() {
        return mFeatureCommon;
    }

    /**
     * Listeners hear STARTING then RUNNING synchronously on the caller's thread before this
     * returns; the SDK connects in the background and reports state changes later from its own
     * threads.
     */
    public ARCONTROLLER_ERROR_ENUM start() {
        if (mState != ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPED) {
            return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_ERROR_STATE;
        }
        deliverState(ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STARTING);
        deliverState(ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_RUNNING);
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    /**
     * Likewise STOPPING then STOPPED are delivered before returning, not later from the SDK's
     * threads.
     */
    public ARCONTROLLER_ERROR_ENUM stop() {
        if (mState == ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPED) {
            return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_ERROR_STATE;
        }
        deliverState(ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPING);
        deliverState(ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPED);
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    /** Test-facing: the controller's state becomes state (e.g. STOPPED for a lost connection), told to the listeners. */
    public void deliverState(ARCONTROLLER_DEVICE_STATE_ENUM state) {
        mState = state;
        for (ARDeviceControllerListener listener : mListeners) {
            listener.onStateChanged(this, state, ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK);
        }
    }

    /** Test-facing: the extension (a SkyController's drone) reaches state, told to the listeners. */
    public void deliverExtensionState(ARCONTROLLER_DEVICE_STATE_ENUM state, ARDISCOVERY_PRODUCT_ENUM product, String name) {
        for (ARDeviceControllerListener listener : mListeners) {
            listener.onExtensionStateChanged(this, state, product, name, ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK);
        }
    }

    /** Test-facing: the device sends the event key with its element dictionary. */
    public void deliverCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM key, ARControllerDictionary elementDictionary) {
        for (ARDeviceControllerListener listener : mListeners) {
            listener.onCommandReceived(this, key, elementDictionary);
        }
    }

    /** Test-facing: the device sends a single event: key, then argument keys and values in turn. */
    public void deliverCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM key, Object... argumentKeysAndValues) {
        ARControllerArgumentDictionary<Object> args = new ARControllerArgumentDictionary<>();
        for (int i = 0; i < argumentKeysAndValues.length; i += 2) {
            args.put((String) argumentKeysAndValues[i], argumentKeysAndValues[i + 1]);
        }
        ARControllerDictionary elementDictionary = new ARControllerDictionary();
        elementDictionary.put(ARControllerDictionary.ARCONTROLLER_DICTIONARY_SINGLE_KEY, args);
        deliverCommand(key, elementDictionary);
    }

    /** Test-facing: the video stream gives its codec to the stream listeners. */
    public void deliverCodec(ARControllerCodec codec) {
        for (ARDeviceControllerStreamListener listener : mStreamListeners) {
            listener.configureDecoder(this, codec);
        }
    }

    /** Test-facing: the video stream gives a frame to the stream listeners. */
    public void deliverFrame(ARFrame frame) {
        for (ARDeviceControllerStreamListener listener : mStreamListeners) {
            listener.onFrameReceived(this, frame);
        }
    }

    /**
     * Commands only land in sentCommands and always report ARCONTROLLER_OK; nothing is sent to a
     * device, so no reply events follow unless a test delivers them.
     */
    ARCONTROLLER_ERROR_ENUM send(String name, Object... args) {
        sentCommands.add(new Command(name, args));
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    /** A command sent: its feature method's name and arguments; toString gives "name(arg, ...)". */
    public static class Command {
        public final String name;
        public final List<Object> args;

        Command(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            String list = args.toString();
            return name + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }
}
