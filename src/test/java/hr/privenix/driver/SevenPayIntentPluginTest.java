/*
 * Tests the bridge plugin that hands a request to an external app by package name and waits for
 * its activity result. installSoftPos registers that package and a launcher activity in the shadow
 * package manager. payAndReturn posts a call, drains the main looper until the plugin has started
 * the app for a result, feeds back RESULT_OK with a chosen intent, then reads the call's answer.
 * The tests check which result extra becomes the response, the launch intent's extras and flags,
 * and the failures for missing options or an uninstalled app.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class SevenPayIntentPluginTest extends BridgeTest {

    /**
     * The package the plugin must find and launch.
     */
    private static final String SOFTPOS = "com.sevenpay.otp.tnp";

    /** The SoftPOS app's stand-in: an installed package with a launcher activity. */
    private void installSoftPos() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = SOFTPOS;
        pm.installPackage(info);
        ComponentName main = new ComponentName(SOFTPOS, SOFTPOS + ".MainActivity");
        // Installing the package alone registers no activity; this component gives a launch
        // something to start.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets a lookup for the package's launcher activity find this
        // component.
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Set by payAndReturn, so tests can inspect the launch intent after the answer arrives.
     */
    private Intent lastLaunched;

    /** Sends a call, answers it from the SoftPOS app with the given result, returns the call's answer. */
    private JSObject payAndReturn(String method, String options, Intent result) {
        String id = web.post("SevenPayIntent", method, options);
        // The polling stops after 5 s. If nothing was started by then, the next line gets null and
        // throws, failing the test.
        long deadline = System.currentTimeMillis() + 5_000;
        while (shadowOf(activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        lastLaunched = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The shadow delivers this result to the activity as if the external app had finished with
        // RESULT_OK.
        shadowOf(activity).receiveResult(lastLaunched, Activity.RESULT_OK, result);
        // The id from post pairs this answer with the call sent above.
        return web.answer(id);
    }

    @Test
    public void handsThePaymentToSoftPosAndAnswersWithItsResponse() {
        installSoftPos();
        JSObject installed = call("SevenPayIntent", "isSoftPOSInstalled", "{}").getJSObject("data");
        assertTrue(installed.getBool("installed"));
        assertEquals(SOFTPOS, installed.getString("packageName"));

        // jsonData travels out as the softpos_ecr extra, activityForResult as activity_for_result,
        // and the reply's softpos_ecr becomes the response.
        JSObject answer = payAndReturn("sendPaymentIntent", "{activityForResult:1,jsonData:'{\"amount\":1250}'}",
            new Intent().putExtra("softpos_ecr", "{\"status\":\"APPROVED\"}"));
        assertEquals("{\"status\":\"APPROVED\"}", answer.getJSObject("data").getString("response"));
        assertEquals(SOFTPOS, lastLaunched.getComponent().getPackageName());
        assertEquals("{\"amount\":1250}", lastLaunched.getStringExtra("softpos_ecr"));
        assertEquals(1, lastLaunched.getIntExtra("activity_for_result", 0));
        // Launched in the app's own task, where the result comes back; a new task would cancel it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, lastLaunched.getFlags());

        // app_status is read before last_trx_info.
        answer = payAndReturn("sendAppStatusIntent", "{activityForResult:2,jsonData:'{}'}",
            new Intent().putExtra("last_trx_info", "trx").putExtra("app_status", "READY"));
        assertEquals("READY", answer.getJSObject("data").getString("response"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, lastLaunched.getFlags());
        assertEquals(1, lastLaunched.getIntExtra("request_type", 0));

        answer = payAndReturn("sendLastTransactionIntent", "{activityForResult:1,jsonData:'{}'}",
            new Intent().putExtra("last_trx_info", "trx"));
        assertEquals("trx", answer.getJSObject("data").getString("response"));
        // The request type is 2 even though activityForResult is 1, so request_type depends on the
        // method, not on that option.
        assertEquals(2, lastLaunched.getIntExtra("request_type", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, lastLaunched.getFlags());
    }

    @Test
    public void rejectsMissingParametersAndAMissingApp() {
        // Before installSoftPos, no app is found: the check reports false and the payment fails.
        assertFalse(call("SevenPayIntent", "isSoftPOSInstalled", "{}").getJSObject("data").getBool("installed"));
        assertFalse(call("SevenPayIntent", "sendPaymentIntent", "{activityForResult:1,jsonData:'{}'}").getBool("success"));
        installSoftPos();
        // Even with the app installed, a missing activityForResult or a missing jsonData each make
        // the call fail.
        assertFalse(call("SevenPayIntent", "sendPaymentIntent", "{jsonData:'{}'}").getBool("success"));
        assertFalse(call("SevenPayIntent", "sendAppStatusIntent", "{activityForResult:1}").getBool("success"));
    }
}
