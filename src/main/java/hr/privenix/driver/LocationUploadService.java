package hr.privenix.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native foreground service that streams the driver phone's GPS fix directly
 * to Supabase via OkHttp, outside the WebView.
 *
 * Uploads happen via OkHttp POST against the Supabase REST endpoint, using a
 * JWT passed from the web layer at service-start time.
 *
 * Intents:
 *   - ACTION_START with extras {supabaseUrl,anonKey,accessToken,driverId,webVersion}
 *                                → store config and start GPS + heartbeats.
 *   - ACTION_STOP                → stop uploading and clear persisted config.
 *   - ACTION_START_RIDE with extra {rideId}
 *                                → begin recording GPS breadcrumbs into an
 *                                  in-memory buffer AND periodically upload
 *                                  them for the current ride.
 *   - ACTION_STOP_RIDE           → stop recording and do a final upload.
 *
 * Ride mode: each fix is appended as a `{t,lat,lng,spd}` JSON object into an
 * in-memory buffer deduped by 5 m / 10 s, and every 15 s the new entries are
 * sent via the append_ride_breadcrumbs RPC (or, if that RPC is missing, the
 * full buffer is upserted into public.ride_route_buffer).
 */
public class LocationUploadService extends Service implements LocationListener {
    private static final String TAG = "YtsLocUpload";
    private static final String CHANNEL_ID = "yts-location-upload";
    private static final int NOTIFICATION_ID = 4711;

    public static final String ACTION_START = "hr.privenix.driver.LOCUPLOAD_START";
    public static final String ACTION_STOP = "hr.privenix.driver.LOCUPLOAD_STOP";
    public static final String ACTION_START_RIDE = "hr.privenix.driver.LOCUPLOAD_START_RIDE";
    public static final String ACTION_STOP_RIDE = "hr.privenix.driver.LOCUPLOAD_STOP_RIDE";
    public static final String EXTRA_SUPABASE_URL = "supabaseUrl";
    public static final String EXTRA_ANON_KEY = "anonKey";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    public static final String EXTRA_DRIVER_ID = "driverId";
    public static final String EXTRA_WEB_VERSION = "webVersion";
    public static final String EXTRA_RIDE_ID = "rideId";

    /** Minimum interval between driver_locations upserts while moving or in a ride. */
    private static final long UPLOAD_INTERVAL_MS = 5_000;

    /** While a ride is active, each fix is appended into a local buffer; the
     *  buffer is uploaded to Supabase every 15 s. */
    private static final long RIDE_BUFFER_UPLOAD_INTERVAL_MS = 15_000;
    private static final long BREADCRUMB_HEARTBEAT_MS = 10_000;
    private static final double BREADCRUMB_MIN_DELTA_KM = 0.005; // 5 m

    /** Driver heartbeat cadence (public.driver_heartbeats upsert). */
    private static final long DRIVER_HEARTBEAT_INTERVAL_MS = 30_000;

    /** Stop stabilization thresholds. */
    private static final float MOVING_SPEED_MPS = 1.4f; // ~5 km/h
    private static final double MOVING_DISTANCE_KM = 0.025; // 25 m

    /** When idle (no active ride) and the device is effectively stationary,
     *  location upserts are throttled to this interval. If movement resumes,
     *  the gate drops back to UPLOAD_INTERVAL_MS immediately. */
    private static final long IDLE_UPLOAD_INTERVAL_MS = 15_000;

    /** After this long of continuous HTTP 401 responses without a fresh
     *  token from the JS layer, the service stops itself. */
    private static final long AUTH_FAILURE_STOP_MS = 15 * 60_000;

    private static final String PREFS_NAME = "yts_loc_upload";
    private static final String KEY_URL = "supabaseUrl";
    private static final String KEY_ANON = "anonKey";
    private static final String KEY_ACCESS = "accessToken";
    private static final String KEY_DRIVER = "driverId";
    private static final String KEY_WEB_VERSION = "webVersion";
    private static final String KEY_RIDE_ID = "rideId";
    private static final String KEY_RIDE_CRUMBS = "rideCrumbs";

    private LocationManager locationManager;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /** Separate single-thread executor for HTTP writes — the worker
     *  thread only handles GPS callbacks + scheduling, never blocks on
     *  network. */
    private ExecutorService httpExecutor;

    @Nullable private volatile String supabaseUrl;
    @Nullable private volatile String anonKey;
    @Nullable private volatile String accessToken;
    @Nullable private volatile String driverId;
    @Nullable private volatile String webVersion;
    /** When non-null, the service is in ride mode and buffers the route
     *  locally for periodic upload. */
    @Nullable private volatile String currentRideId;

    /** Wall-clock timestamp of the FIRST HTTP 401 in the current failure
     *  window. Cleared on any other positive HTTP response AND on every START
     *  with a fresh JWT. If `now - firstAuthFailureAt` reaches
     *  AUTH_FAILURE_STOP_MS the service stops itself. */
    private volatile long firstAuthFailureAt = 0L;
    /** One-shot flag so the self-stop block runs exactly once per continuous
     *  401 window. Cleared on every START. */
    private volatile boolean selfStopping = false;
    private long lastGpsRestartAt = 0;
    private static final long GPS_WATCHDOG_INTERVAL_MS = 5_000;
    private static final long GPS_STALE_THRESHOLD_MS = 25_000;
    private static final long GPS_RESTART_COOLDOWN_MS = 20_000;
    /**
     * A location touch is sent only when no location write has happened for this long.
     */
    private static final long LOCATION_TOUCH_INTERVAL_MS = 60_000;
    private long lastUploadAt = 0;
    private long lastFixAt = 0;
    private long lastDriverHeartbeatAt = 0;
    private double lastUploadedLat = 0;
    private double lastUploadedLng = 0;
    private boolean hasUploadedFix = false;

    /** Running instance, read by the static snapshot accessors. */
    private static volatile LocationUploadService INSTANCE = null;

    private static final MediaType JSON_MEDIA =
        MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client for all calls. Since the HTTP executor has a single thread, a stalled
     * request delays every queued upload by up to these timeouts.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build();

    /** GPS breadcrumbs for the current ride. Each entry is
     *  `{t, lat, lng, spd}` where `t` is Unix ms and `spd` is km/h.
     *  Dedup'd against the last entry by 5m/10s before appending. */
    private final List<JSONObject> rideBreadcrumbs = Collections.synchronizedList(new ArrayList<>());
    private double lastBreadcrumbLat = 0;
    private double lastBreadcrumbLng = 0;
    private long lastBreadcrumbAt = 0;
    private long lastRideBufferUploadAt = 0;
    /**
     * Number of leading buffer entries the server has confirmed. It is written from the HTTP
     * thread and read on the worker thread.
     */
    private volatile int lastUploadedBreadcrumbCount = 0;
    /**
     * This flag is only set, never reset, for the life of this instance.
     */
    private volatile boolean appendRpcUnavailable = false;
    /**
     * Sum of crumb-to-crumb moves of 5 m or more. It is reset only when a new ride starts.
     */
    private volatile double rideDistanceKm = 0;

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (hasConfig()) {
                if (now - lastDriverHeartbeatAt >= DRIVER_HEARTBEAT_INTERVAL_MS) {
                    postDriverHeartbeat();
                }
                // While fixes arrive with config present, upserts happen at least every 15 s, so
                // this mainly fires when GPS delivers no fixes.
                if (now - lastUploadAt >= LOCATION_TOUCH_INTERVAL_MS) {
                    postTouchLocation();
                }
            }
            // Reschedules unconditionally, even without config. Only removeCallbacks in
            // stopUploading ends the loop.
            workerHandler.postDelayed(this, DRIVER_HEARTBEAT_INTERVAL_MS);
        }
    };

    private final Runnable rideBufferRunnable = new Runnable() {
        @Override
        public void run() {
            // Uploads only when crumbs exist beyond the last successfully uploaded count.
            if (currentRideId != null && rideBreadcrumbs.size() > lastUploadedBreadcrumbCount) {
                postRideBufferUpload();
            }
            // Stops rescheduling itself once the ride is cleared.
            if (workerHandler != null && currentRideId != null) {
                workerHandler.postDelayed(this, RIDE_BUFFER_UPLOAD_INTERVAL_MS);
            }
        }
    };

    /** GPS liveness watchdog — see {@link #checkGpsLiveness}. */
    private final Runnable gpsWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                checkGpsLiveness();
            } catch (Exception e) {
                Log.w(TAG, "gps watchdog tick error: " + e.getMessage());
            }
            // Keeps ticking even after a failed check, because the exception is caught above.
            if (workerHandler != null) {
                workerHandler.postDelayed(this, GPS_WATCHDOG_INTERVAL_MS);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    private boolean hasConfig() {
        // webVersion is optional. Every other field must be present and non-empty for any upload
        // to run.
        return supabaseUrl != null && !supabaseUrl.isEmpty()
            && anonKey != null && !anonKey.isEmpty()
            && accessToken != null && !accessToken.isEmpty()
            && driverId != null && !driverId.isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        workerThread = new HandlerThread("YtsLocUpload-worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        httpExecutor = Executors.newSingleThreadExecutor();
        ensureChannel();
        // Restore persisted config so a START_STICKY restart after process
        // death can continue uploading.
        loadPersistedState();
        INSTANCE = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY redelivery: Android restarts us with a null intent
        // after killing the process. Continue with the persisted config.
        if (intent == null) {
            // The service re-enters the foreground on a sticky restart even when no config was
            // persisted. In that case it stays in the foreground without GPS or timers until a
            // START arrives.
            startInForeground();
            if (hasConfig()) {
                startGpsSubscription();
                scheduleHeartbeat();
                scheduleGpsWatchdog();
                // currentRideId comes from prefs here, with the crumbs the server had confirmed.
                // Crumbs recorded after the last confirmed upload are not restored.
                if (currentRideId != null) {
                    // Re-arm the ride breadcrumb upload for the restored ride.
                    if (workerHandler != null) {
                        workerHandler.removeCallbacks(rideBufferRunnable);
                        workerHandler.postDelayed(rideBufferRunnable, RIDE_BUFFER_UPLOAD_INTERVAL_MS);
                    }
                    Log.i(TAG, "Restored after kill — ride mode resumed for " + currentRideId);
                } else {
                    Log.i(TAG, "Restored after kill — driver online, no active ride");
                }
            }
            return START_STICKY;
        }

        String action = intent.getAction();
        // START_NOT_STICKY, together with the cleared prefs, keeps Android from bringing the
        // service back after an explicit stop.
        if (ACTION_STOP.equals(action)) {
            // Clear the persisted config so a sticky restart can't continue
            // uploading after an explicit stop.
            clearPersistedState();
            stopUploading();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // The ride id is accepted without a config check. Crumbs are only recorded if a GPS
        // subscription is running.
        if (ACTION_START_RIDE.equals(action)) {
            String rideId = intent.getStringExtra(EXTRA_RIDE_ID);
            startRideMode(rideId);
            return START_STICKY;
        }

        if (ACTION_STOP_RIDE.equals(action)) {
            stopRideMode();
            return START_STICKY;
        }

        // START from JS with fresh config.
        String url = intent.getStringExtra(EXTRA_SUPABASE_URL);
        String anon = intent.getStringExtra(EXTRA_ANON_KEY);
        String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        String driver = intent.getStringExtra(EXTRA_DRIVER_ID);
        String version = intent.getStringExtra(EXTRA_WEB_VERSION);
        // Missing extras keep the previous values, so a START carrying only a fresh token
        // refreshes it without touching the rest.
        if (url != null) supabaseUrl = url;
        if (anon != null) anonKey = anon;
        if (token != null) accessToken = token;
        if (driver != null) driverId = driver;
        if (version != null) webVersion = version;
        // A fresh token resets the auth-failure clock.
        if (token != null) {
            firstAuthFailureAt = 0L;
        }
        // Any START re-arms the self-stop detector.
        selfStopping = false;
        // persistConfig only writes non-null values and never removes keys. Values from an earlier
        // START stay persisted until ACTION_STOP clears everything.
        persistConfig();
        startInForeground();
        startGpsSubscription();
        scheduleHeartbeat();
        scheduleGpsWatchdog();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopUploading();
        if (workerThread != null) workerThread.quitSafely();
        if (httpExecutor != null) httpExecutor.shutdownNow();
        // The static reference is cleared only if it still points here, so a newer instance is not
        // unset by an older one being destroyed.
        if (INSTANCE == this) INSTANCE = null;
    }

    private void stopUploading() {
        try { if (locationManager != null) locationManager.removeUpdates(this); }
        catch (Exception e) { /* ignore */ }
        if (workerHandler != null) {
            workerHandler.removeCallbacks(heartbeatRunnable);
            workerHandler.removeCallbacks(rideBufferRunnable);
            workerHandler.removeCallbacks(gpsWatchdogRunnable);
        }
        // Only the in-memory ride id is cleared. The persisted KEY_RIDE_ID survives onDestroy, so
        // a sticky restart resumes ride mode; ACTION_STOP and self-stop clear prefs first.
        currentRideId = null;
    }

    // ── Config + ride-state persistence ──────────────────────────────────
    //
    // SharedPreferences so START_STICKY can recover after a process kill.
    // We persist what the service needs to continue running against
    // Supabase: URL, anon key, JWT, driver id, web version, ride id, and the
    // ride's crumbs the server has confirmed.

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void loadPersistedState() {
        SharedPreferences p = prefs();
        String url = p.getString(KEY_URL, null);
        String anon = p.getString(KEY_ANON, null);
        String token = p.getString(KEY_ACCESS, null);
        String driver = p.getString(KEY_DRIVER, null);
        String version = p.getString(KEY_WEB_VERSION, null);
        String rideId = p.getString(KEY_RIDE_ID, null);
        if (url != null) supabaseUrl = url;
        if (anon != null) anonKey = anon;
        if (token != null) accessToken = token;
        if (driver != null) driverId = driver;
        if (version != null) webVersion = version;
        // An empty persisted ride id is treated as no ride.
        if (rideId != null && !rideId.isEmpty()) currentRideId = rideId;
        // The confirmed crumbs come back with their count and distance, so uploads continue at
        // the next index instead of overwriting the route from index 0.
        String crumbs = p.getString(KEY_RIDE_CRUMBS, null);
        if (currentRideId != null && crumbs != null) {
            try {
                JSONArray arr = new JSONArray(crumbs);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.getJSONObject(i);
                    double moved = haversineKm(lastBreadcrumbLat, lastBreadcrumbLng, c.getDouble("lat"), c.getDouble("lng"));
                    if (i > 0 && moved >= BREADCRUMB_MIN_DELTA_KM) rideDistanceKm += moved;
                    lastBreadcrumbLat = c.getDouble("lat");
                    lastBreadcrumbLng = c.getDouble("lng");
                    lastBreadcrumbAt = c.getLong("t");
                    rideBreadcrumbs.add(c);
                }
                lastUploadedBreadcrumbCount = arr.length();
            } catch (JSONException e) {
                Log.w(TAG, "Persisted breadcrumbs unreadable: " + e.getMessage());
            }
        }
        if (hasConfig()) {
            Log.i(TAG, "Loaded persisted config (driver=" + driver
                + ", rideId=" + (rideId == null ? "none" : rideId) + ")");
        }
    }

    private void persistConfig() {
        SharedPreferences.Editor e = prefs().edit();
        if (supabaseUrl != null) e.putString(KEY_URL, supabaseUrl);
        if (anonKey != null) e.putString(KEY_ANON, anonKey);
        if (accessToken != null) e.putString(KEY_ACCESS, accessToken);
        if (driverId != null) e.putString(KEY_DRIVER, driverId);
        if (webVersion != null) e.putString(KEY_WEB_VERSION, webVersion);
        e.apply();
    }

    private void persistRideId(@Nullable String rideId) {
        SharedPreferences.Editor e = prefs().edit();
        if (rideId != null && !rideId.isEmpty()) {
            e.putString(KEY_RIDE_ID, rideId);
        } else {
            e.remove(KEY_RIDE_ID);
        }
        // A new or stopped ride drops the previous ride's crumbs.
        e.remove(KEY_RIDE_CRUMBS);
        e.apply();
    }

    private void clearPersistedState() {
        // Clears the ride id along with the config.
        prefs().edit().clear().apply();
    }

    // ── Notification ───────────────────────────────────────────────────────

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left as is, so changes to its name or importance here do not
        // reach devices that already created it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Praćenje vozila",
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Slanje lokacije dispečeru radi pripravnosti.");
        ch.setShowBadge(false);
        ch.enableVibration(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Driver Tracker")
            .setContentText("Slanje lokacije aktivno")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build();
    }

    private void startInForeground() {
        Notification n = buildNotification();
        // From API 34 the service type is passed explicitly, and LOCATION matches the GPS work
        // done here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    // ── GPS subscription ───────────────────────────────────────────────────

    private void startGpsSubscription() {
        // Without the runtime permission requestLocationUpdates would throw;
        // skip and wait for a later START intent to subscribe.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Skipping GPS subscription — ACCESS_FINE_LOCATION not granted");
            return;
        }
        try {
            // Any existing registration is dropped before requesting again, so the watchdog and
            // repeated STARTs restart from a single subscription.
            locationManager.removeUpdates(this);
            // 5 s minimum interval + 0 m distance — upload cadence is
            // additionally gated inside onLocationChanged.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPLOAD_INTERVAL_MS,
                0f,
                this,
                workerThread.getLooper()
            );
            // Treat the moment we (re)subscribe as "fresh" so the watchdog
            // doesn't immediately trigger a restart on the first tick.
            lastFixAt = System.currentTimeMillis();
            // Also upload the cached last-known position right away.
            @SuppressLint("MissingPermission")
            Location cached = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The cached fix can be of any age. It is uploaded as the current position and also
            // marks GPS as fresh for the watchdog and the heartbeat health.
            if (cached != null && hasConfig()) {
                // Setting lastUploadAt here means a live fix arriving within 5 s does not send a
                // second upsert right after the cached one.
                lastUploadAt = lastFixAt = System.currentTimeMillis();
                double cLat = cached.getLatitude();
                double cLng = cached.getLongitude();
                Float cBearing = cached.hasBearing() ? cached.getBearing() : null;
                Float cSpeed   = cached.hasSpeed()   ? cached.getSpeed()   : null;
                lastFixLat     = cLat;
                lastFixLng     = cLng;
                lastFixBearing = cBearing;
                lastFixSpeed   = cSpeed;
                lastUploadedLat = cLat;
                lastUploadedLng = cLng;
                hasUploadedFix = true;
                httpExecutor.execute(() ->
                    postUpsert(cLat, cLng, cBearing, cSpeed));
            }
        } catch (SecurityException e) {
            Log.e(TAG, "requestLocationUpdates failed: " + e.getMessage());
        }
    }

    private void scheduleHeartbeat() {
        if (workerHandler == null) return;
        workerHandler.removeCallbacks(heartbeatRunnable);
        workerHandler.postDelayed(heartbeatRunnable, DRIVER_HEARTBEAT_INTERVAL_MS);
    }

    private void scheduleGpsWatchdog() {
        if (workerHandler == null) return;
        workerHandler.removeCallbacks(gpsWatchdogRunnable);
        workerHandler.postDelayed(gpsWatchdogRunnable, GPS_WATCHDOG_INTERVAL_MS);
    }

    /**
     * Detects when the GPS provider has gone silent and re-arms it so the
     * driver marker keeps moving: if no fix has arrived in 25 s, call
     * requestLocationUpdates() again.
     *
     * 20 s cooldown between restarts prevents a tight-loop restart storm
     * when GPS genuinely can't get a fix.
     */
    private void checkGpsLiveness() {
        // lastFixAt stays 0 until the first successful subscription or fix. Without permission it
        // stays 0, and the watchdog does nothing.
        if (lastFixAt == 0) return; // never subscribed yet
        long now = System.currentTimeMillis();
        long age = now - lastFixAt;
        if (age < GPS_STALE_THRESHOLD_MS) return;
        // A restart resets lastFixAt only when permission is granted. The cooldown still limits
        // restarts to one per 20 s rather than one per 5 s tick when GPS stays silent.
        if (now - lastGpsRestartAt < GPS_RESTART_COOLDOWN_MS) return;

        Log.w(TAG, "GPS subscription stale (" + (age / 1000) + "s) — restarting");
        lastGpsRestartAt = now;
        startGpsSubscription();
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        // Track the most recent fix regardless of upload throttle — the
        // heartbeat uploader needs lat/lng/heading even when we haven't
        // crossed the upload interval yet.
        lastFixAt = now;
        lastFixLat = location.getLatitude();
        lastFixLng = location.getLongitude();
        lastFixBearing = location.hasBearing() ? location.getBearing() : null;
        lastFixSpeed = location.hasSpeed() ? location.getSpeed() : null;

        if (currentRideId != null) {
            appendBreadcrumbIfDue(location, now);
        }

        // No-ride mode uploads every 5 s while moving, but throttles to the
        // idle interval when the fix is effectively stationary.
        final long requiredUploadGapMs = (currentRideId == null
            && isEffectivelyStationary(location))
            ? IDLE_UPLOAD_INTERVAL_MS
            : UPLOAD_INTERVAL_MS;
        // lastUploadAt is also advanced by the cached-fix upload and by a successful
        // touch_driver_location. Either one pushes back the next regular upsert.
        if (now - lastUploadAt < requiredUploadGapMs) return;
        if (!hasConfig()) return;
        lastUploadAt = now;
        // Snapshot the fix values we need, then dispatch the HTTP POST on the
        // dedicated executor so the GPS callback stays fast.
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        final Float bearing = location.hasBearing() ? location.getBearing() : null;
        final Float speed = location.hasSpeed() ? location.getSpeed() : null;
        lastUploadedLat = lat;
        lastUploadedLng = lng;
        hasUploadedFix = true;
        httpExecutor.execute(() -> postUpsert(lat, lng, bearing, speed));
    }

    /** Last GPS fix accepted from the provider, irrespective of the
     *  upsert throttle. Used by {@link #postDriverHeartbeat}. */
    private volatile Double lastFixLat = null;
    private volatile Double lastFixLng = null;
    private volatile Float lastFixBearing = null;
    private volatile Float lastFixSpeed = null;

    /** "Driver still on shift" heartbeat into public.driver_heartbeats. The
     *  row stores:
     *    - last_seen_at:     now
     *    - gps_health:       'good' (<10 s), 'stale' (10–30 s), 'lost' (otherwise)
     *    - gps_age_ms
     *    - lat/lng/heading/speed: most recent fix, only when gps_health is 'good'
     *    - battery_level / is_charging / network_type / app_version / native_version
     *
     *  Logs on HTTP error; the next tick retries. */
    private void postDriverHeartbeat() {
        if (!hasConfig()) return;
        // -1 means no fix has ever arrived. Health is then 'lost' and gps_age_ms is left out of
        // the row.
        final long gpsAgeMs = (lastFixAt > 0)
            ? (System.currentTimeMillis() - lastFixAt)
            : -1;
        String healthTmp = "lost";
        if (gpsAgeMs >= 0) {
            // For example, a fix 12 s old reports 'stale', and the lat/lng/heading/speed fields
            // are then omitted.
            if (gpsAgeMs < 10_000) healthTmp = "good";
            else if (gpsAgeMs < 30_000) healthTmp = "stale";
        }
        final Integer batteryLevel = readBatteryLevel();
        final Boolean isCharging = readIsCharging();
        final String networkType = readNetworkType();
        final String appVersion = readAppVersion();
        // app_version carries the web layer's version when known and falls back to the native
        // versionName. native_version is always the native one.
        final String versionToSend = (webVersion != null) ? webVersion : appVersion;
        final String gpsHealth = healthTmp;
        // Only ship the last-known fix when the GPS is actually fresh.
        final Double lat = "good".equals(gpsHealth) ? lastFixLat : null;
        final Double lng = "good".equals(gpsHealth) ? lastFixLng : null;
        final Float bearing = "good".equals(gpsHealth) ? lastFixBearing : null;
        final Float speed = "good".equals(gpsHealth) ? lastFixSpeed : null;
        httpExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("driver_id", driverId);
                if (gpsAgeMs >= 0) body.put("gps_age_ms", gpsAgeMs);
                // The casts unbox to primitives so JSONObject.put picks the numeric or boolean
                // overload.
                body.put("gps_health", gpsHealth);
                if (batteryLevel != null) body.put("battery_level", (int) batteryLevel);
                if (isCharging != null) body.put("is_charging", (boolean) isCharging);
                if (networkType != null) body.put("network_type", networkType);
                if (versionToSend != null) body.put("app_version", versionToSend);
                if (appVersion != null) body.put("native_version", appVersion);
                if (lat != null && lng != null) {
                    body.put("lat", round6(lat));
                    body.put("lng", round6(lng));
                    if (bearing != null) body.put("heading", round1(bearing));
                    if (speed != null) body.put("speed", round1(speed));
                }
                body.put("last_seen_at", Instant.now().toString());
                String url = supabaseUrl + "/rest/v1/driver_heartbeats?on_conflict=driver_id";
                int httpCode = postJson(url, body.toString(), /* preferMerge */ true);
                noteAuthResult(httpCode);
                if (httpCode >= 400) {
                    Log.w(TAG, "driver_heartbeats upsert HTTP " + httpCode);
                } else if (httpCode > 0) {
                    lastDriverHeartbeatAt = System.currentTimeMillis();
                }
            } catch (JSONException e) {
                Log.w(TAG, "driver_heartbeats upsert encode failed: " + e.getMessage());
            }
        });
    }

    /** Battery percent via BatteryManager's capacity property. Returns null
     *  when the system can't read it or the value is out of range. */
    @Nullable
    private Integer readBatteryLevel() {
        try {
            android.os.BatteryManager bm =
                (android.os.BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return null;
            int pct = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Values outside 0 to 100, including error values, are reported as unknown rather than
            // sent.
            if (pct < 0 || pct > 100) return null;
            return pct;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the sticky ACTION_BATTERY_CHANGED broadcast (no receiver needed). */
    @Nullable
    private Boolean readIsCharging() {
        try {
            android.content.IntentFilter ifilter =
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the last sticky broadcast without registering anything.
            android.content.Intent batteryStatus = registerReceiver(null, ifilter);
            if (batteryStatus == null) return null;
            int status = batteryStatus.getIntExtra(
                android.os.BatteryManager.EXTRA_STATUS, -1);
            // A full battery is counted as charging as well.
            return status == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                || status == android.os.BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private String readNetworkType() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            android.net.Network active = cm.getActiveNetwork();
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            // No capabilities for the active network, including no active network, is reported as
            // "none". A null return means the lookup itself failed.
            if (caps == null) return "none";
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private String readAppVersion() {
        try {
            android.content.pm.PackageInfo pi =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** Fires the `touch_driver_location` RPC when no location row has been
     *  written for a while, so the driver's location keeps looking fresh.
     *  Logs a warning on HTTP errors. */
    private void postTouchLocation() {
        if (!hasConfig()) return;
        httpExecutor.execute(() -> {
            final String url = supabaseUrl + "/rest/v1/rpc/touch_driver_location";
            int httpCode = postJson(url, "{}", /* preferMerge */ false);
            noteAuthResult(httpCode);
            if (httpCode >= 400) {
                Log.w(TAG, "touch_driver_location HTTP " + httpCode);
            } else if (httpCode > 0) {
                // A successful touch counts as a location write. It suppresses further touches for
                // 60 s and also delays the next regular upsert.
                lastUploadAt = System.currentTimeMillis();
            }
        });
    }

    private void startRideMode(@Nullable String rideId) {
        // A missing or empty ride id leaves any current ride untouched.
        if (rideId == null || rideId.isEmpty()) {
            Log.w(TAG, "startRideMode called with empty rideId, ignoring");
            return;
        }
        // Repeating START_RIDE for the active ride keeps its buffer and distance.
        if (rideId.equals(currentRideId)) {
            Log.i(TAG, "startRideMode: already active for " + rideId);
            return;
        }
        // Switching directly to a different ride discards the previous buffer without a final
        // upload.
        synchronized (rideBreadcrumbs) {
            rideBreadcrumbs.clear();
        }
        lastBreadcrumbLat = 0;
        lastBreadcrumbLng = 0;
        lastBreadcrumbAt = 0;
        lastRideBufferUploadAt = 0;
        lastUploadedBreadcrumbCount = 0;
        rideDistanceKm = 0;
        currentRideId = rideId;
        persistRideId(rideId);
        if (workerHandler != null) {
            workerHandler.removeCallbacks(rideBufferRunnable);
            workerHandler.postDelayed(rideBufferRunnable, RIDE_BUFFER_UPLOAD_INTERVAL_MS);
        }
        Log.i(TAG, "Ride mode ON for ride " + rideId);
    }

    private void stopRideMode() {
        if (currentRideId == null) return;
        Log.i(TAG, "Ride mode OFF for ride " + currentRideId);
        // One last upload so the tail of the ride isn't lost.
        if (rideBreadcrumbs.size() > lastUploadedBreadcrumbCount) {
            postRideBufferUpload();
        }
        currentRideId = null;
        persistRideId(null);
        if (workerHandler != null) {
            workerHandler.removeCallbacks(rideBufferRunnable);
        }
    }

    private void appendBreadcrumbIfDue(Location location, long now) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        boolean firstCrumb = lastBreadcrumbAt == 0;
        // The first crumb of a ride is always appended; MAX_VALUE makes it pass the distance
        // check. Distance is not added for it because there is no previous point.
        double moved = firstCrumb
            ? Double.MAX_VALUE
            : haversineKm(lastBreadcrumbLat, lastBreadcrumbLng, lat, lng);
        boolean timeDue = !firstCrumb && now - lastBreadcrumbAt >= BREADCRUMB_HEARTBEAT_MS;
        // A crumb is kept if the fix moved at least 5 m or if at least 10 s passed since the last
        // crumb. For example, a fix 3 m away after 4 s is dropped, while the same fix after 11 s
        // is kept.
        if (!firstCrumb && moved < BREADCRUMB_MIN_DELTA_KM && !timeDue) return;
        // Only moves of 5 m or more add to the ride distance. Time-due crumbs taken while standing
        // still add nothing, so GPS jitter at a stop does not inflate the total.
        if (!firstCrumb && moved >= BREADCRUMB_MIN_DELTA_KM) {
            rideDistanceKm += moved;
        }
        try {
            JSONObject crumb = new JSONObject();
            // Prefers the fix's own timestamp and falls back to the callback time when the
            // provider reports none.
            crumb.put("t", location.getTime() > 0 ? location.getTime() : now);
            crumb.put("lat", round6(lat));
            crumb.put("lng", round6(lng));
            // The provider speed is in m/s and is stored as whole km/h. For example, 13.9 m/s
            // times 3.6 rounds to 50. A fix without speed is stored as 0.
            crumb.put("spd", location.hasSpeed() ? Math.round(location.getSpeed() * 3.6f) : 0);
            rideBreadcrumbs.add(crumb);
            lastBreadcrumbLat = lat;
            lastBreadcrumbLng = lng;
            lastBreadcrumbAt = now;
        } catch (JSONException e) {
            Log.w(TAG, "Failed to encode breadcrumb: " + e.getMessage());
        }
    }

    private static double round6(double v) {
        // Six decimals of a degree is about 0.11 m at the equator. For example, 45.8150127 becomes
        // 45.815013.
        return Math.round(v * 1_000_000d) / 1_000_000d;
    }

    private static double round1(double v) {
        // Used for heading and speed, e.g. 87.46 becomes 87.5.
        return Math.round(v * 10d) / 10d;
    }

    /** Great-circle distance in km (Earth diameter 12742 km). */
    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double halfLat = dLat / 2.0;
        double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double halfLng = dLng / 2.0;
        double a = sinLat + cosProduct * Math.sin(halfLng) * Math.sin(halfLng);
        // atan2(sqrt a, sqrt(1-a)) equals asin(sqrt a), and 12742 is twice the 6371 km mean
        // radius, which folds in the usual factor 2. For example, 0.0001° of latitude gives about
        // 0.0111 km.
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 12742.0;
    }

    private boolean isEffectivelyStationary(Location location) {
        // Before any upload there is nothing to compare with, so the first fix is always treated
        // as moving and uses the 5 s gate.
        if (!hasUploadedFix) return false;
        // A reported speed of at least 1.4 m/s (≈ 5 km/h) means moving;
        // otherwise fall back to the distance from the last uploaded fix.
        if (location.hasSpeed() && location.getSpeed() >= MOVING_SPEED_MPS) return false;
        // The distance is measured from the last uploaded fix, not the previous fix. Slow drift
        // therefore builds up until it passes 25 m, and that fix counts as moving.
        return haversineKm(
            lastUploadedLat,
            lastUploadedLng,
            location.getLatitude(),
            location.getLongitude()
        ) < MOVING_DISTANCE_KM;
    }

    /**
     * Returns the HTTP response code (e.g. 200, 404, 500), or -1 on
     * transport-level failure (IOException, timeout, DNS).
     */
    private int postJson(String url, String json, boolean preferMerge) {
        Request.Builder rb = new Request.Builder()
            .url(url)
            .post(RequestBody.create(json, JSON_MEDIA))
            .header("apikey", anonKey)
            .header("Authorization", "Bearer " + accessToken);
        // The upsert uses merge-duplicates together with on_conflict in the URL, and
        // return=minimal keeps the response body empty.
        if (preferMerge) {
            rb.header("Prefer", "resolution=merge-duplicates,return=minimal");
        }
        // The response is closed by try-with-resources even when reading the body throws.
        try (Response resp = HTTP.newCall(rb.build()).execute()) {
            // Drain body so the connection returns to the pool.
            if (resp.body() != null) resp.body().bytes();
            return resp.code();
        } catch (Exception e) {
            Log.w(TAG, "POST " + url + " failed: " + e.getMessage());
            // -1 is never an HTTP code, so noteAuthResult treats it as neither a 401 nor a
            // success.
            return -1;
        }
    }

    /** Tracks a continuous window of HTTP 401s. Once it reaches
     *  AUTH_FAILURE_STOP_MS the service stops itself. Any other positive
     *  HTTP code resets the window. */
    private void noteAuthResult(int httpCode) {
        // The window is measured from the first 401 and is not extended by later ones. For
        // example, a first 401 at t=0 and another at t=15 min trigger the stop on that second
        // call.
        if (httpCode == 401) {
            long now = System.currentTimeMillis();
            // The first 401 only opens the window. Stopping needs at least one more 401 once the
            // time limit is reached.
            if (firstAuthFailureAt == 0L) {
                firstAuthFailureAt = now;
                return;
            }
            long elapsed = now - firstAuthFailureAt;
            // selfStopping makes the shutdown post at most once until the next START clears the
            // flag.
            if (elapsed >= AUTH_FAILURE_STOP_MS && !selfStopping) {
                selfStopping = true;
                Log.w(TAG, "JWT dead for " + (elapsed / 60_000) + " min with no refresh from JS — self-stopping (swiped-away zombie)");
                // Run the shutdown on the worker thread rather than the HTTP thread.
                if (workerHandler != null) {
                    // The shutdown steps run on the worker thread, where the GPS callbacks and
                    // timers that stopUploading removes are handled. Without a worker handler the
                    // window stays open and nothing stops.
                    workerHandler.post(() -> {
                        clearPersistedState();
                        stopUploading();
                        stopForeground(true);
                        stopSelf();
                    });
                }
            }
        } else if (httpCode > 0) {
            // Any real (non-transport) response other than 401 ends the window.
            firstAuthFailureAt = 0L;
        }
    }

    /**
     * Called on the HTTP executor. Config is checked again because it may have changed since the
     * fix was queued.
     */
    private void postUpsert(double lat, double lng, @Nullable Float bearing, @Nullable Float speed) {
        if (!hasConfig()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("driver_id", driverId);
            body.put("lat", round6(lat));
            body.put("lng", round6(lng));
            if (bearing != null) body.put("heading", round1(bearing));
            if (speed != null) body.put("speed", round1(speed));
            // on_conflict=driver_id + merge-duplicates makes this an upsert:
            // insert when the driver has no row yet, update otherwise.
            String url = supabaseUrl + "/rest/v1/driver_locations?on_conflict=driver_id";
            int httpCode = postJson(url, body.toString(), /* preferMerge */ true);
            noteAuthResult(httpCode);
            if (httpCode >= 400) {
                Log.w(TAG, "driver_locations upsert HTTP " + httpCode);
            }
        } catch (JSONException e) {
            Log.w(TAG, "driver_locations upsert encode failed: " + e.getMessage());
        }
    }

    /** Uploads breadcrumbs not yet sent for the current ride via the
     *  append_ride_breadcrumbs RPC. If that RPC returns 404, switches to
     *  upserting the full buffer into public.ride_route_buffer. */
    private void postRideBufferUpload() {
        // Returns early once the ride is cleared. This is why stopRideMode must call this before
        // nulling currentRideId.
        if (!hasConfig() || currentRideId == null) return;
        final String rideId = currentRideId;
        final List<JSONObject> snapshot;
        synchronized (rideBreadcrumbs) {
            // The copy is taken under the synchronized list's own lock, so an add() from the GPS
            // thread cannot interleave with the copy. The upload then works on this private copy.
            snapshot = new ArrayList<>(rideBreadcrumbs);
        }
        // Nothing has been recorded yet, so no request is made.
        if (snapshot.isEmpty()) return;
        final int snapshotCount = snapshot.size();
        // Clamped so the index never passes the snapshot size. If the counter were somehow ahead
        // of the buffer, the tail would be empty rather than the loop running out of range.
        final int startIndex = Math.min(lastUploadedBreadcrumbCount, snapshotCount);
        httpExecutor.execute(() -> {
            try {
                int httpCode;
                if (!appendRpcUnavailable) {
                    JSONArray tail = new JSONArray();
                    for (int i = startIndex; i < snapshotCount; i++) tail.put(snapshot.get(i));
                    JSONObject rpcBody = new JSONObject();
                    rpcBody.put("p_ride_id", rideId);
                    // The server receives the index of the first crumb in p_crumbs, so a batch
                    // that is re-sent after a lost response lands at the same position. For
                    // example, with 12 crumbs already uploaded and 20 in the snapshot, this sends
                    // indices 12 to 19 (8 crumbs) with p_start_index 12.
                    rpcBody.put("p_start_index", startIndex);
                    rpcBody.put("p_crumbs", tail);
                    httpCode = postJson(
                        supabaseUrl + "/rest/v1/rpc/append_ride_breadcrumbs",
                        rpcBody.toString(),
                        /* preferMerge */ false
                    );
                    // A 404 sets the flag and then falls through to the full-snapshot branch
                    // below, so this tick's crumbs are still sent. The flag is never cleared, so
                    // every later ride in this service instance uses the fallback.
                    if (httpCode == 404) {
                        Log.w(TAG, "append_ride_breadcrumbs missing — falling back to full-snapshot upserts");
                        appendRpcUnavailable = true;
                    }
                } else {
                    // Placeholder only. In this branch appendRpcUnavailable is already true, so
                    // the upsert below always replaces the value.
                    httpCode = -1;
                }
                // The fallback sends the whole snapshot on every tick, not just the tail. The
                // ride_id upsert overwrites the row with the full route each time.
                if (appendRpcUnavailable) {
                    JSONArray arr = new JSONArray();
                    for (JSONObject o : snapshot) arr.put(o);
                    JSONObject body = new JSONObject();
                    body.put("ride_id", rideId);
                    body.put("breadcrumbs", arr);
                    httpCode = postJson(
                        supabaseUrl + "/rest/v1/ride_route_buffer?on_conflict=ride_id",
                        body.toString(),
                        /* preferMerge */ true
                    );
                }
                noteAuthResult(httpCode);
                // Only mark success if we're still on the same ride.
                if (httpCode >= 200 && httpCode < 300 && currentRideId != null && rideId.equals(currentRideId)) {
                    // The counter moves only on a 2xx for the ride the snapshot came from. If
                    // STOP_RIDE or a new START_RIDE happened while the request was in flight, the
                    // counter is left alone; startRideMode has already reset it to 0.
                    lastRideBufferUploadAt = System.currentTimeMillis();
                    lastUploadedBreadcrumbCount = snapshotCount;
                    prefs().edit().putString(KEY_RIDE_CRUMBS, new JSONArray(snapshot).toString()).apply();
                } else if (httpCode >= 400) {
                    Log.w(TAG, "ride_route_buffer upload HTTP " + httpCode);
                }
            } catch (JSONException e) {
                Log.w(TAG, "ride_route_buffer encode failed: " + e.getMessage());
            }
        });
    }

    /** Returns a copy of the service's in-memory breadcrumbs for the given
     *  ride, or an empty list if the service isn't running or is recording
     *  a different ride. */
    public static List<JSONObject> getBreadcrumbsSnapshot(String rideId) {
        LocationUploadService svc = INSTANCE;
        if (svc == null || rideId == null) return Collections.emptyList();
        // Only hand the buffer out if it's for the requested ride.
        if (svc.currentRideId != null && !rideId.equals(svc.currentRideId)) {
            return Collections.emptyList();
        }
        // After STOP_RIDE currentRideId is null, so the last ride's buffer is returned for
        // whatever id is asked until a new ride clears it.
        synchronized (svc.rideBreadcrumbs) {
            return new ArrayList<>(svc.rideBreadcrumbs);
        }
    }

    public static double getDistanceKmSnapshot(String rideId) {
        LocationUploadService svc = INSTANCE;
        if (svc == null || rideId == null) return 0;
        if (svc.currentRideId != null && !rideId.equals(svc.currentRideId)) return 0;
        // Same rule as the breadcrumb snapshot: after STOP_RIDE the last ride's distance is still
        // returned for any id.
        return svc.rideDistanceKm;
    }

    // ── Public start/stop helpers ─────────────────────────────────────────

    public static void startService(Context ctx, String url, String anon, String token,
                                   String driverId, String webVersion) {
        Intent i = new Intent(ctx, LocationUploadService.class);
        i.setAction(ACTION_START);
        i.putExtra(EXTRA_SUPABASE_URL, url);
        i.putExtra(EXTRA_ANON_KEY, anon);
        i.putExtra(EXTRA_ACCESS_TOKEN, token);
        i.putExtra(EXTRA_DRIVER_ID, driverId);
        i.putExtra(EXTRA_WEB_VERSION, webVersion);
        // START goes through startForegroundService, and the START branch of onStartCommand calls
        // startForeground. The other helpers use plain startService.
        ContextCompat.startForegroundService(ctx, i);
    }

    public static void stopService(Context ctx) {
        Intent i = new Intent(ctx, LocationUploadService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    public static void startRide(Context ctx, String rideId) {
        Intent i = new Intent(ctx, LocationUploadService.class);
        i.setAction(ACTION_START_RIDE);
        i.putExtra(EXTRA_RIDE_ID, rideId);
        ctx.startService(i);
    }

    public static void stopRide(Context ctx) {
        Intent i = new Intent(ctx, LocationUploadService.class);
        i.setAction(ACTION_STOP_RIDE);
        ctx.startService(i);
    }

    // ── LocationListener callbacks ────────────────────────────────────────
    // Required by the interface but unused — we only care about new fixes.
    @Override public void onProviderDisabled(@NonNull String provider) {}
    @Override public void onProviderEnabled(@NonNull String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
