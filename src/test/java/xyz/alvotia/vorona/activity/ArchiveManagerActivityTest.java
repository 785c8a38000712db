/*
 * Runs one scenario against both the archive manager and the cache manager, which differ here only
 * in folder and file extension. Each manager lists zip files by their zip comment, filters as text
 * is typed, and renames by rewriting the comment. It also deletes files and finishes with the
 * picked file name as its result. Rows are read by asking the adapter for fresh row views, and
 * filtering, which lands late, is waited for by polling the looper.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ArchiveManagerActivityTest {
    /**
     * The manager's list, set by manage and read by rows and press.
     */
    private ListView list;

    @Test
    public void archiveManagerListsSearchesRenamesDeletesAndRestores() throws Exception {
        manage(ArchiveManagerActivity.class, GlobalState.MAP_IMAGES_ARCHIVE_FOLDER, ".vorona");
    }

    @Test
    public void cacheManagerListsSearchesRenamesDeletesAndRestores() throws Exception {
        manage(CacheManagerActivity.class, GlobalState.MAP_CACHE_FOLDER, ".zip");
    }

    private void manage(Class<? extends Activity> manager, String folder, String ext) throws Exception {
        String dir = FileUtils.makeStorageFolder(folder);
        zip(dir + "a" + ext, "Alpha");
        zip(dir + "b" + ext, "Beta");
        Activity activity = Robolectric.buildActivity(manager).setup().get();
        list = activity.findViewById(R.id.listView);
        // The row text is the zip comment, not the file name; b, written second, comes first.
        assertEquals("[Beta, Alpha]", rows());
        EditText search = activity.findViewById(R.id.editSearch);
        search.setText("ALP");
        // Upper-case ALP still matches Alpha, and the filtered list lands later, so until polls
        // for it.
        until("[Alpha]");
        press(0, R.id.buttonRename);
        // The rename dialog's text field is the first child of its custom view panel.
        EditText name = (EditText) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        name.setText("Gamma");
        confirm();
        // The new name is stored as the zip comment of file a; the file name itself stays.
        assertEquals("Gamma", new ZipFile(dir + "a" + ext).getComment());
        assertEquals("[Gamma]", rows());
        search.setText("");
        // With the filter cleared, row 0 is Beta, so the delete below removes file b.
        until("[Beta, Gamma]");
        press(0, R.id.buttonDelete);
        confirm();
        assertFalse(new File(dir + "b" + ext).exists());
        assertEquals("[Gamma]", rows());
        press(0, R.id.buttonRestore);
        // Restore closes the manager with RESULT_OK and the picked file name, extension included.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("a" + ext, shadowOf(activity).getResultIntent().getStringExtra("RESULT_FILENAME"));
    }

    private String rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row view afresh with no convert view, so the text comes from the
            // adapter's current data rather than from laid-out children.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text1)).getText().toString());
        }
        return rows.toString();
    }

    private void press(int row, int button) {
        // Clicks the button in a freshly built view of the row, then idles so any posted dialog or
        // result shows.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void until(String rows) throws Exception {
        // Polls up to 2000 times, 10 ms apart (about 20 s), then asserts, so a timeout reports the
        // rows last seen.
        for (int i = 0; i < 2000 && !rows.equals(rows()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(rows, rows());
    }

    private static void zip(String path, String comment) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            // The archive comment is what the managers show as the row name; the single entry
            // holds the same text.
            zip.setComment(comment);
            zip.putNextEntry(new ZipEntry("x.json"));
            zip.write(comment.getBytes());
        }
    }
}
