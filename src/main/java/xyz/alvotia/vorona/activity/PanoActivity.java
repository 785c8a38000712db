/*
 * Displays one stereo panorama image from the app assets in a VrPanoramaView. onCreate inflates
 * the layout and attaches a listener that logs load success or failure. It then starts a
 * background task that decodes the asset and hands the bitmap to the view, keeping decoding off
 * the UI thread. onPause and onResume pause and resume the widget's rendering with the activity.
 */
package xyz.alvotia.vorona.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.InputStream;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.utils.LogUtils;

public class PanoActivity extends AppCompatActivity {

    // The filename of the panorama asset to display.
    private static final String PANO_FILENAME = "image.jpg";

    private VrPanoramaView panoWidgetView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr);

        LogUtils.log("vr started");


        // The view must be assigned before the task below starts, because loadImage reads this
        // field.
        panoWidgetView = (VrPanoramaView) findViewById(R.id.pano_view);

        panoWidgetView.setEventListener(new PanoramaEventListener());

        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                loadImage();
                return null;
            }
        }.execute();

    }

    /**
     * Runs on the background thread; any Throwable, including a missing asset, is caught and
     * logged, and the view stays empty. The asset stream is closed in every case.
     */
    private void loadImage(){
        try (InputStream is = getAssets().open(PANO_FILENAME)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // decodeStream returns null if the asset cannot be decoded; the log then reads "nok"
            // and the null bitmap is still passed to the view.
            LogUtils.log("loadImage " + ((bitmap!=null)?"ok":"nok"));

            VrPanoramaView.Options panoOptions = new VrPanoramaView.Options();
            // Over-under stereo means the image is expected to hold the two eye views stacked one
            // above the other.
            panoOptions.inputType =  VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER;

            panoWidgetView.loadImageFromBitmap(bitmap,panoOptions);

        } catch (Throwable e) {
            LogUtils.log("loadImage " + e);
        }
    }

    /**
     * Only logs the load outcome; it does not change any state of the activity.
     */
    private class PanoramaEventListener extends VrPanoramaEventListener {

        @Override
        public void onLoadSuccess() {
            LogUtils.log("load success");
        }

        @Override
        public void onLoadError(String errorMessage) {
            LogUtils.log(errorMessage);
        }

    }

    @Override
    protected void onPause() {
        // Guards against a null field when findViewById found no matching view.
        if (panoWidgetView != null) {
            panoWidgetView.pauseRendering();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (panoWidgetView != null) {
            panoWidgetView.resumeRendering();
        }
    }
}
