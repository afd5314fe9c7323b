/*
 * Tests the ApkInstaller plugin through the bridge against a local MockWebServer. The first test
 * serves a body and checks the installer intent's action, type, authority and flags, then reads
 * the file back through the content URI. The second checks that a missing url and a 404 both
 * reject without starting any activity.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;

public class ApkInstallerPluginTest extends BridgeTest {

    @Test
    public void downloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 0, 1, 2, 3, (byte) 0xff};
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
            server.start();
            // server.url gives an absolute http URL for /app.apk, quoted as a JavaScript string in
            // the options.
            JSObject answer = call("ApkInstaller", "install", "{url:'" + server.url("/app.apk") + "'}");
            assertTrue(answer.toString(), answer.getBool("success"));
        }
        // The plugin starts the installer from its context, so the intent is recorded on the
        // application's shadow, not the activity's.
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("hr.privenix.driver.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the data URI through the content resolver proves the FileProvider URI resolves
        // to the downloaded file.
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void rejectsAMissingUrlAndAFailedDownload() throws Exception {
        // An options object without url rejects before any request is made.
        assertFalse(call("ApkInstaller", "install", "{}").getBool("success"));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(404));
            server.start();
            JSObject answer = call("ApkInstaller", "install", "{url:'" + server.url("/app.apk") + "'}");
            assertFalse(answer.getBool("success"));
            assertEquals("Download failed: HTTP 404", answer.getJSObject("error").getString("message"));
        }
        // Neither rejection may have started an activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
