// Stand-in for the Parrot ARSDK's ARDataTransferMediasDownloaderProgressListener: a media's download progress in percent.
package com.parrot.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderProgressListener {
    void didMediaProgress(Object arg, ARDataTransferMedia media, float percent);
}
