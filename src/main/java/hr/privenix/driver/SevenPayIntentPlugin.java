/*
 * Hands a JSON payload to an external point-of-sale app and returns that app's answer to the web
 * layer through Capacitor. Each of the three send methods checks that a request code and a payload
 * were given, looks up the launch intent of the target package and sets CLEAR_TOP. It then
 * attaches the payload under its own extra name and starts the activity for a result, which is
 * routed to handleActivityResult(). That callback reads whichever of the three payload extras
 * comes back and resolves the saved call with it. isSoftPOSInstalled() only checks whether the
 * package is present.
 */
package hr.privenix.driver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SevenPayIntent")
public class SevenPayIntentPlugin extends Plugin {

    private static final String TAG = "SevenPayIntent";
    /**
     * Package used when the caller passes no softposPackage option; every method accepts an
     * override.
     */
    private static final String DEFAULT_SOFTPOS_PACKAGE = "com.sevenpay.otp.tnp";
    
    /**
     * Sent as the request_type extra by the status and last-transaction calls. The payment call
     * sends no request_type at all.
     */
    private static final int REQUEST_TYPE_APP_STATUS = 1;
    private static final int REQUEST_TYPE_LAST_TRANSACTION = 2;

    @PluginMethod
    public void sendPaymentIntent(PluginCall call) {
        // Both parameters are required. activityForResult is forwarded as the activity_for_result
        // extra.
        Integer requestCode = call.getInt("activityForResult");
        String jsonData = call.getString("jsonData");
        String softposPackage = call.getString("softposPackage", DEFAULT_SOFTPOS_PACKAGE);

        if (requestCode == null || jsonData == null) {
            call.reject("Missing required parameters: activityForResult or jsonData");
            return;
        }

        try {
            // getLaunchIntentForPackage returns null for a package that is missing or has no
            // launcher activity, and that case is reported as not installed.
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(softposPackage);
            
            if (intent == null) {
                call.reject("7Pay SoftPOS app not installed (" + softposPackage + ")");
                return;
            }

            // Set the launch flags
            // Every value launches with CLEAR_TOP only: in a new task the result would come
            // back cancelled at once. setFlags overwrites whatever flags the launch intent
            // already carried.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code travels only as an extra; Capacitor's startActivityForResult takes
            // no Android request code.
            intent.putExtra("activity_for_result", requestCode);
            intent.putExtra("softpos_ecr", jsonData);

            // Capacitor saves the call and later passes it, together with the result, to the
            // method named here, so this string must match handleActivityResult exactly.
            startActivityForResult(call, intent, "handleActivityResult");

        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "7Pay SoftPOS app not found", e);
            call.reject("7Pay SoftPOS app not installed or action not available");
        } catch (Exception e) {
            Log.e(TAG, "Error sending payment intent", e);
            call.reject("Error sending payment intent: " + e.getMessage());
        }
    }

    @PluginMethod
    public void sendAppStatusIntent(PluginCall call) {
        Integer requestCode = call.getInt("activityForResult");
        String jsonData = call.getString("jsonData");
        String softposPackage = call.getString("softposPackage", DEFAULT_SOFTPOS_PACKAGE);

        if (requestCode == null || jsonData == null) {
            call.reject("Missing required parameters: activityForResult or jsonData");
            return;
        }

        try {
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(softposPackage);
            
            if (intent == null) {
                call.reject("7Pay SoftPOS app not installed (" + softposPackage + ")");
                return;
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("activity_for_result", requestCode);
            // Differs from the payment request only in the request_type value and in the extra
            // that carries the JSON.
            intent.putExtra("request_type", REQUEST_TYPE_APP_STATUS);
            intent.putExtra("app_status", jsonData);

            startActivityForResult(call, intent, "handleActivityResult");

        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "7Pay SoftPOS app not found", e);
            call.reject("7Pay SoftPOS app not installed or action not available");
        } catch (Exception e) {
            Log.e(TAG, "Error sending app status intent", e);
            call.reject("Error sending app status intent: " + e.getMessage());
        }
    }

    @PluginMethod
    public void sendLastTransactionIntent(PluginCall call) {
        Integer requestCode = call.getInt("activityForResult");
        String jsonData = call.getString("jsonData");
        String softposPackage = call.getString("softposPackage", DEFAULT_SOFTPOS_PACKAGE);

        if (requestCode == null || jsonData == null) {
            call.reject("Missing required parameters: activityForResult or jsonData");
            return;
        }

        try {
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(softposPackage);
            
            if (intent == null) {
                call.reject("7Pay SoftPOS app not installed (" + softposPackage + ")");
                return;
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("activity_for_result", requestCode);
            intent.putExtra("request_type", REQUEST_TYPE_LAST_TRANSACTION);
            intent.putExtra("last_trx_info", jsonData);

            startActivityForResult(call, intent, "handleActivityResult");

        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "7Pay SoftPOS app not found", e);
            call.reject("7Pay SoftPOS app not installed or action not available");
        } catch (Exception e) {
            Log.e(TAG, "Error sending last transaction intent", e);
            call.reject("Error sending last transaction intent: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isSoftPOSInstalled(PluginCall call) {
        String softposPackage = call.getString("softposPackage", DEFAULT_SOFTPOS_PACKAGE);
        
        try {
            boolean installed = false;
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, the only path
                // that leaves installed false. Any other exception rejects the call.
                getContext().getPackageManager().getPackageInfo(softposPackage, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "7Pay SoftPOS app not installed: " + softposPackage);
            }

            JSObject result = new JSObject();
            result.put("installed", installed);
            // The checked package is returned so the caller can see which package the default
            // resolved to.
            result.put("packageName", softposPackage);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error checking if app is installed", e);
            call.reject("Error checking if app is installed: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void handleActivityResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve.
        if (call == null) {
            return;
        }

        try {
            // The result code is not consulted, so a cancelled activity that returns no data
            // resolves with an empty response instead of rejecting.
            String response = "";
            if (result.getData() != null) {
                Intent data = result.getData();
                
                // Extras are tried in this order and the first one present wins. A reply that
                // carries several returns softpos_ecr, or failing that app_status.
                if (data.hasExtra("softpos_ecr")) {
                    response = data.getStringExtra("softpos_ecr");
                } else if (data.hasExtra("app_status")) {
                    response = data.getStringExtra("app_status");
                } else if (data.hasExtra("last_trx_info")) {
                    response = data.getStringExtra("last_trx_info");
                }
            }

            JSObject ret = new JSObject();
            // getStringExtra yields null when the extra holds a non-string value, and that case
            // becomes an empty response.
            ret.put("response", response != null ? response : "");
            call.resolve(ret);

        } catch (Exception e) {
            Log.e(TAG, "Error handling activity result", e);
            call.reject("Error handling activity result: " + e.getMessage());
        }
    }
}
