/*
 * Classifies input events by their source bits and reads joystick axes with the device's dead zone
 * applied.
 */
package xyz.alvotia.vorona.utils;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

public class GamepadUtils {

    public static boolean isGamepadEvent(InputEvent e) {
        int eventSource = e.getSource();
        // The masked equality demands every bit of the source class, not just an overlap; an event
        // counts if it comes from either a gamepad or a joystick source.
        return (eventSource & InputDevice.SOURCE_GAMEPAD)
                == InputDevice.SOURCE_GAMEPAD
                || (eventSource & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK;
    }

    public static boolean isDpadEvent(InputEvent e) {
        return (e.getSource() & InputDevice.SOURCE_DPAD)
                == InputDevice.SOURCE_DPAD;
    }

    /** Returns the axis value, or 0 if it lies within the flat region of the axis */
    public static float getCenteredAxis(MotionEvent event, InputDevice device,
                                  int axis, int historyPos) {
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        // With no range for this axis on the event's source, or a value within ±flat, the result
        // is 0; for example, flat 0.1 turns 0.05 into 0 and keeps -0.3.
        if (range != null) {
            float flat = range.getFlat();
            // A negative historyPos reads the current sample; otherwise it indexes the batched
            // history.
            float value = historyPos < 0 ? event.getAxisValue(axis):
                    event.getHistoricalAxisValue(axis, historyPos);
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

}
