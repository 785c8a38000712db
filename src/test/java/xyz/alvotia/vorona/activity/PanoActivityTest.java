/*
 * Resolves the app's launcher entries and checks that the second one opens PanoActivity labelled
 * Panorama. It then starts the activity through that entry and waits until its VrPanoramaView
 * holds a 64×32 bitmap and "load success" has been logged under the vorona tag.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import xyz.alvotia.vorona.R;

@RunWith(RobolectricTestRunner.class)
public class PanoActivityTest {
    @Test
    public void launcherEntryOpensPanoramaShowingAsset() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("xyz.alvotia.vorona");
        List<ResolveInfo> entries = pm.queryIntentActivities(launcher, 0);
        // The order of queryIntentActivities results is asserted: MainActivity first, the panorama
        // second.
        assertEquals(MainActivity.class.getName(), entries.get(0).activityInfo.name);
        ResolveInfo pano = entries.get(1);
        assertEquals(PanoActivity.class.getName(), pano.activityInfo.name);
        assertEquals("Panorama", pano.loadLabel(pm).toString());
        PanoActivity activity = Robolectric.buildActivity(PanoActivity.class,
                launcher.setClassName(pano.activityInfo.packageName, pano.activityInfo.name)).setup().get();
        VrPanoramaView view = activity.findViewById(R.id.pano_view);
        // The bitmap arrives asynchronously, so the loop idles the main looper every 20 ms and
        // gives up after 10 s. If it times out, shown is null and getWidth throws.
        for (long end = System.currentTimeMillis() + 10000; ReflectionHelpers.getField(view, "bitmap") == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ReflectionHelpers.getField(view, "bitmap");
        assertEquals(64, shown.getWidth());
        assertEquals(32, shown.getHeight());
        assertTrue(ShadowLog.getLogsForTag("vorona").stream().anyMatch(l -> l.msg.equals("load success")));
    }
}
