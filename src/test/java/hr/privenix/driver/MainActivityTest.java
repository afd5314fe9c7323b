/*
 * Robolectric tests of the main activity, built on the shared BridgeTest harness. startApp is
 * overridden to raise the system font scale before the base launch. The first test can then check
 * that the activity still reports scale 1.0 and text zoom 100, that each listed plugin is
 * registered, that the system bars are black, and that a black content background returns after
 * pause and resume. The second test reports a renderer crash through the WebView's client and
 * checks that the dead WebView is detached and the activity is replaced by a new one with plugins
 * registered.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends BridgeTest {

    @Override
    public void startApp() {
        // The system's text size is set large; the app must not follow it.
        RuntimeEnvironment.setFontScale(1.5f);
        super.startApp();
    }

    @Test
    public void startsWithEveryPluginAndPinnedLook() {
        for (String plugin : new String[] {"Pip", "BluetoothPrinter", "LocationUpload", "RideOfferAlert",
                "SevenPayIntent", "BatteryOptimization", "ApkInstaller"}) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // A delta of 0 demands exactly 1.0, even though the environment was set to 1.5.
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
        assertEquals(100, webView().getSettings().getTextZoom());
        Window window = activity.getWindow();
        assertEquals(Color.BLACK, window.getStatusBarColor());
        assertEquals(Color.BLACK, window.getNavigationBarColor());
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());

        // Black backgrounds come back on every resume.
        View content = activity.findViewById(android.R.id.content);
        // Painting it white first shows that resume repaints the background, rather than the
        // startup black simply surviving.
        content.setBackgroundColor(Color.WHITE);
        controller.pause().resume();
        assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void rendererGoneRecreatesTheActivity() {
        WebView dead = webView();
        // Only these two methods need answers: a crash, with priority 0 at exit.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true means the client claims the loss; a false return from onRenderProcessGone
        // lets the platform kill the app process.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, detail));
        // The recreation is posted, so the main looper must be drained before its effects can be
        // seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dead.getParent());
        assertTrue(activity.isDestroyed());
        // The controller now hands back a different activity, and its bridge has plugins
        // registered again.
        assertNotSame(activity, controller.get());
        assertNotNull(controller.get().getBridge().getPlugin("Pip"));
    }
}
