// Stand-in for the Parrot ARSDK's ARUtilsManager: the FTP link to a device's storage, which the
// data transfer stand-in reads from a local folder instead.
package com.parrot.arsdk.arutils;

import android.content.Context;

import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

public class ARUtilsManager {

    public ARUtilsManager() throws ARUtilsException {
    }

    public void initFtp(Context context, ARDiscoveryDeviceService device, ARUTILS_DESTINATION_ENUM destination,
            ARUTILS_FTP_TYPE_ENUM type) throws ARUtilsException {
    }
}
