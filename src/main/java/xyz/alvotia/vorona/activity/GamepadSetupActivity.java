/*
 * Lets the user bind each gamepad preference on this screen to a key code or a motion axis, stored
 * through the application's GlobalState. Clicking an entry remembers it and opens a
 * GamepadSetupDialog, which forwards key and motion events back to handleKeyDown or
 * handleGenericMotionEvent. The first matching input is saved under that entry's key and closes
 * the dialog. While the activity is resumed, shared preference changes refresh the matching
 * summary. The reset entry instead asks for confirmation and then restores the default bindings.
 */
package xyz.alvotia.vorona.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.inputmanagercompat.InputManagerCompat;
import xyz.alvotia.vorona.utils.GamepadUtils;

public class GamepadSetupActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Key of the entry that restores defaults instead of capturing input; it shows an empty
     * summary.
     */
    private static final String KEY_RESET = "reset";

    GlobalState mGlobalState;
    private InputManagerCompat mInputManager;

    /**
     * Entry awaiting input; while it is null both handlers ignore events and return false.
     */
    private Preference mActivePreference;
    /**
     * Dialog that is currently capturing input; it is set to null once a binding has been saved.
     */
    private GamepadSetupDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_gamepad);

        mGlobalState = (GlobalState) getApplication();
        mInputManager = InputManagerCompat.Factory.getInputManager(this);

        // Add summaries and callbacks
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            updatePreference(preference);
            preference.setOnPreferenceClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The summary is rebuilt from GlobalState, not read from the passed SharedPreferences.
        updatePreference(findPreference(key));
    }

    /**
     * Updates the summary of the appropriate preference.
     */
    private void updatePreference(Preference preference) {
        preference.setSummary(getPreferenceValue(preference.getKey()));
    }

    /**
     * Returns a string representation of the key code or axis associated with the given
     * preference key.
     */
    private String getPreferenceValue(String key) {
        if (KEY_RESET.equals(key)) {
            return "";
        }
        int value = mGlobalState.getHudControl(key);
        // The same stored int is shown as an axis name or a key name depending on the key, e.g.
        // MotionEvent.AXIS_Z becomes "AXIS_Z" and KEYCODE_BUTTON_A becomes "KEYCODE_BUTTON_A".
        return isAxisPreference(key) ? MotionEvent.axisToString(value) :
                KeyEvent.keyCodeToString(value);
    }

    /**
     * Returns true if the given preference key is for a remappable axis.
     */
    private boolean isAxisPreference(String key) {
        // Only these six keys take axes; every other key is treated as a button binding.
        switch (key) {
            case "controls.gamepad.roll":
            case "controls.gamepad.pitch":
            case "controls.gamepad.yaw":
            case "controls.gamepad.gaz":
            case "controls.gamepad.camera-x":
            case "controls.gamepad.camera-y":
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_RESET.equals(preference.getKey())) {
            resetDefaults();
        } else {
            // Remembered so that the events forwarded from the dialog know which binding to write.
            mActivePreference = preference;
            String message = isAxisPreference(preference.getKey()) ?
                    "Move gamepad axis..." :
                    "Press gamepad button...";
            mDialog = new GamepadSetupDialog(this);
            mDialog.setTitle(message);
            mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the entry makes both handlers ignore any event that still arrives
                    // after cancelling.
                    mActivePreference = null;
                    dialog.cancel();
                }
            });
            mDialog.setListener(new GamepadSetupDialog.Listener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    return GamepadSetupActivity.this.handleKeyDown(keyCode, event);
                }

                @Override
                public boolean onGenericMotionEvent(MotionEvent event) {
                    return GamepadSetupActivity.this.handleGenericMotionEvent(event);
                }
            });
            mDialog.show();
        }
        return true;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a gamepad key counts, not auto-repeats, and only when a button
        // binding is awaited; returning false lets the dialog handle other keys in the usual way.
        if (mActivePreference != null &&
                event.getRepeatCount() == 0 &&
                !isAxisPreference(mActivePreference.getKey()) &&
                GamepadUtils.isGamepadEvent(event)) {
            mGlobalState.setHudControl(mActivePreference.getKey(), keyCode);
            mDialog.dismiss();
            mDialog = null;
            Toast.makeText(this, KeyEvent.keyCodeToString(keyCode), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    public boolean handleGenericMotionEvent(MotionEvent event) {
        if (mActivePreference != null && isAxisPreference(mActivePreference.getKey())) {
            // The input manager compat is given every motion event here, before the axis check.
            mInputManager.onGenericMotionEvent(event);
            if (GamepadUtils.isDpadEvent(event) || GamepadUtils.isGamepadEvent(event)) {
                InputDevice device = event.getDevice();
                // Candidate axes are checked in this order, and the first one that qualifies wins.
                final int[] AXES = {
                        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
                        MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                        MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ
                };
                for (int axis : AXES) {
                    // An axis is chosen only when it is pushed fully to an end, with a centered
                    // value of exactly 1.0 or -1.0. A stick at 0.8 binds nothing, so the dialog
                    // stays open for a further move.
                    if (Float.compare(Math.abs(GamepadUtils.getCenteredAxis(event, device, axis, -1)), 1.0f) == 0) {
                        mGlobalState.setHudControl(mActivePreference.getKey(), axis);
                        mDialog.dismiss();
                        mDialog = null;
                        Toast.makeText(this, MotionEvent.axisToString(axis), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // Any dpad or gamepad motion is consumed even when no axis reached its end, so
                // partial moves never fall through to the dialog.
                return true;
            }
        }
        return false;
    }

    private void resetDefaults() {
        // Defaults are restored only after the user confirms; cancelling leaves all bindings
        // unchanged.
        new AlertDialog.Builder(this).setTitle("Are you sure?").setMessage("Reset to default settings")
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGlobalState.resetHudDefaults();
                        dialog.cancel();
                        Toast.makeText(GamepadSetupActivity.this, "Done", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivePreference = null;
                        dialog.cancel();
                    }
                }).show();
    }
}
