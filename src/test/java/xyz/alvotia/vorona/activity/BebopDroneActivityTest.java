/*
 * Drives the drone screen against a controller double. Events are injected with deliverCommand or
 * deliverState, and the commands the screen answers with are read back from sentCommands, whose
 * entries print as name(args). Touches go straight to a view's dispatchTouchEvent relative to its
 * centre, and menus are opened by clicking the menu button and taking the latest popup. Every
 * helper idles the main looper so posted UI updates land before the assertions.
 */
package xyz.alvotia.vorona.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerArgumentDictionary;
import com.parrot.arsdk.arcontroller.ARControllerDictionary;
import com.parrot.arsdk.arcontroller.ARDeviceController;
import com.parrot.arsdk.arcontroller.ARFeatureARDrone3;
import com.parrot.arsdk.arcontroller.ARFeatureCommon;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.Screens;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.FileUtils;

import static com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM.*;
import static com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPED;
import static com.parrot.arsdk.arcontroller.ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BebopDroneActivityTest {
    @Rule
    public final Screens screens = new Screens();
    /**
     * Raw enum values as the drone sends them in event arguments. Each group belongs to its own
     * enum, so LANDED and HOME_AVAILABLE can both be 0.
     */
    private static final int LANDED = 0, HOVERING = 2, FLYING = 3, HOME_AVAILABLE = 0, HOME_INPROGRESS = 1, LOW_BATTERY = 4,
            VIDEO_STOPPED = 0, VIDEO_STARTED = 1, MAVLINK_PLAYING = 0;
    private ActivityController<BebopDroneActivity> controller;
    private BebopDroneActivity activity;
    private ARDeviceController drone;
    private Dialog connecting;
    private boolean connectingShown;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BebopDroneActivity.class)
                .putExtra(MainActivity.EXTRA_DEVICE_SERVICE, new ARDiscoveryDeviceService("Bebop", null, 0x0901));
        // Stops after start so the connecting dialog can be captured while it is still showing;
        // resume and idle then let the connection finish.
        controller = screens.open(BebopDroneActivity.class, intent).create().start();
        activity = controller.get();
        // The controller the screen built while being created and started. recreate builds a new
        // one, so it is fetched again there.
        drone = ARDeviceController.lastInstance;
        connecting = ShadowDialog.getLatestDialog();
        connectingShown = connecting.isShowing();
        controller.resume().visible();
        idle();
    }

    @Test
    public void connectsUntilRunningAndDisconnectsOnLeaving() {
        assertTrue(connectingShown);
        assertFalse(connecting.isShowing());
        controller.pause().stop().destroy();
        // After destroy the controller is expected to accept start again.
        assertEquals(ARCONTROLLER_OK, drone.start());
    }

    @Test
    public void stoppedControllerClosesScreen() {
        drone.deliverState(ARCONTROLLER_DEVICE_STATE_STOPPED);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telemetryReachesLabels() {
        List<MediaPlayer> players = new ArrayList<>();
        // Supplies media info for every source so the shadow players can play; the create listener
        // collects each player the screen makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        event("COMMON_COMMONSTATE_BATTERYSTATECHANGED", "PERCENT", 60);
        assertLabel(R.id.labelBattery, "BB:60%", Color.GREEN);
        assertTrue(players.isEmpty());
        event("ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED", "STATE", LOW_BATTERY);
        // Only after the low-battery alert does the 9% reading turn red and start a sound.
        event("COMMON_COMMONSTATE_BATTERYSTATECHANGED", "PERCENT", 9);
        assertLabel(R.id.labelBattery, "BB:9%", Color.RED);
        assertTrue(players.get(0).isPlaying());
        event("COMMON_COMMONSTATE_WIFISIGNALCHANGED", "RSSI", -60);
        assertLabel(R.id.labelWifi, "WiFi:80%", Color.GREEN);
        event("ARDRONE3_GPSSTATE_NUMBEROFSATELLITECHANGED", "NUMBEROFSATELLITE", 7);
        assertLabel(R.id.labelGps, "GPS:7", Color.WHITE);
        position(48.0, 2.0);
        event("ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED", "ALTITUDE", 12.5);
        // 12.5 m is shown cut down to 12.
        assertLabel(R.id.labelAltitude, "ALT:12", Color.WHITE);
        event("ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED", "LATITUDE", 48.0, "LONGITUDE", 2.001, "ALTITUDE", 0.0);
        // Home lies 0.001° of longitude east, about 74 m at latitude 48. With yaw 0 its bearing,
        // just under 90°, shows cut down to 89 with a right arrow.
        assertLabel(R.id.labelHomeInfo, "H:->89\u00B0 74m/14\"", Color.GREEN);
        attitude((float) Math.PI / 2);
        // Yaw π/2 faces east, so the turn to home is under 1° and shows as 0 with no arrow.
        assertLabel(R.id.labelHomeInfo, "H:0\u00B0 74m/14\"", Color.GREEN);
        event("ARDRONE3_PILOTINGSTATE_SPEEDCHANGED", "SPEEDX", 30f, "SPEEDY", 40f, "SPEEDZ", 0f);
        // Speeds of 30 and 40 on the two axes give a combined speed of 50.
        assertLabel(R.id.labelSpeed, "SP:50 (30, 40, 0)", Color.WHITE);
        // The time after the slash drops to 74 / 50 ≈ 1.5, shown as 1.
        assertLabel(R.id.labelHomeInfo, "H:0\u00B0 74m/1\"", Color.BLUE);
        attitude(-2.5f);
        // Yaw -2.5 rad is -143.2°. Just under 90 plus 143.2 is 233.2, which wraps to -126.8 and
        // shows as -126 with a left arrow.
        assertLabel(R.id.labelHomeInfo, "H:<-126\u00B0 74m/1\"", Color.BLUE);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(48.0);
        device.setLongitude(1.999);
        attitude(2.5f);
        // With the device's own fix the label switches to D: and aims from the drone to that fix.
        // Due west is 270°, and less the yaw of 143.2° that gives 126.8, shown as 126; the fix is
        // also about 74 m from the drone.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(device);
        idle();
        assertLabel(R.id.labelHomeInfo, "D:->126\u00B0  74m/1\"", Color.BLUE);
    }

    @Test
    public void compassShowsYawBetweenSteps() {
        attitude(1.25f);
        View compass = activity.findViewById(R.id.viewCompass);
        ShadowCanvas drawn = draw(compass);
        // A twelfth of the width covers 15°, so the visible strip spans 180°.
        double pixelsPerDegree = compass.getWidth() / 12 / 15.0;
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (drawn.getDrawnTextEvent(i).text.equals("E")) {
                // E stands for 90°. Its offset from the centre, turned into degrees, gives the
                // heading shown, which must be 71.6° within 0.5°.
                double heading = 90 - (drawn.getDrawnTextEvent(i).x - compass.getWidth() / 2) / pixelsPerDegree;
                assertEquals(Math.toDegrees(1.25), heading, 0.5);
                return;
            }
        }
        fail("no E drawn");
    }

    @Test
    public void cameraViewHorizonFollowsPitch() {
        View view = activity.findViewById(R.id.cameraView);
        // Level attitude puts the horizon at half the height.
        assertEquals(view.getHeight() / 2, horizonY(view), 0);
        event("ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED", "ROLL", 0f, "PITCH", (float) Math.PI / 4, "YAW", 0f);
        // A 45° pitch is expected to move the horizon down by half of this radius, within 1 px.
        int radius = Math.min(view.getWidth(), view.getHeight()) / 2 - 20;
        assertEquals(view.getHeight() / 2 + radius / 2, horizonY(view), 1);
    }

    @Test
    public void takeOffAndLandFollowDrone() {
        press(R.id.cmdTakeOffLand);
        assertEquals("[sendPilotingTakeOff()]", last(1));
        flying(HOVERING);
        // mText is read by reflection from the screen's own button class.
        assertEquals("Land", field(R.id.cmdTakeOffLand, "mText"));
        press(R.id.cmdTakeOffLand);
        assertEquals("[sendPilotingLanding()]", last(1));
        flying(LANDED);
        assertEquals("Take off", field(R.id.cmdTakeOffLand, "mText"));
    }

    @Test
    public void padsSendPiloting() {
        drag(R.id.padRoll, 40, -20);
        // 40 px right and 20 px up from the pad's centre give roll 50 and pitch 25, with the flag
        // set while held.
        assertEquals("[setPilotingPCMDPitch(25), setPilotingPCMDRoll(50), setPilotingPCMDFlag(1)]", last(3));
        drag(R.id.padYaw, -40, 0);
        // Left on the yaw pad gives a negative yaw; gaz stays 0 since there is no vertical move.
        assertEquals("[setPilotingPCMDYaw(-50), setPilotingPCMDGaz(0)]", last(2));
        touch(R.id.padRoll, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("[setPilotingPCMDPitch(0), setPilotingPCMDRoll(0), setPilotingPCMDFlag(0)]", last(3));
    }

    @Test
    public void cancelledTouchReleasesPadButtonAndCameraPad() {
        drag(R.id.padRoll, 40, -20);
        // ACTION_CANCEL releases the pad like a lift, sending zeros.
        touch(R.id.padRoll, MotionEvent.ACTION_CANCEL, 40, -20);
        assertEquals("[setPilotingPCMDPitch(0), setPilotingPCMDRoll(0), setPilotingPCMDFlag(0)]", last(3));
        touch(R.id.cmdPicture, MotionEvent.ACTION_DOWN, 0, 0);
        touch(R.id.cmdPicture, MotionEvent.ACTION_CANCEL, 0, 0);
        press(R.id.cmdPicture);
        // A cancelled touch leaves the picture button released, so the press after it sends again.
        assertEquals("[sendMediaRecordPictureV2(), sendMediaRecordPictureV2()]", last(2));
        drag(R.id.cameraView, -70, -70);
        touch(R.id.cameraView, MotionEvent.ACTION_CANCEL, -70, -70);
        int sent = drone.sentCommands.size();
        touch(R.id.cameraView, MotionEvent.ACTION_MOVE, -70, -70);
        // After a cancel the camera pad ignores further moves.
        assertEquals(sent, drone.sentCommands.size());
    }

    @Test
    public void cameraPadMovesWithinLimitsAndCentres() {
        // Sets limits of tilt -80 to 20 and pan -40 to 40, a default of -10 and 3, and a current
        // tilt of 18 with pan 0.
        camera(18, 0);
        drag(R.id.cameraView, -70, -70);
        // The upward drag would take tilt past 20, so it stops there; the pan moves to -5.
        assertEquals("[sendCameraOrientation(20, -5)]", last(1));
        press(R.id.cameraView);
        // A tap with no move sends the default orientation.
        assertEquals("[sendCameraOrientation(-10, 3)]", last(1));
    }

    @Test
    public void pictureAndVideoFollowDrone() {
        press(R.id.cmdPicture);
        assertEquals("[sendMediaRecordPictureV2()]", last(1));
        // The picture button stays active until the drone reports the picture event.
        assertEquals(true, field(R.id.cmdPicture, "mIsActive"));
        event("ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED", "EVENT", 0, "ERROR", 0);
        assertEquals(false, field(R.id.cmdPicture, "mIsActive"));
        press(R.id.cmdVideo);
        // The video command carries start while no video runs, and stop once the drone reports
        // recording started.
        assertEquals(ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_START, lastArg());
        event("ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2", "STATE", VIDEO_STARTED, "ERROR", 0);
        assertEquals(true, field(R.id.cmdVideo, "mIsActive"));
        press(R.id.cmdVideo);
        assertEquals(ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_STOP, lastArg());
        event("ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2", "STATE", VIDEO_STOPPED, "ERROR", 0);
        assertEquals(false, field(R.id.cmdVideo, "mIsActive"));
    }

    @Test
    public void returnHomeStartsAndStops() {
        flying(FLYING);
        home(HOME_AVAILABLE);
        // The home button is visible while flying and gone once landed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cmdHome).getVisibility());
        press(R.id.cmdHome);
        // 1 starts the return home; the press made while it is in progress sends 0.
        assertEquals("[sendPilotingNavigateHome(1)]", last(1));
        home(HOME_INPROGRESS);
        assertEquals(true, field(R.id.cmdHome, "mIsActive"));
        press(R.id.cmdHome);
        assertEquals("[sendPilotingNavigateHome(0)]", last(1));
        flying(LANDED);
        home(HOME_AVAILABLE);
        assertEquals(View.GONE, activity.findViewById(R.id.cmdHome).getVisibility());
    }

    @Test
    public void gamepadKeysRunTheirActions() {
        camera(0, 0);
        // X centres the camera, Y takes a picture, B starts video and START takes off.
        key(KeyEvent.KEYCODE_BUTTON_X, 0, InputDevice.SOURCE_GAMEPAD);
        assertEquals("[sendCameraOrientation(-10, 3)]", last(1));
        key(KeyEvent.KEYCODE_BUTTON_Y, 0, InputDevice.SOURCE_GAMEPAD);
        assertEquals("[sendMediaRecordPictureV2()]", last(1));
        key(KeyEvent.KEYCODE_BUTTON_B, 0, InputDevice.SOURCE_GAMEPAD);
        assertEquals(ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_START, lastArg());
        key(KeyEvent.KEYCODE_BUTTON_START, 0, InputDevice.SOURCE_GAMEPAD);
        assertEquals("[sendPilotingTakeOff()]", last(1));
        flying(FLYING);
        int sent = drone.sentCommands.size();
        // A repeated START and a START from a keyboard source are both ignored; only a fresh
        // gamepad press lands.
        key(KeyEvent.KEYCODE_BUTTON_START, 1, InputDevice.SOURCE_GAMEPAD);
        key(KeyEvent.KEYCODE_BUTTON_START, 0, InputDevice.SOURCE_KEYBOARD);
        assertEquals(sent, drone.sentCommands.size());
        key(KeyEvent.KEYCODE_BUTTON_START, 0, InputDevice.SOURCE_GAMEPAD);
        assertEquals("[sendPilotingLanding()]", last(1));
    }

    @Test
    public void gamepadAxesPilotAndHatMovesCamera() {
        camera(0, 0);
        InputDevice.Builder builder = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y}) {
            // Every axis spans -1 to 1 with a flat of 0.1.
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
        }
        InputDevice device = builder.build();
        axes(device, 0.25f, 0.75f, 0.5f, -0.125f, 0f, 0f);
        assertEquals("[setPilotingPCMDRoll(50), setPilotingPCMDPitch(12), setPilotingPCMDFlag(1), setPilotingPCMDYaw(25), "
                + "setPilotingPCMDGaz(-75)]", last(5));
        // 0.05 on Z lies inside the flat and every other stick is centred, so every piloting value
        // goes to 0.
        axes(device, 0f, 0f, 0.05f, 0f, 0f, 0f);
        assertEquals("[setPilotingPCMDRoll(0), setPilotingPCMDPitch(0), setPilotingPCMDFlag(0), setPilotingPCMDYaw(0), "
                + "setPilotingPCMDGaz(0)]", last(5));
        axes(device, 0.5f, 0f, 0f, 0f, -1f, 0f);
        // A full hat left moves pan by -5, and a hat Y of 1 lowers tilt by 5, from the current 0,
        // 0.
        assertEquals("[sendCameraOrientation(0, -5)]", last(1));
        axes(device, 0.5f, 0f, 0f, 0f, 0f, 1f);
        assertEquals("[sendCameraOrientation(-5, 0)]", last(1));
    }

    @Test
    public void droneMenuMovesCameraTurnsNorthAndResetsHome() {
        camera(0, 0);
        attitude(0.5f);
        // Turning north stays disabled until the drone is flying.
        assertFalse(menu().findItem(R.id.actionRotateNorth).isEnabled());
        flying(FLYING);
        // Media download is disabled while flying.
        assertFalse(menu().findItem(R.id.actionDownloadMedia).isEnabled());
        choose(R.id.actionCameraCenter);
        assertEquals("[sendCameraOrientation(-10, 3)]", last(1));
        choose(R.id.actionCameraDown);
        // Camera down sends the lowest tilt, -80, keeping the default pan of 3.
        assertEquals("[sendCameraOrientation(-80, 3)]", last(1));
        choose(R.id.actionRotateNorth);
        // Turning north moves by the negative of the 0.5 rad yaw.
        assertEquals("[sendPilotingMoveBy(0.0, 0.0, 0.0, -0.5)]", last(1));
        choose(R.id.actionResetHomeLocation);
        assertEquals("[sendGPSSettingsResetHome()]", last(1));
    }

    @Test
    public void mavlinkItemFollowsFlightPlanState() {
        MenuItem item = menu().findItem(R.id.actionMavlink);
        assertEquals("Start mavlink", item.getTitle());
        // The item stays disabled until the flight plan component list arrives, here components 0
        // to 2, each with state 1.
        assertFalse(item.isEnabled());
        ARControllerDictionary components = new ARControllerDictionary();
        for (int component = 0; component <= 2; component++) {
            ARControllerArgumentDictionary<Object> args = new ARControllerArgumentDictionary<>();
            args.put(ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT, component);
            args.put(ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_STATE, 1);
            // Entries are keyed by the component number as text.
            components.put("" + component, args);
        }
        drone.deliverCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM.ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED, components);
        idle();
        choose(R.id.actionMavlink);
        // The start command carries the path of the flight plan file in the app's flightplans
        // folder.
        assertTrue(lastArg().toString().endsWith("/xyz.alvotia.vorona/flightplans/flightPlan.mavlink"));
        event("COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED", "STATE", MAVLINK_PLAYING, "FILEPATH", "flightPlan.mavlink");
        assertEquals("Stop mavlink", menu().findItem(R.id.actionMavlink).getTitle());
        choose(R.id.actionMavlink);
        assertEquals("[sendMavlinkStop()]", last(1));
    }

    @Test
    public void flightSettingsSendEnteredValues() {
        event("ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED", "CURRENT", 50f, "MIN", 10f, "MAX", 150f);
        event("ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED", "CURRENT", 100f, "MIN", 10f, "MAX", 2010f);
        event("ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED", "CURRENT", 1f, "MIN", 0.5f, "MAX", 2.5f);
        event("ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED", "CURRENT", 100f, "MIN", 10f, "MAX", 210f);
        // Progress maps linearly from min to max over 1000 steps: 10 + 500/1000 × (150 - 10) = 80.
        seek(R.id.actionSetupFlightAltitude, 500);
        assertEquals("[sendPilotingSettingsMaxAltitude(80.0)]", last(1));
        seek(R.id.actionSetupFlightDistance, 250);
        // 10 + 250/1000 × (2010 - 10) = 510.
        assertEquals("[sendPilotingSettingsMaxDistance(510.0)]", last(1));
        seek(R.id.actionSetupFlightVerticalSpeed, 500);
        // 0.5 + 500/1000 × 2 = 1.5. Full progress below gives the max, 210.
        assertEquals("[sendSpeedSettingsMaxVerticalSpeed(1.5)]", last(1));
        seek(R.id.actionSetupFlightRotationSpeed, 1000);
        assertEquals("[sendSpeedSettingsMaxRotationSpeed(210.0)]", last(1));
        flightSetting(R.id.actionSetupFlightGeofence);
        // The geofence item toggles the setting on.
        assertEquals("[sendPilotingSettingsNoFlyOverMaxDistance(1)]", last(1));
        int sent = drone.sentCommands.size();
        returnHomeDelay("");
        returnHomeDelay("abc");
        // An empty or non-numeric delay sends nothing.
        assertEquals(sent, drone.sentCommands.size());
        returnHomeDelay("30");
        assertEquals("[sendGPSSettingsReturnHomeDelay(30)]", last(1));
    }

    @Test
    public void controlsSetupTogglesPadsAndOpensGamepadSetup() {
        choose(R.id.actionSetupDrone);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.actionButtons, 0);
        // The buttons item hides the pads and stores the choice in GlobalState.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.padRoll).getVisibility());
        assertFalse(((GlobalState) activity.getApplication()).isPilotingControlsButtons());
        // After recreating, the same item brings the pads back. The new screen builds a new
        // controller, so drone is taken again.
        activity = controller.recreate().get();
        drone = ARDeviceController.lastInstance;
        idle();
        choose(R.id.actionSetupDrone);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.actionButtons, 0);
        drag(R.id.padRoll, 40, -20);
        assertEquals("[setPilotingPCMDPitch(25), setPilotingPCMDRoll(50), setPilotingPCMDFlag(1)]", last(3));
        choose(R.id.actionSetupDrone);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.actionGamepadSetup, 0);
        assertEquals(GamepadSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapPanelIsLicenceGatedAndCentresOnDrone() {
        MapView map = activity.findViewById(R.id.mapView);
        press(R.id.cmdMap);
        assertEquals("Map service is not enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.getVisibility());
        // service1State 1 in the default preferences unlocks the map panel.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("service1State", 1).commit();
        press(R.id.cmdMap);
        assertEquals(View.VISIBLE, map.getVisibility());
        // Centring on the drone is disabled until a drone position arrives.
        assertFalse(menu().findItem(R.id.actionCenterDrone).isEnabled());
        position(48.5, 2.5);
        // Moving the map away first shows that the centring really moved it.
        map.setCenter(new GeoPoint(0, 0));
        choose(R.id.actionCenterDrone);
        assertEquals(48.5, map.getMapPosition().getMapCenter().getLatitude(), 1e-6);
        choose(R.id.actionSetup);
        assertEquals(MapSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        press(R.id.cmdMap);
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void mapMenuClearsCacheAndLoadsPickedCacheClosingScreen() throws Exception {
        // A tile file in the map library's cache folder, which clearing is expected to delete.
        File tiles = new File(Environment.getExternalStorageDirectory(), "Android/data/org.mapsforge.android.maps/cache/1");
        Files.write(Files.createDirectories(tiles.toPath()).resolve("1.tile"), new byte[1]);
        // A cache file in the app's cache folder for the manager to hand back.
        Files.write(Files.createDirectories(new File(FileUtils.makeStorageFolder(GlobalState.MAP_CACHE_FOLDER)).toPath())
                .resolve("cache.zip"), new byte[1]);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("service1State", 1).commit();
        press(R.id.cmdMap);
        choose(R.id.actionCacheClear);
        assertFalse(new File(tiles, "1.tile").exists());
        choose(R.id.actionCacheManage);
        Intent cacheManager = shadowOf(activity).getNextStartedActivity();
        assertEquals(CacheManagerActivity.class.getName(), cacheManager.getComponent().getClassName());
        // Handing back the picked file is expected to place it in the tile cache as
        // cache_vorona.zip and to close the screen.
        shadowOf(activity).receiveResult(cacheManager, Activity.RESULT_OK,
                new Intent().putExtra(CacheManagerActivity.RESULT_FILENAME, "cache.zip"));
        assertTrue(new File(tiles, "cache_vorona.zip").exists());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the popup anew on each call and returns its menu, so enabled states and titles follow
     * the latest events.
     */
    private Menu menu() {
        activity.findViewById(R.id.btnMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Opens the flight setup submenu from the main menu, then picks the item from the latest
     * popup.
     */
    private void flightSetting(int id) {
        choose(R.id.actionSetupFlight);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void seek(int id, int progress) {
        flightSetting(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbParameter)).setProgress(progress);
        dialog.findViewById(R.id.btnApply).performClick();
    }

    private void returnHomeDelay(String text) {
        flightSetting(R.id.actionSetupFlightReturnHomeDelay);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findFocus()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void axes(InputDevice device, float x, float y, float z, float rz, float hatX, float hatY) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        float[] values = {x, y, z, rz, hatX, hatY};
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        for (int i = 0; i < axes.length; i++) {
            coords.setAxisValue(axes[i], values[i]);
        }
        // A one-pointer move from the joystick source, tied to the device by its id.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Sets the device on the shadow so getDevice returns this built device and its motion
        // ranges.
        shadowOf(event).setDevice(device);
        // The screen must report the event as handled.
        assertTrue(activity.onGenericMotionEvent(event));
    }

    private void key(int code, int repeat, int source) {
        // repeat is the repeat count and source the input source; these are what separate a fresh
        // gamepad press from the ignored ones.
        activity.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat, 0, 1, 0, 0, source));
    }

    private void camera(int tilt, int pan) {
        event("ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED", "FOV", 80f, "PANMAX", 40f, "PANMIN", -40f,
                "TILTMAX", 20f, "TILTMIN", -80f);
        event("ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION", "TILT", -10, "PAN", 3);
        event("ARDRONE3_CAMERASTATE_ORIENTATION", "TILT", tilt, "PAN", pan);
    }

    private void position(double latitude, double longitude) {
        event("ARDRONE3_PILOTINGSTATE_POSITIONCHANGED", "LATITUDE", latitude, "LONGITUDE", longitude, "ALTITUDE", 90.0);
    }

    private void attitude(float yaw) {
        event("ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED", "ROLL", 0f, "PITCH", 0f, "YAW", yaw);
    }

    private void flying(int state) {
        event("ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED", "STATE", state);
    }

    private void home(int state) {
        event("ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED", "STATE", state, "REASON", 0);
    }

    /** Delivers the drone event named (after ARCONTROLLER_DICTIONARY_KEY_) with its named arguments. */
    private void event(String name, Object... args) {
        // Even indexes hold argument names and are replaced in place by the key constants, while
        // values stay at odd indexes. For example, ALTITUDE under
        // ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED reads
        // ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED_ALTITUDE.
        // An unknown name fails at once.
        for (int i = 0; i < args.length; i += 2) {
            // COMMON events take their keys from ARFeatureCommon, all others from
            // ARFeatureARDrone3.
            args[i] = ReflectionHelpers.getStaticField(name.startsWith("COMMON") ? ARFeatureCommon.class : ARFeatureARDrone3.class,
                    "ARCONTROLLER_DICTIONARY_KEY_" + name + "_" + args[i]);
        }
        drone.deliverCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM.valueOf("ARCONTROLLER_DICTIONARY_KEY_" + name), args);
        idle();
    }

    private void press(int id) {
        // A tap at the centre with no move between down and up.
        touch(id, MotionEvent.ACTION_DOWN, 0, 0);
        touch(id, MotionEvent.ACTION_UP, 0, 0);
    }

    private void drag(int id, int dx, int dy) {
        // Leaves the pointer down, so the pad stays held until a later up or cancel.
        touch(id, MotionEvent.ACTION_DOWN, 0, 0);
        touch(id, MotionEvent.ACTION_MOVE, dx, dy);
    }

    private void touch(int id, int action, int dx, int dy) {
        View view = activity.findViewById(id);
        // Coordinates are in the view's own frame, offset from its centre.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2 + dx, view.getHeight() / 2 + dy, 0));
        idle();
    }

    private static ShadowCanvas draw(View view) {
        // Renders into a canvas backed by a bitmap, whose shadow records the text and lines drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The y of the camera view's horizon: its one red line of the 8 px stroke. */
    private static float horizonY(View view) {
        ShadowCanvas drawn = draw(view);
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(i);
            // Matches red, ignoring alpha, with an 8 px stroke. -1 means no such line, which fails
            // the callers' assertions.
            if ((line.paint.getColor() & 0xFFFFFF) == 0xFF0000 && line.paint.getStrokeWidth() == 8) {
                return line.startY;
            }
        }
        return -1;
    }

    private Object field(int id, String name) {
        return ReflectionHelpers.getField(activity.findViewById(id), name);
    }

    private String last(int n) {
        // The last n commands in send order; the call throws if fewer were sent.
        return drone.sentCommands.subList(drone.sentCommands.size() - n, drone.sentCommands.size()).toString();
    }

    private Object lastArg() {
        // The first argument of the latest command.
        return drone.sentCommands.get(drone.sentCommands.size() - 1).args.get(0);
    }

    private void assertLabel(int id, String text, int color) {
        TextView label = activity.findViewById(id);
        assertEquals(text, label.getText().toString());
        assertEquals(color, label.getCurrentTextColor());
    }

    private static void idle() {
        // Runs everything posted to the main looper, including UI updates from the drone's events.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
