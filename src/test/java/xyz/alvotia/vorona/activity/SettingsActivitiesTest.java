/*
 * Exercises the map and gamepad preference screens against the application's default
 * SharedPreferences and its GlobalState accessors. Each test stores its activity in the shared
 * field that summary and click read, so the activity must be set up before those helpers are used.
 * click calls a preference's click listener directly and returns the dialog it opened. key and
 * motion build synthetic input with a chosen source, so the capture dialogs can be shown both
 * accepting and ignoring input.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.alvotia.vorona.globals.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivitiesTest {
    private GlobalState app;
    private SharedPreferences prefs;
    private PreferenceActivity activity;

    @Before
    public void setUp() {
        app = (GlobalState) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text "null", so an empty summary and a
        // missing one stay distinguishable.
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    private Dialog click(String key) {
        Preference p = activity.findPreference(key);
        // Calls the listener directly; a preference without a click listener would make this line
        // throw, so only keys that have one can be clicked.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return ShadowDialog.getLatestDialog();
    }

    private MotionEvent motion(int source, InputDevice device, float y) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_Y, y);
        // A one-pointer ACTION_MOVE carrying only AXIS_Y, tagged with the device id and the given
        // source; the source is what separates joystick input from mouse input in the tests.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, device.getId(), 0, source, 0);
        // Attaches the InputDevice itself, so getDevice on the event yields the pad with its Y
        // range from -1 to 1.
        shadowOf(e).setDevice(device);
        return e;
    }

    private String title(Dialog d) {
        // Reads the appcompat alert title view, so it only works for dialogs built on the support
        // AlertDialog layout.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    // Robolectric names key codes by their number
    private String name(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    private KeyEvent key(int code, int source) {
        // A single key press (ACTION_DOWN, repeat 0) with the given source; the source decides
        // whether the capture dialog treats it as gamepad input.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, source);
    }

    @Test
    public void mapSetupSummariesShowAndFollowSettings() {
        // An empty declination is expected to show as automatic detection; later "4.5" is shown
        // with a degree sign.
        prefs.edit().putString("map.snapshot.iterations.north", "3").putString("map.snapshot.iterations.east", "2")
                .putString("map.snapshot.declination", "").commit();
        activity = Robolectric.setupActivity(MapSetupActivity.class);
        assertEquals("3", summary("map.snapshot.iterations.north"));
        assertEquals("2", summary("map.snapshot.iterations.east"));
        assertEquals("automatic detection", summary("map.snapshot.declination"));
        prefs.edit().putString("map.snapshot.iterations.north", "5").putString("map.snapshot.iterations.east", "4")
                .putString("map.snapshot.declination", "4.5").commit();
        // Summaries follow preferences committed while the screen is open, once the posted work
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", summary("map.snapshot.iterations.north"));
        assertEquals("4", summary("map.snapshot.iterations.east"));
        assertEquals("4.5°", summary("map.snapshot.declination"));
    }

    @Test
    public void gamepadSummariesNameKeysAndAxes() {
        activity = Robolectric.setupActivity(GamepadSetupActivity.class);
        assertEquals("AXIS_Z", summary(GlobalState.CONTROLS_GAMEPAD_ROLL));
        assertEquals("AXIS_HAT_Y", summary(GlobalState.CONTROLS_GAMEPAD_CAMERA_Y));
        assertEquals(name(KeyEvent.KEYCODE_BUTTON_START), summary(GlobalState.CONTROLS_GAMEPAD_TAKEOFF));
        assertEquals(name(KeyEvent.KEYCODE_MENU), summary(GlobalState.CONTROLS_GAMEPAD_MENU));
        // The reset entry has an empty summary rather than none, which summary would show as
        // "null".
        assertEquals("", summary("reset"));
    }

    @Test
    public void gamepadButtonIsCapturedOtherInputIsNot() {
        activity = Robolectric.setupActivity(GamepadSetupActivity.class);
        Dialog dialog = click(GlobalState.CONTROLS_GAMEPAD_TAKEOFF);
        assertTrue(dialog instanceof GamepadSetupDialog);
        assertEquals("Press gamepad button...", title(dialog));
        // A keyboard key is ignored: the dialog stays open and takeoff keeps its default START
        // button.
        dialog.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        assertTrue(dialog.isShowing());
        assertEquals(KeyEvent.KEYCODE_BUTTON_START, app.getHudTakeoff());
        dialog.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, app.getHudTakeoff());
        assertEquals(name(KeyEvent.KEYCODE_BUTTON_A), summary(GlobalState.CONTROLS_GAMEPAD_TAKEOFF));
        // The captured key's name appears in the summary and in a toast.
        assertEquals(name(KeyEvent.KEYCODE_BUTTON_A), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gamepadAxisAtFullDeflectionIsCapturedOtherMotionIsNot() {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
        activity = Robolectric.setupActivity(GamepadSetupActivity.class);
        Dialog dialog = click(GlobalState.CONTROLS_GAMEPAD_ROLL);
        assertEquals("Move gamepad axis...", title(dialog));
        // Motion from a mouse source is not consumed, and a gamepad key is ignored by the axis
        // dialog.
        assertFalse(dialog.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_MOUSE, pad, 1)));
        dialog.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        // A half deflection on Y (0.5) is not captured, so roll keeps its default Z axis; -1, the
        // bottom of the pad's range, is captured.
        dialog.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK, pad, 0.5f));
        assertTrue(dialog.isShowing());
        assertEquals(MotionEvent.AXIS_Z, app.getHudRollAxis());
        dialog.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK, pad, -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(MotionEvent.AXIS_Y, app.getHudRollAxis());
        assertEquals("AXIS_Y", summary(GlobalState.CONTROLS_GAMEPAD_ROLL));
    }

    @Test
    public void resetAsksThenRestoresDefaults() {
        app.setHudControl(GlobalState.CONTROLS_GAMEPAD_TAKEOFF, KeyEvent.KEYCODE_BUTTON_A);
        app.setHudControl(GlobalState.CONTROLS_GAMEPAD_MENU, KeyEvent.KEYCODE_BUTTON_B);
        activity = Robolectric.setupActivity(GamepadSetupActivity.class);
        Dialog dialog = click("reset");
        // Defaults are restored only after the positive button; until then the customised takeoff
        // button stays.
        assertEquals("Are you sure?", title(dialog));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, app.getHudTakeoff());
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyEvent.KEYCODE_BUTTON_START, app.getHudTakeoff());
        assertEquals(KeyEvent.KEYCODE_MENU, app.getHudMenu());
        assertEquals(name(KeyEvent.KEYCODE_BUTTON_START), summary(GlobalState.CONTROLS_GAMEPAD_TAKEOFF));
        assertEquals(name(KeyEvent.KEYCODE_MENU), summary(GlobalState.CONTROLS_GAMEPAD_MENU));
    }
}
