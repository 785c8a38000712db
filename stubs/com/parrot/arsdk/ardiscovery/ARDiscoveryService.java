// Stand-in for the Parrot ARSDK's ARDiscoveryService: a bound Android service that keeps the devices
// found while discovering and tells of a change by a local broadcast. Nothing is found by itself:
// addDevice plays a device showing up.
package com.parrot.arsdk.ardiscovery;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class ARDiscoveryService extends Service {

    public static final String kARDiscoveryServiceNotificationServicesDevicesListUpdated =
            "kARDiscoveryServiceNotificationServicesDevicesListUpdated";

    private final IBinder mBinder = new LocalBinder();
    private final List<ARDiscoveryDeviceService> mDeviceServices = new ArrayList<>();
    private boolean mDiscovering;

    public class LocalBinder extends Binder {
        public ARDiscoveryService getService() {
            return ARDiscoveryService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public synchronized void start() {
        mDiscovering = true;
    }

    public synchronized void stop() {
        mDiscovering = false;
    }

    public synchronized List<ARDiscoveryDeviceService> getDeviceServicesArray() {
        return new ArrayList<>(mDeviceServices);
    }

    /** Test-facing: a running discovery finds the device and tells of the change (ignored while stopped). */
    public synchronized void addDevice(ARDiscoveryDeviceService deviceService) {
        if (mDiscovering) {
            mDeviceServices.add(deviceService);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(kARDiscoveryServiceNotificationServicesDevicesListUpdated));
        }
    }

    /**
     * Maps the published USB product ids (0x09xx) to products; an unknown id gives the unknown value.
     */
    public static ARDISCOVERY_PRODUCT_ENUM getProductFromProductID(int productID) {
        // Only these six ids are mapped here; other products that the SDK knows give the unknown
        // value in this stub.
        switch (productID) {
            case 0x0901: return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
            case 0x0902: return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS;
            case 0x0903: return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER;
            case 0x0905: return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT;
            case 0x0906: return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE;
            case 0x090c: return ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2;
            default: return ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE;
        }
    }
}
