package hr.privenix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Battery-optimisation exemption, so LocationUploadService keeps running in the background.
 *
 * API:
 *  - isIgnoringBatteryOptimizations() → {ignoring} — true when the app is exempt, and always
 *    below Android 6, which has no such optimisation.
 *  - requestIgnoreBatteryOptimizations() — asks the system for the exemption, falling back to
 *    the battery optimisation settings list.
 */
@CapacitorPlugin(name = "BatteryOptimization")
public class BatteryOptimizationPlugin extends Plugin {

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.reject("No context"); return; }
        boolean ignoring = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            ignoring = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        }
        JSObject result = new JSObject();
        result.put("ignoring", ignoring);
        call.resolve(result);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        Activity a = getActivity();
        if (a == null) { call.reject("No activity"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            call.reject("Battery optimisation exists from Android 6"); return;
        }
        try {
            Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + a.getPackageName()));
            // startActivity throws when no activity handles the request. The settings list
            // below then opens instead.
            a.startActivity(request);
            call.resolve();
            return;
        } catch (Exception ignored) {
            // Settings-list fallback for devices that do not expose the request dialog.
        }
        try {
            a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open battery optimisation settings: " + e.getMessage());
        }
    }
}
