// Stand-in for the Parrot ARSDK's ARDataTransferDataDownloaderFileCompletionListener: one data file done.
package com.parrot.arsdk.ardatatransfer;

public interface ARDataTransferDataDownloaderFileCompletionListener {
    void didDataDownloaderFileComplete(Object arg, String fileName, ARDATATRANSFER_ERROR_ENUM error);
}
