package hr.privenix.driver;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Rational;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

/**
 * Picture-in-Picture for the driver app.
 *
 * API:
 *  - setAutoEnabled({enabled}) — flips auto-PiP on/off. When on, MainActivity.onUserLeaveHint
 *    enters PiP when the user leaves the app.
 *  - enter() — manually enter PiP mode → {entered}
 *  - isInPip() → {isInPip}
 *  - isPermissionGranted() → {granted, supported} — AppOps PiP opt-in probe.
 *  - openMainActivity() — bring MainActivity to the front.
 *  - openSettings() — opens the PiP settings page for this app, falling back to App Info.
 *  - pipModeChanged listener — fires on entry/exit with {isInPip}.
 */
@CapacitorPlugin(name = "Pip")
public class PipPlugin extends Plugin {

    /**
     * Static so MainActivity can read it without the plugin, and volatile because plugin calls
     * write it while activity callbacks read it. It starts false in each process.
     */
    private static volatile boolean autoEnabled = false;
    private static final int MAIN_ACTIVITY_INTENT_REQUEST = 1001;

    // Holds the plugin instance so Activity callbacks can emit pipModeChanged events to JS.
    private static volatile PipPlugin instance;

    @Override
    public void load() {
        // The most recently loaded instance receives events.
        instance = this;
    }

    /** Called by MainActivity to read the current auto-enter toggle when building PiP params. */
    public static boolean isAutoEnabled() {
        return autoEnabled;
    }

    /** Called by MainActivity from onPictureInPictureModeChanged. */
    public static void notifyPipModeChanged(boolean inPip) {
        PipPlugin p = instance;
        // Events before load() are dropped, not queued.
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("isInPip", inPip);
        p.notifyListeners("pipModeChanged", data);
    }

    @PluginMethod
    public void setAutoEnabled(PluginCall call) {
        // A missing "enabled" counts as false.
        autoEnabled = call.getBoolean("enabled", false);
        // Update the activity's current PictureInPictureParams on API 31+ — that's what the
        // framework reads when the user leaves the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below API 31 only the flag changes. MainActivity.onUserLeaveHint reads it and enters
            // PiP itself.
            applyAutoEnterParams(autoEnabled);
        }
        call.resolve();
    }

    @PluginMethod
    public void enter(PluginCall call) {
        Activity a = getActivity();
        if (a == null) { call.reject("No activity"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("PiP requires Android 8+"); return;
        }
        try {
            // On API 31+ the framework keeps these params, so they carry the current toggle.
            PictureInPictureParams params = buildParams(autoEnabled).build();
            // The system's refusal comes back as false, passed to JS as entered.
            boolean ok = a.enterPictureInPictureMode(params);
            JSObject result = new JSObject();
            result.put("entered", ok);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Enter PiP failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isInPip(PluginCall call) {
        Activity a = getActivity();
        // With no activity this reports false instead of rejecting.
        boolean in = a != null && a.isInPictureInPictureMode();
        JSObject result = new JSObject();
        result.put("isInPip", in);
        call.resolve(result);
    }

    /**
     * Probes the per-app PiP grant via AppOps ("android:picture_in_picture").
     * Below Android 8 resolves { granted: true, supported: false }.
     */
    @PluginMethod
    public void isPermissionGranted(PluginCall call) {
        Activity a = getActivity();
        if (a == null) { call.reject("No activity"); return; }
        JSObject result = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.put("granted", true);
            result.put("supported", false);
            call.resolve(result);
            return;
        }
        try {
            AppOpsManager ops = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
            // Checked for this app's own uid and package. checkOpNoThrow returns a mode instead of
            // throwing SecurityException.
            int mode = ops.checkOpNoThrow("android:picture_in_picture",
                    android.os.Process.myUid(), a.getPackageName());
            // MODE_ALLOWED or MODE_DEFAULT count as granted.
            boolean granted = (mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT);
            // Every other mode, such as ignored or errored, reports not granted.
            result.put("granted", granted);
            result.put("supported", true);
        } catch (Exception e) {
            // AppOp could not be checked — assume allowed.
            result.put("granted", true);
            // supported false tells JS the granted value is assumed, not measured.
            result.put("supported", false);
        }
        call.resolve(result);
    }

    /**
     * Brings MainActivity to the front via an explicit Intent with
     * FLAG_ACTIVITY_REORDER_TO_FRONT + FLAG_ACTIVITY_SINGLE_TOP.
     */
    @PluginMethod
    public void openMainActivity(PluginCall call) {
        Activity a = getActivity();
        if (a == null) { call.reject("No activity"); return; }
        try {
            // Same flags as the PiP return action, so an existing MainActivity comes forward
            // instead of a second one being stacked.
            Intent i = new Intent(a, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            a.startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("openMainActivity failed: " + e.getMessage());
        }
    }

    /**
     * Opens the PiP settings page for this app; falls back to
     * ACTION_APPLICATION_DETAILS_SETTINGS if that page can't be opened.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Activity a = getActivity();
        if (a == null) { call.reject("No activity"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("PiP settings unavailable below Android 8"); return;
        }
        Uri pkgUri = Uri.parse("package:" + a.getPackageName());
        try {
            Intent pip = new Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, pkgUri);
            // Settings opens in its own task.
            pip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no activity handles the PiP settings action. The App Info
            // attempt below then runs.
            a.startActivity(pip);
            call.resolve();
            return;
        } catch (Exception ignored) {
            // App Info fallback for devices that do not expose the PiP-only page.
        }
        try {
            Intent info = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri);
            info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(info);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open settings: " + e.getMessage());
        }
    }

    // ---- internal helpers ----

    private PictureInPictureParams.Builder buildParams(boolean autoEnter) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(3, 4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(autoEnter);
        }
        addReturnAction(b);
        return b;
    }

    /**
     * Adds a "Return" remote action to the PiP control bar so the user has a button
     * that brings MainActivity back to the front.
     */
    private void addReturnAction(PictureInPictureParams.Builder b) {
        // RemoteAction and PiP params need API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Activity a = getActivity();
        if (a == null) return;
        try {
            Intent launchIntent = new Intent(a, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // rebuilds. FLAG_IMMUTABLE is required when targeting Android 12+.
            PendingIntent pi = PendingIntent.getActivity(
                a,
                MAIN_ACTIVITY_INTENT_REQUEST,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            RemoteAction action = new RemoteAction(
                Icon.createWithResource(a, R.drawable.ic_pip_expand),
                "Otvori",
                "Vrati u aplikaciju",
                pi
            );
            // Replaces any previous actions with this single one.
            b.setActions(Collections.singletonList(action));
        } catch (Exception ignored) {
            // Best effort — PiP works without the action.
        }
    }

    private void applyAutoEnterParams(boolean autoEnter) {
        Activity a = getActivity();
        if (a == null) return;
        try {
            PictureInPictureParams params = buildParams(autoEnter).build();
            // Called on every toggle so the framework's stored auto-enter flag follows
            // autoEnabled.
            a.setPictureInPictureParams(params);
        } catch (Exception ignored) {
            // Best effort — keeps the framework's PiP params in sync with the toggle.
        }
    }
}
