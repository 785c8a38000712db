/*
 * Tests the map service activation form. It checks fields prefilled from preferences, per-field
 * validation, the activation link opened as a view intent with URL-encoded values, and the failure
 * path of the registration. A further test checks that HttpUtils.post closes its connection after
 * an error response. setUp fixes the device id and stored buyer details before creating the
 * activity, so each test starts from the same filled form.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivateMapServiceActivityTest {
    private GlobalState app;
    private ActivateMapServiceActivity activity;

    @Before
    public void setUp() {
        app = (GlobalState) RuntimeEnvironment.getApplication();
        // This id is what the activation link's deviceId parameter must carry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Written before the activity is created, since the form reads them on setup; the @,
        // spaces, apostrophe, & and = exercise the URL encoding.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("buyEmail", "jane@mail.example")
                .putString("buyName", "Jane O'Neil").putString("buyAddress", "1 Main St & Co")
                .putString("buyMemo", "a=b").commit();
        activity = Robolectric.setupActivity(ActivateMapServiceActivity.class);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private Button button() {
        return activity.findViewById(R.id.buttonRegistrateBtc);
    }

    @Test
    public void formIsPrefilled() {
        assertEquals("jane@mail.example", field(R.id.editEmail).getText().toString());
        assertEquals("Jane O'Neil", field(R.id.editName).getText().toString());
        assertEquals("1 Main St & Co", field(R.id.editAddress).getText().toString());
        assertEquals("a=b", field(R.id.editMemo).getText().toString());
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() {
        field(R.id.editEmail).setText("jane@");
        field(R.id.editName).setText("J4ne");
        field(R.id.editAddress).setText("12345");
        button().performClick();
        // Flushes anything the click posted, so a late toast or started activity would be seen by
        // the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.editEmail, R.id.editName, R.id.editAddress}) {
            assertEquals("Error!", String.valueOf(field(id).getError()));
        }
        // Only the three edited fields are marked; the prefilled memo passes.
        assertNull(field(R.id.editMemo).getError());
        assertTrue(button().isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void validInputOpensActivationPageAndRegistrationIsRefused() throws Exception {
        button().performClick();
        // The button stays disabled while the registration is pending and comes back once it
        // fails.
        assertFalse(button().isEnabled());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith("http://mapservice.example/btc/activate.php?serviceId=1&deviceId="));
        // Each value is percent-encoded: @ as %40, space as %20, & as %26 and = as %3D, while the
        // apostrophe stays as it is.
        assertTrue(url, url.endsWith("&email=jane%40mail.example&name=Jane%20O'Neil"
                + "&address=1%20Main%20St%20%26%20Co&memo=a%3Db"));
        assertEquals("356938035643809", Uri.parse(url).getQueryParameter("deviceId"));
        // The registration result arrives from off the main thread. This loop therefore idles the
        // looper every 20 ms, for up to 60 s, until a toast shows.
        for (long end = System.currentTimeMillis() + 60000; ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertTrue(button().isEnabled());
        assertEquals(-1, app.getMapServiceState());
    }

    @Test
    public void postClosesItsConnectionWhenTheServerRefuses() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            // One-element holder so the lambda can hand the accepted socket back to the test.
            Socket[] accepted = new Socket[1];
            Thread serve = new Thread(() -> {
                try {
                    accepted[0] = server.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(accepted[0].getInputStream()));
                    // Reads request headers up to the blank line. readLine returns null if the
                    // client closes first, and the resulting exception ends the server thread.
                    while (!request.readLine().isEmpty()) {
                    }
                    // A 500 response with a five-byte body. The server never closes its side, so
                    // only the client can end the connection.
                    accepted[0].getOutputStream().write("HTTP/1.1 500 Refused\r\nContent-Length: 5\r\n\r\nerror".getBytes());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            serve.start();
            ContentValues values = new ContentValues();
            values.put("deviceId", "356938035643809");
            // post is expected to return an empty string for the error response.
            assertEquals("", HttpUtils.post("http://localhost:" + server.getLocalPort() + "/", values));
            serve.join();
            // End of stream or a reset shows the client closed. Only 30 s of silence counts as a
            // connection left open.
            accepted[0].setSoTimeout(30000);
            InputStream in = accepted[0].getInputStream();
            try {
                while (in.read() != -1) {
                }
            } catch (SocketTimeoutException e) {
                fail("the connection stays open");
            } catch (SocketException closed) {
            }
            accepted[0].close();
        }
    }
}
