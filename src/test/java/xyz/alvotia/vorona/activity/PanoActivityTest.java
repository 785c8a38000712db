package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import xyz.alvotia.vorona.R;

@RunWith(RobolectricTestRunner.class)
public class PanoActivityTest {
    @Test
    public void loadsPanoramaAssetIntoView() throws Exception {
        PanoActivity activity = Robolectric.setupActivity(PanoActivity.class);
        VrPanoramaView view = activity.findViewById(R.id.pano_view);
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
