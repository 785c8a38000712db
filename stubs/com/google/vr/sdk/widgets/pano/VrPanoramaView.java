// Stand-in for the Google VR SDK's VrPanoramaView: shows the loaded panorama flat (one eye of a stereo image), scaled to fit.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VrPanoramaView extends FrameLayout {

    public static class Options {
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputType;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VrPanoramaEventListener eventListener;
    private Bitmap bitmap;
    private boolean renderingPaused;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setEventListener(VrPanoramaEventListener eventListener) {
        this.eventListener = eventListener;
    }

    // May be called from any thread; the view and its listener are updated on the main thread.
    public void loadImageFromBitmap(final Bitmap bitmap, Options options) {
        final Bitmap image = bitmap != null && options != null && options.inputType == Options.TYPE_STEREO_OVER_UNDER
                ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2) : bitmap;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VrPanoramaView.this.bitmap = image;
                invalidate();
                if (eventListener != null) {
                    if (image != null) {
                        eventListener.onLoadSuccess();
                    } else {
                        eventListener.onLoadError("No bitmap to load");
                    }
                }
            }
        });
    }

    public void pauseRendering() {
        renderingPaused = true;
    }

    public void resumeRendering() {
        renderingPaused = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || renderingPaused) {
            return;
        }
        // Unlike the SDK's view, which shows the panorama around the viewer, this stub letterboxes
        // it: a 2000x500 bitmap in a 1000x1000 view gets scale 0.5 and is drawn 1000x250 with top
        // 375.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), null);
    }
}
