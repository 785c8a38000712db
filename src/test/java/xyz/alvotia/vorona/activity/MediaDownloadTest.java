/*
 * Checks the Bebop screen's media download. setUp fills a local folder with three files of known
 * sizes and modification times and makes it ARDataTransferManager.droneStorage. It then empties
 * the app's media folder and opens the activity. download opens the popup menu and picks the
 * download item, which first shows a fetching dialog and then a ProgressDialog counting the
 * transfer. One test steps the main looper one task at a time to record every progress value; the
 * other cancels from each dialog while holding the activity's drone object's monitor, and tearDown
 * clears the static storage.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.parrot.arsdk.ardatatransfer.ARDataTransferManager;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.Screens;
import xyz.alvotia.vorona.globals.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    @Rule
    public final Screens screens = new Screens();
    private BebopDroneActivity activity;
    /**
     * App media folder that downloads land in; setUp deletes its files so the assertions only see
     * what this run copied.
     */
    private File medias;

    @Before
    public void setUp() throws Exception {
        File storage = new File(Environment.getExternalStorageDirectory(), "drone");
        storage.mkdirs();
        // old.jpg is dated 1441 minutes (a day and a minute) before a.jpg and 1442 before b.mp4;
        // the first test expects only the two close files to be fetched.
        media(storage, "old.jpg", 10, 0);
        media(storage, "a.jpg", 1000, 1441);
        media(storage, "b.mp4", 100000, 1442);
        ARDataTransferManager.droneStorage = storage;
        medias = new File(Environment.getExternalStorageDirectory() + GlobalState.MEDIA_FOLDER);
        // listFiles is only called when the folder exists; otherwise the loop runs over an empty
        // array.
        for (File old : medias.exists() ? medias.listFiles() : new File[0]) {
            old.delete();
        }
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_DEVICE_SERVICE, new ARDiscoveryDeviceService("Bebop", null, 0x0901));
        activity = screens.open(BebopDroneActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        ARDataTransferManager.droneStorage = null;
    }

    private static void media(File storage, String name, int size, int minutes) throws Exception {
        File file = new File(storage, name);
        Files.write(file.toPath(), new byte[size]);
        // The minute offset is added to a fixed base in milliseconds, so 1441 minutes puts a.jpg
        // 86,460,000 ms after old.jpg.
        file.setLastModified(new GregorianCalendar(2016, 4, 30, 10, 0).getTimeInMillis() + minutes * 60000L);
    }

    private void download() {
        activity.findViewById(R.id.btnMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.actionDownloadMedia, 0);
    }

    /**
     * Clicks the negative button of the latest dialog, cast to ProgressDialog, then idles so the
     * dismissal and the cancel work it posts both run.
     */
    private static void cancel() {
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogCountsLastFlightMediasShowsProgressAndCloses() throws Exception {
        download();
        Dialog fetching = ShadowDialog.getLatestDialog();
        assertTrue(fetching.isShowing());
        List<Integer> progress = new ArrayList<>();
        ProgressDialog counted = null;
        // Up to 1000 rounds. runOneTask is used instead of idle so each posted progress update can
        // be sampled on its own, and a 5 ms sleep when the looper is empty lets the background
        // transfer post more. The loop ends once the counted dialog has appeared and closed.
        for (int i = 0; i < 1000 && (counted == null || counted.isShowing()); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Any dialog other than the fetching one is the counted ProgressDialog; its progress
            // is sampled after every step.
            if (ShadowDialog.getLatestDialog() != fetching) {
                counted = (ProgressDialog) ShadowDialog.getLatestDialog();
                progress.add(counted.getProgress());
            }
        }
        assertFalse(fetching.isShowing());
        assertFalse(counted.isShowing());
        // Max is 200 for the two last-flight medias. The value 100 appears once a.jpg finishes, a
        // value strictly between 100 and 200 shows that the 100000 bytes of b.mp4 are reported in
        // parts, and the last sample is 200.
        assertEquals(200, counted.getMax());
        assertTrue(progress.contains(100));
        assertTrue(progress.stream().anyMatch(p -> p > 100 && p < 200));
        assertEquals(200, (int) progress.get(progress.size() - 1));
        assertEquals(1000, new File(medias, "a.jpg").length());
        assertEquals(100000, new File(medias, "b.mp4").length());
        assertFalse(new File(medias, "old.jpg").exists());
    }

    @Test
    public void cancelStopsDownloadFromEitherDialog() throws Exception {
        Object drone = ReflectionHelpers.getField(activity, "mBebopDrone");
        for (boolean counted : new boolean[] {false, true}) {
            // While this thread holds the drone object's monitor, any code that synchronizes on
            // that object waits, so the cancel click lands before that code can continue.
            synchronized (drone) {
                download();
                Dialog fetching = ShadowDialog.getLatestDialog();
                // Only on the second pass does this wait up to 500 × 10 ms for the counted dialog
                // to replace the fetching one. The first pass therefore cancels the fetching
                // dialog, and the second cancels the counted one.
                for (int i = 0; i < 500 && counted && ShadowDialog.getLatestDialog() == fetching; i++) {
                    Thread.sleep(10);
                    idle();
                }
                cancel();
            }
            screens.settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Neither cancel may leave a file in the media folder.
            assertEquals(0, medias.list().length);
        }
    }
}
