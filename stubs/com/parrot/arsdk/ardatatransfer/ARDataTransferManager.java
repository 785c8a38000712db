// Stand-in for the Parrot ARSDK's ARDataTransferManager: gives the medias and data downloaders,
// which read a local folder that stands for the drone's storage.
package com.parrot.arsdk.ardatatransfer;

import android.os.Environment;

import java.io.File;

public class ARDataTransferManager {

    /** Test-facing: the folder standing for the drone's storage (null: "drone-storage" on the external storage). */
    public static File droneStorage;

    private final ARDataTransferMediasDownloader mMediasDownloader = new ARDataTransferMediasDownloader();
    private final ARDataTransferDataDownloader mDataDownloader = new ARDataTransferDataDownloader();

    /**
     * Never throws in this stub; the SDK's constructor sets up a native manager and throws when
     * that fails.
     */
    public ARDataTransferManager() throws ARDataTransferException {
    }

    public ARDataTransferMediasDownloader getARDataTransferMediasDownloader() {
        return mMediasDownloader;
    }

    public ARDataTransferDataDownloader getARDataTransferDataDownloader() {
        return mDataDownloader;
    }

    static File[] listDroneStorage() throws ARDataTransferException {
        File storage = (droneStorage != null)
                ? droneStorage : new File(Environment.getExternalStorageDirectory(), "drone-storage");
        File[] files = storage.listFiles();
        if (files == null) {
            throw new ARDataTransferException();
        }
        return files;
    }
}
