/*
 * Runs MainActivity under Robolectric with a real ARDiscoveryService bound through the shadow
 * application, then checks discovery routing, unbinding on pause, the camera and piloting pads,
 * the setup popup menu, the help and map buttons, and the crash handler. setUp must run before
 * start(), because it maps the service's component to svc's binder so the activity's bindService
 * connects to svc. Each test calls start() itself so it can first seed preferences or handlers.
 * next() drains the main looper before reading started intents, because discovery callbacks and
 * clicks post their work there.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.parrot.arsdk.ardiscovery.ARDiscoveryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.drone.CameraSettings;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.view.CameraView;
import xyz.alvotia.vorona.view.TouchpadView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by setUp, the helpers and the tests; controller and activity stay null until start()
     * runs.
     */
    private GlobalState app;
    private ARDiscoveryService svc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The cast makes the test fail with ClassCastException unless the configured application
        // class is GlobalState.
        app = (GlobalState) RuntimeEnvironment.getApplication();
        svc = Robolectric.setupService(ARDiscoveryService.class);
        // Without this mapping the activity's bindService would not receive svc's binder, and
        // devices added by found() would never reach the activity.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ARDiscoveryService.class), svc.onBind(null));
    }

    private void start() {
        // setup() drives the activity through create, start and resume, so discovery is already
        // running when a test adds devices.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Intent next() {
        // Work is posted to the main looper, so it is idled first; getNextStartedActivity also
        // removes the intent it returns, so each call gives the next queued start or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Each product ID becomes a device named "d" plus the decimal ID, e.g. 0x090c gives "d2316",
     * added straight to the bound service so the activity's listener sees it.
     */
    private void found(int... productIds) {
        for (int id : productIds) {
            svc.addDevice(new ARDiscoveryDeviceService("d" + id, null, id));
        }
    }

    /**
     * Offsets are measured from the view's centre, so (0, 0) touches its middle; the event goes
     * straight to the view without hit-testing by its parent.
     */
    private void touch(View v, int action, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f + dx, v.getHeight() / 2f + dy, 0));
    }

    /**
     * A DOWN at the centre and one MOVE, with no UP, so the pad stays held and its last offset is
     * what the assertions read.
     */
    private void drag(int id, float dx, float dy) {
        View v = activity.findViewById(id);
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_MOVE, dx, dy);
    }

    /**
     * Reads a private numeric field of the camera view by reflection and widens it to double, so
     * fields of any numeric type compare alike.
     */
    private double preview(String field) {
        return ((Number) ReflectionHelpers.getField(activity.findViewById(R.id.cameraView), field)).doubleValue();
    }

    /**
     * Each click builds a fresh popup, so the menu returned reflects the settings as they stand at
     * that moment.
     */
    private Menu setupMenu() {
        activity.findViewById(R.id.cmdDroneSetup).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void startsWithLayoutAndControls() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("map.snapshot.iterations.north", "3").putString("map.snapshot.iterations.east", "4").commit();
        start();
        assertSame(app, activity.getApplication());
        assertEquals("Vorona bebop 1.0", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.cameraView) instanceof CameraView);
        assertTrue(activity.findViewById(R.id.padYaw) instanceof TouchpadView);
        assertTrue(activity.findViewById(R.id.padRoll) instanceof TouchpadView);
        for (int id : new int[] {R.id.cmdDroneSetup, R.id.cmdMap, R.id.cmdHelp}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The stored 3 and 4 do not survive startup: both counts read 1 afterwards.
        assertEquals(1, app.getMapSnapshotIterationsNorth());
        assertEquals(1, app.getMapSnapshotIterationsEast());
    }

    @Test
    public void bebopShowingUpOpensPilotingScreen() {
        start();
        // This product ID starts BebopDroneActivity and hands it the discovered service as a
        // parcelable extra.
        found(0x090c);
        Intent intent = next();
        assertEquals(BebopDroneActivity.class.getName(), intent.getComponent().getClassName());
        ARDiscoveryDeviceService service = intent.getParcelableExtra(MainActivity.EXTRA_DEVICE_SERVICE);
        assertEquals(0x090c, service.getProductID());
    }

    @Test
    public void skyControllerWinsAndOtherKindsOpenNothing() {
        start();
        // 0x0902 alone starts nothing; adding 0x0901 and 0x0903 queues exactly two
        // SkyDroneActivity starts and no third.
        found(0x0902);
        assertNull(next());
        found(0x0901, 0x0903);
        assertEquals(SkyDroneActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(SkyDroneActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());
    }

    @Test
    public void pausingStopsDiscoveryAndUnbinds() {
        start();
        // One connection is bound during startup and pause must unbind it; a device added
        // afterwards starts nothing and is not kept in the service's device list.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        found(0x0901);
        assertNull(next());
        assertTrue(svc.getDeviceServicesArray().isEmpty());
    }

    @Test
    public void cameraPadStepsWithinLimitsAndRecentres() {
        start();
        // The test writes to the same CameraSettings object the pad updates, so it can place tilt
        // and pan next to their limits.
        CameraSettings cs = ((CameraView) activity.findViewById(R.id.cameraView)).getCameraSettings();
        // A drag of (+40, −40) px moves tilt and pan each one step of 5 away from their centre
        // values.
        drag(R.id.cameraView, 40, -40);
        assertEquals(cs.centerTilt + 5, cs.tilt);
        assertEquals(cs.centerPan + 5, cs.pan);
        // With tilt two below tiltMax and pan two above panMin, a further step of 5 would
        // overshoot, so both are clamped to the limit.
        cs.tilt = (byte) (cs.tiltMax - 2);
        cs.pan = (byte) (cs.panMin + 2);
        touch(activity.findViewById(R.id.cameraView), MotionEvent.ACTION_MOVE, -40, -40);
        assertEquals(cs.tiltMax, cs.tilt);
        assertEquals(cs.panMin, cs.pan);
        // Moving back to the centre and releasing resets both to their centre values.
        touch(activity.findViewById(R.id.cameraView), MotionEvent.ACTION_MOVE, 0, 0);
        touch(activity.findViewById(R.id.cameraView), MotionEvent.ACTION_UP, 0, 0);
        assertEquals(cs.centerTilt, cs.tilt);
        assertEquals(cs.centerPan, cs.pan);
    }

    @Test
    public void yawAndRollPadsMovePreview() {
        start();
        // Holding the yaw pad right and up makes mRoll positive and mSpeedZ negative; holding the
        // roll pad the same way makes mPitch and mSpeedY negative.
        drag(R.id.padYaw, 30, -20);
        assertTrue(preview("mRoll") > 0);
        assertTrue(preview("mSpeedZ") < 0);
        drag(R.id.padRoll, 30, -20);
        assertTrue(preview("mPitch") < 0);
        assertTrue(preview("mSpeedY") < 0);
    }

    @Test
    public void setupMenuFollowsAndTogglesSettings() {
        start();
        Menu menu = setupMenu();
        // Initial state: buttons on, directions mode off, gamepad on. Invoking each item flips its
        // setting, and the new values are stored in GlobalState.
        assertTrue(menu.findItem(R.id.actionButtons).isChecked());
        assertFalse(menu.findItem(R.id.actionButtonsDirections).isChecked());
        assertTrue(menu.findItem(R.id.actionGamepad).isChecked());
        for (int id : new int[] {R.id.actionButtons, R.id.actionButtonsDirections, R.id.actionGamepad}) {
            assertTrue(menu.performIdentifierAction(id, 0));
        }
        assertFalse(app.isPilotingControlsButtons());
        assertTrue(app.isPilotingControlsButtonsModeDirections());
        assertFalse(app.isPilotingControlsGamepad());
        // A new popup is built from the stored state, so its checkmarks show the flipped values.
        menu = setupMenu();
        assertFalse(menu.findItem(R.id.actionButtons).isChecked());
        assertTrue(menu.findItem(R.id.actionButtonsDirections).isChecked());
        assertFalse(menu.findItem(R.id.actionGamepad).isChecked());
        // With buttons off, dragging the pads no longer moves the preview: mSpeedZ and mPitch stay
        // exactly 0.
        drag(R.id.padYaw, 30, -10);
        assertEquals(0, preview("mSpeedZ"), 0);
        drag(R.id.padRoll, 30, -10);
        assertEquals(0, preview("mPitch"), 0);
        menu.performIdentifierAction(R.id.actionGamepadSetup, 0);
        assertEquals(GamepadSetupActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void helpOpensHelpPage() {
        start();
        activity.findViewById(R.id.cmdHelp).performClick();
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://help.example/app/", intent.getDataString());
    }

    @Test
    public void mapFollowsLicenceState() {
        start();
        activity.findViewById(R.id.cmdMap).performClick();
        assertEquals(ActivateMapServiceActivity.class.getName(), next().getComponent().getClassName());
        // State 0 with a start stamp, in seconds, 3 days and 60 s in the past counts as a running
        // trial: a toast reports 7 days left and the editor opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("service1State", 0)
                .putLong("service1Ts", System.currentTimeMillis() / 1000 - 3 * 86400 - 60).commit();
        activity.findViewById(R.id.cmdMap).performClick();
        assertEquals("You have 7 days left in your free trial", ShadowToast.getTextOfLatestToast());
        assertEquals(MapEditorActivity.class.getName(), next().getComponent().getClassName());
        // The toast is reset so the null check below can only pass if state 1 shows no toast of
        // its own.
        ShadowToast.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("service1State", 1).commit();
        activity.findViewById(R.id.cmdMap).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(MapEditorActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedToThePriorHandler() {
        // start() replaces the default handler with MainActivity's own, which is then called
        // directly; that handler must log the throwable under the FileUtils tag and pass the same
        // instance to the handler set just before. The finally puts back the JVM-wide handler so
        // later tests are unaffected.
        Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passed.add(ex));
        try {
            start();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), passed);
            assertTrue(ShadowLog.getLogsForTag("FileUtils").stream().anyMatch(l -> l.throwable == crash));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(prior);
        }
    }
}
