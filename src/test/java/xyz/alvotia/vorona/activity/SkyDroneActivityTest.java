/*
 * Drives SkyDroneActivity, opened for a SkyController device service, against the
 * ARDeviceController that setup creates. Tests feed that controller device states and command
 * dictionaries, and read back its sentCommands as strings. After each delivery the main looper is
 * idled, so the activity's UI updates have run before labels, colours, menus and the map are
 * checked. Menus are reopened after state changes to see recomputed items, and dialogs are driven
 * through their buttons. The static ARDataTransferManager.droneStorage is set by the download test
 * and cleared after every test.
 */
package xyz.alvotia.vorona.activity;

import static com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM.*;
import static com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM.*;
import static com.parrot.arsdk.arcontroller.ARFeatureARDrone3.*;
import static com.parrot.arsdk.arcontroller.ARFeatureCommon.*;
import static com.parrot.arsdk.arcontroller.ARFeatureSkyController.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerArgumentDictionary;
import com.parrot.arsdk.arcontroller.ARControllerDictionary;
import com.parrot.arsdk.arcontroller.ARDeviceController;
import com.parrot.arsdk.ardatatransfer.ARDataTransferManager;
import com.parrot.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.Screens;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.map.overlay.PointsOverlay;

@RunWith(RobolectricTestRunner.class)
public class SkyDroneActivityTest {
    @Rule
    public final Screens screens = new Screens();

    /**
     * Controller of the screen under test; build sets it, so every test must call build or start
     * first.
     */
    private ActivityController<SkyDroneActivity> controller;
    private SkyDroneActivity activity;
    /**
     * Taken from ARDeviceController.lastInstance right after setup, so it is the controller the
     * activity just created; tests that only call build read lastInstance themselves.
     */
    private ARDeviceController dc;

    /**
     * Returns the controller before any lifecycle step, so a test can run create and start on
     * their own and watch the connection dialog.
     */
    private ActivityController<SkyDroneActivity> build() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyDroneActivity.class)
                .putExtra(MainActivity.EXTRA_DEVICE_SERVICE, new ARDiscoveryDeviceService("SkyController", null, 0x0903));
        controller = screens.open(SkyDroneActivity.class, intent);
        activity = controller.get();
        return controller;
    }

    private void start() {
        // setup runs create, start and resume; dc is read right after it, before anything else can
        // create a newer instance.
        build().setup();
        dc = ARDeviceController.lastInstance;
        idle();
    }

    @After
    public void tearDown() {
        ARDataTransferManager.droneStorage = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(ARCONTROLLER_DICTIONARY_KEY_ENUM key, Object... args) {
        // Delivers the key with its argument pairs, then idles so that handlers the activity posts
        // to the main thread have applied the values.
        dc.deliverCommand(key, args);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private String last() {
        // The last entry's toString, such as sendMediaRecordPictureV2(); sentCommands must not be
        // empty.
        return dc.sentCommands.get(dc.sentCommands.size() - 1).toString();
    }

    private Menu menu() {
        // Each call clicks the menu button and returns the newest popup, so enabled states and
        // titles reflect the state at that moment.
        activity.findViewById(R.id.btnMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void pick(int id) {
        menu().performIdentifierAction(id, 0);
    }

    private void tapMapCommand() {
        View command = activity.findViewById(R.id.cmdMap);
        // Sends a down and an up touch event rather than calling performClick, so a listener that
        // handles raw touches sees a complete tap.
        command.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        command.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private MapView licensedMapWithDevice() {
        // The first map test shows this setting is required: without service1State 1, tapping the
        // map command only shows a toast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("service1State", 1).commit();
        // The controller's own GPS fix at 48.85, 2.35 gives the map a device position to centre
        // on.
        send(ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED_LATITUDE, 48.85,
                ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED_LONGITUDE, 2.35,
                ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_GPSPOSITIONCHANGED_ALTITUDE, 35.0);
        tapMapCommand();
        return (MapView) activity.findViewById(R.id.mapView);
    }

    private static void assertAt(MapView map, double lat, double lon) {
        GeoPoint c = map.getMapPosition().getMapCenter();
        // A tolerance of 1e-6 degrees, about 0.1 m of latitude, absorbs rounding in the map
        // position.
        assertEquals(lat, c.getLatitude(), 1e-6);
        assertEquals(lon, c.getLongitude(), 1e-6);
    }

    @Test
    public void connectionDialogUntilRunningAndStoppedClosesScreen() {
        // Only create and start, not resume, so the connection progress dialog can be seen before
        // the queued work runs.
        build().create().start();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle();
        // After the looper is idled the dialog is gone and the screen stays open; a STOPPED device
        // state then finishes it.
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        ARDeviceController.lastInstance.deliverState(ARCONTROLLER_DEVICE_STATE_STOPPED);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDisconnects() {
        start();
        // Runs the whole teardown so that the start call below can show the controller was stopped
        // by it.
        controller.pause().stop().destroy();
        // a stopped controller accepts a new start
        assertEquals("ARCONTROLLER_OK", dc.start().toString());
    }

    @Test
    public void droneConnectionWarningFollowsDrone() {
        start();
        View warning = activity.findViewById(R.id.labelDroneConnection);
        // The drone-connection warning shows until the extension state reports RUNNING, and shows
        // again on STOPPED.
        assertEquals(View.VISIBLE, warning.getVisibility());
        dc.deliverExtensionState(ARCONTROLLER_DEVICE_STATE_RUNNING, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, "Bebop");
        idle();
        assertEquals(View.GONE, warning.getVisibility());
        dc.deliverExtensionState(ARCONTROLLER_DEVICE_STATE_STOPPED, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, "Bebop");
        idle();
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void bothBatteriesInOneLabelRedOnDroneAlert() {
        start();
        send(ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED_PERCENT, 80);
        // The drone battery fills the BB part, while the SC part stays at 0% until the
        // controller's own battery command arrives; both share one label.
        assertEquals("BB:80% SC:0%", text(R.id.labelBattery));
        assertEquals(Color.GREEN, color(R.id.labelBattery));
        // Alert state 4 is sent before the SkyController battery update. After that update the
        // label is red, although the drone still reports the 80% that was green before.
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE, 4);
        send(ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_BATTERYCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_SKYCONTROLLER_SKYCONTROLLERSTATE_BATTERYCHANGED_PERCENT, 55);
        assertEquals("BB:80% SC:55%", text(R.id.labelBattery));
        assertEquals(Color.RED, color(R.id.labelBattery));
    }

    @Test
    public void controllerPositionIsDeviceMarkerOnLicensedMap() {
        start();
        tapMapCommand();
        assertEquals("Map service is not enabled", ShadowToast.getTextOfLatestToast());
        MapView map = licensedMapWithDevice();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertAt(map, 48.85, 2.35);
        int markers = 0;
        // Counts the points in every PointsOverlay; exactly one marker is expected, for the
        // controller position sent earlier.
        for (Overlay overlay : map.getOverlays()) {
            markers += (overlay instanceof PointsOverlay) ? ((PointsOverlay) overlay).size() : 0;
        }
        assertEquals(1, markers);
    }

    @Test
    public void mapMenuCentresDeviceAndLoadedCacheClosesScreen() {
        start();
        MapView map = licensedMapWithDevice();
        // The map is moved away first, so the menu action is seen moving it back to the controller
        // fix.
        map.getController().setCenter(new GeoPoint(0, 0));
        Menu menu = menu();
        // Centre on drone stays disabled here, while centre on device still works.
        assertFalse(menu.findItem(R.id.actionCenterDrone).isEnabled());
        menu.performIdentifierAction(R.id.actionCenterDevice, 0);
        assertAt(map, 48.85, 2.35);
        pick(R.id.actionCacheManage);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CacheManagerActivity.class.getName(), next.getComponent().getClassName());
        // Returning RESULT_OK with a map file name from the cache manager finishes this screen.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("RESULT_FILENAME", "c.map"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telemetryLabels() {
        start();
        send(ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED_RSSI, -60);
        // An RSSI of -60 is shown as 80% in green, and -90 turns the label red.
        assertEquals("WiFi:80%", text(R.id.labelWifi));
        assertEquals(Color.GREEN, color(R.id.labelWifi));
        send(ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED_RSSI, -90);
        assertEquals(Color.RED, color(R.id.labelWifi));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSTATE_NUMBEROFSATELLITECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSTATE_NUMBEROFSATELLITECHANGED_NUMBEROFSATELLITE, 9);
        assertEquals("GPS:9", text(R.id.labelGps));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LATITUDE, 48.85,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LONGITUDE, 2.35,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_ALTITUDE, 40.0);
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED_ALTITUDE, 12.5);
        // Altitude 12.5 is shown without decimals, as 12.
        assertEquals("ALT:12", text(R.id.labelAltitude));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDX, 3f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDY, 4f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDZ, 12f);
        // Speed is the vector length, sqrt(3² + 4² + 12²) = sqrt(169) = 13, followed by the three
        // components.
        assertEquals("SP:13 (3, 4, 12)", text(R.id.labelSpeed));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_LATITUDE, 48.86,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_LONGITUDE, 2.35,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_ALTITUDE, 40.0);
        // Home lies 0.01° of latitude north of the drone at the same longitude, so the bearing is
        // 0° and the distance about 0.01 × 111.2 km = 1112 m.
        assertEquals("H:0\u00B0 1112m/222\"", text(R.id.labelHomeInfo));
        assertEquals(Color.BLUE, color(R.id.labelHomeInfo));
    }

    @Test
    public void flightTimerRunsWhileFlyingStopsOnLanding() throws Exception {
        start();
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE, 3);
        // Flying state 3 starts the timer; the label is polled for up to 200 × 10 ms until it
        // first shows text, which is expected to be 00:00.
        for (int i = 0; i < 200 && text(R.id.labelFlighTime).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("00:00", text(R.id.labelFlighTime));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE, 0);
        idle();
        String landed = text(R.id.labelFlighTime);
        // Landing (state 0) must freeze the label: after 1.2 s, more than a second, the text is
        // still what it was right after landing.
        Thread.sleep(1200);
        idle();
        assertEquals(landed, text(R.id.labelFlighTime));
    }

    @Test
    public void pictureAndVideoButtonsFollowDrone() {
        start();
        TextView picture = activity.findViewById(R.id.btnTakePicture);
        picture.performClick();
        // The click sends the picture command and turns the button red at once. A successful
        // picture event does not reset it; white only returns after 500 ms of looper time.
        assertEquals("sendMediaRecordPictureV2()", last());
        assertEquals(Color.RED, picture.getCurrentTextColor());
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT, 0,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR, 0);
        assertEquals(Color.RED, picture.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.WHITE, picture.getCurrentTextColor());

        TextView video = activity.findViewById(R.id.btnToggleVideo);
        video.performClick();
        // The toggle sends RECORD_START while no recording has been reported, and RECORD_STOP
        // after state 1 reported one. The button is red while recording and white again on state
        // 0.
        assertTrue(last().endsWith("RECORD_START)"));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE, 1,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR, 0);
        assertEquals(Color.RED, video.getCurrentTextColor());
        video.performClick();
        assertTrue(last().endsWith("RECORD_STOP)"));
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE, 0,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR, 0);
        assertEquals(Color.WHITE, video.getCurrentTextColor());
    }

    @Test
    public void droneMenuFollowsFlightAndPlanState() {
        start();
        Menu menu = menu();
        // Before any flight or plan state, rotate north is disabled, media download is enabled,
        // and mavlink is titled Start but disabled.
        assertFalse(menu.findItem(R.id.actionRotateNorth).isEnabled());
        assertTrue(menu.findItem(R.id.actionDownloadMedia).isEnabled());
        assertEquals("Start mavlink", menu.findItem(R.id.actionMavlink).getTitle().toString());
        assertFalse(menu.findItem(R.id.actionMavlink).isEnabled());
        ARControllerDictionary plan = new ARControllerDictionary();
        // A flight plan component list of three entries, components 0 to 2 each in state 1, stored
        // under keys "0" to "2"; after it the mavlink item can be picked.
        for (int component = 0; component < 3; component++) {
            ARControllerArgumentDictionary<Object> args = new ARControllerArgumentDictionary<>();
            args.put(ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT, component);
            args.put(ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_STATE, 1);
            plan.put("" + component, args);
        }
        dc.deliverCommand(ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED, plan);
        idle();
        pick(R.id.actionMavlink);
        assertTrue(last().startsWith("sendMavlinkStart("));

        // Flying state 3, yaw 0.5, mavlink playing state 0, camera limits and a default
        // orientation of tilt -10 and pan 5 prepare the menu checks below.
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE, 3);
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_ROLL, 0f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_PITCH, 0f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_YAW, 0.5f);
        send(ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE, 0,
                ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_FILEPATH, "plan");
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_FOV, 80f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_PANMAX, 40f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_PANMIN, -40f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_TILTMAX, 20f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_TILTMIN, -80f);
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION_TILT, -10,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION_PAN, 5);
        menu = menu();
        // While flying, rotate north is enabled and media download is disabled; with the mavlink
        // file playing, the item reads Stop and is enabled.
        assertTrue(menu.findItem(R.id.actionRotateNorth).isEnabled());
        assertFalse(menu.findItem(R.id.actionDownloadMedia).isEnabled());
        assertEquals("Stop mavlink", menu.findItem(R.id.actionMavlink).getTitle().toString());
        assertTrue(menu.findItem(R.id.actionMavlink).isEnabled());

        pick(R.id.actionRotateNorth);
        // Rotate north turns by the negative of the current yaw, so 0.5 becomes -0.5.
        assertEquals("sendPilotingMoveBy(0.0, 0.0, 0.0, -0.5)", last());
        pick(R.id.actionMavlink);
        assertEquals("sendMavlinkStop()", last());
        pick(R.id.actionCameraCenter);
        // Camera center sends the default orientation (-10, 5); camera down sends the tilt minimum
        // -80 and keeps pan 5.
        assertEquals("sendCameraOrientation(-10, 5)", last());
        pick(R.id.actionCameraDown);
        assertEquals("sendCameraOrientation(-80, 5)", last());
        pick(R.id.actionResetHomeLocation);
        assertEquals("sendGPSSettingsResetHome()", last());
    }

    @Test
    public void flightSettingsShowValuesAndSendChanges() {
        start();
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_CURRENT, 50f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_MIN, 0f,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_MAX, 100f);
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_NOFLYOVERMAXDISTANCECHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_NOFLYOVERMAXDISTANCECHANGED_SHOULDNOTFLYOVER, 1);
        send(ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_RETURNHOMEDELAYCHANGED,
                ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_RETURNHOMEDELAYCHANGED_DELAY, 60);
        pick(R.id.actionSetupFlight);
        Menu settings = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The settings titles show the current max altitude of 50.0 m and the 60 s return delay.
        // The geofence item is checked because no-fly-over was 1, and tapping it sends 0.
        assertEquals("Max. altitude: 50.0 m", settings.findItem(R.id.actionSetupFlightAltitude).getTitle().toString());
        assertEquals("Return home delay: 60 s", settings.findItem(R.id.actionSetupFlightReturnHomeDelay).getTitle().toString());
        assertTrue(settings.findItem(R.id.actionSetupFlightGeofence).isChecked());
        settings.performIdentifierAction(R.id.actionSetupFlightGeofence, 0);
        assertEquals("sendPilotingSettingsNoFlyOverMaxDistance(0)", last());

        settings.performIdentifierAction(R.id.actionSetupFlightAltitude, 0);
        // Applying the altitude dialog unchanged resends the current 50.0.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApply).performClick();
        assertEquals("sendPilotingSettingsMaxAltitude(50.0)", last());

        // The delay dialog first shows 60. Entering 0 sends no command, so the last one is still
        // the altitude, while 45 is sent.
        assertEquals("60", setReturnHomeDelay(settings, "0"));
        assertEquals("sendPilotingSettingsMaxAltitude(50.0)", last());
        setReturnHomeDelay(settings, "45");
        assertEquals("sendGPSSettingsReturnHomeDelay(45)", last());
    }

    /**
     * Opens the return-home delay dialog from the settings menu, replaces the text of its first
     * EditText, presses the positive button and idles. It returns the text shown before editing.
     */
    private static String setReturnHomeDelay(Menu settings, String value) {
        settings.performIdentifierAction(R.id.actionSetupFlightReturnHomeDelay, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The EditText is found by walking the decor view rather than by id.
        EditText delay = findEditText(dialog.getWindow().getDecorView());
        String shown = delay.getText().toString();
        delay.setText(value);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        return shown;
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText, or null when the tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check in the loop condition makes a plain View end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mediaDownloadCountsAndStoresMedias() throws Exception {
        start();
        File storage = new File(Environment.getExternalStorageDirectory(), "drone");
        storage.mkdirs();
        // Two 1000-byte files with no modification times set; both are expected to be downloaded.
        for (String name : new String[] {"a.jpg", "b.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(storage, name))) {
                out.write(new byte[1000]);
            }
        }
        ARDataTransferManager.droneStorage = storage;
        pick(R.id.actionDownloadMedia);
        Dialog fetching = ShadowDialog.getLatestDialog();
        assertTrue(fetching.isShowing());
        // Waits up to 500 × 10 ms until the counted dialog has replaced the fetching one and
        // closed.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == fetching || ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            idle();
        }
        ProgressDialog counted = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(fetching.isShowing());
        // Max and final progress are both 200 for the two medias.
        assertEquals(200, counted.getMax());
        assertEquals(200, counted.getProgress());
        assertFalse(counted.isShowing());
        File medias = new File(Environment.getExternalStorageDirectory() + GlobalState.MEDIA_FOLDER);
        assertEquals(1000, new File(medias, "a.jpg").length());
        assertEquals(1000, new File(medias, "b.mp4").length());
    }
}
