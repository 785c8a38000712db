// Stand-in for the Parrot ARSDK's ARDataTransferMediasDownloader: lists the medias of the local folder
// standing for the drone's storage (oldest first) and downloads the queued ones into the local
// directory it was created with, telling of progress and completion.
package com.parrot.arsdk.ardatatransfer;

import com.parrot.arsdk.arutils.ARUtilsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ARDataTransferMediasDownloader {

    private final List<ARDataTransferMedia> mMedias = new ArrayList<>();
    private final ConcurrentLinkedQueue<QueuedMedia> mQueue = new ConcurrentLinkedQueue<>();
    private String mLocalDirectory;
    private volatile QueueRunnable mQueueRunnable;

    public void createMediasDownloader(ARUtilsManager ftpListManager, ARUtilsManager ftpQueueManager,
            String remoteDirectory, String localDirectory) throws ARDataTransferException {
        // The two FTP managers and the remote directory are ignored, though the SDK fetches from
        // that directory over them; only the local directory is kept, and getAvailableMediasSync
        // throws until it is set.
        mLocalDirectory = localDirectory;
    }

    /**
     * withThumbnail is ignored, so no media here carries a thumbnail, while the SDK also fetches
     * one when it is true.
     */
    public synchronized int getAvailableMediasSync(boolean withThumbnail) throws ARDataTransferException {
        if (mLocalDirectory == null) {
            throw new ARDataTransferException();
        }
        File[] files = ARDataTransferManager.listDroneStorage();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(a.lastModified(), b.lastModified());
                return (c != 0) ? c : a.getName().compareTo(b.getName());
            }
        });
        mMedias.clear();
        for (File file : files) {
            if (file.isFile()) {
                mMedias.add(new ARDataTransferMedia(file));
            }
        }
        return mMedias.size();
    }

    public synchronized ARDataTransferMedia getAvailableMediaAtIndex(int index) throws ARDataTransferException {
        if (index < 0 || index >= mMedias.size()) {
            throw new ARDataTransferException();
        }
        return mMedias.get(index);
    }

    public void addMediaToQueue(ARDataTransferMedia media,
            ARDataTransferMediasDownloaderProgressListener progressListener, Object progressArg,
            ARDataTransferMediasDownloaderCompletionListener completionListener, Object completionArg)
            throws ARDataTransferException {
        mQueue.add(new QueuedMedia(media, progressListener, progressArg, completionListener, completionArg));
    }

    /**
     * Downloads the queued medias in turn until the queue is empty or cancelQueueThread is called.
     */
    public Runnable getDownloaderQueueRunnable() {
        mQueueRunnable = new QueueRunnable();
        return mQueueRunnable;
    }

    /**
     * Drops the queue and stops the running download; a cancelled media gets no completion.
     */
    public void cancelQueueThread() {
        mQueue.clear();
        QueueRunnable queueRunnable = mQueueRunnable;
        if (queueRunnable != null) {
            queueRunnable.mCancelled = true;
        }
    }

    private class QueueRunnable implements Runnable {
        volatile boolean mCancelled;

        @Override
        public void run() {
            QueuedMedia item;
            while (!mCancelled && (item = mQueue.poll()) != null) {
                File dst = new File(mLocalDirectory, item.media.getName());
                ARDATATRANSFER_ERROR_ENUM error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
                try {
                    copy(item, dst);
                } catch (IOException e) {
                    error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR;
                }
                if (mCancelled || error != ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                    dst.delete();
                }
                if (!mCancelled) {
                    item.completionListener.didMediaComplete(item.completionArg, item.media, error);
                }
            }
        }

        private void copy(QueuedMedia item, File dst) throws IOException {
            File src = item.media.mFile;
            long size = src.length();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                int n;
                while (!mCancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    item.progressListener.didMediaProgress(item.progressArg, item.media, done * 100f / size);
                }
            }
        }
    }

    private static class QueuedMedia {
        final ARDataTransferMedia media;
        final ARDataTransferMediasDownloaderProgressListener progressListener;
        final Object progressArg;
        final ARDataTransferMediasDownloaderCompletionListener completionListener;
        final Object completionArg;

        QueuedMedia(ARDataTransferMedia media,
                ARDataTransferMediasDownloaderProgressListener progressListener, Object progressArg,
                ARDataTransferMediasDownloaderCompletionListener completionListener, Object completionArg) {
            this.media = media;
            this.progressListener = progressListener;
            this.progressArg = progressArg;
            this.completionListener = completionListener;
            this.completionArg = completionArg;
        }
    }
}
