/*
 * Drives LocationUploadService through the LocationUpload plugin. A MockWebServer answers like the
 * REST endpoints, simulated GPS fixes are fed to the shadow LocationManager, and the shadow clock
 * is moved by hand. Each test calls start, builds the service itself and delivers the intent the
 * plugin started, because Robolectric does not run started services on its own. Process kills are
 * imitated by destroying the service and building a new one that is restarted with no intent. The
 * dispatcher's flags, the list of seen requests and the current service controller are shared
 * between the helpers and the server threads.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs 4 and 5 through the bridge, against a local server standing in for the Supabase REST API.
 * The app's package is instrumented so that its clock is the host's clock.
 */
@Config(instrumentedPackages = "hr.privenix.driver")
public class LocationUploadTest extends BridgeTest {

    /**
     * The dispatcher answers 401 to everything while the token is expired; otherwise the append
     * RPC gets appendRpcCode, other RPCs get 204, and table upserts get 201.
     */
    private final MockWebServer supabase = new MockWebServer();
    private final List<RecordedRequest> seen = new ArrayList<>();
    /**
     * Volatile because the dispatcher reads these on the server's threads while the test thread
     * sets them.
     */
    private volatile int appendRpcCode = 204;
    private volatile boolean tokenExpired;
    private ServiceController<LocationUploadService> service;
    /**
     * Incremented for every delivered intent, so each start command gets a new id, as the host
     * would give.
     */
    private int startId;

    @Before
    public void startSupabase() throws Exception {
        supabase.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (tokenExpired) return new MockResponse().setResponseCode(401);
                if (r.getPath().endsWith("append_ride_breadcrumbs")) return new MockResponse().setResponseCode(appendRpcCode);
                return new MockResponse().setResponseCode(r.getPath().contains("/rpc/") ? 204 : 201);
            }
        });
        supabase.start();
        // Fine-location permission is granted so the service can subscribe to GPS updates.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starts every test an hour into the shadow clock.
        advance(3600);
    }

    @After
    public void stopSupabase() throws Exception {
        supabase.shutdown();
    }

    @Test
    public void uploadsFixesAndHeartbeatsUntilStopped() throws Exception {
        startUploads();
        // The service must have gone to the foreground with notification id 4711.
        assertEquals(4711, shadowOf(service.get()).getLastForegroundNotificationId());
        // The fix is rounded on upload: 45.8150127 becomes 45.815013 (six decimals), a bearing of
        // 87.46 becomes a heading of 87.5, and a speed of 13.93 becomes 13.9.
        fix(45.8150127, 15.9819189, 13.93f);
        JSONObject row = next("/rest/v1/driver_locations?on_conflict=driver_id");
        assertEquals("driver-1", row.getString("driver_id"));
        assertEquals(45.815013, row.getDouble("lat"), 0);
        assertEquals(15.981919, row.getDouble("lng"), 0);
        assertEquals(87.5, row.getDouble("heading"), 0);
        assertEquals(13.9, row.getDouble("speed"), 0);
        // `seen` holds every request taken by next, including skipped ones, so index 0 is the
        // first request the server received.
        RecordedRequest r = seen.get(0);
        // The apikey and bearer headers carry the anonKey and accessToken given to start.
        assertEquals("anon", r.getHeader("apikey"));
        assertEquals("Bearer jwt", r.getHeader("Authorization"));

        advance(30);
        // The watchdog re-subscribed at 25 s and took the cached fix as fresh.
        assertEquals("good", next("/rest/v1/driver_heartbeats?on_conflict=driver_id").getString("gps_health"));

        // A restart after the process was killed carries on from the persisted config.
        service.destroy();
        // The restarted service must carry on with driver-1 from the persisted settings, since it
        // gets no intent.
        restartAfterKill();
        fix(45.9, 15.9, 5f);
        assertEquals("driver-1", next("/rest/v1/driver_locations?on_conflict=driver_id").getString("driver_id"));

        assertTrue(call("LocationUpload", "stop", "{}").getBool("success"));
        // The stop call starts the service with an intent; once that intent is delivered, the
        // service stops itself and the preferences must be empty.
        deliverStartedIntent();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.getSharedPreferences("yts_loc_upload", Context.MODE_PRIVATE).getAll().isEmpty());
        // A fix after stopping must cause no upload.
        fix(46.0, 16.0, 5f);
        assertNoRequest();
    }

    @Test
    public void recordsRideBreadcrumbsAndUploadsThem() throws Exception {
        startUploads();
        assertTrue(call("LocationUpload", "startRide", "{rideId:'ride-1'}").getBool("success"));
        deliverStartedIntent();
        // The fixes come at 2, 7 and 12 s after the ride starts, and the batch is read at 15 s.
        advance(2);
        fix(45.0, 15.0, 0f);
        advance(5);
        // 0.00003° of latitude is about 3.3 m, as one degree is about 111 km.
        fix(45.00003, 15.0, 0f);   // 3 m after 5 s: dropped
        advance(5);
        fix(45.00003, 15.0, 0f);   // 10 s after the last crumb: kept, adds no distance
        advance(3);
        JSONObject batch = next("/rest/v1/rpc/append_ride_breadcrumbs");
        assertEquals("ride-1", batch.getString("p_ride_id"));
        // The first batch starts at index 0 and holds the two kept crumbs.
        assertEquals(0, batch.getInt("p_start_index"));
        assertEquals(2, batch.getJSONArray("p_crumbs").length());

        advance(5);
        // From 45.00003 to 45.001 is 0.00097°, about 108 m.
        fix(45.001, 15.0, 10f);    // 108 m on
        JSObject crumbs = call("LocationUpload", "getBreadcrumbs", "{rideId:'ride-1'}").getJSObject("data");
        assertEquals(3, crumbs.getJSONArray("breadcrumbs").length());
        // The third crumb's speed is 10 m/s × 3.6 = 36 km/h.
        assertEquals(36, crumbs.getJSONArray("breadcrumbs").getJSONObject(2).getInt("spd"));
        double km = call("LocationUpload", "getDistanceKm", "{rideId:'ride-1'}").getJSObject("data").getDouble("distanceKm");
        // The crumbs add 0 m and then 108 m, which gives 0.108 km.
        assertEquals(0.108, km, 0.001);

        assertTrue(call("LocationUpload", "stopRide", "{}").getBool("success"));
        deliverStartedIntent();
        JSONObject tail = next("/rest/v1/rpc/append_ride_breadcrumbs");
        // The two crumbs already sent are indices 0 and 1, so the tail starts at 2 with the 45.001
        // fix.
        assertEquals(2, tail.getInt("p_start_index"));
        assertEquals(45.001, tail.getJSONArray("p_crumbs").getJSONObject(0).getDouble("lat"), 0);
    }

    @Test
    public void carriesTheRideRouteOnAfterTheProcessIsKilled() throws Exception {
        startUploads();
        call("LocationUpload", "startRide", "{rideId:'ride-3'}");
        deliverStartedIntent();
        advance(2);
        fix(45.0, 15.0, 0f);
        advance(10);
        fix(45.001, 15.0, 10f);    // 111 m on
        advance(3);
        assertEquals(2, next("/rest/v1/rpc/append_ride_breadcrumbs").getJSONArray("p_crumbs").length());
        // Waits up to 5 s for the crumbs to reach the preferences, so the simulated kill does not
        // race that write.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!activity.getSharedPreferences("yts_loc_upload", Context.MODE_PRIVATE).contains("rideCrumbs")
            && System.currentTimeMillis() < deadline) Thread.sleep(10);

        service.destroy();
        restartAfterKill();
        advance(5);
        fix(45.002, 15.0, 10f);    // another 111 m
        advance(10);
        JSONObject batch = next("/rest/v1/rpc/append_ride_breadcrumbs");
        // After the restart the index carries on at 2, and the distance adds 111 m to the earlier
        // 111 m, which gives 0.222 km.
        assertEquals(2, batch.getInt("p_start_index"));
        assertEquals(1, batch.getJSONArray("p_crumbs").length());
        assertEquals(3, call("LocationUpload", "getBreadcrumbs", "{rideId:'ride-3'}").getJSObject("data").getJSONArray("breadcrumbs").length());
        double km = call("LocationUpload", "getDistanceKm", "{rideId:'ride-3'}").getJSObject("data").getDouble("distanceKm");
        assertEquals(0.222, km, 0.001);
    }

    @Test
    public void throttlesUploadsWhileStandingStill() throws Exception {
        startUploads();
        fix(45.0, 15.0, 0f);
        next("/rest/v1/driver_locations?on_conflict=driver_id");
        advance(6);
        fix(45.0001, 15.0, 0f);    // 11 m, slow: idle gate of 15 s
        assertNoRequest();
        advance(10);
        fix(45.0001, 15.0, 0f);
        next("/rest/v1/driver_locations?on_conflict=driver_id");
        advance(6);
        fix(45.0001, 15.0, 2f);    // moving speed: 5 s gate
        next("/rest/v1/driver_locations?on_conflict=driver_id");
    }

    @Test
    public void sendsTheWholeRouteWhenTheAppendRpcIsMissing() throws Exception {
        // A 404 from the append RPC must make the service upload the whole route to
        // ride_route_buffer instead.
        appendRpcCode = 404;
        startUploads();
        call("LocationUpload", "startRide", "{rideId:'ride-2'}");
        deliverStartedIntent();
        advance(5);
        fix(45.0, 15.0, 0f);
        advance(10);
        next("/rest/v1/rpc/append_ride_breadcrumbs");
        JSONObject buffer = next("/rest/v1/ride_route_buffer?on_conflict=ride_id");
        assertEquals("ride-2", buffer.getString("ride_id"));
        assertEquals(1, buffer.getJSONArray("breadcrumbs").length());

        fix(45.001, 15.0, 10f);
        advance(15);
        JSONArray route = next("/rest/v1/ride_route_buffer?on_conflict=ride_id").getJSONArray("breadcrumbs");
        assertEquals(2, route.length());
        // The append RPC was tried only once, so the later batch went straight to the route
        // buffer.
        assertEquals(1, seen.stream().filter(r -> r.getPath().endsWith("append_ride_breadcrumbs")).count());
    }

    @Test
    public void stopsItselfAfterFifteenMinutesOfRejectedTokens() throws Exception {
        // Every request now gets 401.
        tokenExpired = true;
        startUploads();
        advance(30);
        next("/rest/v1/driver_heartbeats?on_conflict=driver_id");
        // A rejected heartbeat is followed by a touch_driver_location RPC.
        next("/rest/v1/rpc/touch_driver_location");
        // After the first rejections, the service must still be running.
        Thread.sleep(200);
        advance(0);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Fifteen more minutes of rejected tokens must make the service stop itself and clear its
        // preferences; the loop below gives it up to 5 s to do so.
        advance(15 * 60);
        next("/rest/v1/driver_heartbeats?on_conflict=driver_id");
        long deadline = System.currentTimeMillis() + 5_000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) advance(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.getSharedPreferences("yts_loc_upload", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private void startUploads() {
        // The server URL ends in "/", which is stripped so the request paths come out as
        // "/rest/v1/..." and match next exactly.
        JSObject answer = call("LocationUpload", "start", "{supabaseUrl:'" + supabase.url("").toString().replaceAll("/$", "")
            + "',anonKey:'anon',accessToken:'jwt',driverId:'driver-1',webVersion:'2.0'}");
        assertTrue(answer.toString(), answer.getBool("success"));
        // The plugin only starts the service with an intent, so the test creates the service and
        // delivers that intent to it.
        service = Robolectric.buildService(LocationUploadService.class).create();
        deliverStartedIntent();
    }

    /** Does the host's part after killing the process: a new service, restarted sticky with no intent. */
    private void restartAfterKill() {
        service = Robolectric.buildService(LocationUploadService.class).create();
        service.get().onStartCommand(null, 0, 1);
        advance(0);
    }

    /** Does the host's part: hands the intent the plugin started to the service. */
    private void deliverStartedIntent() {
        // getNextStartedService takes the oldest intent the plugin started that has not yet been
        // delivered.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, ++startId);
        advance(0);
    }

    /** A GPS fix from the host, stamped now, heading 87.46°. */
    private void fix(double lat, double lng, float speedMps) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setBearing(87.46f);
        l.setSpeed(speedMps);
        // Both timestamps come from the shadow clock, which advance moves, so the fix counts as
        // fresh at the current test time.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        advance(0);
    }

    /** Moves the host's clock and runs what falls due on every looper. */
    private void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Idles every live looper, not just the main one, so callbacks due on other loopers also
        // run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    /** The body of the next request to the path, skipping others. */
    private JSONObject next(String path) throws Exception {
        while (true) {
            // Waits up to 5 s for each request; requests to other paths are kept in `seen` and
            // skipped.
            RecordedRequest r = supabase.takeRequest(5, TimeUnit.SECONDS);
            assertTrue("no request to " + path, r != null);
            seen.add(r);
            if (r.getPath().equals(path)) return new JSONObject(r.getBody().readUtf8());
        }
    }

    private void assertNoRequest() throws Exception {
        // Fails if any request arrives within 300 ms.
        assertNull(supabase.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}
