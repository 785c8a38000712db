// Stand-in for the Parrot ARSDK's ARDiscoveryDevice: the discovered device that a device controller connects to.
package com.parrot.arsdk.ardiscovery;

import android.content.Context;

public class ARDiscoveryDevice {

    /**
     * Ignores both arguments and never throws; the SDK's constructor builds the device from the
     * service and throws an ARDiscoveryException when it can't.
     */
    public ARDiscoveryDevice(Context context, ARDiscoveryDeviceService service) throws ARDiscoveryException {
    }
}
