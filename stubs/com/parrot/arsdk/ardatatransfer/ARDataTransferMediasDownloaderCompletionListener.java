// Stand-in for the Parrot ARSDK's ARDataTransferMediasDownloaderCompletionListener: a media's download done.
package com.parrot.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderCompletionListener {
    void didMediaComplete(Object arg, ARDataTransferMedia media, ARDATATRANSFER_ERROR_ENUM error);
}
