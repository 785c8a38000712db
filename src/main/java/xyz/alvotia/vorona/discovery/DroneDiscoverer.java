/*
 * Keeps a list of listeners and passes them the discovery service's device list each time it
 * changes. setup registers a local broadcast receiver for the list-changed notice and binds the
 * service. Once bound, the connection stores the service and runs any discovery start that was
 * asked for earlier. Each notice reads the service's current list and hands that same list to
 * every listener. cleanup unregisters the receiver, unbinds only if setup's bind succeeded, and
 * drops the service.
 */
package xyz.alvotia.vorona.discovery;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.parrot.arsdk.ardiscovery.ARDiscoveryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds drones with the SDK's discovery service: setup binds it and listens for its list-changed
 * notice, on which every listener gets the current list; cleanup undoes both.
 */
public class DroneDiscoverer {

    public interface Listener {
        void onDronesListUpdated(List<ARDiscoveryDeviceService> dronesList);
    }

    private final Context mContext;
    private final List<Listener> mListeners = new ArrayList<>();
    private ARDiscoveryService mDiscoveryService;
    private boolean mBound;
    // startDiscovering may come before the service is bound: it then starts once bound.
    private boolean mStartDiscoveryAfterConnection;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a binder of the service's local type yields the service; any other binder
            // leaves mDiscoveryService null, so a pending start keeps waiting.
            if (service instanceof ARDiscoveryService.LocalBinder) {
                mDiscoveryService = ((ARDiscoveryService.LocalBinder) service).getService();
                // startDiscovering now finds the service, so it clears the pending flag before
                // starting.
                if (mStartDiscoveryAfterConnection) {
                    startDiscovering();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, notices are ignored and startDiscovering only sets the pending flag
            // until a new connection.
            mDiscoveryService = null;
        }
    };

    private final BroadcastReceiver mDevicesListUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notices that come before the bind completes, or after cleanup, are dropped instead
            // of being read from a missing service.
            if (mDiscoveryService != null) {
                List<ARDiscoveryDeviceService> dronesList = mDiscoveryService.getDeviceServicesArray();
                for (Listener listener : mListeners) {
                    listener.onDronesListUpdated(dronesList);
                }
            }
        }
    };

    public DroneDiscoverer(Context context) {
        mContext = context;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void setup() {
        // The receiver is on the local broadcast manager, so only notices sent within this app
        // reach it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDevicesListUpdatedReceiver,
                new IntentFilter(ARDiscoveryService.kARDiscoveryServiceNotificationServicesDevicesListUpdated));
        // mBound stops a second setup from binding again; it stays false if bindService fails, and
        // cleanup then skips unbinding.
        if (!mBound) {
            mBound = mContext.bindService(new Intent(mContext, ARDiscoveryService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void startDiscovering() {
        if (mDiscoveryService != null) {
            mStartDiscoveryAfterConnection = false;
            mDiscoveryService.start();
        } else {
            mStartDiscoveryAfterConnection = true;
        }
    }

    public void stopDiscovering() {
        // Clearing the flag first also cancels a start that is still waiting for the connection.
        mStartDiscoveryAfterConnection = false;
        if (mDiscoveryService != null) {
            mDiscoveryService.stop();
        }
    }

    public void cleanup() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDevicesListUpdatedReceiver);
        if (mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
        }
        // With the reference gone, later notices and start requests behave as they did before
        // binding.
        mDiscoveryService = null;
    }
}
