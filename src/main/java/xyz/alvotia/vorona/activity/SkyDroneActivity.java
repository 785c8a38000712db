/*
 * Drives a drone through a SkyController device. It connects in onStart and routes every listener
 * callback into the status labels, the camera and compass overlays, the map and the video view. It
 * also runs a map snapshot sequence, a media download with a progress dialog, a flight timer and
 * audible alerts. Shared state rests on null checks: a non-null mMapSnapshot means a snapshot run
 * is active, and a non-null mDownloadProgressDialog means download progress is shown. onCreate
 * builds the UI and map before the drone object exists, so the code run during setup has to
 * tolerate a null drone.
 */
package xyz.alvotia.vorona.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import xyz.alvotia.vorona.drone.FlightTimer;
import xyz.alvotia.vorona.drone.SkyControllerDrone;
import xyz.alvotia.vorona.drone.SkyControllerDroneListener;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.map.MapContext;
import xyz.alvotia.vorona.script.MapSnapshot;
import xyz.alvotia.vorona.utils.DialogUtils;
import xyz.alvotia.vorona.utils.MapUtils;
import xyz.alvotia.vorona.utils.TextUtils;
import xyz.alvotia.vorona.view.BebopVideoView;
import xyz.alvotia.vorona.view.ButtonView;
import xyz.alvotia.vorona.view.CameraView;
import xyz.alvotia.vorona.view.CompassView;

public class SkyDroneActivity extends MapActivity {

    /**
     * Each dialog field is non-null only while its dialog is showing; the hide methods dismiss it
     * and reset it to null, and the callbacks use that null check as their "is showing" test.
     */
    private ProgressDialog mConnectionProgressDialog;
    private ProgressDialog mDownloadProgressDialog;

    private TextView mDroneConnectionLabel;
    private TextView mBatteryLabel;
    private TextView mWifiLabel;
    private TextView mGpsLabel;
    private TextView mFlightTimeLabel;
    private TextView mAltitudeLabel;
    private TextView mSpeedLabel;
    private TextView mHomeLabel;
    private Button mPictureButton;
    private Button mVideoButton;
    private ImageButton mMenuButton;
    private ButtonView mMapCommand;

    /**
     * Created lazily by playAlert on the first battery or wifi alert and released in onDestroy.
     */
    private MediaPlayer mAlertPlayer;

    private MapView mMapView;
    private MapContext mMapContext;

    private ButtonView mMapSnapshotCommand;
    private CameraView mCameraView;
    private CompassView mCompassView;
    private GlobalState mGlobalState;

    private BebopVideoView mVideoView;

    private SkyControllerDrone mSkyControllerDrone;
    private FlightTimer mFlightTimer;
    private MapSnapshot mMapSnapshot;
    /**
     * mNbMaxDownload is the media count reported by onMatchingMediasFound; mCurrentDownloadIndex
     * is the 1-based number of the media now downloading, and the two together give the dialog's
     * overall progress.
     */
    private int mNbMaxDownload;
    private int mCurrentDownloadIndex;

    /**
     * A Handler built with no arguments binds to the looper of the thread creating the activity;
     * flashButton posts its delayed color reset through it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapUtils.fixCache();

        setContentView(R.layout.activity_skydrone);

        mGlobalState = (GlobalState)getApplication();

        // initUi runs before mSkyControllerDrone is assigned, so its call to
        // updateCommandMapSnapshot sees a null drone and hides the snapshot command.
        initUi();
        initMap();

        Intent intent = getIntent();
        // The discovered device service is passed in by MainActivity and is the only input the
        // drone wrapper is built from.
        ARDiscoveryDeviceService service = intent.getParcelableExtra(MainActivity.EXTRA_DEVICE_SERVICE);
        mSkyControllerDrone = new SkyControllerDrone(this, service);
        // The listener is registered here, before onStart calls connect, so no connection callback
        // is missed.
        mSkyControllerDrone.addListener(mSkyControllerListener);

        initDrone();
    }

    @Override
    protected void onDestroy() {
        // Disconnects first, then tears down the map, cancels the flight timer so it no longer
        // writes to the label, and frees the alert player.
        if (mSkyControllerDrone != null) {
            mSkyControllerDrone.disconnect();
        }
        mMapContext.onDestroy();
        stopFlightTimer();
        if (mAlertPlayer != null) {
            mAlertPlayer.release();
            mAlertPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mMapContext.onStart();

        // onStart runs again whenever the activity returns from MapSetupActivity or the cache
        // manager, so the check skips reconnecting while the SkyController is already running.
        if ((mSkyControllerDrone != null) && !mSkyControllerDrone.isSkyControllerRunningState()) {
            mConnectionProgressDialog = DialogUtils.showConnectionProgressDialog(this);
            // A failed connect request closes the connection dialog and ends the activity right
            // away.
            if (!mSkyControllerDrone.connect()) {
                hideConnectionDialog();
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        // Pairs with mMapContext.onStart in onStart.
        mMapContext.onStop();

        super.onStop();
    }

    /**
     * The activity ends only through finish(): after a failed connect, when the SkyController
     * stops, or after loading a map cache.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    private void initMap() {
        mMapView = (MapView)findViewById(R.id.mapView);
        mMapContext = new MapContext(this, mMapView, false);
    }

    private void initUi() {
        mVideoView = (BebopVideoView)findViewById(R.id.videoView);

        mDroneConnectionLabel = (TextView)findViewById(R.id.labelDroneConnection);
        mBatteryLabel = (TextView)findViewById(R.id.labelBattery);
        mWifiLabel = (TextView) findViewById(R.id.labelWifi);
        mGpsLabel = (TextView)findViewById(R.id.labelGps);
        mFlightTimeLabel = (TextView)findViewById(R.id.labelFlighTime);
        mAltitudeLabel = (TextView)findViewById(R.id.labelAltitude);
        mSpeedLabel = (TextView)findViewById(R.id.labelSpeed);
        mHomeLabel = (TextView)findViewById(R.id.labelHomeInfo);

        mPictureButton = (Button)findViewById(R.id.btnTakePicture);
        // The button turns red at once; onPictureTaken restores it via flashButton after the drone
        // reports the picture.
        mPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkButton(mPictureButton, true);
                mSkyControllerDrone.takePicture();
            }
        });

        mVideoButton = (Button)findViewById(R.id.btnToggleVideo);
        mVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button color is not changed here; onVideoStateChanged sets it from the
                // drone's reported recording state.
                mSkyControllerDrone.toggleVideo();
            }
        });

        mMenuButton = (ImageButton)findViewById(R.id.btnMenu);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });

        mMapSnapshotCommand = (ButtonView)findViewById(R.id.cmdMapSnapshot);
        updateCommandMapSnapshot();
        // The same control starts or ends a run depending on whether mMapSnapshot is set.
        mMapSnapshotCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMapSnapshot != null) {
                    stopMapSnapshot();
                } else {
                    takeMapSnapshot();
                }
            }
        });

        mMapCommand = (ButtonView)findViewById(R.id.cmdMap);
        mMapCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMapView();
            }
        });

        mCameraView = (CameraView)findViewById(R.id.cameraView);
        mCameraView.setHasActionMove(false);
        mCompassView = (CompassView)findViewById(R.id.viewCompass);
    }

    private void initDrone() {
        // The only drone setup done at creation: video autorecord is switched off.
        mSkyControllerDrone.stopVideoAutorecord();
    }

    private void updateDronePosition() {
        // The drone position is pushed both to application-wide state and to the map's drone
        // marker.
        mGlobalState.setDronePosition(mSkyControllerDrone.getDronePosition());
        mMapContext.updateDroneLocation(mSkyControllerDrone.getDronePosition());
    }

    private void updateBatteryState() {
        // The label combines the drone's and the controller device's battery percentages; on a
        // battery alert it turns red and sounds the alert, otherwise it is green.
        int droneBattery = mSkyControllerDrone.getDroneBatteryPercentage();
        int deviceBattery = mSkyControllerDrone.getDeviceState().batteryPercentage;
        mBatteryLabel.setText(TextUtils.formatBattery(droneBattery, deviceBattery));
        if (mSkyControllerDrone.isBatteryAlert()) {
            mBatteryLabel.setTextColor(Color.RED);
            playAlert();
        } else {
            mBatteryLabel.setTextColor(Color.GREEN);
        }
    }

    private void updateAltitudeInfo() {
        // Shows the relative altitude stored in the drone position, not the altitude value passed
        // to the callbacks.
        double altitude = mSkyControllerDrone.getDronePosition().altitudeRel;
        mAltitudeLabel.setText(TextUtils.formatAltitude(altitude));
    }

    private void updateHomeInfo() {
        // Recomputed from the current position and home state; callers invoke it after GPS,
        // attitude, speed and home changes.
        String text = TextUtils.formatHomeInfo(mSkyControllerDrone.getDronePosition(), mSkyControllerDrone.getHomeState());
        mHomeLabel.setText(text);
        // Blue while the position reports horizontal speed, green otherwise.
        mHomeLabel.setTextColor(mSkyControllerDrone.getDronePosition().hasSpeedXY() ? Color.BLUE : Color.GREEN);
    }

    private void updateCommandMapSnapshot() {
        // Shows active mode while a run exists, and is visible only when the drone exists and has
        // a valid location. Idle info text is the configured grid, e.g. 3 iterations north and 4
        // east give "3x4"; during a run the snapshot supplies its own text.
        mMapSnapshotCommand.setModeActive(mMapSnapshot != null);
        mMapSnapshotCommand.setVisibility(mSkyControllerDrone == null || !mSkyControllerDrone.getDronePosition().isValidLocation() ? View.GONE : View.VISIBLE);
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

    private void checkButton(Button button, boolean checked) {
        // Checked is shown as red text, unchecked as white.
        button.setTextColor(checked ? Color.RED : Color.WHITE);
    }

    private void flashButton(final Button button) {
        checkButton(button, true);
        // Resets the button to white 500 ms later on the handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkButton(button, false);
            }
        }, 500);
    }

    /**
     * Safe to call repeatedly; it does nothing when no dialog is showing.
     */
    private void hideConnectionDialog() {
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismiss();
            mConnectionProgressDialog = null;
        }
    }

    /**
     * Shown before the media count is known; onMatchingMediasFound replaces it with the counted
     * variant. Cancel stops the drone-side transfer and closes the dialog.
     */
    private void showDownloadProgressDialog() {
        mDownloadProgressDialog = DialogUtils.showDownloadProgressDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSkyControllerDrone.cancelGetLastFlightMedias();
                hideDownloadProgressDialog();
            }
        });
    }

    private void showDownloadProgressDialog(int nbMedias) {
        // Starts at media 1 of nbMedias, which the progress math in onDownloadProgressed and
        // onDownloadComplete relies on.
        mNbMaxDownload = nbMedias;
        mCurrentDownloadIndex = 1;
        mDownloadProgressDialog = DialogUtils.showDownloadProgressDialog(mNbMaxDownload, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSkyControllerDrone.cancelGetLastFlightMedias();
                hideDownloadProgressDialog();
            }
        });
    }

    private void hideDownloadProgressDialog() {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
            mDownloadProgressDialog = null;
        }
    }

    /**
     * Initialized during construction, so it already exists when onCreate registers it.
     */
    private SkyControllerDrone.Listener mSkyControllerListener = new SkyControllerDroneListener() {
        @Override
        public void onSkyControllerConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {
            switch (state) {
                case ARCONTROLLER_DEVICE_STATE_RUNNING:
                    hideConnectionDialog();
                    break;

                // Closing the dialog before finish() keeps the progress dialog from outliving the
                // activity.
                case ARCONTROLLER_DEVICE_STATE_STOPPED:
                    // if the deviceController is stopped, go back to the previous activity
                    hideConnectionDialog();
                    finish();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onDroneConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state) {
            // Any drone state other than RUNNING shows the connection warning label.
            switch (state) {
                case ARCONTROLLER_DEVICE_STATE_RUNNING:
                    mDroneConnectionLabel.setVisibility(View.GONE);
                    break;

                default:
                    mDroneConnectionLabel.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onPilotingStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state) {
            // Flying and hovering both call startFlightTimer, which ignores calls while a timer
            // exists, so switching between them keeps one timer; only LANDED stops it.
            switch (state) {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                    stopFlightTimer();
                    break;

                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                    startFlightTimer();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onSkyControllerBatteryChargeChanged(int batteryPercentage) {
            updateBatteryState();
        }

        @Override
        public void onDroneBatteryChargeChanged(int batteryPercentage) {
            updateBatteryState();
        }

        @Override
        public void onWifiSignalChargeChanged(short rssi) {
            mWifiLabel.setText(TextUtils.formatWifiSignal(rssi));
            if (mSkyControllerDrone.isWifiAlert()) {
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
        public void onDevicePositionChanged(double latitude, double longitude, double altitude) {
            mMapContext.updateDeviceLocation(latitude, longitude, altitude);
        }

        @Override
        public void onGpsPositionChanged(double latitude, double longitude, double altitude) {
            // The GPS fix also decides whether the snapshot command is visible, so
            // updateCommandMapSnapshot is re-run on every position change.
            updateDronePosition();
            updateAltitudeInfo();
            updateHomeInfo();
            updateCommandMapSnapshot();
        }

        @Override
        public void onAltitudeChanged(double altitude) {
            // Updates the stored position and camera overlay; the label reads altitudeRel from the
            // drone position, not the altitude argument.
            updateDronePosition();

            mCameraView.updateAltitude(altitude);
            updateAltitudeInfo();
        }

        @Override
        public void onAttitudeChanged(double roll, double pitch, double yaw) {
            // Yaw drives both the camera overlay and the compass, and the home label is refreshed
            // on every attitude change.
            mCameraView.updateAttitude(roll, pitch, yaw);
            mCompassView.updateYaw(yaw);
            updateHomeInfo();
        }

        @Override
        public void onSpeedChanged(float speedX, float speedY, float speedZ) {
            mCameraView.updateSpeed(speedX, speedY, speedZ);
            mSpeedLabel.setText(TextUtils.formatSpeed(mSkyControllerDrone.getDronePosition()));
            updateHomeInfo();
        }

        @Override
        public void onNavigateHomeStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM state,
                                               ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM reason) {
            // Every navigate-home state falls into the default branch and is ignored.
            switch (state) {
                default:
                    return;
            }
        }

        @Override
        public void onHomeChanged(double latitude, double longitude, double altitude) {
            updateHomeInfo();
            mMapContext.updateHomeLocation(mSkyControllerDrone.getHomeState());
        }

        @Override
        public void onMoveByEnd(float dX, float dY, float dZ, float dPsi, ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM error) {
            // A false return from the snapshot ends the run; otherwise its progress text is
            // refreshed.
            if (mMapSnapshot != null) {
                if (!mMapSnapshot.onMoveByEnd()) {
                    stopMapSnapshot();
                }
                updateCommandMapSnapshot();
            }
        }

        @Override
        public void onPictureTaken(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event,
                                   ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {
            // A false return ends the run and returns before the button flash, so the picture
            // button is not reset on that path.
            if (mMapSnapshot != null) {
                if (!mMapSnapshot.onPictureTaken(event)) {
                    stopMapSnapshot();
                    return;
                } else {
                    updateCommandMapSnapshot();
                }
            }
            flashButton(mPictureButton);
        }

        @Override
        public void onCameraSettingsChanged(float fov, float tiltMin, float tiltMax, float panMin, float panMax) {
            mCameraView.setCameraSettings(mSkyControllerDrone.getCameraSettings());
        }

        @Override
        public void onCameraOrientationCenterChanged(float tilt, float pan) {
            mCameraView.setCameraSettings(mSkyControllerDrone.getCameraSettings());
        }

        @Override
        public void onCameraOrientationChanged(float tilt, float pan) {
            if (mMapSnapshot != null) {
                mMapSnapshot.onCameraOrientationChanged();
                updateCommandMapSnapshot();
            }
            mCameraView.updateOrientation(tilt, pan);
        }

        @Override
        public void onVideoStateChanged(ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM oldState,
                                        ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM newState,
                                        ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM error) {
            // The video button is red only while the new state is STARTED; every other state,
            // including errors, shows it white.
            if (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED.equals(newState)) {
                checkButton(mVideoButton, true);
            } else {
                checkButton(mVideoButton, false);
            }
        }

        @Override
        public void onMatchingMediasFound(int nbMedias) {
            // With no download dialog showing, a count of zero ends an active snapshot run. With
            // the dialog showing, the uncounted dialog is closed and, if there is anything to
            // fetch, reopened sized to nbMedias.
            if (mDownloadProgressDialog == null) {
                if (nbMedias == 0 && mMapSnapshot != null) {
                    stopMapSnapshot();
                }

            } else {

                hideDownloadProgressDialog();

                if (nbMedias > 0) {
                    showDownloadProgressDialog(nbMedias);
                }
            }
        }

        @Override
        public void onDownloadProgressed(String mediaName, int progress) {
            if (mDownloadProgressDialog != null) {
                // Overall progress is 100 per finished media plus the current one's percentage,
                // e.g. media 2 at 40 percent gives 140.
                mDownloadProgressDialog.setProgress(((mCurrentDownloadIndex - 1) * 100) + progress);
            }
        }

        @Override
        public void onDownloadComplete(String mediaName) {
            if (mDownloadProgressDialog != null) {
                mCurrentDownloadIndex++;
                // Secondary progress counts the medias done, so finishing media 1 of 3 sets it to
                // 100.
                mDownloadProgressDialog.setSecondaryProgress((mCurrentDownloadIndex - 1) * 100);

                // Closes after the last media: with 3 medias the third completion makes the index
                // 4, which exceeds 3.
                if (mCurrentDownloadIndex > mNbMaxDownload) {
                    hideDownloadProgressDialog();
                }
            }

            if (mMapSnapshot != null) {
                // Kept in a local so the run can still be checked with isDone after
                // onDownloadComplete returns.
                MapSnapshot mapSnapshot = mMapSnapshot;
                if (!mapSnapshot.onDownloadComplete(mediaName)) {
                    stopMapSnapshot();
                } else {
                    // A finished run is ended but still counts as a success, so the command text
                    // and map images are refreshed with the last result.
                    if (mapSnapshot.isDone()) {
                        stopMapSnapshot();
                    }
                    updateCommandMapSnapshot();
                    mMapContext.reloadMapImagesAsync();
                }
            }
        }

        @Override
        public void configureDecoder(ARControllerCodec codec) {
            // Decoder setup and frame display both go to the video view.
            mVideoView.configureDecoder(codec);
        }

        @Override
        public void onFrameReceived(ARFrame frame) {
            mVideoView.displayFrame(frame);
        }
    };

    private void showMenu(View view) {
        // The popup depends on what is on screen: drone actions while the map is hidden, map
        // actions while it is visible.
        if (mMapView.getVisibility() == View.GONE) {
            showDroneMenu(view);
        } else {
            showMapMenu(view);
        }
    }

    private void showDroneMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {

                    case R.id.actionSetupFlight:
                        showFlightSettings();
                        break;

                    case R.id.actionCameraCenter:
                        mSkyControllerDrone.centerCamera();
                        break;
                    case R.id.actionCameraDown:
                        mSkyControllerDrone.centerCameraDown();
                        break;

                    case R.id.actionMapSnapshot:
                        takeMapSnapshot();
                        break;

                    case R.id.actionRotateNorth:
                        mSkyControllerDrone.rotateNorth();
                        break;

                    case R.id.actionMavlink:
                        toggleFlightPlan();
                        break;

                    case R.id.actionResetHomeLocation:
                        mSkyControllerDrone.resetHomeLocation();
                        break;

                    // The uncounted dialog appears first so the user can cancel while the drone
                    // looks for medias.
                    case R.id.actionDownloadMedia:
                        showDownloadProgressDialog();
                        mSkyControllerDrone.getLastFlightMedias();
                        break;

                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        popup.inflate(R.menu.bebop);

        // preparing menu items
        popup.getMenu().findItem(R.id.actionMapSnapshot).setEnabled(
                !mSkyControllerDrone.isLanded() && mSkyControllerDrone.getDronePosition().isValidLocation());
        popup.getMenu().findItem(R.id.actionRotateNorth).setEnabled(!mSkyControllerDrone.isLanded());
        popup.getMenu().findItem(R.id.actionDownloadMedia).setEnabled(mSkyControllerDrone.isLanded());
        prepareMavlinkMenuItem(popup.getMenu().findItem(R.id.actionMavlink));

        popup.show();
    }

    private void showMapMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.actionCenterDrone:
                        mMapContext.centerDroneLocation();
                        break;
                    case R.id.actionCenterHome:
                        mMapContext.centerHomeLocation();
                        break;
                    case R.id.actionCenterDevice:
                        mMapContext.centerDeviceLocation();
                        break;

                    case R.id.actionSetup:
                        startActivity(new Intent(SkyDroneActivity.this, MapSetupActivity.class));
                        break;

                    case R.id.actionCacheClear:
                        mMapContext.clearCache();
                        // falls through to open the cache manager
                    case R.id.actionCacheManage:
                        Intent intent = new Intent(SkyDroneActivity.this, CacheManagerActivity.class);
                        // The request code is matched in onActivityResult to load the chosen cache.
                        startActivityForResult(intent, CacheManagerActivity.DIALOG_ID);
                        break;

                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        popup.inflate(R.menu.map);

        // preparing menu items
        popup.getMenu().findItem(R.id.actionCenterDrone).setEnabled(mMapContext.getDroneLocation() != null);
        popup.getMenu().findItem(R.id.actionCenterHome).setEnabled(mMapContext.getHomeLocation() != null);
        popup.getMenu().findItem(R.id.actionCenterDevice).setEnabled(mMapContext.getDeviceLocation() != null);
        // Cache management needs the drone landed; the clear action is not gated.
        popup.getMenu().findItem(R.id.actionCacheManage).setEnabled(mSkyControllerDrone.isLanded());

        popup.show();
    }

    private void showFlightSettings() {
        // Anchored to the menu button because it opens from another popup's item.
        PopupMenu popup = new PopupMenu(this, mMenuButton);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.actionSetupFlightAltitude:
                        showSetupFlightAltitude();
                        break;
                    case R.id.actionSetupFlightDistance:
                        showSetupFlightDistance();
                        break;
                    case R.id.actionSetupFlightGeofence:
                        mSkyControllerDrone.toggleGeofence();
                        break;
                    case R.id.actionSetupFlightVerticalSpeed:
                        showSetupFlightVerticalSpeed();
                        break;
                    case R.id.actionSetupFlightRotationSpeed:
                        showSetupFlightRotationSpeed();
                        break;
                    case R.id.actionSetupFlightReturnHomeDelay:
                        showSetupFlightReturnHomeDelay();
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        popup.inflate(R.menu.setup_flight);

        // Titles show the current values read from the drone's flight settings, and the geofence
        // item is checked from shouldNotFlyOver.
        popup.getMenu().findItem(R.id.actionSetupFlightAltitude).setTitle(TextUtils.formatMaxAltitude(mSkyControllerDrone.getFlightSettings().altutudeCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightDistance).setTitle(TextUtils.formatMaxDistance(mSkyControllerDrone.getFlightSettings().distanceCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightGeofence).setChecked(mSkyControllerDrone.getFlightSettings().shouldNotFlyOver);
        popup.getMenu().findItem(R.id.actionSetupFlightVerticalSpeed).setTitle(TextUtils.formatMaxVerticalSpeed(mSkyControllerDrone.getFlightSettings().verticalSpeedCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightRotationSpeed).setTitle(TextUtils.formatMaxRotationSpeed(mSkyControllerDrone.getFlightSettings().rotationSpeedCurrent));
        popup.getMenu().findItem(R.id.actionSetupFlightReturnHomeDelay).setTitle(TextUtils.formatReturnHomeDelay(mSkyControllerDrone.getFlightSettings().returnHomeDelay));

        popup.show();
    }

    private void showSetupFlightAltitude() {
        // The seek bar starts at the current setting within the reported min and max; format
        // labels values while sliding and onApply sends the chosen value to the drone.
        DialogUtils.showSeekBarDialog(this, "Flight settings", mSkyControllerDrone.getFlightSettings().altutudeCurrent,
                mSkyControllerDrone.getFlightSettings().altitudeMin, mSkyControllerDrone.getFlightSettings().altitudeMax, new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxAltitude(value);
                    }

                    @Override
                    public void onApply(float value) {
                        mSkyControllerDrone.setMaxAltitude(value);
                    }
                });
    }

    private void showSetupFlightDistance() {
        DialogUtils.showSeekBarDialog(this, "Flight settings", mSkyControllerDrone.getFlightSettings().distanceCurrent,
                mSkyControllerDrone.getFlightSettings().distanceMin, mSkyControllerDrone.getFlightSettings().distanceMax, new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxDistance(value);
                    }

                    @Override
                    public void onApply(float value) {
                        mSkyControllerDrone.setMaxDistance(value);
                    }
                });
    }

    private void showSetupFlightVerticalSpeed() {
        DialogUtils.showSeekBarDialog(this, "Flight settings", mSkyControllerDrone.getFlightSettings().verticalSpeedCurrent,
                mSkyControllerDrone.getFlightSettings().verticalSpeedMin, mSkyControllerDrone.getFlightSettings().verticalSpeedMax, new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxVerticalSpeed(value);
                    }

                    @Override
                    public void onApply(float value) {
                        mSkyControllerDrone.setMaxVerticalSpeed(value);
                    }
                });
    }

    private void showSetupFlightRotationSpeed() {
        DialogUtils.showSeekBarDialog(this, "Flight settings", mSkyControllerDrone.getFlightSettings().rotationSpeedCurrent,
                mSkyControllerDrone.getFlightSettings().rotationSpeedMin, mSkyControllerDrone.getFlightSettings().rotationSpeedMax, new DialogUtils.SeekBarCallback() {
                    @Override
                    public String format(float value) {
                        return TextUtils.formatMaxRotationSpeed(value);
                    }

                    @Override
                    public void onApply(float value) {
                        mSkyControllerDrone.setMaxRotationSpeed(value);
                    }
                });
    }

    private void showSetupFlightReturnHomeDelay() {
        final EditText editDelay = new EditText(this);
        // Limits the keyboard to digits; the field is prefilled with the current delay.
        editDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
        editDelay.setText("" + mSkyControllerDrone.getFlightSettings().returnHomeDelay);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        editDelay.setLayoutParams(layoutParams);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle("Flight settings")
                .setMessage("Return home delay:")
                .setView(editDelay)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty text, non-numeric text or a number outside the short range (e.g.
                        // 40000) leaves delay at 0, and a delay of 0 is never sent to the drone.
                        short delay = 0;
                        try {
                            delay = Short.parseShort(editDelay.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        if (delay != 0) {
                            dialog.dismiss();

                            mSkyControllerDrone.setReturnHomeDelay(delay);
                        }
                    }
                });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the cache manager request loads a cache; other codes and
        // cancellations are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CacheManagerActivity.DIALOG_ID:
                    loadCache(data.getStringExtra(CacheManagerActivity.RESULT_FILENAME));
                    break;
            }
        }
    }

    private void loadCache(String cacheName) {
        // The activity is finished right after the chosen cache is loaded.
        MapUtils.loadCache(cacheName);
        finish();
    }

    private void prepareMavlinkMenuItem(MenuItem menuItem) {
        // While a plan is playing or paused the item offers to stop and is always enabled;
        // otherwise it offers to start and is enabled only for a valid plan.
        switch (mSkyControllerDrone.getFlightPlanState().state) {
            case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
            case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PAUSED:
                menuItem.setTitle("Stop mavlink");
                menuItem.setEnabled(true);
                break;

            default:
                menuItem.setTitle("Start mavlink");
                menuItem.setEnabled(mSkyControllerDrone.getFlightPlanState().isValid());
                break;
        }
    }

    private void toggleFlightPlan() {
        // Only PLAYING stops the plan; every other state, including PAUSED, goes to
        // startFlightPlan.
        switch (mSkyControllerDrone.getFlightPlanState().state) {
            case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
                mSkyControllerDrone.stopFlightPlan();
                break;
            default:
                mSkyControllerDrone.startFlightPlan();
                break;
        }
    }

    private void takeMapSnapshot() {
        // -1 means the map service is not enabled
        if (mGlobalState.getMapServiceState() == -1) {
            toastNoMapService();
        } else {
            // Without a valid location, or while any drone alert is active, nothing happens and no
            // message is shown.
            if (mSkyControllerDrone.getDronePosition().isValidLocation() && !mSkyControllerDrone.isAlert()) {
                // Each start builds a fresh MapSnapshot with the grid sizes and declination from
                // application state; setting the field is what makes the callbacks route events to
                // it.
                mMapSnapshot = new MapSnapshot(mSkyControllerDrone);
                int iterationsNorth = mGlobalState.getMapSnapshotIterationsNorth();
                int iterationsEast = mGlobalState.getMapSnapshotIterationsEast();
                Double declination = mGlobalState.getDeclination();
                mMapSnapshot.start(iterationsNorth, iterationsEast, declination);
                updateCommandMapSnapshot();
            }
        }
    }

    private void stopMapSnapshot() {
        // Ending a run only drops the reference; callbacks skip snapshot handling once the field
        // is null.
        mMapSnapshot = null;
        updateCommandMapSnapshot();
    }

    private void toggleMapView() {
        if (mGlobalState.getMapServiceState() == -1) {
            toastNoMapService();
        } else {
            // Toggling visibility also switches which popup showMenu opens.
            if (mMapView.getVisibility() == View.GONE) {
                mMapView.setVisibility(View.VISIBLE);
                mMapCommand.setText("<");
            } else {
                mMapView.setVisibility(View.GONE);
                mMapCommand.setText("Map");
            }
        }
    }

    private void toastNoMapService() {
        Toast.makeText(this, "Map service is not enabled", Toast.LENGTH_SHORT).show();
    }

    private void startFlightTimer() {
        // Only one timer exists at a time; later calls while it is set do nothing.
        if (mFlightTimer == null) {
            mFlightTimer = new FlightTimer() {
                @Override
                public void onTick(long elapsedSeconds) {
                    mFlightTimeLabel.setText(TextUtils.formatTimer(elapsedSeconds));
                }
            };
            mFlightTimer.start();
        }
    }

    /**
     * Returns whether a running timer was cancelled.
     */
    private boolean stopFlightTimer() {
        boolean stopped = false;
        if (mFlightTimer != null) {
            mFlightTimer.cancel();
            mFlightTimer = null;
            stopped = true;
        }

        return stopped;
    }

    private void playAlert() {
        // MediaPlayer.create returns null if the sound cannot be loaded, so the null check below
        // is repeated; an alert already playing is not restarted.
        if (mAlertPlayer == null) {
            mAlertPlayer = MediaPlayer.create(this, R.raw.alert);
        }

        if (mAlertPlayer != null && !mAlertPlayer.isPlaying()) {
            mAlertPlayer.start();
        }
    }

}
