/*
 * Sets up a mapsforge map view that downloads tiles into a persistent file cache. It creates
 * overlays on demand for saved images, a MAVLink flight plan and GPS markers for the drone, its
 * home and the device. The constructor configures the view, may read the device's last known fix,
 * sets a default centre when needed, then loads images and the flight plan on a background thread.
 * Drone telemetry, home state and device fixes each become a Location that creates or moves one
 * marker, and the first accepted drone, home or explicit device update recentres the map once.
 * loadMap, image reloads and onDestroy lock the same instance, and onStart/onStop register and
 * remove the location listener.
 */
package xyz.alvotia.vorona.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.parrot.arsdk.armavlink.ARMavlinkException;
import com.parrot.arsdk.armavlink.ARMavlinkFileParser;
import com.parrot.arsdk.armavlink.ARMavlinkMissionItemList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.core.GeoPoint;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.drone.DronePosition;
import xyz.alvotia.vorona.drone.HomeState;
import xyz.alvotia.vorona.map.overlay.GpsItem;
import xyz.alvotia.vorona.map.overlay.GpsMarker;
import xyz.alvotia.vorona.map.overlay.ImageItem;
import xyz.alvotia.vorona.map.overlay.ImagesOverlay;
import xyz.alvotia.vorona.map.overlay.MavlinkItem;
import xyz.alvotia.vorona.map.overlay.PointsOverlay;
import xyz.alvotia.vorona.map.overlay.PolylinesOverlay;
import xyz.alvotia.vorona.map.tiledownloader.MapnikZTileDownloader;
import xyz.alvotia.vorona.utils.FileUtils;
import xyz.alvotia.vorona.utils.GeoUtils;
import xyz.alvotia.vorona.utils.MapUtils;

public class MapContext implements LocationListener {

    /**
     * Together with DEFAULT_LONGITUDE, this is the centre used at zoom 14 when the view has no
     * valid position of its own.
     */
    public static final double DEFAULT_LATITUDE = -20.976431;
    public static final double DEFAULT_LONGITUDE = 55.373764;

    /**
     * setTapListener hands this straight to the images overlay; MapContext never calls it itself.
     */
    public interface TapListener {
        boolean onTapImageItem(List<ImageItem> tappedImageItems);
        boolean onLongPress(ArrayList<ImageItem> aoiItems);
    }

    /**
     * Called from setDeviceLocation with the stored location once its bearing is set, for provider
     * fixes and for updateDeviceLocation alike.
     */
    public interface DeviceLocationListener {
        void onDeviceLocationChanged(Location newDeviceLocation);
    }

    private Context mContext;
    private MapView mMapView;
    private MapController mMapController;
    private ImagesOverlay mImagesOverlay;
    private PolylinesOverlay mPolylinesOverlay;
    private PointsOverlay mPointsOverlay;

    private LocationManager mLocationManager;
    /**
     * Shared by the drone, home and device update methods; the first one that accepts a position
     * clears it, and nothing sets it back, so the map recentres only once.
     */
    private boolean mCenterAtFirstLocation = true;
    /**
     * Holds the previous fix, which setDeviceLocation needs in order to compute the bearing of the
     * next one.
     */
    private Location mDeviceLocation;
    private Location mDroneLocation;
    private Location mHomeLocation;
    private GpsItem mDroneItem;
    private GpsItem mDeviceItem;
    private GpsItem mHomeItem;
    private DeviceLocationListener mDeviceLocationListener;


    /**
     * configureMapView runs first, so the images overlay is created and registered before the
     * points overlay made by redrawDeviceLocation and the polylines overlay made by the background
     * load.
     */
    public MapContext(final Context context, MapView mapView, boolean showDeviceLocation) {
        mContext = context;
        mMapView = mapView;

        configureMapView();

        mMapController = mMapView.getController();


        // If this is false, mLocationManager stays null, so onStart and onStop do nothing and no
        // provider fixes arrive; updateDeviceLocation can still place the device marker.
        if (showDeviceLocation) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mDeviceLocation = getLastKnownLocation();
            redrawDeviceLocation();
        }

        // The default centre is applied only when the view reports no valid position, so a
        // position it already holds is kept.
        if(!mMapView.getMapPosition().isValid()) {
            // default position
            mMapController.setCenter(new GeoPoint(DEFAULT_LATITUDE, DEFAULT_LONGITUDE));
            mMapController.setZoom(14);
        }

        // Each call starts a new thread, so images and the flight plan are added to their overlays
        // off the calling thread.
        loadMapAsync();
    }

    /**
     * Synchronized so it takes turns with reloadMapImagesAsync and onDestroy; images load before
     * the flight plan.
     */
    public synchronized void loadMap() {
        loadMapImages();
        loadFlightPlan();
    }

    public void loadMapAsync() {
        Thread loadMapThread = new Thread(new Runnable() {
            public void run() {
                loadMap();
            }
        });
        loadMapThread.start();
    }

    /**
     * Runs off the calling thread: clears the images, reloads them from storage, then redraws
     * once. Loads, reloads and onDestroy take turns, so their images don't mix.
     */
    public void reloadMapImagesAsync() {
        Thread loadMapThread = new Thread(new Runnable() {
            public void run() {
                // Takes the same monitor as the synchronized loadMap and onDestroy.
                synchronized (MapContext.this) {
                    getImagesOverlay().clear();
                    loadMapImages();
                    getImagesOverlay().requestRedraw();
                }
            }
        });
        loadMapThread.start();
    }


    /**
     * Only flightPlan.mavlink in the flight plan folder is read. A parse exception is swallowed,
     * so a missing or unreadable file just leaves no route, and an empty mission list adds
     * nothing.
     */
    private void loadFlightPlan() {
        String flightPlanFolder = FileUtils.makeStorageFolder("/xyz.alvotia.vorona/flightplans/");
        String flightPlanFile = flightPlanFolder.concat("flightPlan.mavlink");

        ARMavlinkFileParser parser = new ARMavlinkFileParser();
        try {
            ARMavlinkMissionItemList itemList = parser.parseFile(flightPlanFile);
            if (itemList.getSize() > 0) {
                MavlinkItem mavlinkItem = new MavlinkItem(itemList);
                getPolylinesOverlay().addItem(mavlinkItem);
            }
        } catch (ARMavlinkException e) {
        }
    }

    /**
     * listFiles returns null when the folder can't be listed; that case and an empty folder skip
     * both the loading and the sort. Sorting runs once, after every file has been added.
     */
    private void loadMapImages() {
        File mapImagesFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/"));
        File[] mapFiles = mapImagesFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });

        if (mapFiles != null && mapFiles.length > 0) {
            for (File mapFile : mapFiles) {
                loadMapImage(mapFile);
            }
            getImagesOverlay().sortByAltitude();
        }
    }

    /**
     * Files that MapUtils.loadMapImage turns into null are skipped without error.
     */
    private void loadMapImage(File mapFile) {
        ImageItem imageItem = MapUtils.loadMapImage(mapFile);
        if (imageItem != null) {
            getImagesOverlay().addItem(imageItem);
        }
    }

    /**
     * A persistent cache capped at MapUtils.CACHE_SIZE keeps downloaded tiles between runs; the
     * final call only creates and registers the images overlay.
     */
    private void configureMapView() {
        mMapView.setMapGenerator(createMapGenerator());
        mMapView.setBuiltInZoomControls(true);
        mMapView.setClickable(true);
        mMapView.setFocusable(true);
        mMapView.getMapScaleBar().setShowMapScaleBar(true);
        mMapView.getFileSystemTileCache().setPersistent(true);
        mMapView.getFileSystemTileCache().setCapacity(MapUtils.CACHE_SIZE);

        getImagesOverlay();
    }

    private MapGenerator createMapGenerator() {
        return new MapnikZTileDownloader();
    }

    /**
     * Creates the overlay once and adds it to the view; after onDestroy drops the field, the next
     * call builds and registers a fresh one.
     */
    public ImagesOverlay getImagesOverlay() {
        if(mImagesOverlay == null) {
            mImagesOverlay = new ImagesOverlay();
            mMapView.getOverlays().add(mImagesOverlay);
        }
        return mImagesOverlay;
    }

    public PolylinesOverlay getPolylinesOverlay() {
        if(mPolylinesOverlay == null) {
            mPolylinesOverlay = new PolylinesOverlay();
            mMapView.getOverlays().add(mPolylinesOverlay);
        }
        return mPolylinesOverlay;
    }

    public PointsOverlay getPointsOverlay() {
        if(mPointsOverlay == null) {
            mPointsOverlay = new PointsOverlay();
            mMapView.getOverlays().add(mPointsOverlay);
        }
        return mPointsOverlay;
    }

    /**
     * Does nothing until a device location exists. The first call builds the marker and adds it to
     * the points overlay; later calls only move the item and request a redraw.
     */
    private void redrawDeviceLocation() {
        if (mDeviceLocation != null) {
            if(mDeviceItem == null) {
                mDeviceItem = new GpsItem();
                Drawable markerBitmap = new GpsMarker(mContext.getDrawable(R.drawable.device));
                mDeviceItem.setMarker(ItemizedOverlay.boundCenter(markerBitmap));
                mDeviceItem.setLocation(mDeviceLocation);
                getPointsOverlay().addItem(mDeviceItem);
            } else {
                mDeviceItem.setLocation(mDeviceLocation);
                getPointsOverlay().requestRedraw();
            }
        }
    }

    /**
     * Same create-then-move pattern as the device marker, using the drone drawable wrapped in a
     * GpsMarker.
     */
    private void redrawDroneLocation() {
        if (mDroneLocation != null) {
            if(mDroneItem == null) {
                mDroneItem = new GpsItem();
                Drawable markerBitmap = new GpsMarker(mContext.getDrawable(R.drawable.drone));
                mDroneItem.setMarker(ItemizedOverlay.boundCenter(markerBitmap));
                mDroneItem.setLocation(mDroneLocation);
                getPointsOverlay().addItem(mDroneItem);
            } else {
                mDroneItem.setLocation(mDroneLocation);
                getPointsOverlay().requestRedraw();
            }
        }
    }

    /**
     * Unlike the drone and device markers, the home drawable is used directly without a GpsMarker
     * wrapper; boundCenter centres its bounds on the point.
     */
    private void redrawHomeLocation() {
        if(mHomeLocation != null) {
            if(mHomeItem == null) {
                mHomeItem = new GpsItem();
                Drawable markerBitmap = mContext.getDrawable(R.drawable.home);
                mHomeItem.setMarker(ItemizedOverlay.boundCenter(markerBitmap));
                mHomeItem.setLocation(mHomeLocation);
                getPointsOverlay().addItem(mHomeItem);
            } else {
                mHomeItem.setLocation(mHomeLocation);
                getPointsOverlay().requestRedraw();
            }
        }
    }

    /**
     * Invalid positions are dropped entirely, keeping the last drone location. The marker uses
     * relative altitude, and yaw is converted from radians in newLocation.
     */
    public void updateDroneLocation(final DronePosition location) {
        if(location.isValidLocation()) {
            mDroneLocation = newLocation(location.latitude, location.longitude, location.altitudeRel, location.yaw);
            redrawDroneLocation();

            if (mCenterAtFirstLocation) {
                mCenterAtFirstLocation = false;
                mMapController.setCenter(new GeoPoint(location.latitude, location.longitude));
            }
        }
    }

    public void updateHomeLocation(final HomeState location) {
        updateHomeLocation(location.latitude, location.longitude, location.altitude);
    }

    /**
     * Home markers always get a bearing of 0. Centring goes through the view here, while drone
     * updates use the controller.
     */
    public void updateHomeLocation(double latitude, double longitude, double altitude) {
        // a latitude of 500 means that the home position is not set yet
        if(latitude != 500) {
            mHomeLocation = newLocation(latitude, longitude, altitude, 0.0);
            redrawHomeLocation();

            if (mCenterAtFirstLocation) {
                mCenterAtFirstLocation = false;
                mMapView.setCenter(new GeoPoint(latitude, longitude));
            }
        }
    }

    /**
     * Routed through setDeviceLocation, so the 0.0 bearing from newLocation is replaced by one
     * computed from the previous fix, and the listener is notified.
     */
    public void updateDeviceLocation(double latitude, double longitude, double altitude) {
        // a latitude of 500 means that the device position is not set yet
        if(latitude != 500) {
            Location location = newLocation(latitude, longitude, altitude, 0.0);
            setDeviceLocation(location);
            redrawDeviceLocation();

            if (mCenterAtFirstLocation) {
                mCenterAtFirstLocation = false;
                mMapView.setCenter(new GeoPoint(latitude, longitude));
            }
        }
    }

    /**
     * The bearing must be computed before mDeviceLocation is overwritten; otherwise the new fix
     * would be compared with itself.
     */
    private void setDeviceLocation(Location location) {
        float bearing = GeoUtils.calcBearing(mDeviceLocation, location);
        location.setBearing(bearing);
        mDeviceLocation = location;

        if (mDeviceLocationListener != null) {
            mDeviceLocationListener.onDeviceLocationChanged(mDeviceLocation);
        }
    }


    /**
     * Recentres without changing the zoom, and does nothing until a drone position has been
     * accepted; the two methods below follow the same rule.
     */
    public void centerDroneLocation() {
        if(mDroneLocation != null) {
            mMapController.setCenter(new GeoPoint(mDroneLocation.getLatitude(), mDroneLocation.getLongitude()));
        }
    }

    public void centerHomeLocation() {
        if(mHomeLocation != null) {
            mMapController.setCenter(new GeoPoint(mHomeLocation.getLatitude(), mHomeLocation.getLongitude()));
        }
    }

    public void centerDeviceLocation() {
        if(mDeviceLocation != null) {
            mMapController.setCenter(new GeoPoint(mDeviceLocation.getLatitude(), mDeviceLocation.getLongitude()));
        }
    }

    /**
     * Persistence is switched off so that destroy removes the cached tiles, then switched back on
     * so tiles fetched afterwards persist; MapUtils.clearMapCache runs afterwards.
     */
    public void clearCache() {
        mMapView.getFileSystemTileCache().setPersistent(false);
        mMapView.getFileSystemTileCache().destroy();
        mMapView.getFileSystemTileCache().setPersistent(true);

        MapUtils.clearMapCache();
    }

    /**
     * With persistence on, destroy keeps the cached tiles for the next start instead of deleting
     * them.
     */
    public void flushCache() {
        mMapView.getFileSystemTileCache().setPersistent(true);
        mMapView.getFileSystemTileCache().destroy();
    }

    /**
     * Only has an effect when the object was built with showDeviceLocation; onStop undoes it.
     */
    public void onStart(){
        if(mLocationManager != null) {
            requestLocationUpdates();
        }
    }

    public void onStop(){
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Synchronized, so it waits for a running loadMap or image reload. Marker items are dropped
     * with the points overlay so that the redraw methods build new ones, while the stored
     * locations are kept.
     */
    public synchronized void onDestroy(){
        mMapView.getOverlays().clear();
        if(mPointsOverlay != null) {
            mPointsOverlay.clear();
            mPointsOverlay = null;
            mDroneItem = null;
            mHomeItem = null;
            mDeviceItem = null;
        }
        if(mImagesOverlay != null) {
            mImagesOverlay.clear();
            mImagesOverlay = null;
        }
        if(mPolylinesOverlay != null) {
            mPolylinesOverlay.clear();
            mPolylinesOverlay = null;
        }
    }

    /**
     * Picks the best enabled provider for fine accuracy and asks for fixes at most every 1000 ms
     * or 1 m of movement. If no provider is enabled, nothing is registered and no retry happens
     * here.
     */
    private void requestLocationUpdates() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            mLocationManager.requestLocationUpdates(provider, 1000, 1, this);
        }
    }

    /**
     * Keeps the fix with the smallest accuracy radius among enabled providers, ignoring its age.
     * For example, a 5 m fix wins over a 30 m one, and the result is null when no provider has a
     * fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        setDeviceLocation(location);
        redrawDeviceLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Yaw is expected in radians; for example π/2 is stored as a bearing of 90 degrees.
     */
    private Location newLocation(double latitude, double longitude, double altitude, double yaw) {
        Location location = new Location("VORONA");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setBearing((float) Math.toDegrees(yaw));

        return location;
    }

    public Location getDroneLocation() {
        return mDroneLocation;
    }

    public Location getHomeLocation() {
        return mHomeLocation;
    }

    public Location getDeviceLocation() {
        return mDeviceLocation;
    }

    /**
     * Forwarded on every call, creating and registering the images overlay if it doesn't exist
     * yet.
     */
    public void setTapListener(TapListener tapListener) {
        getImagesOverlay().setTapListener(tapListener);
    }

    public void setDeviceLocationListener(DeviceLocationListener listener) {
        mDeviceLocationListener = listener;
    }
}
