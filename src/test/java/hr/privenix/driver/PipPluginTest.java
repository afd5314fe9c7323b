/*
 * Tests the Pip plugin through bridge calls, as the page would make them. The calls cover turning
 * on auto-entry, entering picture-in-picture, the pipModeChanged event and a CSS class toggled by
 * script in the WebView. They also cover the app-ops permission check and the intents that bring
 * the activity forward or open settings. A shadow on Activity keeps the params of the last PiP
 * entry so one test can inspect their auto-enter flag. Another test makes only the app-details
 * screen resolvable to check the settings fallback.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class PipPluginTest extends BridgeTest {

    @Test
    public void entersPipAndTellsThePage() {
        // The id returned here stays tied to the listener; each later web.answer(listener) reads
        // an event pushed to it.
        String listener = web.post("Pip", "addListener", "{eventName:'pipModeChanged'}");
        assertTrue(call("Pip", "setAutoEnabled", "{enabled:true}").getBool("success"));
        // With auto-entry on, leaving the activity is expected to put it into PiP, which isInPip
        // then confirms.
        controller.userLeaving();
        assertTrue(call("Pip", "isInPip", "{}").getJSObject("data").getBool("isInPip"));
        assertTrue(call("Pip", "enter", "{}").getJSObject("data").getBool("entered"));

        // The host reports the change; the page hears of it and switches to compact mode.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(web.answer(listener).getJSObject("data").getBool("isInPip"));
        // Entering must produce exactly this script. On leaving, the script only has to start with
        // the remove call, so more may follow it.
        assertEquals("document.body.classList.add('yts-pip-mode');", shadowOf(webView()).getLastEvaluatedJavascript());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertFalse(web.answer(listener).getJSObject("data").getBool("isInPip"));
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().startsWith("document.body.classList.remove('yts-pip-mode');"));
        // A multi-window change also adds the compact class, but only after the main looper is
        // drained, so that work is posted rather than run inline.
        activity.onMultiWindowModeChanged(true, new Configuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("document.body.classList.add('yts-pip-mode');", shadowOf(webView()).getLastEvaluatedJavascript());

        JSObject permission = call("Pip", "isPermissionGranted", "{}").getJSObject("data");
        assertTrue(permission.getBool("granted"));
        assertTrue(permission.getBool("supported"));
        // Setting the picture_in_picture app op to MODE_IGNORED for this uid and package turns the
        // next check's granted to false.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            "android:picture_in_picture", Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(call("Pip", "isPermissionGranted", "{}").getJSObject("data").getBool("granted"));

        assertTrue(call("Pip", "openMainActivity", "{}").getBool("success"));
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // The flags must match exactly: REORDER_TO_FRONT with SINGLE_TOP brings the existing
        // activity forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());

        assertTrue(call("Pip", "openSettings", "{}").getBool("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, settings.getAction());
        // A package: URI scopes the settings screen to this app.
        assertEquals("package:hr.privenix.driver", settings.getDataString());
    }

    /** The host's activity, keeping the params of the last PiP entry as the framework does. */
    @Implements(Activity.class)
    public static class PipParamsShadow extends ShadowActivity {
        /**
         * Static, because Robolectric creates shadow instances itself; the test reads the params
         * from the class after the call returns.
         */
        static volatile PictureInPictureParams entered;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            entered = params;
            // Delegating to super keeps the stock shadow behaviour, so enter still reports
            // entered.
            return super.enterPictureInPictureMode(params);
        }
    }

    @Test
    @Config(shadows = PipParamsShadow.class)
    public void aManualEntryLeavesAutoEnterOffWhenToggledOff() {
        assertTrue(call("Pip", "setAutoEnabled", "{enabled:false}").getBool("success"));
        assertTrue(call("Pip", "enter", "{}").getJSObject("data").getBool("entered"));
        // Auto-entry was switched off, so the params of this manual entry must not have auto-enter
        // enabled.
        assertFalse(PipParamsShadow.entered.isAutoEnterEnabled());
    }

    @Test
    public void openSettingsFallsBackToAppInfo() {
        // With the app-details action marked as handled for the package scheme, openSettings is
        // expected to start that screen instead.
        settingsAppHandles(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        assertTrue(call("Pip", "openSettings", "{}").getBool("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
