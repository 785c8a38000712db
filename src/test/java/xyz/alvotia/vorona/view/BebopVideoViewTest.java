/*
 * Checks that the video view decodes the drone controller's H.264 stream onto its surface: frames
 * and codec data are accepted at any time, but the decoder is configured only once the surface
 * exists, and frames stop reaching it once the surface is destroyed. A Robolectric fake decoder
 * records each configured MediaFormat in formats and each queued input, as text, in queued. The
 * test opens the drone activity with a discovery service extra, then drives the stubbed controller
 * through lastInstance and fires the fake surface holder's callbacks by hand. The order of steps
 * is the point: codec before surface, then surface, then frames, then surface gone.
 */
package xyz.alvotia.vorona.view;

import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.parrot.arsdk.arcontroller.ARControllerCodec;
import com.parrot.arsdk.arcontroller.ARDeviceController;
import com.parrot.arsdk.arcontroller.ARFrame;
import com.parrot.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.Screens;
import xyz.alvotia.vorona.activity.BebopDroneActivity;
import xyz.alvotia.vorona.activity.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BebopVideoViewTest {
    @Rule
    public final Screens screens = new Screens();
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<String> queued = new ArrayList<>();

    @Test
    public void decodesDroneStreamOntoView() {
        // Registers a fake video/avc decoder with 1024-byte input and output buffers; process runs
        // once per input buffer the view queues, so queued gains one entry per frame actually fed
        // to the decoder.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        queued.add(Arrays.toString(bytes(in)));
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BebopDroneActivity.class)
                .putExtra(MainActivity.EXTRA_DEVICE_SERVICE, new ARDiscoveryDeviceService("Bebop", null, 0x0901));
        // setup() takes the activity through its start-up lifecycle before the view is looked up,
        // so the controller and the view's listeners already exist.
        BebopVideoView view = screens.open(BebopDroneActivity.class, intent).setup().get().findViewById(R.id.videoView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The newest controller is the one the activity made during setup.
        ARDeviceController drone = ARDeviceController.lastInstance;
        // A frame that arrives before any codec or surface must be dropped, as the final count of
        // exactly two shows.
        drone.deliverFrame(new ARFrame(new byte[] {9}));
        drone.deliverCodec(new ARControllerCodec.H264(new byte[] {0, 0, 0, 1, 0x67}, new byte[] {0, 0, 0, 1, 0x68}));
        // Knowing the codec is not enough: no decoder may be configured while there is no surface.
        assertTrue(formats.isEmpty());
        // Fires surfaceCreated on every registered callback, standing in for the system.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        MediaFormat format = formats.get(0);
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        // csd-0 and csd-1 must carry the SPS and PPS bytes from the codec unchanged.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x68}, bytes(format.getByteBuffer("csd-1")));
        drone.deliverFrame(new ARFrame(new byte[] {0, 0, 0, 1, 0x65, 1}));
        drone.deliverFrame(new ARFrame(new byte[] {0, 0, 0, 1, 0x41, 2}));
        // Arrays.toString prints bytes as signed decimals, so 0x65 shows as 101 and 0x41 as 65;
        // each frame is queued whole, start code included.
        assertEquals("[[0, 0, 0, 1, 101, 1], [0, 0, 0, 1, 65, 2]]", queued.toString());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // With the surface gone this frame must not reach the decoder, so the count stays at two.
        drone.deliverFrame(new ARFrame(new byte[] {3}));
        assertEquals(2, queued.size());
    }

    /**
     * Copies the readable bytes through duplicate(), so the buffer's own position is left
     * untouched and it can be read again.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
