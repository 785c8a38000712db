/*
 * Drives a drone through a grid of aerial photos and saves each photo as a georeferenced map
 * image. The public on* handlers receive drone events and advance a state machine. Each cycle
 * points the camera down, rotates north, takes a picture and downloads it, then moves to the next
 * grid point until no moves remain. Each photo is copied under a random name, with a JSON file
 * holding four corner coordinates worked out from position, altitude, field of view and tilt. The
 * grid is built after the first stored photo, because the step size comes from that image's pixel
 * size.
 */
package xyz.alvotia.vorona.script;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.mapsforge.core.GeoPoint;

import xyz.alvotia.vorona.drone.BebopDrone;
import xyz.alvotia.vorona.drone.CameraSettings;
import xyz.alvotia.vorona.drone.DronePosition;
import xyz.alvotia.vorona.drone.SkyControllerDrone;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.FileUtils;
import xyz.alvotia.vorona.utils.GeoUtils;
import xyz.alvotia.vorona.utils.GeomUtils;
import xyz.alvotia.vorona.utils.MapUtils;

public class MapSnapshot {

    /**
     * A cycle runs CAMERA_DOWN, ROTATE_NORTH, TAKE_PICTURE, DOWNLOAD_PICTURE, then
     * MOVE_NEXT_LOCATION back to CAMERA_DOWN, or ends in DONE; NONE holds until start is called.
     */
    public enum State {
        NONE,
        ROTATE_NORTH,
        CAMERA_DOWN,
        TAKE_PICTURE,
        DOWNLOAD_PICTURE,
        MOVE_NEXT_LOCATION,
        DONE,
        ERROR
    }

    private State mState = State.NONE;
    private BebopDrone mBebopDrone;
    private SkyControllerDrone mSkyControllerDrone;
    /**
     * Path of the last copied JPEG, set by store; calcOffset reads its pixel size, so a photo must
     * be stored before prepareNavigation can build a path.
     */
    private String mFilePath;
    private String mMediaName;
    private CameraSettings mCamera;
    private DronePosition mPosition;
    /**
     * Remaining grid moves as (north, east) offsets; it stays null until the first stored photo,
     * and each move is removed from the front when issued.
     */
    private ArrayList<Point> mPath;
    private int mIterationsNorth;
    private int mIterationsEast;
    /**
     * Declination in degrees given to start; when it is null, calcGllBounds subtracts the
     * position's own declination instead.
     */
    private Double mDeclination;

    public MapSnapshot(BebopDrone bebopDrone) {
        mBebopDrone = bebopDrone;
    }

    public MapSnapshot(SkyControllerDrone skyControllerDrone) {
        mSkyControllerDrone = skyControllerDrone;
    }

    /**
     * Sets neither drone; the camera gets fresh settings with tilt at its minimum, and the
     * position and media name come from the caller for use by store.
     */
    public MapSnapshot(DronePosition dronePosition, String mediaName) {
        mCamera = new CameraSettings();
        mCamera.tilt = mCamera.tiltMin;
        mPosition = dronePosition;
        mMediaName = mediaName;
    }

    /**
     * A negative count walks the grid south or west; the next event this expects is
     * onCameraOrientationChanged.
     */
    public void start(int iterationsNorth, int iterationsEast, Double declination) {
        mIterationsNorth = iterationsNorth;
        mIterationsEast = iterationsEast;
        mDeclination = declination;
        centerCameraDown();
    }

    /**
     * Returns true whenever the state is CAMERA_DOWN, even before the camera is fully down, so
     * orientation events keep being consumed until it gets there.
     */
    public boolean onCameraOrientationChanged() {
        boolean ret = false;
        if (State.CAMERA_DOWN.equals(mState)) {
            if (isCameraDown()) {
                rotateNorth();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The same end-of-move event means two things: after the north rotation it triggers the photo,
     * and after a grid move it restarts the cycle by pointing the camera down.
     */
    public boolean onMoveByEnd() {
        boolean ret = false;
        if (State.ROTATE_NORTH.equals(mState)) {
            takePicture();
            ret = true;
        } else
        if (State.MOVE_NEXT_LOCATION.equals(mState)) {
            centerCameraDown();
            ret = true;
        }
        return ret;
    }

    /**
     * Any other picture event returns false and leaves the state in TAKE_PICTURE.
     */
    public boolean onPictureTaken(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event) {
        boolean ret = false;
        if (State.TAKE_PICTURE.equals(mState) &&
                (event == ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_TAKEN)) {
            getLastMedia();
            ret = true;
        }
        return ret;
    }

    /**
     * If store fails, this returns false and stays in DOWNLOAD_PICTURE. While moves remain, the
     * camera is left pointing down and true is returned at once. On an alert the drone is sent
     * home, the state is left as it is, and the camera is centred.
     */
    public boolean onDownloadComplete(String mediaName) {
        boolean ret = false;
        if (State.DOWNLOAD_PICTURE.equals(mState)) {
            mMediaName = mediaName;
            if (store()) {
                if (mPath == null) {
                    prepareNavigation(mIterationsNorth, mIterationsEast);
                }
                if ((mPath != null) && (mPath.size() > 0)) {
                    if (!isAlert()) {
                        if (mPath.size() > 1) {
                            moveBy(mPath.remove(0), State.MOVE_NEXT_LOCATION);
                            return true;
                        } else {
                            // The last queued move returns the drone to its start, so DONE is set
                            // as that move is issued.
                            moveBy(mPath.remove(0), State.DONE);
                        }
                    } else {
                        startNavigateHome();
                    }
                } else {
                    // A one-point grid, or one with no offset, builds no path, so a single photo
                    // completes the run.
                    mState = State.DONE;
                }
                centerCamera();
                ret = true;
            }
        }
        return ret;
    }

    public boolean isDone() {
        return State.DONE.equals(mState);
    }

    /**
     * This helper and those below call the Bebop drone when one is set, and otherwise the
     * SkyController.
     */
    private void startNavigateHome() {
        if (mBebopDrone != null) {
            mBebopDrone.startNavigateHome();
        } else {
            mSkyControllerDrone.startNavigateHome();
        }
    }

    private void centerCamera() {
        if (mBebopDrone != null) {
            mBebopDrone.centerCamera();
        } else {
            mSkyControllerDrone.centerCamera();
        }
    }

    /**
     * The state is set before the move so that the next onMoveByEnd call sees it; x and y become
     * the first two moveBy arguments, and the last two are zero.
     */
    private void moveBy(Point nextOffset, State state) {
        mState = state;
        if (mBebopDrone != null) {
            mBebopDrone.moveBy(nextOffset.x, nextOffset.y, 0.f, 0.f);
        } else {
            mSkyControllerDrone.moveBy(nextOffset.x, nextOffset.y, 0.f, 0.f);
        }
    }

    private boolean isAlert() {
        return (mBebopDrone != null) ? mBebopDrone.isAlert() : mSkyControllerDrone.isAlert();
    }

    /**
     * Camera settings and position are taken here, when the picture is confirmed, and store uses
     * them for this photo's bounds.
     */
    private void getLastMedia() {
        mState = State.DOWNLOAD_PICTURE;
        if (mBebopDrone != null) {
            mCamera = (CameraSettings) mBebopDrone.getCameraSettings().clone();
            mPosition = (DronePosition) mBebopDrone.getPosition().clone();
            mBebopDrone.getLastMedia();
        } else {
            mCamera = (CameraSettings) mSkyControllerDrone.getCameraSettings().clone();
            mPosition = (DronePosition) mSkyControllerDrone.getDronePosition().clone();
            mSkyControllerDrone.getLastMedia();
        }
    }

    private void takePicture() {
        mState = State.TAKE_PICTURE;
        if (mBebopDrone != null) {
            mBebopDrone.takePicture();
        } else {
            mSkyControllerDrone.takePicture();
        }
    }

    private void rotateNorth() {
        mState = State.ROTATE_NORTH;
        if (mBebopDrone != null) {
            mBebopDrone.rotateNorth();
        } else {
            mSkyControllerDrone.rotateNorth();
        }
    }

    private boolean isCameraDown() {
        return (mBebopDrone != null) ? mBebopDrone.isCameraDown() : mSkyControllerDrone.isCameraDown();
    }

    private void centerCameraDown() {
        mState = State.CAMERA_DOWN;
        if (mBebopDrone != null) {
            mBebopDrone.centerCameraDown();
        } else {
            mSkyControllerDrone.centerCameraDown();
        }
    }

    /**
     * Builds a serpentine path: nNorth-1 north steps per column, one east step between columns
     * with the north direction reversed, and a final move back to the start, making nNorth*nEast
     * entries. Example: counts 3 and 2 with offset (10, 8) give
     * (10,0),(10,0),(0,8),(-10,0),(-10,0),(0,-8). Nothing is built when both counts are at most 1,
     * or when calcOffset finds no image.
     */
    public void prepareNavigation(int iterationsNorth, int iterationsEast) {
        final int nNorth = Math.abs(iterationsNorth);
        final int nEast = Math.abs(iterationsEast);
        if ((nNorth > 1) || (nEast > 1)) {
            Point offset = calcOffset();
            if (offset != null) {
                mPath = new ArrayList<Point>(nNorth * nEast);
                final int offsetNorth = offset.x * ((iterationsNorth > 0) ? 1 : -1);
                final int offsetEast = offset.y * ((iterationsEast > 0) ? 1 : -1);
                int dx = offsetNorth;
                int currentX = 0;
                for (int w = 0; w < nEast; w++) {
                    for (int n = 1; n < nNorth; n++) {
                        mPath.add(new Point(dx, 0));
                        currentX += dx;
                    }
                    if (w < (nEast - 1)) {
                        mPath.add(new Point(0, offsetEast));
                        dx = -dx;
                    }
                }
                // currentX is the sum of the north steps, and the east part of this return move
                // undoes the nEast-1 east steps.
                final int offsetX = -currentX;
                final int offsetY = offsetEast * (1 - nEast);
                mPath.add(new Point(offsetX, offsetY));
            }
        }
    }

    /**
     * Reads only the image's pixel size, since inJustDecodeBounds skips decoding. x is the frame's
     * ground height, and y is its ground width less dl, the ground distance ahead where the tilted
     * camera axis lands. Example: altitude 50, fov 90 and 4000x3000 pixels give width 100 and
     * height 75; at tilt 60, dl is about 28.9, so the result is (75, 71). Returns null if the file
     * can't be read.
     */
    private Point calcOffset() {
        Point ret = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilePath, options);
        if ((options.outHeight != 0) && (options.outWidth != 0)) {
            final double altitude = mPosition.altitudeRel;
            final double alpha = Math.toRadians(mCamera.fov / 2);
            final double horizontalViewAngle = Math.tan(alpha) * altitude * 2;
            final double dpi = horizontalViewAngle / options.outWidth;
            final double verticalViewAngle = dpi * options.outHeight;
            final double dl = Math.abs((1 / Math.tan(Math.toRadians(Math.abs(mCamera.tilt))) * altitude));
            ret = new Point((int) verticalViewAngle, (int) (horizontalViewAngle - dl));
            // At a shallow tilt, dl can exceed the frame width; the full width is then used so the
            // east step stays positive.
            if (ret.y <= 0) {
                ret.y = (int) horizontalViewAngle;
            }
        }
        return ret;
    }

    /**
     * Copies the downloaded media to the map image folder under a random UUID, then writes a
     * matching .json with the corners, the relative altitude and 128. Returns false if the check,
     * the copy or the bounds fail. The source is deleted only once the JSON is written.
     */
    public boolean store() {
        boolean ret = false;
        if (isValid()) {
            String srcPath = FileUtils.makeStorageFolder(GlobalState.MEDIA_FOLDER) + mMediaName;
            String dstName = UUID.randomUUID().toString();
            String dstDir  = FileUtils.makeStorageFolder(GlobalState.MAP_IMAGES_FOLDER);
            String dstPath = dstDir + dstName + ".jpg";
            if (FileUtils.copyFile(new File(srcPath), new File(dstPath))) {
                GeoPoint[] bounds = new GeoPoint[4];
                if (calcGllBounds(dstPath, bounds)) {
                    // Set as soon as the bounds exist; calcOffset later reads this file's size.
                    mFilePath = dstPath;
                    dstPath = dstDir + dstName + ".json";
                    ret = MapUtils.storeMapImage(dstPath, bounds[0], bounds[1], bounds[2], bounds[3],
                                                 mPosition.altitudeRel, 128);
                    if (ret) {
                        new File(srcPath).delete();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Fills bounds in the order left-top, right-top, left-bottom, right-bottom, so the array needs
     * at least four entries. The frame centre lies dl ahead of the drone, along the UTM grid
     * convergence minus the declination. The corners are placed around it in UTM, then converted
     * back in the drone's zone.
     */
    private boolean calcGllBounds(String path, GeoPoint[] bounds) {
        boolean ret = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if ((options.outHeight != 0) && (options.outWidth != 0)) {
            int  tilt = Math.abs(mCamera.tilt);
            double altitude = mPosition.altitudeRel;
            // A tilt of 0 would make this infinite; isValid rules that out before store gets here.
            double dl = (1 / Math.tan(Math.toRadians(tilt)) * altitude);

            double alpha = Math.toRadians((mCamera.fov / 2));
            double horizontalViewAngle = Math.tan(alpha) * altitude * 2;
            double dpi = horizontalViewAngle / options.outWidth;
            double verticalViewAngle = dpi * options.outHeight;

            GeoUtils.UtmPoint utmDroneCenter = GeoUtils.gllToUtm(mPosition.latitude, mPosition.longitude);
            double angle = utmDroneCenter.convergence;
            // mDeclination is in degrees and gets converted, while getDeclination's value is
            // subtracted as it is.
            if (mDeclination != null) {
                angle -= Math.toRadians(mDeclination);
            } else {
                angle -= mPosition.getDeclination();
            }

            GeomUtils.PointD _dl = GeomUtils.rotate(0, Math.abs(dl), angle);
            GeomUtils.PointD utmCenter = new GeomUtils.PointD(utmDroneCenter.easting + _dl.x,
                    utmDroneCenter.northing + _dl.y);

            // Half of dl widens each end of the far (top) edge and narrows the near edge, making a
            // trapezoid that is wider farther from the drone.
            double dlFix = Math.abs(dl) / 2;
            horizontalViewAngle /= 2;
            verticalViewAngle /= 2;
            GeomUtils.PointD vLeftTop     = GeomUtils.rotate(-horizontalViewAngle - dlFix,   verticalViewAngle, angle);
            GeomUtils.PointD vRightTop    = GeomUtils.rotate( horizontalViewAngle + dlFix,   verticalViewAngle, angle);
            GeomUtils.PointD vLeftBottom  = GeomUtils.rotate(-horizontalViewAngle + dlFix, - verticalViewAngle, angle);
            GeomUtils.PointD vRightBottom = GeomUtils.rotate( horizontalViewAngle - dlFix, - verticalViewAngle, angle);

            GeomUtils.PointD utmLeftTop     = new GeomUtils.PointD(utmCenter).offset(vLeftTop);
            GeomUtils.PointD utmRightTop    = new GeomUtils.PointD(utmCenter).offset(vRightTop);
            GeomUtils.PointD utmLeftBottom  = new GeomUtils.PointD(utmCenter).offset(vLeftBottom);
            GeomUtils.PointD utmRightBottom = new GeomUtils.PointD(utmCenter).offset(vRightBottom);

            // Easting and northing are cut to whole numbers before conversion.
            bounds[0] = GeoUtils.utmToGll((int)utmLeftTop.x,     (int)utmLeftTop.y,     utmDroneCenter.zone);
            bounds[1] = GeoUtils.utmToGll((int)utmRightTop.x,    (int)utmRightTop.y,    utmDroneCenter.zone);
            bounds[2] = GeoUtils.utmToGll((int)utmLeftBottom.x,  (int)utmLeftBottom.y,  utmDroneCenter.zone);
            bounds[3] = GeoUtils.utmToGll((int)utmRightBottom.x, (int)utmRightBottom.y, utmDroneCenter.zone);

            ret = true;
        }
        return ret;
    }

    /**
     * Rejects zero tilt, which would divide by tan(0) in the bounds, and an altitude or field of
     * view of zero or less. The absolute altitude is checked here, while the bounds use the
     * relative altitude.
     */
    private boolean isValid() {
        return mPosition.isValidLocation() && !(mPosition.altitude <= 0) &&
                !(mCamera.fov <= 0) && (Math.abs(mCamera.tilt) != 0);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MapSnapshot{");
        sb.append("mMediaName:").append(mMediaName);
        sb.append(",mPosition:").append(mPosition);
        sb.append(",mCamera:").append(mCamera);
        sb.append('}');
        return sb.toString();
    }

    /**
     * NONE gives an empty string.
     */
    public String getInfoText() {
        String infoText = "";
        switch (mState) {
            case ROTATE_NORTH:
                infoText = "rotating...";
                break;
            case CAMERA_DOWN:
                infoText = "camera down...";
                break;
            case TAKE_PICTURE:
                infoText = "taking picture...";
                break;
            case DOWNLOAD_PICTURE:
                infoText = "downloading";
                break;
            case MOVE_NEXT_LOCATION:
                infoText = "moving...";
                break;
            case DONE:
                infoText = "done";
                break;
            case ERROR:
                infoText = "error";
                break;
        }
        return infoText;
    }
}
