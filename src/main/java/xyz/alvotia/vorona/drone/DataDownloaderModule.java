/*
 * Wraps the data downloader of an ARDataTransferManager. getDataFiles starts a background thread
 * that asks the downloader for available files, with at most one such thread running at a time,
 * and stores any exception text in mError. didDataDownloaderFileComplete collects the names of
 * completed files in a private list. The local folder is stored prefixed with
 * "/ARSDKMedias/data/".
 */
package xyz.alvotia.vorona.drone;

import android.util.Log;

import com.parrot.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.parrot.arsdk.ardatatransfer.ARDataTransferDataDownloader;
import com.parrot.arsdk.ardatatransfer.ARDataTransferDataDownloaderFileCompletionListener;
import com.parrot.arsdk.ardatatransfer.ARDataTransferException;
import com.parrot.arsdk.ardatatransfer.ARDataTransferManager;

import java.util.ArrayList;

public class DataDownloaderModule 
    implements ARDataTransferDataDownloaderFileCompletionListener
{
    private static final String TAG = "DataDownloaderModule";
    private ARDataTransferManager mDataTransferManager;

    private String mRemoteFolder;
    private String mLocalFolder;

    /**
     * Volatile so that when the worker thread resets the flag, the next caller of getDataFiles
     * sees it.
     */
    private volatile boolean mThreadIsRunning;

    public String mError;

    private FileCompletionArg mFileCompletionArg = new FileCompletionArg();

    public DataDownloaderModule(ARDataTransferManager manager, 
        String remoteFolder, String localFolder)
    {
        this.mDataTransferManager = manager;
        this.mRemoteFolder = remoteFolder;
        this.mLocalFolder = "/ARSDKMedias/data/" + localFolder;
    }

    /**
     * synchronized together with the flag means a call made while a thread is running starts no
     * second one. The return happens without waiting for the thread, so the value reflects an
     * earlier run: the first call returns null, and if that run failed, the next call returns its
     * exception text.
     */
    public synchronized String getDataFiles() {
        if (!mThreadIsRunning) {
            mThreadIsRunning = true;
            new Thread(new Runnable() {
                @Override public void run() {
                    ARDataTransferDataDownloader dataDownloader = null;
                    // With a null manager or downloader the thread does nothing except clear the
                    // flag.
                    if (mDataTransferManager != null) {
                        dataDownloader = mDataTransferManager.
                            getARDataTransferDataDownloader();
                    }
                    if (dataDownloader != null) {
                        try {
                            dataDownloader.getAvailableFiles();
                        } catch (ARDataTransferException e) {
                            Log.e(TAG, "Exception", e);
                            mError = e.toString();
                        }
                    }
                    // Reached after a caught ARDataTransferException too, so a failed run does not
                    // block later calls.
                    mThreadIsRunning = false;
                }
            }).start();
        }
        return mError;
    }

    @Override
    public void didDataDownloaderFileComplete(Object arg, String fileName, 
            ARDATATRANSFER_ERROR_ENUM err)
    {
        // The name is added whatever the err value is, so files that failed are listed as well.
        mFileCompletionArg.add(fileName);
    }

    private static class FileCompletionArg extends ArrayList<String> {};
}
