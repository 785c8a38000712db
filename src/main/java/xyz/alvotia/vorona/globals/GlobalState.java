/*
 * Application subclass that serves as the app-wide settings store. It opens the default
 * SharedPreferences in onCreate, and every getter and setter reads or writes that store, so none
 * of them may be used before onCreate runs. It keeps piloting control toggles, gamepad axis and
 * key bindings with defaults, map snapshot settings, and the last valid drone position. It also
 * tracks the state of the paid map service: btcControl posts the device id to a server and records
 * the returned state, along with the first time state 0 was seen. getMapServiceState later turns
 * that 0 into a period that expires by day count.
 */
package xyz.alvotia.vorona.globals;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.alvotia.vorona.drone.DronePosition;
import xyz.alvotia.vorona.utils.HttpUtils;
import xyz.alvotia.vorona.utils.ValidationUtils;

public class GlobalState extends Application {

    // ctrl
    private static final String CONTROLS_BUTTONS = "controls.buttons";
    /**
     * Preference key names. The toggles below read their defaults inline rather than from
     * constants.
     */
    private static final String CONTROLS_BUTTONS_MODE_DIRECTIONS = "controls.buttons.directions";
    private static final String CONTROLS_GAMEPAD = "controls.gamepad";
    /**
     * These public keys also serve as the selectors accepted by getHudControl and the keys that
     * setHudControl writes.
     */
    public static final String CONTROLS_GAMEPAD_ROLL = "controls.gamepad.roll";
    public static final String CONTROLS_GAMEPAD_PITCH = "controls.gamepad.pitch";
    public static final String CONTROLS_GAMEPAD_YAW = "controls.gamepad.yaw";
    public static final String CONTROLS_GAMEPAD_GAZ = "controls.gamepad.gaz";
    public static final String CONTROLS_GAMEPAD_CAMERA_X = "controls.gamepad.camera-x";
    public static final String CONTROLS_GAMEPAD_CAMERA_Y = "controls.gamepad.camera-y";
    public static final String CONTROLS_GAMEPAD_CAMERA_CENTER = "controls.gamepad.camera-center";
    public static final String CONTROLS_GAMEPAD_TAKEOFF = "controls.gamepad.takeoff";
    public static final String CONTROLS_GAMEPAD_VIDEO = "controls.gamepad.video";
    public static final String CONTROLS_GAMEPAD_PICTURE = "controls.gamepad.picture";
    public static final String CONTROLS_GAMEPAD_HOME = "controls.gamepad.home";
    public static final String CONTROLS_GAMEPAD_MENU = "controls.gamepad.menu";

    /**
     * Default bindings stored as plain ints and compared directly with incoming codes.
     * resetHudDefaults writes this same set back.
     */
    private static final int CONTROLS_GAMEPAD_ROLL_DEFAULT = 11;
    private static final int CONTROLS_GAMEPAD_PITCH_DEFAULT = 14;
    private static final int CONTROLS_GAMEPAD_YAW_DEFAULT = 0;
    private static final int CONTROLS_GAMEPAD_GAZ_DEFAULT = 1;
    private static final int CONTROLS_GAMEPAD_CAMERA_X_DEFAULT = 15;
    private static final int CONTROLS_GAMEPAD_CAMERA_Y_DEFAULT = 16;
    private static final int CONTROLS_GAMEPAD_CAMERA_CENTER_DEFAULT = 99;
    private static final int CONTROLS_GAMEPAD_TAKEOFF_DEFAULT = 108;
    private static final int CONTROLS_GAMEPAD_VIDEO_DEFAULT = 97;
    private static final int CONTROLS_GAMEPAD_PICTURE_DEFAULT = 100;
    private static final int CONTROLS_GAMEPAD_HOME_DEFAULT = 4;
    private static final int CONTROLS_GAMEPAD_MENU_DEFAULT = 82;

    /**
     * Each path starts and ends with a slash, so a parent path and a file name can be joined by
     * simple concatenation.
     */
    public static final String MAP_FOLDER = "/xyz.alvotia.vorona/map/";
    public static final String MAP_CACHE_FOLDER = "/xyz.alvotia.vorona/map/cache/";
    public static final String MAP_IMAGES_ARCHIVE_FOLDER = "/xyz.alvotia.vorona/map/images/archive/";
    public static final String MEDIA_FOLDER = "/xyz.alvotia.vorona/medias/";
    public static final String FLIGHTPLANS_FOLDER = "/xyz.alvotia.vorona/flightplans/";
    public static final String MAP_IMAGES_FOLDER = "/xyz.alvotia.vorona/map/images/";
    public static final String APP_FOLDER = "/xyz.alvotia.vorona/";

    // config
    private SharedPreferences mPrefs;

    /**
     * Keys for the last valid drone position, written by setDronePosition and read back by
     * getDronePosition.
     */
    private static final String DRONE_LATITUDE = "drone.latitude";
    private static final String DRONE_LONGITUDE = "drone.longitude";
    private static final String DRONE_ALTITUDE = "drone.altitude";
    private static final String DRONE_YAW = "drone.yaw";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every accessor below dereferences mPrefs, which stays null until this line runs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isPilotingControlsButtons() {
        // On-screen buttons and gamepad control both default to enabled when never set, while
        // directions mode defaults to off.
        return mPrefs.getBoolean(CONTROLS_BUTTONS, true);
    }

    public void setPilotingControlsButtons(boolean enable) {
        mPrefs.edit().putBoolean(CONTROLS_BUTTONS, enable).apply();
    }

    public boolean isPilotingControlsButtonsModeDirections() {
        return mPrefs.getBoolean(CONTROLS_BUTTONS_MODE_DIRECTIONS, false);
    }

    public void setPilotingControlsButtonsModeDirections(boolean enable) {
        mPrefs.edit().putBoolean(CONTROLS_BUTTONS_MODE_DIRECTIONS, enable).apply();
    }

    public boolean isPilotingControlsGamepad() {
        return mPrefs.getBoolean(CONTROLS_GAMEPAD, true);
    }

    public void setPilotingControlsGamepad(boolean enable) {
        mPrefs.edit().putBoolean(CONTROLS_GAMEPAD, enable).apply();
    }

    //---------------------------------------------------------------

    public boolean isButtonCenterCamera(int keyCode) {
        // Each isButton check rereads the stored binding, so a change made through setHudControl
        // applies to the very next key event.
        return getHudCameraCenter() == keyCode;
    }

    public boolean isButtonTakePicture(int keyCode) {
        return getHudPicture() == keyCode;
    }

    public boolean isButtonVideo(int keyCode) {
        return getHudVideo() == keyCode;
    }

    public boolean isButtonNavigateHome(int keyCode) {
        return getHudHome() == keyCode;
    }

    public boolean isButtonTakeOffLand(int keyCode) {
        return getHudTakeoff() == keyCode;
    }

    public boolean isButtonMenu(int keyCode) {
        return getHudMenu() == keyCode;
    }

    //---------------------------------------------------------------

    public int getHudCameraAxisX() {
        // Axis and key getters fall back to the matching default constant when the key has never
        // been stored.
        return mPrefs.getInt(CONTROLS_GAMEPAD_CAMERA_X, CONTROLS_GAMEPAD_CAMERA_X_DEFAULT);
    }

    public int getHudCameraAxisY() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_CAMERA_Y, CONTROLS_GAMEPAD_CAMERA_Y_DEFAULT);
    }

    public int getHudCameraCenter() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_CAMERA_CENTER, CONTROLS_GAMEPAD_CAMERA_CENTER_DEFAULT);
    }

    public int getHudRollAxis() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_ROLL, CONTROLS_GAMEPAD_ROLL_DEFAULT);
    }

    public int getHudPitchAxis() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_PITCH, CONTROLS_GAMEPAD_PITCH_DEFAULT);
    }

    public int getHudYawAxis() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_YAW, CONTROLS_GAMEPAD_YAW_DEFAULT);
    }

    public int getHudGazAxis() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_GAZ, CONTROLS_GAMEPAD_GAZ_DEFAULT);
    }

    public int getHudTakeoff() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_TAKEOFF, CONTROLS_GAMEPAD_TAKEOFF_DEFAULT);
    }

    public int getHudVideo() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_VIDEO, CONTROLS_GAMEPAD_VIDEO_DEFAULT);
    }

    public int getHudPicture() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_PICTURE, CONTROLS_GAMEPAD_PICTURE_DEFAULT);
    }

    public int getHudHome() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_HOME, CONTROLS_GAMEPAD_HOME_DEFAULT);
    }

    public int getHudMenu() {
        return mPrefs.getInt(CONTROLS_GAMEPAD_MENU, CONTROLS_GAMEPAD_MENU_DEFAULT);
    }

    public int getHudControl(String key) {
        // Returns -1 for any key not in the switch, such as a misspelled name. A null key makes
        // the String switch throw NullPointerException.
        int keyCode = -1;
        switch (key) {
            case CONTROLS_GAMEPAD_ROLL:
                keyCode = getHudRollAxis();
                break;

            case CONTROLS_GAMEPAD_PITCH:
                keyCode = getHudPitchAxis();
                break;

            case CONTROLS_GAMEPAD_YAW:
                keyCode = getHudYawAxis();
                break;

            case CONTROLS_GAMEPAD_GAZ:
                keyCode = getHudGazAxis();
                break;

            case CONTROLS_GAMEPAD_CAMERA_X:
                keyCode = getHudCameraAxisX();
                break;

            case CONTROLS_GAMEPAD_CAMERA_Y:
                keyCode = getHudCameraAxisY();
                break;

            case CONTROLS_GAMEPAD_CAMERA_CENTER:
                keyCode = getHudCameraCenter();
                break;

            case CONTROLS_GAMEPAD_TAKEOFF:
                keyCode = getHudTakeoff();
                break;

            case CONTROLS_GAMEPAD_VIDEO:
                keyCode = getHudVideo();
                break;

            case CONTROLS_GAMEPAD_PICTURE:
                keyCode = getHudPicture();
                break;

            case CONTROLS_GAMEPAD_HOME:
                keyCode = getHudHome();
                break;

            case CONTROLS_GAMEPAD_MENU:
                keyCode = getHudMenu();
                break;
        }
        return keyCode;
    }

    public void setHudControl(String key, int keyCode) {
        // Accepts any key, not only the gamepad ones, and does not check whether keyCode is
        // already bound. Two actions can therefore share one code, and both isButton checks will
        // then match it.
        mPrefs.edit().putInt(key, keyCode).apply();
    }

    public void resetHudDefaults() {
        // All twelve bindings are overwritten through one editor and a single apply call.
        mPrefs.edit()
                .putInt(CONTROLS_GAMEPAD_CAMERA_X, CONTROLS_GAMEPAD_CAMERA_X_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_CAMERA_Y, CONTROLS_GAMEPAD_CAMERA_Y_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_CAMERA_CENTER, CONTROLS_GAMEPAD_CAMERA_CENTER_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_ROLL, CONTROLS_GAMEPAD_ROLL_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_PITCH, CONTROLS_GAMEPAD_PITCH_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_YAW, CONTROLS_GAMEPAD_YAW_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_GAZ, CONTROLS_GAMEPAD_GAZ_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_TAKEOFF, CONTROLS_GAMEPAD_TAKEOFF_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_VIDEO, CONTROLS_GAMEPAD_VIDEO_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_PICTURE, CONTROLS_GAMEPAD_PICTURE_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_HOME, CONTROLS_GAMEPAD_HOME_DEFAULT)
                .putInt(CONTROLS_GAMEPAD_MENU, CONTROLS_GAMEPAD_MENU_DEFAULT)
                .apply();
    }

    public int getMapSnapshotIterationsNorth() {
        // The value is stored as a string. Text that does not parse, such as "abc", yields 1, the
        // same as when the key is unset.
        int snapshotIterations = 1;
        try {
            snapshotIterations = Integer.parseInt(mPrefs.getString("map.snapshot.iterations.north", "1"));
        } catch (NumberFormatException ignored) {}
        return snapshotIterations;
    }

    public int getMapSnapshotIterationsEast() {
        int snapshotIterations = 1;
        try {
            snapshotIterations = Integer.parseInt(mPrefs.getString("map.snapshot.iterations.east", "1"));
        } catch (NumberFormatException ignored) {}
        return snapshotIterations;
    }

    public void resetMapSnapshotIterations() {
        // Writes strings to match the getString reads above; storing ints under these keys would
        // make those reads throw ClassCastException.
        mPrefs.edit().putString("map.snapshot.iterations.north", "1").putString("map.snapshot.iterations.east", "1").apply();
    }

    public Double getDeclination() {
        // Three outcomes: an unset key gives 0.0, an empty string gives null, and unparsable text
        // such as "x" gives null. Callers must handle null.
        String declinationStr = mPrefs.getString("map.snapshot.declination", "0.0");
        if (TextUtils.isEmpty(declinationStr)) {
            return null;
        }
        try {
            return Double.parseDouble(declinationStr);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public void setDronePosition(DronePosition dronePosition) {
        // Invalid positions are skipped, so the last good fix survives. SharedPreferences has no
        // double type, so values are narrowed to float; 48.123456789 is stored as about 48.12346.
        if (dronePosition.isValidLocation()) {
            mPrefs.edit()
                    .putFloat(DRONE_LATITUDE, (float) dronePosition.latitude)
                    .putFloat(DRONE_LONGITUDE, (float) dronePosition.longitude)
                    .putFloat(DRONE_ALTITUDE, (float) dronePosition.altitudeRel)
                    .putFloat(DRONE_YAW, (float) dronePosition.yaw)
                    .apply();
        }
    }

    public DronePosition getDronePosition() {
        DronePosition dronePosition = new DronePosition();

        // 500 is outside any real latitude or longitude, so with nothing saved the result is an
        // out-of-range position rather than 0,0.
        dronePosition.latitude = mPrefs.getFloat(DRONE_LATITUDE, 500);
        dronePosition.longitude = mPrefs.getFloat(DRONE_LONGITUDE, 500);
        dronePosition.altitudeRel = mPrefs.getFloat(DRONE_ALTITUDE, 0);
        dronePosition.yaw = mPrefs.getFloat(DRONE_YAW, 0);
        return dronePosition;
    }

    public int getMapServiceState() {
        // Stored values 1 and -1 pass through unchanged. Any other value, such as the 0 written by
        // btcControl, becomes 0 while at most 10 days have passed since service1Ts, and -1 after
        // that. For example, day 10 gives 0 and day 11 gives -1. The -1 is saved, so later calls
        // skip the day count.
        int state = mPrefs.getInt("service1State", -1);
        if (state != 1 && state != -1) {
            int days = getMapServiceDayCount();
            if (days > 10) {
                state = -1;

                mPrefs.edit().putInt("service1State", state).apply();
            } else {
                state = 0;
            }
        }
        return state;
    }

    public int getMapServiceDayCount() {
        // service1Ts is in seconds, and an unset value of 0 makes the count run from the epoch.
        // The cast applies to the seconds difference before the division, so 950400 seconds gives
        // 11 days.
        long service1Ts = mPrefs.getLong("service1Ts", 0);
        long now = System.currentTimeMillis() / 1000;
        return (int)(now - service1Ts) / (60 * 60 * 24);
    }

    public String getDeviceId_2() {
        String deviceId = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();

        if (!ValidationUtils.isDeviceIdValid(deviceId)) {
            // fall back to the serial number, then to android_id
            try {
                // SystemProperties is not public API, so it is reached through reflection. Any
                // failure, including a missing class or method, is swallowed and leads on to
                // ANDROID_ID.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                // get is static, so the Class passed as the target is ignored. The empty-string
                // default is returned when ro.serialno is unset.
                deviceId = (String) (get.invoke(c, "ro.serialno", ""));

                if (ValidationUtils.isDeviceIdValid(deviceId)) {
                    return deviceId;
                }
            } catch (Exception ignored) {}

            // ANDROID_ID is returned without validation as the last resort.
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public String getBuyEmail() {
        // The buy details stay empty strings until registrateMapService succeeds and stores them.
        return mPrefs.getString("buyEmail", "");
    }

    public String getBuyName() {
        return mPrefs.getString("buyName", "");
    }

    public String getBuyAddress() {
        return mPrefs.getString("buyAddress", "");
    }

    public String getBuyMemo() {
        return mPrefs.getString("buyMemo", "");
    }


    private static final String URL_CONTROL_BTC = "http://service.example/btc/control.php";
    private static final String URL_REGISTRATE_BTC = "http://service.example/btc/registrate.php";
    /**
     * Posts the device id and service number, then expects a JSON array whose first element
     * describes service 1.
     */
    public boolean btcControl() {
        ContentValues values = new ContentValues();
        values.put("deviceId", getDeviceId_2());
        values.put("services", "1");
        String content = HttpUtils.post(URL_CONTROL_BTC, values);

        try {
            // A response that is not a JSON array throws JSONException, and the method returns
            // false. An empty array makes get(0) throw the same exception. A first element that is
            // not an object throws ClassCastException, which is not caught here.
            JSONArray servicesJa = new JSONArray(content);
            if (servicesJa == null) {
                return false;
            }
            JSONObject serviceJo = (JSONObject)servicesJa.get(0);
            if (serviceJo == null) {
                return false;
            }
            // A missing id defaults to 1 and is accepted, so only an explicit id other than 1
            // rejects the response.
            int sid = serviceJo.optInt("id", 1);
            if (sid != 1) {
                return false;
            }

            int state = serviceJo.optInt("state", -1);
            // A missing disabled field counts as disabled and forces state -1. For example,
            // {"id":1,"state":1} stores -1, while adding "disabled":0 stores 1.
            int disabled = serviceJo.optInt("disabled", 1);
            if (disabled > 0) {
                state = -1;
            }

            // service1Ts is set only while it is still 0 and is never cleared here. A later 0 that
            // follows a 1 therefore keeps the original timestamp, and getMapServiceState counts
            // days from then.
            if (state == 0) { // keep the time this state was first seen
                long service1Ts = mPrefs.getLong("service1Ts", 0);
                if (service1Ts == 0) {
                    service1Ts = System.currentTimeMillis() / 1000;
                }
                mPrefs.edit().putInt("service1State", state).putLong("service1Ts", service1Ts).apply();
            } else {
                // Nonzero states leave service1Ts untouched.
                mPrefs.edit().putInt("service1State", state).apply();
            }
            // true means the response was parsed and stored, not that the service is active.
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    public boolean registrateMapService(String buyEmail, String buyName, String buyAddress, String buyMemo) {

        // The initial capacity of 6 matches the six values put below.
        ContentValues values = new ContentValues(6);
        values.put("deviceId", getDeviceId_2());
        values.put("serviceId", 1);
        values.put("email", buyEmail);
        values.put("name", buyName);
        values.put("address", buyAddress);
        values.put("memo", buyMemo);
        String content = HttpUtils.post(URL_REGISTRATE_BTC, values);

        try {
            // The response is parsed only to confirm it is a JSON object, and its contents are
            // discarded. The buy details are saved locally only when that parse succeeds.
            new JSONObject(content);
            mPrefs.edit().putString("buyEmail", buyEmail)
                    .putString("buyName", buyName)
                    .putString("buyAddress", buyAddress)
                    .putString("buyMemo", buyMemo)
                    .apply();
            return true;
        } catch (JSONException e) {
        }
        return false;
    }
}
