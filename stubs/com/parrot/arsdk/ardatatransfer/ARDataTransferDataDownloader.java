// Stand-in for the Parrot ARSDK's ARDataTransferDataDownloader: counts the data files on the drone's
// storage (the files of the local folder standing for it).
package com.parrot.arsdk.ardatatransfer;

import java.io.File;

public class ARDataTransferDataDownloader {

    public long getAvailableFiles() throws ARDataTransferException {
        long count = 0;
        for (File file : ARDataTransferManager.listDroneStorage()) {
            if (file.isFile()) {
                count++;
            }
        }
        return count;
    }
}
