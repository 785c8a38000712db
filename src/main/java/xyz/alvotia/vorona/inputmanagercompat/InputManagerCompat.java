/*
 * Wraps the platform InputManager behind its own listener interface. Factory looks up the input
 * service from a Context. registerInputDeviceListener wraps the caller's listener in a platform
 * listener and keeps that wrapper in mListener, so unregisterInputDeviceListener can later hand
 * the same object back to the platform.
 */
package xyz.alvotia.vorona.inputmanagercompat;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * Input device notifications over the platform's InputManager.
 */
public class InputManagerCompat {

    public interface InputDeviceListener {
        void onInputDeviceAdded(int deviceId);
        void onInputDeviceChanged(int deviceId);
        void onInputDeviceRemoved(int deviceId);
    }

    public static class Factory {
        public static InputManagerCompat getInputManager(Context context) {
            // This is the only way to build an instance, since the constructor is private.
            return new InputManagerCompat((InputManager) context.getSystemService(Context.INPUT_SERVICE));
        }
    }

    private final InputManager mInputManager;
    /**
     * Replaced on each registration and never cleared, so it always refers to the wrapper from the
     * latest registerInputDeviceListener call.
     */
    private InputManager.InputDeviceListener mListener;

    private InputManagerCompat(InputManager inputManager) {
        mInputManager = inputManager;
    }

    /**
     * A null handler delivers the calls on the calling thread's looper.
     */
    public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler) {
        // The wrapper is stored in mListener before the platform receives it; each of its
        // callbacks forwards the device id unchanged.
        mInputManager.registerInputDeviceListener(mListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                listener.onInputDeviceAdded(deviceId);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
                listener.onInputDeviceChanged(deviceId);
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                listener.onInputDeviceRemoved(deviceId);
            }
        }, handler);
    }

    /**
     * Unregisters the listener last given to registerInputDeviceListener.
     */
    public void unregisterInputDeviceListener() {
        mInputManager.unregisterInputDeviceListener(mListener);
    }

    /**
     * The platform reports device changes itself, so motion events need no polling here.
     */
    public void onGenericMotionEvent(MotionEvent event) {
    }
}
