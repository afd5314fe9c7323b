/*
 * Downloads an APK from the `url` option and opens it in the system package installer. A single
 * worker thread runs each download with one shared OkHttp client and writes it to a fixed file in
 * the cache directory. FileProvider then turns that file into a content URI, and an ACTION_VIEW
 * intent with the package-archive MIME type starts the installer. The call is rejected on a
 * missing or empty url, a non-2xx response, a read or write error, a malformed URL, or a failure
 * to start the installer.
 */
package hr.privenix.driver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Installs an app update: downloads the APK into the cache directory and hands it to the system
 * package installer through the app's FileProvider (Android 7+ refuses file:// URIs to other
 * apps).
 *
 * API:
 *  - install({url}) — resolves once the installer is started.
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    /**
     * FileProvider.getUriForFile looks up the provider registered under this authority, and the
     * catch around it turns a lookup failure into a rejection.
     */
    private static final String AUTHORITY = "hr.privenix.driver.fileprovider";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    // Downloads run on one worker thread, off the UI thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One client serves every call, so connection setup can be reused between downloads.
     */
    private final OkHttpClient http = new OkHttpClient();

    @PluginMethod
    public void install(PluginCall call) {
        // A missing or empty url is rejected on the calling thread, before anything is queued on
        // the executor.
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        // The context is taken here and used later on the worker thread.
        Context ctx = getContext();
        executor.execute(() -> {
            // The fixed name means each download replaces the previous file, and the single-thread
            // executor keeps two installs from writing it at once.
            File apk = new File(ctx.getCacheDir(), "update.apk");
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, which the
            // catch below reports as a download failure; try-with-resources closes the response on
            // every path, including the early rejection.
            try (Response resp = http.newCall(new Request.Builder().url(url).build()).execute()) {
                // Any status outside 200–299 rejects; a 404, for example, gives "Download failed:
                // HTTP 404".
                if (!resp.isSuccessful()) {
                    call.reject("Download failed: HTTP " + resp.code());
                    return;
                }
                try (InputStream in = resp.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    // Copies the body in 8 KiB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
            } catch (IOException | IllegalArgumentException e) {
                call.reject("Download failed: " + e.getMessage());
                return;
            }
            // A separate try keeps installer errors apart from download errors in the rejection
            // message.
            try {
                Uri uri = FileProvider.getUriForFile(ctx, AUTHORITY, apk);
                // The read grant lets the installer open the content URI, and NEW_TASK lets an
                // activity be started from a context that may not be an activity.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                // Resolves once the installer has been launched, not when installation finishes.
                call.resolve();
            } catch (Exception e) {
                call.reject("Could not start the installer: " + e.getMessage());
            }
        });
    }
}
