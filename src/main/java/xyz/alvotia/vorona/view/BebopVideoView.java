/*
 * Feeds H.264 frames from the drone into a MediaCodec decoder that renders straight to this
 * SurfaceView. The decoder needs both the stream's parameter sets from configureDecoder and a live
 * surface from surfaceCreated, and whichever of the two arrives last starts it. surfaceDestroyed
 * releases the decoder but keeps the parameter sets, so the next surface restarts decoding.
 * displayFrame pushes one frame in and sends every ready output to the screen.
 */
package xyz.alvotia.vorona.view;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.parrot.arsdk.arcontroller.ARControllerCodec;
import com.parrot.arsdk.arcontroller.ARFrame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the drone's H.264 stream onto this view's surface. The SDK calls configureDecoder and
 * displayFrame from its own thread, so the decoder is only touched under this view's lock.
 * Frames that come while there is no decoder (no SPS/PPS yet, or no surface) are dropped.
 */
public class BebopVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "BebopVideoView";
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 368;
    /**
     * Waits up to 33 ms for a free input buffer; a frame that finds none in that time is dropped.
     */
    private static final long VIDEO_DEQUEUE_TIMEOUT_US = 33000;

    private MediaCodec mMediaCodec;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder mHolder;
    private ByteBuffer mSpsBuffer;
    private ByteBuffer mPpsBuffer;

    public BebopVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Keeps the stream's SPS and PPS; the decoder starts now if the surface is there, otherwise
     * when it comes.
     */
    public synchronized void configureDecoder(ARControllerCodec codec) {
        if (codec instanceof ARControllerCodec.H264) {
            ARControllerCodec.H264 h264 = (ARControllerCodec.H264) codec;
            mSpsBuffer = ByteBuffer.wrap(h264.getSps().getByteData());
            mPpsBuffer = ByteBuffer.wrap(h264.getPps().getByteData());
            // Releasing first means new parameter sets replace a running decoder rather than
            // creating a second one.
            releaseMediaCodec();
            startMediaCodec();
        }
    }

    /**
     * Queues the frame's bytes to the decoder and renders every decoded buffer to the surface.
     */
    public synchronized void displayFrame(ARFrame frame) {
        if (mMediaCodec == null) {
            return;
        }
        int index = mMediaCodec.dequeueInputBuffer(VIDEO_DEQUEUE_TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
            // clear resets the position to zero, so the frame's bytes are written from the start
            // of the buffer.
            buffer.clear();
            buffer.put(frame.getByteData(), 0, frame.getDataSize());
            // The timestamp and flags are zero, so every frame is queued as plain data.
            mMediaCodec.queueInputBuffer(index, 0, frame.getDataSize(), 0, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        // Dequeues with zero wait until nothing is ready. Negative codes other than
        // INFO_TRY_AGAIN_LATER, such as a format change, are skipped and the loop goes on.
        while ((outIndex = mMediaCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex >= 0) {
                // Passing true renders the buffer to the surface given in configure.
                mMediaCodec.releaseOutputBuffer(outIndex, true);
            }
        }
    }

    private void startMediaCodec() {
        // Needs both parameter sets and a surface, so this does nothing until configureDecoder and
        // surfaceCreated have both run.
        if (mHolder == null || mSpsBuffer == null || mPpsBuffer == null) {
            return;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
            format.setByteBuffer("csd-0", mSpsBuffer);
            format.setByteBuffer("csd-1", mPpsBuffer);
            mMediaCodec = MediaCodec.createDecoderByType(VIDEO_MIME_TYPE);
            mMediaCodec.configure(format, mHolder.getSurface(), null, 0);
            mMediaCodec.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "decoder not started", e);
            // Leaves mMediaCodec null after a failed start, so displayFrame drops frames instead
            // of feeding a half-configured decoder.
            releaseMediaCodec();
        }
    }

    private void releaseMediaCodec() {
        if (mMediaCodec != null) {
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startMediaCodec();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Released before the surface goes away; the SPS and PPS buffers are kept for the next
        // surfaceCreated.
        releaseMediaCodec();
        mHolder = null;
    }
}
