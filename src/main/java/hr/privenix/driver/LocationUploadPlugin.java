/*
 * Forwards web-layer calls to static methods of LocationUploadService and turns the results into
 * call responses. start passes the backend config, and stop ends the service. startRide and
 * stopRide mark per-ride tracking, while getBreadcrumbs and getDistanceKm read snapshots for a
 * ride id. Every method checks its required strings first. Any exception from the service becomes
 * a rejection carrying its message. The plugin keeps no state of its own.
 */
package hr.privenix.driver;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONObject;

/**
 * Capacitor bridge so the WebView can start/stop the native location uploader.
 * The work happens in {@link LocationUploadService} — this plugin just
 * passes the Supabase URL/key/access-token from the web side and relays
 * calls to the service.
 */
@CapacitorPlugin(name = "LocationUpload")
public class LocationUploadPlugin extends Plugin {

    /**
     * start hands the connection config and driver id to the service, which does the uploading.
     */
    @PluginMethod
    public void start(PluginCall call) {
        String supabaseUrl = call.getString("supabaseUrl");
        String anonKey = call.getString("anonKey");
        String accessToken = call.getString("accessToken");
        String driverId = call.getString("driverId");
        // webVersion is optional: it is not checked and may reach the service as null.
        String webVersion = call.getString("webVersion");

        // Only null is rejected here; an empty string passes, unlike the rideId checks below,
        // which also reject empty.
        if (supabaseUrl == null || anonKey == null || accessToken == null || driverId == null) {
            call.reject("Missing required config (supabaseUrl, anonKey, accessToken, driverId)");
            return;
        }

        Context ctx = getContext();
        try {
            // Any exception thrown while starting is caught and returned as a rejection instead of
            // reaching the bridge.
            LocationUploadService.startService(ctx, supabaseUrl, anonKey, accessToken, driverId, webVersion);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not start LocationUploadService: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        try {
            // Takes no arguments; it only asks the service to stop.
            LocationUploadService.stopService(ctx);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not stop LocationUploadService: " + e.getMessage());
        }
    }

    /** Starts per-ride tracking in the service for the given ride. */
    @PluginMethod
    public void startRide(PluginCall call) {
        // rideId must be present and non-empty before the service is told to start tracking.
        String rideId = call.getString("rideId");
        if (rideId == null || rideId.isEmpty()) {
            call.reject("rideId required");
            return;
        }
        try {
            LocationUploadService.startRide(getContext(), rideId);
            call.resolve();
        } catch (Exception e) {
            call.reject("startRide failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopRide(PluginCall call) {
        try {
            // No ride id is passed; the service decides which ride it ends.
            LocationUploadService.stopRide(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("stopRide failed: " + e.getMessage());
        }
    }

    /** Snapshot of the service's breadcrumbs for a ride. */
    @PluginMethod
    public void getBreadcrumbs(PluginCall call) {
        String rideId = call.getString("rideId");
        if (rideId == null || rideId.isEmpty()) {
            call.reject("rideId required");
            return;
        }
        try {
            // The list of breadcrumb JSON objects read from the service for this ride id.
            List<JSONObject> crumbs =
                LocationUploadService.getBreadcrumbsSnapshot(rideId);
            JSArray arr = new JSArray();
            // Each crumb becomes one array element in order; an empty list resolves with an empty
            // breadcrumbs array.
            for (JSONObject c : crumbs) arr.put(c);
            JSObject ret = new JSObject();
            ret.put("breadcrumbs", arr);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("getBreadcrumbs failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getDistanceKm(PluginCall call) {
        String rideId = call.getString("rideId");
        if (rideId == null || rideId.isEmpty()) {
            call.reject("rideId required");
            return;
        }
        try {
            // Read for the given ride id and returned to the web side under distanceKm.
            double km = LocationUploadService.getDistanceKmSnapshot(rideId);
            JSObject ret = new JSObject();
            ret.put("distanceKm", km);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("getDistanceKm failed: " + e.getMessage());
        }
    }
}
