/*
 * Drives the drone screens through a map snapshot survey and checks each step. The tests feed
 * drone events into the controller, then read the commands it sent and the info text on the
 * snapshot button. setUp prepares a JPEG in drone storage for the download step, clears earlier
 * map images and sets the service preference. A test must call fly before event, press or any step
 * helper, because those use the activity and controller it stores. A survey then runs camera down,
 * rotation, picture, download, and for grids a move, in that order. Finished surveys are checked
 * through the .json and .jpg pairs left in the map images folder.
 */
package xyz.alvotia.vorona.script;

import static com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.*;
import static com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.*;
import static com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM.*;
import static com.parrot.arsdk.arcontroller.ARFeatureARDrone3.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM;
import com.parrot.arsdk.arcontroller.ARDeviceController;
import com.parrot.arsdk.ardatatransfer.ARDataTransferManager;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.Screens;
import xyz.alvotia.vorona.activity.BebopDroneActivity;
import xyz.alvotia.vorona.activity.MainActivity;
import xyz.alvotia.vorona.activity.SkyDroneActivity;
import xyz.alvotia.vorona.globals.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class MapSnapshotTest {
    /**
     * Drone position reported by fly; the stored bounding box must surround this point.
     */
    private static final double LAT = 48.85, LON = 2.35;
    @Rule
    public final Screens screens = new Screens();
    private Activity activity;
    private ARDeviceController dc;
    private File picture;

    @Before
    public void setUp() throws Exception {
        // Removes images left by earlier tests, so stored() counts only what the current test
        // produced.
        for (File old : images().listFiles()) {
            old.delete();
        }
        File storage = new File(Environment.getExternalStorageDirectory(), "drone");
        storage.mkdirs();
        picture = new File(storage, "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 400x300 JPEG, so the download and storing steps have image data to work on.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ARDataTransferManager.droneStorage = storage;
        // With 1 the survey starts; notActivatedServiceOnlyToasts shows that -1 gets only the
        // not-enabled toast.
        prefs().putInt("service1State", 1).commit();
    }

    @After
    public void tearDown() {
        // Resets the static storage so later tests do not pick up this folder.
        ARDataTransferManager.droneStorage = null;
        if (dc != null) {
            // Landing stops the flight timer, which would tick on after the screen is closed.
            event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE,
                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED.getValue());
        }
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private void grid2x2() {
        prefs().putString("map.snapshot.iterations.north", "2").putString("map.snapshot.iterations.east", "2").commit();
    }

    /**
     * Opens the screen with a discovery service for the given product id and keeps the controller
     * it created. It then reports a hovering drone at LAT/LON, 20 m altitude and yaw 0.5.
     * toPicture expects the rotation step to turn by -0.5, the negative of this yaw.
     */
    private void fly(Class<? extends Activity> screen, int productId) {
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_DEVICE_SERVICE,
                new ARDiscoveryDeviceService("drone", null, productId));
        activity = screens.open(screen, intent).setup().get();
        // Read right after setup, because the screen creates its controller while it is being
        // opened.
        dc = ARDeviceController.lastInstance;
        idle();
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE,
                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING.getValue());
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LATITUDE, LAT,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LONGITUDE, LON, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_ALTITUDE, 120.0);
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED_ALTITUDE, 20.0);
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_ROLL, 0f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_PITCH, 0f, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_YAW, 0.5f);
    }

    /**
     * Arguments alternate key and value; idling the main looper afterwards lets the screen handle
     * the event before the caller asserts.
     */
    private void event(ARCONTROLLER_DICTIONARY_KEY_ENUM key, Object... args) {
        dc.deliverCommand(key, args);
        idle();
    }

    private void camera(int tilt) {
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION_TILT, tilt,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION_PAN, 0);
    }

    private void moveByEnd() {
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DX, 0f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DY, 0f, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DZ, 0f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DPSI, 0f, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR, 0);
    }

    /**
     * Unlike event it leaves the looper alone, so each caller decides how far to run the tasks
     * this posts.
     */
    private void picture(int value) {
        dc.deliverCommand(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT, value,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR, 0);
    }

    private void alert(int state) {
        event(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED, ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE, state);
    }

    /**
     * Sends a down then an up touch, so the button reacts the way it does to a real tap.
     */
    private void press() {
        View button = activity.findViewById(R.id.cmdMapSnapshot);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /**
     * Reads the button's private info text, which shows the grid size when idle and the current
     * step during a survey.
     */
    private String info() {
        return ReflectionHelpers.getField(activity.findViewById(R.id.cmdMapSnapshot), "mInfoText");
    }

    /**
     * last(1) is the most recent command sent to the drone, last(2) the one before it.
     */
    private String last(int n) {
        return dc.sentCommands.get(dc.sentCommands.size() - n).toString();
    }

    /** Answers one cycle from camera down to the taken picture, checking each step. */
    private void toDownload() {
        toPicture();
        pictureTaken();
    }

    /** Reports the picture taken and runs the main looper until its download starts. */
    private void pictureTaken() {
        picture(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_TAKEN.getValue());
        // Runs one task at a time and stops as soon as the text changes, so the download state is
        // seen before later tasks can replace it; 100 tasks is the limit.
        for (int i = 0; i < 100 && "taking picture...".equals(info()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("downloading", info());
    }

    /** Answers camera down and rotation up to the picture request, checking each step. */
    private void toPicture() {
        assertEquals("sendCameraOrientation(-83, 0)", last(1));
        assertEquals("camera down...", info());
        camera(-83);
        assertEquals("sendPilotingMoveBy(0.0, 0.0, 0.0, -0.5)", last(1));
        assertEquals("rotating...", info());
        moveByEnd();
        assertEquals("sendMediaRecordPictureV2()", last(1));
        assertEquals("taking picture...", info());
    }

    /**
     * The download runs off the main thread, so this sleeps 10 ms and idles the looper to deliver
     * its results, for about 5 s in total.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static File images() {
        File images = new File(Environment.getExternalStorageDirectory() + GlobalState.MAP_IMAGES_FOLDER);
        // Created when missing, because listFiles on a missing folder gives null and setUp would
        // then fail.
        images.mkdirs();
        return images;
    }

    private static File[] stored() {
        // One .json per stored picture, with a .jpg of the same name beside it.
        return images().listFiles((dir, name) -> name.endsWith(".json"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void surveyFollowsDroneStepsAndStoresGeoImage() throws Exception {
        // The button must be visible for this product, and idle it shows the 1x1 default grid.
        fly(BebopDroneActivity.class, 0x0901);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cmdMapSnapshot).getVisibility());
        assertEquals("1x1", info());
        press();
        // A tilt of -40 is not the requested -83, so the survey keeps waiting and toPicture still
        // finds the camera-down command last.
        camera(-40);
        toDownload();
        waitFor(() -> "1x1".equals(info()));
        // When the survey ends it sends the camera back to -13.
        assertEquals("sendCameraOrientation(-13, 0)", last(1));
        File[] json = stored();
        assertEquals(1, json.length);
        assertTrue(new File(json[0].getPath().replace(".json", ".jpg")).isFile());
        // The downloaded picture goes only to the map images folder, not to the media folder.
        assertFalse(new File(Environment.getExternalStorageDirectory() + GlobalState.MEDIA_FOLDER, "pic.jpg").exists());
        // bbox holds four [lat, lon] corners, each within 0.0005 degrees of the drone.
        JSONArray bbox = new JSONObject(new String(Files.readAllBytes(json[0].toPath()))).getJSONArray("bbox");
        double[] lat = new double[4], lon = new double[4];
        for (int i = 0; i < 4; i++) {
            lat[i] = bbox.getJSONArray(i).getDouble(0);
            lon[i] = bbox.getJSONArray(i).getDouble(1);
            assertEquals(LAT, lat[i], 0.0005);
            assertEquals(LON, lon[i], 0.0005);
        }
        // Corners 0 and 1 lie north of the drone and 2 and 3 south; 0 and 2 lie west and 1 and 3
        // east. So the order is NW, NE, SW, SE, as with lat[0] > 48.85 and lon[0] < 2.35.
        assertTrue(lat[2] < LAT && LAT < lat[0] && lat[3] < LAT && LAT < lat[1]);
        assertTrue(lon[0] < LON && LON < lon[1] && lon[2] < LON && LON < lon[3]);
    }

    @Test
    public void gridSurveySendsPreparedMovesAndStoresEachPicture() throws Exception {
        grid2x2();
        fly(BebopDroneActivity.class, 0x0901);
        assertEquals("2x2", info());
        press();
        // The moves between the four pictures walk the 2x2 grid as a loop: 21.0 on the first axis,
        // 25.0 on the second, then -21.0 back.
        String[] moves = {"21.0, 0.0", "0.0, 25.0", "-21.0, 0.0"};
        for (String move : moves) {
            toDownload();
            waitFor(() -> "moving...".equals(info()));
            assertEquals("sendPilotingMoveBy(" + move + ", 0.0, 0.0)", last(1));
            moveByEnd();
        }
        toDownload();
        waitFor(() -> "2x2".equals(info()));
        // The return move of -25.0 closes the loop back to the start; one more command comes after
        // it, so it is second-last.
        assertEquals("sendPilotingMoveBy(0.0, -25.0, 0.0, 0.0)", last(2));
        assertEquals(4, stored().length);
    }

    @Test
    public void alertRefusesStartAndSendsSurveyHome() throws Exception {
        grid2x2();
        fly(BebopDroneActivity.class, 0x0901);
        // A low battery alert makes press do nothing: no command is sent and the text stays at the
        // grid size.
        alert(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY.getValue());
        int sent = dc.sentCommands.size();
        press();
        assertEquals(sent, dc.sentCommands.size());
        assertEquals("2x2", info());
        alert(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE.getValue());
        press();
        toPicture();
        // In before the picture is taken, so before the download thread can report the picture.
        alert(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY.getValue());
        pictureTaken();
        // After the picture the survey sends the drone home, then resets the camera; the picture
        // already taken is still stored.
        waitFor(() -> last(1).equals("sendCameraOrientation(-13, 0)"));
        assertEquals("sendPilotingNavigateHome(1)", last(2));
        assertEquals(1, stored().length);
    }

    @Test
    public void failedStepEndsSurvey() throws Exception {
        fly(BebopDroneActivity.class, 0x0901);
        press();
        // A move-end arriving while the survey waits for the camera ends the survey at once.
        moveByEnd();
        assertEquals("1x1", info());
        press();
        camera(-83);
        moveByEnd();
        // A failed picture ends the survey too; picture() does not idle, so idle is called here.
        picture(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_FAILED.getValue());
        idle();
        assertEquals("1x1", info());
        // With the drone's picture gone the survey still returns to idle, but nothing is stored.
        picture.delete();
        press();
        toDownload();
        waitFor(() -> "1x1".equals(info()));
        assertEquals(0, stored().length);
    }

    @Test
    public void notActivatedServiceOnlyToasts() {
        // Set before fly, so the screen reads the disabled state when it opens.
        prefs().putInt("service1State", -1).commit();
        fly(BebopDroneActivity.class, 0x0901);
        int sent = dc.sentCommands.size();
        press();
        assertEquals("Map service is not enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, dc.sentCommands.size());
        assertEquals("1x1", info());
    }

    @Test
    public void skyControllerSnapshotButtonRunsSurvey() throws Exception {
        // The survey on the SkyController screen uses the same button and the same steps, and
        // stores one picture.
        fly(SkyDroneActivity.class, 0x0903);
        press();
        toDownload();
        waitFor(() -> "1x1".equals(info()));
        assertEquals(1, stored().length);
    }
}
