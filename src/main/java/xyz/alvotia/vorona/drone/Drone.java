/*
 * Wraps one drone connection from the Parrot SDK. The constructor builds the device controller and
 * an FTP media downloader, and this object listens to both: state, commands and video from the
 * controller, progress and completion from the downloader. Callbacks arrive on SDK threads. The
 * connection state is written at once, while command events are posted to the main-thread handler,
 * where onCommand stores values in the shared holder objects before telling the listeners. Decoder
 * setup and frames reach the listeners on the calling thread. Media fetching runs on its own
 * thread, sharing a cancel flag under the object's lock.
 */
package xyz.alvotia.vorona.drone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DEVICE_STATE_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_DICTIONARY_KEY_ENUM;
import com.parrot.arsdk.arcontroller.ARCONTROLLER_ERROR_ENUM;
import com.parrot.arsdk.arcontroller.ARControllerArgumentDictionary;
import com.parrot.arsdk.arcontroller.ARControllerCodec;
import com.parrot.arsdk.arcontroller.ARControllerDictionary;
import com.parrot.arsdk.arcontroller.ARControllerException;
import com.parrot.arsdk.arcontroller.ARDeviceController;
import com.parrot.arsdk.arcontroller.ARDeviceControllerListener;
import com.parrot.arsdk.arcontroller.ARDeviceControllerStreamListener;
import com.parrot.arsdk.arcontroller.ARFeatureARDrone3;
import com.parrot.arsdk.arcontroller.ARFeatureCommon;
import com.parrot.arsdk.arcontroller.ARFrame;
import com.parrot.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.parrot.arsdk.ardatatransfer.ARDataTransferException;
import com.parrot.arsdk.ardatatransfer.ARDataTransferManager;
import com.parrot.arsdk.ardatatransfer.ARDataTransferMedia;
import com.parrot.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.parrot.arsdk.ardatatransfer.ARDataTransferMediasDownloaderCompletionListener;
import com.parrot.arsdk.ardatatransfer.ARDataTransferMediasDownloaderProgressListener;
import com.parrot.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDevice;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.parrot.arsdk.ardiscovery.ARDiscoveryException;
import com.parrot.arsdk.arutils.ARUTILS_DESTINATION_ENUM;
import com.parrot.arsdk.arutils.ARUTILS_FTP_TYPE_ENUM;
import com.parrot.arsdk.arutils.ARUtilsException;
import com.parrot.arsdk.arutils.ARUtilsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.FileUtils;

/**
 * What a Bebop flown directly and a drone flown through a SkyController share: the device
 * controller, the drone's state from its ARDrone3 and common events, its commands and the media
 * download. Events are handled on the main thread, where the state is updated before the listeners
 * hear of it; video goes to the listeners at once on the stream's thread.
 */
public abstract class Drone<L extends Drone.Listener> implements ARDeviceControllerListener,
        ARDeviceControllerStreamListener, ARDataTransferMediasDownloaderProgressListener,
        ARDataTransferMediasDownloaderCompletionListener {

    /**
     * Listeners hear of events on the main thread, except configureDecoder and onFrameReceived,
     * which run on the video stream's thread.
     */
    public interface Listener {
        void onDroneConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state);

        void onPilotingStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state);

        void onWifiSignalChargeChanged(short rssi);

        void onNumberOfSatelliteChanged(byte numberOfSatellite);

        void onGpsPositionChanged(double latitude, double longitude, double altitude);

        void onAltitudeChanged(double altitude);

        void onAttitudeChanged(double roll, double pitch, double yaw);

        void onSpeedChanged(float speedX, float speedY, float speedZ);

        void onNavigateHomeStateChanged(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM state,
                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM reason);

        void onHomeChanged(double latitude, double longitude, double altitude);

        void onMoveByEnd(float dX, float dY, float dZ, float dPsi, ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM error);

        void onPictureTaken(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event,
                ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error);

        void onCameraSettingsChanged(float fov, float tiltMin, float tiltMax, float panMin, float panMax);

        void onCameraOrientationChanged(float tilt, float pan);

        void onCameraOrientationCenterChanged(float tilt, float pan);

        void onVideoStateChanged(ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM oldState,
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM newState,
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM error);

        void configureDecoder(ARControllerCodec codec);

        void onFrameReceived(ARFrame frame);

        void onMatchingMediasFound(int nbMedias);

        void onDownloadProgressed(String mediaName, int progress);

        void onDownloadComplete(String mediaName);
    }

    /** A Wi-Fi signal below this (dBm) is an alert: the drone reports no Wi-Fi alert of its own. */
    public static final short WIFI_ALERT_RSSI = -80;

    private static final String TAG = "Drone";
    /**
     * The folder on the drone that the downloader lists and fetches from; the local target folder
     * comes from GlobalState.
     */
    private static final String MEDIA_REMOTE_FOLDER = "internal_000";
    /**
     * This file name is appended to the flight-plans folder to form the path that startFlightPlan
     * sends.
     */
    private static final String FLIGHT_PLAN_FILE = "flightPlan.mavlink";

    /**
     * Copy-on-write, so each loop over the listeners walks a snapshot, and a listener added from
     * another thread cannot disturb loops on the main or stream thread.
     */
    protected final List<L> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Every SDK callback except video is posted here, so state fields and listener calls happen
     * one at a time on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null if construction failed; every command checks for it, either directly or through
     * ardrone3.
     */
    protected ARDeviceController mDeviceController;
    /**
     * Volatile, because onStateChanged writes it on the SDK's thread while disconnect and
     * isRunningState read it on other threads.
     */
    protected volatile ARCONTROLLER_DEVICE_STATE_ENUM mState =
            ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_STOPPED;

    /**
     * Starts as LANDED, so isLanded is true before the first flying-state event.
     */
    protected ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM mFlyingState =
            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED;
    /**
     * Stays NONE until the drone reports an alert; isAlert and isBatteryAlert read it.
     */
    private ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM mAlertState =
            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE;
    /**
     * onCommand fills this before a subclass reads it for its own battery event.
     */
    protected int mBatteryPercentage;
    /**
     * Starts at 0, which is above the alert threshold, so there is no Wi-Fi alert before the first
     * signal report.
     */
    private short mWifiRssi;
    /**
     * The path from the last Mavlink playing-state event; null before any such event.
     */
    protected String mMavlinkFilePath;

    /**
     * These holders are final, and the getters return them as they are; onCommand updates their
     * fields in place on the main thread.
     */
    protected final DronePosition mPosition = new DronePosition();
    protected final CameraSettings mCameraSettings = new CameraSettings();
    protected final FlightSettings mFlightSettings = new FlightSettings();
    protected final HomeState mHomeState = new HomeState();
    protected final FlightPlanState mFlightPlanState = new FlightPlanState();

    /**
     * Null when the FTP or transfer setup failed; findMedias then returns nothing.
     */
    private ARDataTransferMediasDownloader mMediasDownloader;
    /**
     * Guarded by this object's lock: cancelGetLastFlightMedias sets it and each fetch clears it at
     * the start.
     */
    private boolean mMediasCancelled;

    protected Drone(Context context, ARDiscoveryDeviceService service) {
        // Home and flight-plan states hold the SDK's unknown value until the drone reports them.
        mHomeState.state = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM
                .eARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNKNOWN_ENUM_VALUE;
        mFlightPlanState.state = ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM
                .eARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_UNKNOWN_ENUM_VALUE;

        try {
            // If this fails, the controller stays null, connect returns false and every command
            // does nothing.
            mDeviceController = new ARDeviceController(new ARDiscoveryDevice(context, service));
            // This object receives state and command events; through the stream listener it also
            // gets decoder setup and frames.
            mDeviceController.addListener(this);
            mDeviceController.addStreamListener(this);
        } catch (ARDiscoveryException | ARControllerException e) {
            Log.e(TAG, "Exception", e);
        }

        try {
            // Two FTP managers aimed at the drone: the first is passed for listing medias, the
            // second for the download queue.
            ARUtilsManager ftpListManager = new ARUtilsManager();
            ARUtilsManager ftpQueueManager = new ARUtilsManager();
            ftpListManager.initFtp(context, service, ARUTILS_DESTINATION_ENUM.ARUTILS_DESTINATION_DRONE,
                    ARUTILS_FTP_TYPE_ENUM.ARUTILS_FTP_TYPE_GENERIC);
            ftpQueueManager.initFtp(context, service, ARUTILS_DESTINATION_ENUM.ARUTILS_DESTINATION_DRONE,
                    ARUTILS_FTP_TYPE_ENUM.ARUTILS_FTP_TYPE_GENERIC);
            mMediasDownloader = new ARDataTransferManager().getARDataTransferMediasDownloader();
            mMediasDownloader.createMediasDownloader(ftpListManager, ftpQueueManager, MEDIA_REMOTE_FOLDER,
                    FileUtils.makeStorageFolder(GlobalState.MEDIA_FOLDER));
        } catch (ARUtilsException | ARDataTransferException e) {
            Log.e(TAG, "Exception", e);
            // A null downloader makes findMedias return an empty list, so fetchMedias stops before
            // it touches the downloader.
            mMediasDownloader = null;
        }
    }

    public void addListener(L listener) {
        mListeners.add(listener);
    }

    /**
     * True only means the controller started; the connection itself is reported later through
     * onStateChanged.
     */
    public boolean connect() {
        return (mDeviceController != null)
                && (mDeviceController.start() == ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK);
    }

    /**
     * Stops only a running controller; in any other state the call does nothing.
     */
    public void disconnect() {
        if ((mDeviceController != null)
                && (mState == ARCONTROLLER_DEVICE_STATE_ENUM.ARCONTROLLER_DEVICE_STATE_RUNNING)) {
            mDeviceController.stop();
        }
    }

    /**
     * Runs on the main thread after the controller's state has changed to state.
     */
    protected abstract void onConnectionChanged(ARCONTROLLER_DEVICE_STATE_ENUM state);

    public CameraSettings getCameraSettings() {
        return mCameraSettings;
    }

    public FlightSettings getFlightSettings() {
        return mFlightSettings;
    }

    public HomeState getHomeState() {
        return mHomeState;
    }

    public FlightPlanState getFlightPlanState() {
        return mFlightPlanState;
    }

    /**
     * An exact comparison: any other flying state, including taking off or landing, counts as not
     * landed.
     */
    public boolean isLanded() {
        return mFlyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM
                .ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED;
    }

    public boolean isBatteryAlert() {
        return mAlertState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM
                .ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY
                || mAlertState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM
                .ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY;
    }

    public boolean isWifiAlert() {
        // A strict comparison: an rssi of -85 is an alert, -80 is not.
        return mWifiRssi < WIFI_ALERT_RSSI;
    }

    /**
     * Any alert the drone reports (battery, user, motor cut out, too much angle) or a weak Wi-Fi.
     */
    public boolean isAlert() {
        // Any alert value other than NONE counts, not just the battery ones.
        return mAlertState != ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM
                .ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE || isWifiAlert();
    }

    public boolean isCameraDown() {
        // Uses <= so a tilt reported at or below tiltMin counts as down; centerCameraDown aims at
        // exactly tiltMin.
        return mCameraSettings.tilt <= mCameraSettings.tiltMin;
    }

    protected ARFeatureARDrone3 ardrone3() {
        // Returns null without a controller; the callers check it before each command and call it
        // again to send.
        return (mDeviceController != null) ? mDeviceController.getFeatureARDrone3() : null;
    }

    public void takePicture() {
        if (ardrone3() != null) {
            ardrone3().sendMediaRecordPictureV2();
        }
    }

    /**
     * Stops a started video, starts it otherwise.
     */
    public void toggleVideo() {
        if (ardrone3() != null) {
            // Decides from the last reported video state. Only STARTED sends STOP; every other
            // state, including the initial one before any report, sends START.
            ardrone3().sendMediaRecordVideoV2(
                    mCameraSettings.videoState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM
                            .ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED
                    ? ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_STOP
                    : ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORD_VIDEOV2_RECORD_START);
        }
    }

    public void stopVideoAutorecord() {
        if (ardrone3() != null) {
            ardrone3().sendPictureSettingsVideoAutorecordSelection((byte) 0, (byte) 0);
        }
    }

    /**
     * The SDK call takes tilt before pan; BebopDrone passes values already clamped to the reported
     * limits.
     */
    protected void sendCameraOrientation(byte tilt, byte pan) {
        if (ardrone3() != null) {
            ardrone3().sendCameraOrientation(tilt, pan);
        }
    }

    public void centerCamera() {
        // The centre values come from the drone's default-orientation event and stay at their
        // initial values until it arrives.
        sendCameraOrientation(mCameraSettings.centerTilt, mCameraSettings.centerPan);
    }

    public void centerCameraDown() {
        sendCameraOrientation(mCameraSettings.tiltMin, mCameraSettings.centerPan);
    }

    /**
     * Turns the drone by the opposite of its yaw, so it heads north.
     */
    public void rotateNorth() {
        // With a yaw of 1.2 this asks for a turn of -1.2 and no other movement.
        moveBy(0, 0, 0, (float) -mPosition.yaw);
    }

    public void moveBy(float dX, float dY, float dZ, float dPsi) {
        if (ardrone3() != null) {
            // A relative move; its end arrives as the move-by-end event and is passed on through
            // onMoveByEnd.
            ardrone3().sendPilotingMoveBy(dX, dY, dZ, dPsi);
        }
    }

    public void startNavigateHome() {
        if (ardrone3() != null) {
            // Sends 1; stopNavigateHome in BebopDrone sends 0 to the same command.
            ardrone3().sendPilotingNavigateHome((byte) 1);
        }
    }

    public void resetHomeLocation() {
        if (ardrone3() != null) {
            ardrone3().sendGPSSettingsResetHome();
        }
    }

    public void startFlightPlan() {
        // Uses the common feature, not ARDrone3, so it needs only the controller. The path is the
        // flight-plans folder from FileUtils followed by FLIGHT_PLAN_FILE.
        if (mDeviceController != null) {
            mDeviceController.getFeatureCommon().sendMavlinkStart(
                    FileUtils.makeStorageFolder(GlobalState.FLIGHTPLANS_FOLDER) + FLIGHT_PLAN_FILE,
                    ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_FLIGHTPLAN);
        }
    }

    public void stopFlightPlan() {
        if (mDeviceController != null) {
            mDeviceController.getFeatureCommon().sendMavlinkStop();
        }
    }

    public void setMaxAltitude(float value) {
        if (ardrone3() != null) {
            ardrone3().sendPilotingSettingsMaxAltitude(value);
        }
    }

    public void setMaxDistance(float value) {
        if (ardrone3() != null) {
            ardrone3().sendPilotingSettingsMaxDistance(value);
        }
    }

    public void toggleGeofence() {
        if (ardrone3() != null) {
            // Sends the inverse of the last reported setting: true sends 0 and false sends 1.
            // shouldNotFlyOver itself changes only when the drone reports back.
            ardrone3().sendPilotingSettingsNoFlyOverMaxDistance((byte) (mFlightSettings.shouldNotFlyOver ? 0 : 1));
        }
    }

    public void setMaxVerticalSpeed(float value) {
        if (ardrone3() != null) {
            ardrone3().sendSpeedSettingsMaxVerticalSpeed(value);
        }
    }

    public void setMaxRotationSpeed(float value) {
        if (ardrone3() != null) {
            ardrone3().sendSpeedSettingsMaxRotationSpeed(value);
        }
    }

    public void setReturnHomeDelay(short delay) {
        if (ardrone3() != null) {
            ardrone3().sendGPSSettingsReturnHomeDelay(delay);
        }
    }

    /**
     * The medias of the last flight day (the newest media's day: medias carry no flight id), each
     * downloaded into the medias folder.
     */
    public void getLastFlightMedias() {
        fetchMedias(false);
    }

    /**
     * Only the newest picture, downloaded into the medias folder.
     */
    public void getLastMedia() {
        fetchMedias(true);
    }

    /**
     * Synchronized like the queueing block in fetchMedias: a cancel that comes first stops the
     * fetch from queueing anything, and one that comes later stops the running queue through the
     * downloader.
     */
    public synchronized void cancelGetLastFlightMedias() {
        mMediasCancelled = true;
        if (mMediasDownloader != null) {
            mMediasDownloader.cancelQueueThread();
        }
    }

    private void fetchMedias(final boolean newestPictureOnly) {
        synchronized (this) {
            // Cleared under the lock, so a cancel from an earlier fetch does not stop this one.
            mMediasCancelled = false;
        }
        // Listing and downloading both block, so they run on a new thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ARDataTransferMedia> medias = findMedias(newestPictureOnly);
                // The count reaches listeners even when it is 0 or the fetch has been cancelled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (L listener : mListeners) {
                            listener.onMatchingMediasFound(medias.size());
                        }
                    }
                });
                Runnable downloaderQueue;
                synchronized (Drone.this) {
                    // Checked under the same lock that cancel takes. An empty list also covers a
                    // null downloader, so the downloader is never used when it is missing.
                    if (mMediasCancelled || medias.isEmpty()) {
                        return;
                    }
                    downloaderQueue = mMediasDownloader.getDownloaderQueueRunnable();
                    // If adding fails partway, the medias queued so far still download.
                    try {
                        for (ARDataTransferMedia media : medias) {
                            // This object receives both the progress and the completion callbacks
                            // for each queued media.
                            mMediasDownloader.addMediaToQueue(media, Drone.this, null, Drone.this, null);
                        }
                    } catch (ARDataTransferException e) {
                        Log.e(TAG, "Exception", e);
                    }
                }
                // Runs outside the lock so that cancelGetLastFlightMedias can take the lock and
                // stop the queue meanwhile; this blocks the fetch thread until the queue ends.
                downloaderQueue.run();
            }
        }).start();
    }

    private List<ARDataTransferMedia> findMedias(boolean newestPictureOnly) {
        List<ARDataTransferMedia> available = new ArrayList<>();
        if (mMediasDownloader != null) {
            try {
                // If listing fails partway, the medias read so far are still used.
                int count = mMediasDownloader.getAvailableMediasSync(false);
                for (int i = 0; i < count; i++) {
                    available.add(mMediasDownloader.getAvailableMediaAtIndex(i));
                }
            } catch (ARDataTransferException e) {
                Log.e(TAG, "Exception", e);
            }
        }

        ARDataTransferMedia newest = null;
        for (ARDataTransferMedia media : available) {
            // With newestPictureOnly, only names ending in .jpg count, in any letter case. The >=
            // means a later entry with an equal date wins. If there is no picture, newest stays
            // null and the result is empty.
            if ((!newestPictureOnly || media.getName().toLowerCase(Locale.US).endsWith(".jpg"))
                    && (newest == null || media.getDate().compareTo(newest.getDate()) >= 0)) {
                newest = media;
            }
        }

        List<ARDataTransferMedia> medias = new ArrayList<>();
        // For the newest picture, the result holds just that one media.
        if (newest != null && newestPictureOnly) {
            medias.add(newest);
        } else if (newest != null) {
            // Dates read like 2016-05-31T143012+0200: the first 10 characters are the day.
            String day = newest.getDate().substring(0, 10);
            for (ARDataTransferMedia media : available) {
                // Keeps every media whose date starts with the newest media's day, pictures and
                // videos alike, in listing order.
                if (media.getDate().startsWith(day)) {
                    medias.add(media);
                }
            }
        }
        return medias;
    }

    @Override
    public void didMediaProgress(Object arg, final ARDataTransferMedia media, final float percent) {
        // Called on the downloader's thread and posted so listeners hear of it on the main thread;
        // the percent is truncated, so 42.9 becomes 42.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (L listener : mListeners) {
                    listener.onDownloadProgressed(media.getName(), (int) percent);
                }
            }
        });
    }

    @Override
    public void didMediaComplete(Object arg, final ARDataTransferMedia media, ARDATATRANSFER_ERROR_ENUM error) {
        // Posted the same way as progress; listeners get only the media name.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (L listener : mListeners) {
                    listener.onDownloadComplete(media.getName());
                }
            }
        });
    }

    @Override
    public void onStateChanged(ARDeviceController deviceController, final ARCONTROLLER_DEVICE_STATE_ENUM newState,
            ARCONTROLLER_ERROR_ENUM error) {
        // Written before posting, so state checks on any thread see the new state before listeners
        // hear of it.
        mState = newState;
        // Posting keeps onConnectionChanged on the main thread, in order with the command events
        // posted there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onConnectionChanged(newState);
            }
        });
    }

    @Override
    public void onExtensionStateChanged(ARDeviceController deviceController, ARCONTROLLER_DEVICE_STATE_ENUM newState,
            ARDISCOVERY_PRODUCT_ENUM product, String name, ARCONTROLLER_ERROR_ENUM error) {
    }

    @Override
    public void onCommandReceived(ARDeviceController deviceController, final ARCONTROLLER_DICTIONARY_KEY_ENUM commandKey,
            final ARControllerDictionary elementDictionary) {
        // An event without a dictionary has nothing to read, so it is dropped.
        if (elementDictionary != null) {
            // The dictionary itself is handed to the main thread and read there later.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCommand(commandKey, elementDictionary);
                }
            });
        }
    }

    @Override
    public ARCONTROLLER_ERROR_ENUM configureDecoder(ARDeviceController deviceController, ARControllerCodec codec) {
        // Not posted: this runs on the stream's thread and returns OK whatever the listeners do.
        for (L listener : mListeners) {
            listener.configureDecoder(codec);
        }
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    @Override
    public ARCONTROLLER_ERROR_ENUM onFrameReceived(ARDeviceController deviceController, ARFrame frame) {
        // Frames go to the listeners on the stream's thread without posting, so listeners must
        // handle them off the main thread.
        for (L listener : mListeners) {
            listener.onFrameReceived(frame);
        }
        return ARCONTROLLER_ERROR_ENUM.ARCONTROLLER_OK;
    }

    protected static int intArg(ARControllerArgumentDictionary<Object> args, String key) {
        // Accepts any boxed number, whatever width the SDK used, and narrows it to int; a
        // non-numeric value fails the cast.
        return ((Number) args.get(key)).intValue();
    }

    protected static float floatArg(ARControllerArgumentDictionary<Object> args, String key) {
        return ((Number) args.get(key)).floatValue();
    }

    protected static double doubleArg(ARControllerArgumentDictionary<Object> args, String key) {
        return ((Number) args.get(key)).doubleValue();
    }

    /**
     * Runs on the main thread: updates the state from the drone's event and tells the listeners of
     * the events they share. Subclasses call it first, then tell of their own events.
     */
    protected void onCommand(ARCONTROLLER_DICTIONARY_KEY_ENUM key, ARControllerDictionary elementDictionary) {
        // Single-value events keep their arguments under the single key; the component-list case
        // below uses values() instead.
        ARControllerArgumentDictionary<Object> args =
                elementDictionary.get(ARControllerDictionary.ARCONTROLLER_DICTIONARY_SINGLE_KEY);
        switch (key) {
            case ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED:
                // A list event: one argument dictionary per component.
                for (ARControllerArgumentDictionary<Object> element : elementDictionary.values()) {
                    // Each component's state is stored as a byte, narrowed from its int argument.
                    mFlightPlanState.setComponent(
                            ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.getFromValue(intArg(element,
                                    ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT)),
                            (byte) intArg(element, ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_STATE));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED:
                // Only stored here; BebopDrone tells its listeners after this runs.
                mBatteryPercentage = intArg(args, ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED_PERCENT);
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED:
                // Narrowed to short and stored before the listeners hear of it, so isWifiAlert
                // already reflects the new value.
                mWifiRssi = (short) intArg(args, ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED_RSSI);
                for (L listener : mListeners) {
                    listener.onWifiSignalChargeChanged(mWifiRssi);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED:
                // The state and the path are stored without telling listeners; BebopDrone passes
                // both on.
                mFlightPlanState.state = ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM.getFromValue(
                        intArg(args, ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE));
                mMavlinkFilePath = (String) args.get(ARFeatureCommon.ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_FILEPATH);
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED:
                // Stored first, so isLanded agrees with what the listeners are told.
                mFlyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(
                        intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE));
                for (L listener : mListeners) {
                    listener.onPilotingStateChanged(mFlyingState);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED:
                // Stored with no listener call; isAlert and isBatteryAlert read it.
                mAlertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(
                        intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE));
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED:
                // State and reason are replaced together, then passed on as a pair.
                mHomeState.state = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(
                        intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE));
                mHomeState.reason = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM.getFromValue(
                        intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON));
                for (L listener : mListeners) {
                    listener.onNavigateHomeStateChanged(mHomeState.state, mHomeState.reason);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED:
                // 500 stands for an unknown position.
                mPosition.latitude = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LATITUDE);
                mPosition.longitude = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_LONGITUDE);
                mPosition.altitude = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_POSITIONCHANGED_ALTITUDE);
                for (L listener : mListeners) {
                    listener.onGpsPositionChanged(mPosition.latitude, mPosition.longitude, mPosition.altitude);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED:
                // setSpeed stores all three components at once; listeners get them back from
                // mPosition.
                mPosition.setSpeed(
                        floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDX),
                        floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDY),
                        floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_SPEEDCHANGED_SPEEDZ));
                for (L listener : mListeners) {
                    listener.onSpeedChanged(mPosition.speedX, mPosition.speedY, mPosition.speedZ);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED:
                mPosition.roll = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_ROLL);
                mPosition.pitch = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_PITCH);
                // yaw is the value that rotateNorth turns against.
                mPosition.yaw = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ATTITUDECHANGED_YAW);
                for (L listener : mListeners) {
                    listener.onAttitudeChanged(mPosition.roll, mPosition.pitch, mPosition.yaw);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED:
                // altitudeRel is kept apart from the GPS altitude that the position event stores.
                mPosition.altitudeRel = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSTATE_ALTITUDECHANGED_ALTITUDE);
                for (L listener : mListeners) {
                    listener.onAltitudeChanged(mPosition.altitudeRel);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND:
                // The move-by values are read straight from the event and are not stored.
                for (L listener : mListeners) {
                    listener.onMoveByEnd(
                            floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DX),
                            floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DY),
                            floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DZ),
                            floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_DPSI),
                            ARCOMMANDS_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR_ENUM.getFromValue(
                                    intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGEVENT_MOVEBYEND_ERROR)));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED:
                for (L listener : mListeners) {
                    listener.onPictureTaken(
                            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.getFromValue(
                                    intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT)),
                            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.getFromValue(
                                    intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR)));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2:
                // The old state is captured before it is overwritten, so listeners get the
                // transition; toggleVideo reads the new state.
                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM oldState = mCameraSettings.videoState;
                mCameraSettings.videoState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(
                        intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE));
                for (L listener : mListeners) {
                    listener.onVideoStateChanged(oldState, mCameraSettings.videoState,
                            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM.getFromValue(
                                    intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR)));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION:
                // Tilt and pan are narrowed to bytes, the type that sendCameraOrientation takes;
                // moveCamera steps from these values.
                mCameraSettings.tilt = (byte) intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION_TILT);
                mCameraSettings.pan = (byte) intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_ORIENTATION_PAN);
                for (L listener : mListeners) {
                    listener.onCameraOrientationChanged(mCameraSettings.tilt, mCameraSettings.pan);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION:
                mCameraSettings.centerTilt = (byte) intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION_TILT);
                mCameraSettings.centerPan = (byte) intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASTATE_DEFAULTCAMERAORIENTATION_PAN);
                for (L listener : mListeners) {
                    listener.onCameraOrientationCenterChanged(mCameraSettings.centerTilt, mCameraSettings.centerPan);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED:
                // Float settings are truncated to bytes: a field of view of 80.5 becomes 80.
                // moveCamera clamps its steps within these limits.
                mCameraSettings.fov = (byte) floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_FOV);
                mCameraSettings.panMax = (byte) floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_PANMAX);
                mCameraSettings.panMin = (byte) floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_PANMIN);
                mCameraSettings.tiltMax = (byte) floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_TILTMAX);
                mCameraSettings.tiltMin = (byte) floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_CAMERASETTINGSSTATE_CAMERASETTINGSCHANGED_TILTMIN);
                for (L listener : mListeners) {
                    listener.onCameraSettingsChanged(mCameraSettings.fov, mCameraSettings.tiltMin, mCameraSettings.tiltMax,
                            mCameraSettings.panMin, mCameraSettings.panMax);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED:
                // Home coordinates are stored and passed on; the home state and reason come from
                // the navigate-home event instead.
                mHomeState.latitude = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_LATITUDE);
                mHomeState.longitude = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_LONGITUDE);
                mHomeState.altitude = doubleArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_HOMECHANGED_ALTITUDE);
                for (L listener : mListeners) {
                    listener.onHomeChanged(mHomeState.latitude, mHomeState.longitude, mHomeState.altitude);
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_GPSFIXSTATECHANGED:
                // Any non-zero value means a fix; BebopDrone tells its listeners after this runs.
                mPosition.fixed = intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_GPSFIXSTATECHANGED_FIXED) != 0;
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSTATE_NUMBEROFSATELLITECHANGED:
                for (L listener : mListeners) {
                    // The satellite count is passed on and not stored.
                    listener.onNumberOfSatelliteChanged((byte) intArg(args,
                            ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSTATE_NUMBEROFSATELLITECHANGED_NUMBEROFSATELLITE));
                }
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_RETURNHOMEDELAYCHANGED:
                // Only stored, with no listener call; it is read back through getFlightSettings.
                mFlightSettings.returnHomeDelay = (short) intArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_GPSSETTINGSSTATE_RETURNHOMEDELAYCHANGED_DELAY);
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED:
                // Current, minimum and maximum come from one event and are stored together, with
                // no listener call.
                mFlightSettings.altutudeCurrent = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_CURRENT);
                mFlightSettings.altitudeMin = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_MIN);
                mFlightSettings.altitudeMax = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXALTITUDECHANGED_MAX);
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED:
                mFlightSettings.distanceCurrent = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED_CURRENT);
                mFlightSettings.distanceMin = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED_MIN);
                mFlightSettings.distanceMax = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_MAXDISTANCECHANGED_MAX);
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_NOFLYOVERMAXDISTANCECHANGED:
                // Any non-zero value means true; toggleGeofence sends the opposite of this value.
                mFlightSettings.shouldNotFlyOver = intArg(args,
                        ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_PILOTINGSETTINGSSTATE_NOFLYOVERMAXDISTANCECHANGED_SHOULDNOTFLYOVER) != 0;
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED:
                mFlightSettings.verticalSpeedCurrent = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED_CURRENT);
                mFlightSettings.verticalSpeedMin = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED_MIN);
                mFlightSettings.verticalSpeedMax = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXVERTICALSPEEDCHANGED_MAX);
                break;

            case ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED:
                mFlightSettings.rotationSpeedCurrent = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED_CURRENT);
                mFlightSettings.rotationSpeedMin = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED_MIN);
                mFlightSettings.rotationSpeedMax = floatArg(args, ARFeatureARDrone3.ARCONTROLLER_DICTIONARY_KEY_ARDRONE3_SPEEDSETTINGSSTATE_MAXROTATIONSPEEDCHANGED_MAX);
                break;

            default:
                break;
        }
    }
}
