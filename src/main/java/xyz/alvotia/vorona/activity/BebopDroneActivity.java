/*
 * Runs the flight screen for one drone: onCreate builds the views, the map and the gamepad hooks,
 * then creates a BebopDrone from the service passed in the starting Intent, and onStart connects
 * it. Drone events reach mBebopListener, which refreshes the labels, buttons, compass, camera view
 * and map, and drives a running map snapshot. Touchpads, buttons, popup menus, gamepad keys and
 * stick motion become BebopDrone commands. mMapSnapshot is non-null only while a snapshot run is
 * active, and most drone callbacks forward to it only then. The download dialog fields and the
 * flight timer are shared between menu actions and callbacks.
 */
package xyz.alvotia.vorona.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerCodec;
import com.parrot.arsdk.arcontroller.ARFrame;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.drone.BebopDrone;
import xyz.alvotia.vorona.drone.BebopDroneListener;
import xyz.alvotia.vorona.drone.FlightTimer;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.inputmanagercompat.InputManagerCompat;
import xyz.alvotia.vorona.map.MapContext;
import xyz.alvotia.vorona.script.MapSnapshot;
import xyz.alvotia.vorona.utils.DialogUtils;
import xyz.alvotia.vorona.utils.GamepadUtils;
import xyz.alvotia.vorona.utils.MapUtils;
import xyz.alvotia.vorona.utils.TextUtils;
import xyz.alvotia.vorona.view.BebopVideoView;
import xyz.alvotia.vorona.view.ButtonView;
import xyz.alvotia.vorona.view.CameraView;
import xyz.alvotia.vorona.view.CompassView;
import xyz.alvotia.vorona.view.TouchpadView;

public class BebopDroneActivity extends MapActivity {

    /**
     * Application object cast to GlobalState; it holds the piloting preferences, gamepad key and
     * axis mappings, map snapshot grid size, declination and the last drone position.
     */
    private GlobalState mGlobalState;
    private InputManagerCompat mInputManager;

    private TextView mBatteryLabel;
    private TextView mWifiLabel;
    private TextView mGpsLabel;
    private TextView mAltitudeLabel;
    private TextView mHomeLabel;
    private TextView mFlightTimeLabel;
    private TextView mSpeedLabel;
    private ImageView mGamepadLabel;

    private ButtonView mTakeOffLandCommand;
    private ButtonView mPictureCommand;
    private ButtonView mVideoCommand;
    private TouchpadView mPadYaw;
    private TouchpadView mPadRoll;
    private CameraView mCameraView;
    private ButtonView mHomeCommand;
    private ButtonView mMapCommand;
    private ButtonView mMapSnapshotCommand;
    private ImageButton mMenuButton;
    private CompassView mCompassView;

    /**
     * Created in onCreate only after initUi has run, so any code called from initUi sees it as
     * null.
     */
    private BebopDrone mBebopDrone;

    /**
     * Set by onStart while a connection is pending; null whenever no connection dialog is showing.
     */
    private ProgressDialog mConnectionProgressDialog;
    /**
     * Non-null while a media download dialog is shown; its null or non-null state decides how
     * onMatchingMediasFound and onDownloadProgressed react.
     */
    private ProgressDialog mDownloadProgressDialog;

    private BebopVideoView mVideoView;
    /**
     * Number of media files in the current download; each file counts for 100 units on the
     * progress bar.
     */
    private int mNbMaxDownload;
    /**
     * One-based index of the file now downloading; reset to 1 when the counted dialog opens and
     * raised by one per completed file.
     */
    private int mCurrentDownloadIndex;

    /**
     * Non-null only between startFlightTimer and stopFlightTimer; startFlightTimer cancels any
     * previous timer first, so at most one ticks.
     */
    private FlightTimer mFlightTimer;

    private MapView mMapView;
    private MapContext mMapContext;
    /**
     * The active map snapshot run, or null; stopMapSnapshot clears it, and from then on no drone
     * callback forwards to that run.
     */
    private MapSnapshot mMapSnapshot;

    /**
     * Created lazily by the first alert and released in onDestroy.
     */
    private MediaPlayer mAlertPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, and so before initMap looks up the MapView.
        MapUtils.fixCache();
        setContentView(R.layout.activity_bebopdrone);

        mGlobalState = (GlobalState) getApplication();

        // initUi runs while mBebopDrone is still null, so its call to updateCommandMapSnapshot
        // hides the snapshot button through the null check.
        initUi();
        initMap();
        initGamepad();

        // The discovery service is read from the extra stored under
        // MainActivity.EXTRA_DEVICE_SERVICE; it is handed straight to the BebopDrone constructor.
        ARDiscoveryDeviceService service = getIntent().getParcelableExtra(MainActivity.EXTRA_DEVICE_SERVICE);
        mBebopDrone = new BebopDrone(this, service);
        // The listener is attached here, before onStart calls connect, so connection state events
        // reach the activity.
        mBebopDrone.addListener(mBebopListener);

        // mMapContext exists only after initMap, so this call must stay after it; a new phone
        // location refreshes the home label.
        mMapContext.setDeviceLocationListener(mDeviceLocationListener);

        // Sent as soon as the drone object exists, before any connection is opened in onStart.
        initDrone();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: disconnect the drone, stop the map, cancel the timer, free the sound
        // player, then drop the input device listener registered in initGamepad.
        super.onDestroy();

        if (mBebopDrone != null) {
            mBebopDrone.disconnect();
        }
        mMapContext.onDestroy();
        stopFlightTimer();
        // The player is null if no alert ever played, or if MediaPlayer.create failed.
        if (mAlertPlayer != null) {
            mAlertPlayer.release();
            mAlertPlayer = null;
        }
        mInputManager.unregisterInputDeviceListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mMapContext.onStart();
        // Connects only when the drone is not already running, so coming back from a setup
        // activity with a live link does not reconnect or show the dialog again.
        if (mBebopDrone != null && !mBebopDrone.isRunningState()) {
            // The dialog stays up until onDroneConnectionChanged reports RUNNING or STOPPED, or
            // until connect fails below.
            mConnectionProgressDialog = DialogUtils.showConnectionProgressDialog(this);

            // A failed connect attempt closes the dialog and the activity.
            if (!mBebopDrone.connect()) {
                hideConnectionDialog();
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        // The map is stopped before the superclass handles onStop, the reverse of onStart.
        mMapContext.onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored
    }

    private void initDrone() {
        // Disable video autorecord
        mBebopDrone.stopVideoAutorecord();
    }

    private void initMap() {
        mMapView = (MapView) findViewById(R.id.mapView);
        // The map context wraps the layout's MapView; the rest of the activity reaches the map
        // only through it.
        mMapContext = new MapContext(this, mMapView, true);
    }

    private void initUi() {
        // Looks up every label and control from the layout and wires the buttons, touchpads and
        // camera view to drone commands.
        mVideoView = (BebopVideoView) findViewById(R.id.videoView);
        mBatteryLabel = (TextView) findViewById(R.id.labelBattery);
        mWifiLabel = (TextView) findViewById(R.id.labelWifi);
        mGpsLabel = (TextView) findViewById(R.id.labelGps);
        mFlightTimeLabel = (TextView) findViewById(R.id.labelFlighTime);
        mAltitudeLabel = (TextView) findViewById(R.id.labelAltitude);
        mSpeedLabel = (TextView) findViewById(R.id.labelSpeed);
        mHomeLabel = (TextView) findViewById(R.id.labelHomeInfo);
        mGamepadLabel = (ImageView) findViewById(R.id.labelGamepad);

        mPictureCommand = (ButtonView) findViewById(R.id.cmdPicture);
        mPictureCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picture button goes active at once; onPictureTaken turns it off again, but
                // only when no snapshot run is active.
                mPictureCommand.setModeActive(true);
                mBebopDrone.takePicture();
            }
        });

        mVideoCommand = (ButtonView) findViewById(R.id.cmdVideo);
        mVideoCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBebopDrone.toggleVideo();
            }
        });

        mMenuButton = (ImageButton) findViewById(R.id.btnMenu);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMenu(v);
            }
        });

        mMapCommand = (ButtonView) findViewById(R.id.cmdMap);
        mMapCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleMapView();
            }
        });

        mHomeCommand = (ButtonView) findViewById(R.id.cmdHome);
        // Hidden until updateCommandHome finds return home available, pending or in progress.
        mHomeCommand.setVisibility(View.GONE);
        mHomeCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleNavigateHome();
            }
        });

        mTakeOffLandCommand = (ButtonView) findViewById(R.id.cmdTakeOffLand);
        mTakeOffLandCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTakeOffLand();
            }
        });

        mMapSnapshotCommand = (ButtonView) findViewById(R.id.cmdMapSnapshot);
        // Called before mBebopDrone is created, so at this point it hides the button and shows the
        // configured grid size.
        updateCommandMapSnapshot();
        mMapSnapshotCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a snapshot run when none exists and stops the current one
                // otherwise.
                if (mMapSnapshot != null) {
                    stopMapSnapshot();
                } else {
                    takeMapSnapshot();
                }
            }
        });

        // Both piloting flags are read once from GlobalState; the setup menu later changes them
        // and updates the pads directly.
        boolean hasButtons = mGlobalState.isPilotingControlsButtons();
        boolean buttonsModeDirections = mGlobalState.isPilotingControlsButtonsModeDirections();

        // The pads get their listeners even when hidden, so the setup menu can show them later.
        mPadYaw = (TouchpadView) findViewById(R.id.padYaw);
        mPadYaw.setVisibility(hasButtons ? View.VISIBLE : View.INVISIBLE); // keep invisible to not affect layout
        mPadYaw.setModeDirections(buttonsModeDirections);
        mPadYaw.setListener(new TouchpadView.Listener() {
            public void onActionMove(float x, float y) {
                // Pad values are scaled by 100 and cast to byte, truncating toward zero: x = 0.5
                // gives yaw 50, x = -1 gives -100, and x = 0.004 gives 0.
                byte yaw = (byte) (x * 100);
                byte gaz = (byte) (y * 100);
                mBebopDrone.setYaw(yaw);
                mBebopDrone.setGaz(gaz);
            }
        });

        mPadRoll = (TouchpadView) findViewById(R.id.padRoll);
        mPadRoll.setVisibility(hasButtons ? View.VISIBLE : View.INVISIBLE); // keep invisible to not affect layout
        mPadRoll.setModeDirections(buttonsModeDirections);
        mPadRoll.setListener(new TouchpadView.Listener() {
            public void onActionMove(float x, float y) {
                // The vertical axis becomes pitch and the horizontal axis becomes roll on this
                // pad, unlike the yaw pad.
                byte pitch = (byte) (y * 100);
                byte roll = (byte) (x * 100);
                // The flag is 0 only when both pitch and roll are 0: x = 0.3, y = 0 gives roll 30,
                // pitch 0 and flag 1, while a centred pad gives flag 0.
                byte flag = (byte) ((pitch == 0 && roll == 0) ? 0 : 1);
                mBebopDrone.setPitch(pitch);
                mBebopDrone.setRoll(roll);
                mBebopDrone.setFlag(flag);
            }
        });

        mCameraView = (CameraView) findViewById(R.id.cameraView);
        // Taps on the camera view re-centre the camera; drags send the raw x and y values on to
        // moveCamera.
        mCameraView.setListener(new CameraView.Listener() {
            @Override
            public void onActionCenter() {
                mBebopDrone.centerCamera();
            }

            @Override
            public void onActionMove(float x, float y) {
                mBebopDrone.moveCamera(x, y);
            }
        });

        mCompassView = (CompassView) findViewById(R.id.viewCompass);
    }

    /**
     * Fires when the phone's own location changes; only the home label depends on it.
     */
    private MapContext.DeviceLocationListener mDeviceLocationListener = new MapContext.DeviceLocationListener() {
        @Override
        public void onDeviceLocationChanged(Location location) {
            updateHomeInfo();
        }
    };

    private void updateDronePosition() {
        // The same position goes both to GlobalState and to the map marker.
        mGlobalState.setDronePosition(mBebopDrone.getPosition());
        mMapContext.updateDroneLocation(mBebopDrone.getPosition());
    }

    private void updateAltitudeInfo() {
        // Shows the altitude relative to the drone's reference, not the absolute GPS altitude.
        double altitude = mBebopDrone.getPosition().altitudeRel;
        mAltitudeLabel.setText(TextUtils.formatAltitude(altitude));
    }

    /**
     * Keeps the snapshot button in step with mMapSnapshot: active while a run exists, hidden with
     * no drone, while landed or without a valid location. The info text is the run's own text, or
     * else the configured grid as north x east, so 3 north and 4 east iterations show "3x4".
     */
    private void updateCommandMapSnapshot() {
        mMapSnapshotCommand.setModeActive(mMapSnapshot != null);
        mMapSnapshotCommand.setVisibility(
                mBebopDrone == null
                || mBebopDrone.isLanded()
                || !mBebopDrone.getPosition().isValidLocation()
                ? View.GONE : View.VISIBLE);

        String infoText;
        if (mMapSnapshot != null) {
            infoText = mMapSnapshot.getInfoText();
        } else {
            int iterationsNorth = mGlobalState.getMapSnapshotIterationsNorth();
            int iterationsEast = mGlobalState.getMapSnapshotIterationsEast();
            infoText = iterationsNorth + "x" + iterationsEast;
        }
        mMapSnapshotCommand.setInfoText(infoText);
    }

    private BebopDrone.Listener mBebopListener = new BebopDroneListener() {
        @Override
        public void onDroneConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {
            // RUNNING only removes the connection dialog; STOPPED also closes the activity; every
            // other state is ignored.
            switch (state) {
                case ARCONTROLLER_DEVICE_STATE_RUNNING:
                    hideConnectionDialog();
                    break;

                case ARCONTROLLER_DEVICE_STATE_STOPPED:
                    hideConnectionDialog();
                    finish();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPilotingStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state) {
            switch (state) {
                // The single take-off/land button shows the action for the current state; states
                // other than the three listed leave it as it is.
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                    mTakeOffLandCommand.setBackground(Color.GREEN);
                    mTakeOffLandCommand.setText("Take off");
                    break;
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                    mTakeOffLandCommand.setBackground(Color.RED);
                    mTakeOffLandCommand.setText("Land");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBatteryChargeChanged(int percent) {
            // The label text always updates; the colour and sound depend on BebopDrone's own alert
            // test, not on the percent passed here.
            mBatteryLabel.setText(TextUtils.formatBattery(percent));

            if (mBebopDrone.isBatteryAlert()) {
                mBatteryLabel.setTextColor(Color.RED);
                playAlert();
            } else {
                mBatteryLabel.setTextColor(Color.GREEN);
            }
        }

        @Override
        public void onWifiSignalChargeChanged(short rssi) {
            // Same pattern as the battery: new text first, then red plus a sound on alert, green
            // otherwise.
            mWifiLabel.setText(TextUtils.formatWifiSignal(rssi));

            if (mBebopDrone.isWifiAlert()) {
                mWifiLabel.setTextColor(Color.RED);
                playAlert();
            } else {
                mWifiLabel.setTextColor(Color.GREEN);
            }
        }

        @Override
        public void onNumberOfSatelliteChanged(byte numberOfSatellite) {
            mGpsLabel.setText(TextUtils.formatGps(numberOfSatellite));
        }

        @Override
        public void onPictureTaken(
                ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event,
                ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error)
        {
            // During a snapshot run every picture event goes to the run, and a false return ends
            // it; only outside a run is the picture button reset.
            if (mMapSnapshot != null) {
                if (!mMapSnapshot.onPictureTaken(event)) {
                    stopMapSnapshot();
                }
                updateCommandMapSnapshot();

            } else {
                mPictureCommand.setModeActive(false);
            }
        }

        @Override
        public void configureDecoder(ARControllerCodec codec) {
            // The codec is passed straight to the video view before frames arrive.
            mVideoView.configureDecoder(codec);
        }

        @Override
        public void onFrameReceived(ARFrame frame) {
            mVideoView.displayFrame(frame);
        }

        @Override
        public void onMatchingMediasFound(int nbMedias) {
            // With no download dialog the count does not come from a menu download; zero matching
            // medias then ends a snapshot run, and any other count is ignored.
            if (mDownloadProgressDialog == null) {
                if (nbMedias == 0) {
                    if (mMapSnapshot != null) {
                        stopMapSnapshot();
                    }
                }
                return;
            }
            // The uncounted dialog opened from the menu is always dismissed; it is replaced by a
            // counted one only when there is at least one file.
            hideDownloadProgressDialog();

            if (nbMedias > 0) {
                showDownloadProgressDialog(nbMedias);
            }
        }

        @Override
        public void onDownloadProgressed(String mediaName, int progress) {
            if (mDownloadProgressDialog == null) {
                return;
            }

            // Each finished file counts 100 and the current one adds its percent: file 2 of 3 at
            // 40% shows 140.
            mDownloadProgressDialog.setProgress(((mCurrentDownloadIndex - 1) * 100) + progress);
        }

        @Override
        public void onDownloadComplete(String mediaName) {
            if (mDownloadProgressDialog != null) {
                // After each file the index moves on and the secondary bar marks completed files:
                // with 3 files, the first completion gives index 2 and 100; the third gives index
                // 4, which exceeds 3 and closes the dialog.
                mCurrentDownloadIndex++;
                mDownloadProgressDialog.setSecondaryProgress((mCurrentDownloadIndex - 1) * 100);

                if (mCurrentDownloadIndex > mNbMaxDownload) {
                    hideDownloadProgressDialog();
                }
            }
            if (mMapSnapshot != null) {
                // A local reference keeps the calls below on the same run; stopMapSnapshot clears
                // the field.
                MapSnapshot mapSnapshot = mMapSnapshot;
                if (!mapSnapshot.onDownloadComplete(mediaName)) {
                    stopMapSnapshot();
                } else {
                    // Each successful download reloads the map images; the run ends once it
                    // reports done, and the button is refreshed either way.
                    mMapContext.reloadMapImagesAsync();
                    if (mapSnapshot.isDone()) {
                        stopMapSnapshot();
                    }
                    updateCommandMapSnapshot();
                }
            }
        }

        @Override
        public void onCameraSettingsChanged(float fov, float tiltMin, float tiltMax, float panMin, float panMax) {
            // The passed values are not used; the camera view gets the full settings read back
            // from the drone.
            mCameraView.setCameraSettings(mBebopDrone.getCameraSettings());
        }

        @Override
        public void onCameraOrientationCenterChanged(float tilt, float pan) {
            mCameraView.setCameraSettings(mBebopDrone.getCameraSettings());
        }

        @Override
        public void onCameraOrientationChanged(float tilt, float pan) {
            // The snapshot run hears about the new orientation before the camera view is updated.
            if (mMapSnapshot != null) {
                mMapSnapshot.onCameraOrientationChanged();
                updateCommandMapSnapshot();
            }
            mCameraView.updateOrientation(tilt, pan);
        }

        @Override
        public void onVideoStateChanged(
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM oldState,
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM newState,
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM error)
        {
            // The video button is active only in the STARTED state; every other state turns it
            // off.
            if (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED.equals(newState)) {
                mVideoCommand.setModeActive(true);
            } else {
                mVideoCommand.setModeActive(false);
            }
        }

        @Override
        public void onGpsPositionChanged(double latitude, double longitude, double altitude) {
            updateDronePosition();
            updateAltitudeInfo();
            updateHomeInfo();
            updateCommandMapSnapshot();
        }

        @Override
        public void onAltitudeChanged(double altitude) {
            updateDronePosition();
            mCameraView.updateAltitude(altitude);
            updateAltitudeInfo();
        }

        @Override
        public void onAttitudeChanged(double roll, double pitch, double yaw) {
            mCameraView.updateAttitude(roll, pitch, yaw);
            mCompassView.updateYaw(yaw);
            updateHomeInfo();
        }

        @Override
        public void onSpeedChanged(float speedX, float speedY, float speedZ) {
            mCameraView.updateSpeed(speedX, speedY, speedZ);
            // The speed label is built from the drone's stored position.
            mSpeedLabel.setText(TextUtils.formatSpeed(mBebopDrone.getPosition()));
            updateHomeInfo();
        }

        @Override
        public void onNavigateHomeStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM state, ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM reason) {
            // State and reason are not used; updateCommandHome reads the home state from the
            // drone.
            updateCommandHome();
        }

        @Override
        public void onHomeChanged(double latitude, double longitude, double altitude) {
            updateHomeInfo();
            updateCommandHome();

            // The map marker gets the drone's full home state, not just the three coordinates.
            mMapContext.updateHomeLocation(mBebopDrone.getHomeState());
        }

        @Override
        public void onMoveByEnd(float dX, float dY, float dZ, float dPsi, ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM error) {
            // A finished relative move advances the snapshot run; a false return ends it.
            if (mMapSnapshot != null) {
                if (!mMapSnapshot.onMoveByEnd()) {
                    stopMapSnapshot();
                }
                updateCommandMapSnapshot();
            }
        }

    };

    private void hideConnectionDialog() {
        // Null-safe, so it can be called from both onStart and the connection callback without
        // checking first.
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismiss();
            mConnectionProgressDialog = null;
        }
    }

    /**
     * Uncounted dialog shown when a download starts from the menu; onMatchingMediasFound swaps it
     * for a counted one. Its cancel button stops the download on the drone and closes the dialog.
     */
    private void showDownloadProgressDialog() {
        mDownloadProgressDialog = DialogUtils.showDownloadProgressDialog(BebopDroneActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBebopDrone.cancelGetLastFlightMedias();
                hideDownloadProgressDialog();
            }
        });
    }

    private void showDownloadProgressDialog(int nbMedias) {
        // Resets the counters so progress starts at file 1 with 0 units done.
        mNbMaxDownload = nbMedias;
        mCurrentDownloadIndex = 1;

        mDownloadProgressDialog = DialogUtils.showDownloadProgressDialog(mNbMaxDownload, BebopDroneActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBebopDrone.cancelGetLastFlightMedias();
                hideDownloadProgressDialog();
            }
        });
    }

    private void hideDownloadProgressDialog() {
        // Clearing the field also makes later download callbacks skip the progress updates.
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
            mDownloadProgressDialog = null;
        }
    }

    private void startFlightTimer() {
        // Cancels any earlier timer so two timers never update the label.
        stopFlightTimer();

        mFlightTimer = new FlightTimer() {
            @Override
            public void onTick(long seconds) {
                mFlightTimeLabel.setText(TextUtils.formatTimer(seconds));
            }
        };
        mFlightTimer.start();
    }

    /**
     * Returns true only if a timer was running; the callers in this class ignore the result.
     */
    private boolean stopFlightTimer() {
        boolean result = false;
        if (mFlightTimer != null) {
            mFlightTimer.cancel();
            mFlightTimer = null;
            result = true;
        }
        return result;
    }

    private void updateCommandHome() {
        // Landed always hides the home button, whatever the home state is.
        if (mBebopDrone.isLanded()) {
            mHomeCommand.setVisibility(View.GONE);
        } else {
            // show only if in progress or available
            switch (mBebopDrone.getHomeState().state) {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                    mHomeCommand.setModeActive(false);
                    mHomeCommand.setVisibility(View.VISIBLE);
                    break;
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_PENDING:
                    mHomeCommand.setModeActive(true);
                    mHomeCommand.setVisibility(View.VISIBLE);
                    break;
                default:
                    mHomeCommand.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void updateHomeInfo() {
        // Uses the phone's location when the map context has one; the home state is the fallback.
        Location deviceLocation = mMapContext.getDeviceLocation();
        String text;

        if (deviceLocation != null) {
            text = TextUtils.formatDistanceInfo(mBebopDrone.getPosition(), deviceLocation);
        } else {
            // Use home location
            text = TextUtils.formatHomeInfo(mBebopDrone.getPosition(), mBebopDrone.getHomeState());
        }

        mHomeLabel.setText(text);
        // Blue while the drone reports horizontal speed, green otherwise.
        mHomeLabel.setTextColor(
                mBebopDrone.getPosition().hasSpeedXY()
                        ? Color.BLUE
                        : Color.GREEN);
    }

    private void showMenu(View v) {
        // The menu follows the visible screen: the drone menu while the map is hidden, the map
        // menu while it is shown.
        if (mMapView.getVisibility() == View.GONE) {
            showDroneMenu(v);
        } else {
            showMapMenu(v);
        }
    }

    private void showDroneMenu(final View v) {
        // Builds the drone menu each time it opens, so the enabled states match the moment of
        // opening.
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.actionCameraCenter:
                        mBebopDrone.centerCamera();
                        return true;
                    case R.id.actionCameraDown:
                        mBebopDrone.centerCameraDown();
                        return true;
                    case R.id.actionSetupDrone:
                        showDroneSetupMenu(v);
                        return true;
                    case R.id.actionSetupFlight:
                        showFlightSettings();
                        return true;
                    case R.id.actionMapSnapshot:
                        takeMapSnapshot();
                        return true;
                    case R.id.actionRotateNorth:
                        mBebopDrone.rotateNorth();
                        return true;
                    case R.id.actionMavlink:
                        toggleFlightPlan();
                        return true;
                    case R.id.actionResetHomeLocation:
                        mBebopDrone.resetHomeLocation();
                        return true;
                    // The uncounted dialog must exist before the request, because
                    // onMatchingMediasFound handles a count only while a dialog is present.
                    case R.id.actionDownloadMedia:
                        showDownloadProgressDialog();
                        mBebopDrone.getLastFlightMedias();
                        return true;
                }

                return false;
            }
        });
        popup.inflate(R.menu.bebop);

        // A snapshot needs the drone in the air with a valid location, rotating north needs it in
        // the air, and downloading media needs it landed.
        popup.getMenu().findItem(R.id.actionMapSnapshot).setEnabled(
                !mBebopDrone.isLanded() &&
                mBebopDrone.getPosition().isValidLocation());
        popup.getMenu().findItem(R.id.actionRotateNorth).setEnabled(
                !mBebopDrone.isLanded());
        popup.getMenu().findItem(R.id.actionDownloadMedia).setEnabled(
                mBebopDrone.isLanded());
        prepareMavlinkMenuItem(popup.getMenu().findItem(R.id.actionMavlink));

        popup.getMenu().findItem(R.id.actionSetupDrone).setVisible(true);

        popup.show();
    }

    private void showDroneSetupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.actionButtons:
                        // Each toggle flips the saved preference in GlobalState and then updates
                        // the pads directly, so no restart is needed.
                        boolean enableButtonControls = !mGlobalState.isPilotingControlsButtons();
                        mGlobalState.setPilotingControlsButtons(enableButtonControls);

                        mPadYaw.setVisibility(enableButtonControls ? View.VISIBLE : View.INVISIBLE);
                        mPadRoll.setVisibility(enableButtonControls ? View.VISIBLE : View.INVISIBLE);
                        return true;

                    case R.id.actionButtonsDirections:
                        boolean buttonsModeDirections = !mGlobalState.isPilotingControlsButtonsModeDirections();
                        mGlobalState.setPilotingControlsButtonsModeDirections(buttonsModeDirections);
                        mPadYaw.setModeDirections(buttonsModeDirections);
                        mPadRoll.setModeDirections(buttonsModeDirections);
                        return true;

                    case R.id.actionGamepad:
                        // After the flip, checkGamepadState shows or hides the gamepad icon to
                        // match the new setting and the attached devices.
                        mGlobalState.setPilotingControlsGamepad(!mGlobalState.isPilotingControlsGamepad());
                        checkGamepadState();
                        return true;

                    case R.id.actionGamepadSetup:
                        startActivity(new Intent(BebopDroneActivity.this, GamepadSetupActivity.class));
                        return true;
                }

                return false;
            }
        });
        popup.inflate(R.menu.setup_drone);

        popup.getMenu().findItem(R.id.actionButtons).setChecked(mGlobalState.isPilotingControlsButtons());
        popup.getMenu().findItem(R.id.actionButtonsDirections).setChecked(mGlobalState.isPilotingControlsButtonsModeDirections());
        popup.getMenu().findItem(R.id.actionGamepad).setChecked(mGlobalState.isPilotingControlsGamepad());
        popup.show();
    }

    private void showFlightSettings() {
        // Anchored on the menu button, not on the view of the menu that opened it.
        PopupMenu popup = new PopupMenu(this, mMenuButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.actionSetupFlightAltitude:
                        showSetupFlightAltitude();
                        return true;
                    case R.id.actionSetupFlightDistance:
                        showSetupFlightDistance();
                        return true;
                    case R.id.actionSetupFlightGeofence:
                        mBebopDrone.toggleGeofence();
                        return true;
                    case R.id.actionSetupFlightVerticalSpeed:
                        showSetupFlightVerticalSpeed();
                        return true;
                    case R.id.actionSetupFlightRotationSpeed:
                        showSetupFlightRotationSpeed();
                        return true;
                    case R.id.actionSetupFlightReturnHomeDelay:
                        showSetupFlightReturnHomeDelay();
                        return true;
                }

                return false;
            }
        });
        popup.inflate(R.menu.setup_flight);

        // Titles and the geofence check show the drone's current settings as of when the menu
        // opens.
        popup.getMenu().findItem(R.id.actionSetupFlightAltitude).setTitle(
                TextUtils.formatMaxAltitude(mBebopDrone.getFlightSettings().altutudeCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightDistance).setTitle(
                TextUtils.formatMaxDistance(mBebopDrone.getFlightSettings().distanceCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightGeofence).setChecked(
                mBebopDrone.getFlightSettings().shouldNotFlyOver);
        popup.getMenu().findItem(R.id.actionSetupFlightVerticalSpeed).setTitle(
                TextUtils.formatMaxVerticalSpeed(mBebopDrone.getFlightSettings().verticalSpeedCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightRotationSpeed).setTitle(
                TextUtils.formatMaxRotationSpeed(mBebopDrone.getFlightSettings().rotationSpeedCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightReturnHomeDelay).setTitle(
                TextUtils.formatReturnHomeDelay(mBebopDrone.getFlightSettings().returnHomeDelay));
        popup.show();
    }

    private void showSetupFlightAltitude() {
        // The seek bar starts at the current maximum altitude within the drone's min and max;
        // format labels each value, and onApply sends the chosen value.
        DialogUtils.showSeekBarDialog(
                BebopDroneActivity.this,
                "Flight settings",
                mBebopDrone.getFlightSettings().altutudeCurrent,
                mBebopDrone.getFlightSettings().altitudeMin,
                mBebopDrone.getFlightSettings().altitudeMax,
                new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxAltitude(value);
                    }
                    @Override
                    public void onApply(float value) {
                        mBebopDrone.setMaxAltitude(value);
                    }
                });
    }

    private void showSetupFlightDistance() {
        // Same seek bar pattern for the maximum distance, bounded by the drone's distance range.
        DialogUtils.showSeekBarDialog(
                BebopDroneActivity.this,
                "Flight settings",
                mBebopDrone.getFlightSettings().distanceCurrent,
                mBebopDrone.getFlightSettings().distanceMin,
                mBebopDrone.getFlightSettings().distanceMax,
                new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxDistance(value);
                    }
                    @Override
                    public void onApply(float value) {
                        mBebopDrone.setMaxDistance(value);
                    }
                });
    }

    private void showSetupFlightVerticalSpeed() {
        // Same pattern for the maximum vertical speed.
        DialogUtils.showSeekBarDialog(
                BebopDroneActivity.this,
                "Flight settings",
                mBebopDrone.getFlightSettings().verticalSpeedCurrent,
                mBebopDrone.getFlightSettings().verticalSpeedMin,
                mBebopDrone.getFlightSettings().verticalSpeedMax,
                new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxVerticalSpeed(value);
                    }
                    @Override
                    public void onApply(float value) {
                        mBebopDrone.setMaxVerticalSpeed(value);
                    }
                });
    }

    private void showSetupFlightRotationSpeed() {
        // Same pattern for the maximum rotation speed.
        DialogUtils.showSeekBarDialog(
                BebopDroneActivity.this,
                "Flight settings",
                mBebopDrone.getFlightSettings().rotationSpeedCurrent,
                mBebopDrone.getFlightSettings().rotationSpeedMin,
                mBebopDrone.getFlightSettings().rotationSpeedMax,
                new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxRotationSpeed(value);
                    }
                    @Override
                    public void onApply(float value) {
                        mBebopDrone.setMaxRotationSpeed(value);
                    }
                });
    }

    private void showSetupFlightReturnHomeDelay() {

        // A plain number field replaces a seek bar here.
        final EditText editDelay = new EditText(this);
        editDelay.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Concatenating with an empty string turns the short into text for the field.
        editDelay.setText("" + mBebopDrone.getFlightSettings().returnHomeDelay);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        editDelay.setLayoutParams(layoutParams);

        new AlertDialog.Builder(BebopDroneActivity.this)
                .setTitle("Flight settings")
                .setMessage("Return home delay:")
                .setView(editDelay)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty, non-numeric or out-of-range entry stays 0: "120" sends 120,
                        // but "40000" overflows a short, throws, and sends nothing.
                        short delay = 0;
                        try {
                            delay = Short.parseShort(editDelay.getText().toString());
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                        if (delay != 0) {
                            dialog.dismiss();
                            mBebopDrone.setReturnHomeDelay(delay);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showMapMenu(final View v) {
        // Map menu: centring on drone, home or phone, map setup, and cache clearing or managing.
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.actionCenterDrone:
                        mMapContext.centerDroneLocation();
                        return true;
                    case R.id.actionCenterHome:
                        mMapContext.centerHomeLocation();
                        return true;
                    case R.id.actionCenterDevice:
                        mMapContext.centerDeviceLocation();
                        return true;
                    case R.id.actionSetup:
                        startActivity(new Intent(BebopDroneActivity.this, MapSetupActivity.class));
                        return true;
                    case R.id.actionCacheClear:
                        mMapContext.clearCache();
                        return true;
                    case R.id.actionCacheManage:
                        startActivityForResult(
                                new Intent(BebopDroneActivity.this, CacheManagerActivity.class),
                                CacheManagerActivity.DIALOG_ID);
                        return true;
                }

                return false;
            }
        });
        popup.inflate(R.menu.map);

        // Each centre entry needs its location known to the map context; cache management is
        // offered only while landed.
        popup.getMenu().findItem(R.id.actionCenterDrone).setEnabled(mMapContext.getDroneLocation() != null);
        popup.getMenu().findItem(R.id.actionCenterHome).setEnabled(mMapContext.getHomeLocation() != null);
        popup.getMenu().findItem(R.id.actionCenterDevice).setEnabled(mMapContext.getDeviceLocation() != null);
        popup.getMenu().findItem(R.id.actionCacheManage).setEnabled(mBebopDrone.isLanded());
        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; a cancelled result changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // This request code is the one used when starting CacheManagerActivity from the map
                // menu.
                case CacheManagerActivity.DIALOG_ID:
                    // The selected file name comes back in the result extra.
                    loadCache(data.getStringExtra(CacheManagerActivity.RESULT_FILENAME));
                    break;
            }
        }
    }

    private void loadCache(String filename) {
        // The activity closes right after the cache is loaded.
        MapUtils.loadCache(filename);

        finish();
    }

    private void prepareMavlinkMenuItem(MenuItem menuItem) {
        // PLAYING and PAUSED offer "Stop mavlink", always enabled; otherwise "Start mavlink" is
        // enabled only when the flight plan state is valid.
        switch (mBebopDrone.getFlightPlanState().state) {
            case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
            case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PAUSED:
                menuItem.setTitle("Stop mavlink");
                menuItem.setEnabled(true);
                break;
            default:
                menuItem.setTitle("Start mavlink");
                menuItem.setEnabled(mBebopDrone.getFlightPlanState().isValid());
                break;
        }
    }

    private void toggleTakeOffLand() {
        // Landed starts the timer and takes off; any other state ends the snapshot run, stops the
        // timer and lands.
        switch (mBebopDrone.getFlyingState()) {
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                startFlightTimer();
                mBebopDrone.takeOff();
                break;
            default:
                stopMapSnapshot();
                stopFlightTimer();
                mBebopDrone.land();
        }
    }

    private void toggleFlightPlan() {
        // Only PLAYING maps to stop; every other state calls startFlightPlan.
        switch (mBebopDrone.getFlightPlanState().state) {
            case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
                mBebopDrone.stopFlightPlan();
                break;
            default:
                mBebopDrone.startFlightPlan();
                break;
        }
    }

    private void toggleNavigateHome() {
        // Available starts return home and first ends the snapshot run; pending or in progress
        // cancels it; other states do nothing.
        switch (mBebopDrone.getHomeState().state) {
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                stopMapSnapshot();
                mBebopDrone.startNavigateHome();
                break;
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_PENDING:
                mBebopDrone.stopNavigateHome();
                break;
        }
    }

    private void takeMapSnapshot() {
        // -1 means the map service is off: the user gets a toast and nothing starts.
        if (mGlobalState.getMapServiceState() == -1) {
            toastNoMapService();
            return;
        }

        // Without a valid location, or while the drone reports an alert, the request is dropped
        // without a message.
        if (!mBebopDrone.getPosition().isValidLocation() || mBebopDrone.isAlert()) {
            return;
        }

        // A new run replaces any earlier one in the field, so only the latest run gets callbacks.
        mMapSnapshot = new MapSnapshot(mBebopDrone);

        int iterationsNorth = mGlobalState.getMapSnapshotIterationsNorth();
        int iterationsEast = mGlobalState.getMapSnapshotIterationsEast();
        // The declination is a boxed Double from GlobalState and is passed on as it is.
        Double declination = mGlobalState.getDeclination();
        mMapSnapshot.start(iterationsNorth, iterationsEast, declination);

        updateCommandMapSnapshot();
    }

    private void stopMapSnapshot() {
        // Clearing the field is all it takes to end a run here; callbacks then skip it, and the
        // button shows the idle grid size.
        mMapSnapshot = null;
        updateCommandMapSnapshot();
    }

    private void toggleMapView() {
        if (mGlobalState.getMapServiceState() == -1) {
            toastNoMapService();
            return;
        }

        // The map overlay toggles between GONE and VISIBLE, and the button text shows the next
        // action.
        if (mMapView.getVisibility() == View.GONE) {
            mMapView.setVisibility(View.VISIBLE);
            mMapCommand.setText("<");
        } else {
            mMapView.setVisibility(View.GONE);
            mMapCommand.setText("Map");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are handled here only with gamepad mode on, a gamepad source and the first press;
        // held keys (repeat count above 0) go to the superclass.
        if (!mGlobalState.isPilotingControlsGamepad() || !GamepadUtils.isGamepadEvent(event)
                || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }

        // Mappings are checked in this order, so one key code mapped to several actions triggers
        // only the first match.
        if (mGlobalState.isButtonCenterCamera(keyCode)) {
            mBebopDrone.centerCamera();
        } else if (mGlobalState.isButtonTakePicture(keyCode)) {
            mPictureCommand.setModeActive(true);
            mBebopDrone.takePicture();
        } else if (mGlobalState.isButtonVideo(keyCode)) {
            mBebopDrone.toggleVideo();
        } else if (mGlobalState.isButtonNavigateHome(keyCode)) {
            toggleNavigateHome();
        } else if (mGlobalState.isButtonTakeOffLand(keyCode)) {
            toggleTakeOffLand();
        }

        // Any first press from a gamepad is consumed, even one mapped to no action.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!mGlobalState.isPilotingControlsGamepad()) {
            return super.onGenericMotionEvent(event);
        }

        // The input manager sees every generic motion event while gamepad mode is on, even the
        // ones filtered out below.
        mInputManager.onGenericMotionEvent(event);
        if (!GamepadUtils.isDpadEvent(event) && !GamepadUtils.isGamepadEvent(event)) {
            return super.onGenericMotionEvent(event);
        }

        final boolean handled = true;

        InputDevice inputDevice = event.getDevice();
        // Pitch and gaz are negated so an axis value of -1 becomes +100.
        float reverseDirection = -1;

        // gamepad - dpad
        float cameraX = GamepadUtils.getCenteredAxis(event, inputDevice, mGlobalState.getHudCameraAxisX(), -1);
        // Only an exact -1 or 1 moves the camera, one step per event; the method then returns
        // without sending stick values, and a partial value falls through to the sticks.
        if (Float.compare(cameraX, -1f) == 0) {
            mBebopDrone.moveCameraLeft();
            return handled;
        } else if (Float.compare(cameraX, 1f) == 0) {
            mBebopDrone.moveCameraRight();
            return handled;
        }

        float cameraY = GamepadUtils.getCenteredAxis(event, inputDevice, mGlobalState.getHudCameraAxisY(), -1);
        if (Float.compare(cameraY, -1f) == 0) {
            mBebopDrone.moveCameraUp();
            return handled;
        } else if (Float.compare(cameraY, 1f) == 0) {
            mBebopDrone.moveCameraDown();
            return handled;
        }

        // gamepad - sticks
        float roll;
        float pitch;
        float yaw;
        float gaz;
        roll = GamepadUtils.getCenteredAxis(event, inputDevice, mGlobalState.getHudRollAxis(), -1);
        pitch = GamepadUtils.getCenteredAxis(event, inputDevice, mGlobalState.getHudPitchAxis(), -1);
        yaw = GamepadUtils.getCenteredAxis(event, inputDevice, mGlobalState.getHudYawAxis(), -1);
        gaz = GamepadUtils.getCenteredAxis(event, inputDevice, mGlobalState.getHudGazAxis(), -1);

        // Each axis is scaled by 100 and truncated to a byte: roll 0.42 gives 42, pitch -0.8 gives
        // 80 after negation, and gaz 0.005 gives 0.
        byte droneRoll =  (byte) (roll * 100);
        byte dronePitch =  (byte) (pitch * reverseDirection * 100);
        byte droneYaw =  (byte) (yaw * 100);
        byte droneGaz =  (byte) (gaz * reverseDirection * 100);

        // As with the touchpad, the flag is set whenever roll or pitch is non-zero; yaw and gaz do
        // not affect it.
        byte droneFlag = (byte) ((droneRoll == 0 && dronePitch == 0) ? 0 : 1);
        mBebopDrone.setRoll(droneRoll);
        mBebopDrone.setPitch(dronePitch);
        mBebopDrone.setFlag(droneFlag);
        mBebopDrone.setYaw(droneYaw);
        mBebopDrone.setGaz(droneGaz);

        return handled;
    }

    private void initGamepad() {
        mInputManager = InputManagerCompat.Factory.getInputManager(this);
        // Every add, change or remove of an input device re-runs the same gamepad check, so the
        // icon follows plugging and unplugging.
        mInputManager.registerInputDeviceListener(new InputManagerCompat.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                checkGamepadState();
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
                checkGamepadState();
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                checkGamepadState();
            }
        }, null);

        // An initial check covers devices already connected before the listener was registered.
        checkGamepadState();
    }

    private void checkGamepadState() {
        // With gamepad mode off the icon is always hidden, whatever devices are attached.
        if (mGlobalState.isPilotingControlsGamepad()) {
            // Find gamepads
            int[] deviceIds = InputDevice.getDeviceIds();
            for (int deviceId : deviceIds) {
                InputDevice dev = InputDevice.getDevice(deviceId);
                int sources = dev.getSources();

                // A device counts when all bits of either the gamepad or the joystick source
                // constant are set; the first match shows the icon and stops the search.
                if (((sources & InputDevice.SOURCE_GAMEPAD)
                        == InputDevice.SOURCE_GAMEPAD)
                    || ((sources & InputDevice.SOURCE_JOYSTICK)
                        == InputDevice.SOURCE_JOYSTICK)) {
                    mGamepadLabel.setVisibility(View.VISIBLE);
                    return;
                }
            }

            mGamepadLabel.setVisibility(View.GONE);
        } else {
            mGamepadLabel.setVisibility(View.GONE);
        }
    }

    private void toastNoMapService() {
        Toast.makeText(this, "Map service is not enabled", Toast.LENGTH_SHORT)
                .show();
    }

    private void playAlert() {
        // MediaPlayer.create returns null on failure, so the player is created lazily and checked
        // again before use.
        if (mAlertPlayer == null) {
            mAlertPlayer = MediaPlayer.create(this, R.raw.alert);
        }
        // A sound already playing is not restarted, so repeated battery and Wi-Fi alerts do not
        // stack.
        if (mAlertPlayer != null && !mAlertPlayer.isPlaying()) {
            mAlertPlayer.start();
        }
    }
}
