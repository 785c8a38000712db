/*
 * Checks that the data downloader module lists drone files on a background thread and records
 * completed file names in arrival order. setUp puts two .pud files and one directory in a
 * temporary drone storage folder. It wraps the transfer manager so the module gets a downloader
 * that logs the calling thread and the file count into a shared list. That downloader holds each
 * listing behind a latch until the test opens it.
 */
package xyz.alvotia.vorona.drone;

import static org.junit.Assert.*;

import com.parrot.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.parrot.arsdk.ardatatransfer.ARDataTransferDataDownloader;
import com.parrot.arsdk.ardatatransfer.ARDataTransferException;
import com.parrot.arsdk.ardatatransfer.ARDataTransferManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataDownloaderModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the downloader's thread and read by the test thread, hence the copy-on-write list;
     * entry 0 is the listing thread, entry 1 is the count it got.
     */
    private final List<Object> listed = new CopyOnWriteArrayList<>();
    /**
     * Keeps getAvailableFiles waiting (up to 10 s) until a test counts it down, so the listing
     * cannot finish before the test is ready to watch for it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private DataDownloaderModule module;

    @Before
    public void setUp() throws Exception {
        ARDataTransferManager.droneStorage = tmp.newFolder("drone");
        new File(ARDataTransferManager.droneStorage, "a.pud").createNewFile();
        new File(ARDataTransferManager.droneStorage, "b.pud").createNewFile();
        // The directory sits beside the two files, and listsDataFilesInBackground expects a count
        // of 2, so it must not be counted.
        new File(ARDataTransferManager.droneStorage, "dir").mkdir();
        final ARDataTransferDataDownloader downloader = new ARDataTransferDataDownloader() {
            @Override
            public long getAvailableFiles() throws ARDataTransferException {
                listed.add(Thread.currentThread());
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // The count comes from the real listing of droneStorage; only the thread and the
                // wait are added around it.
                long count = super.getAvailableFiles();
                listed.add(count);
                return count;
            }
        };
        module = new DataDownloaderModule(new ARDataTransferManager() {
            @Override
            public ARDataTransferDataDownloader getARDataTransferDataDownloader() {
                return downloader;
            }
        }, "data", "logs");
    }

    /**
     * Polls every 10 ms for up to 10 s, then requires the exact size, so extra entries fail the
     * test as surely as missing ones.
     */
    private void await(int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; listed.size() < size
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
        }
        assertEquals(size, listed.size());
    }

    @Test
    public void listsDataFilesInBackground() throws Exception {
        gate.countDown();
        // Null here shows getDataFiles returns before the listing has run, instead of waiting for
        // it.
        assertNull(module.getDataFiles());
        await(2);
        // The listing thread must differ from the test thread, which proves the work ran in the
        // background.
        assertNotSame(Thread.currentThread(), listed.get(0));
        assertEquals(2L, listed.get(1));
    }

    @Test
    public void recordsCompletedFiles() {
        module.didDataDownloaderFileComplete(null, "a.pud", ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK);
        module.didDataDownloaderFileComplete(null, "b.pud", ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK);
        // The callback is called with a null downloader, so recording the name must not depend on
        // that argument.
        assertEquals(Arrays.asList("a.pud", "b.pud"), ReflectionHelpers.getField(module, "mFileCompletionArg"));
    }
}
