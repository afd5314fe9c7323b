/*
 * Drives the alert sound and notifications for a driver app through a Capacitor plugin. start()
 * sets up a high-importance silent channel, posts a full-screen notification under a fixed id and
 * then starts a looping MediaPlayer; stop() and the destroy hook cancel that notification and
 * release the ringer. playOnce() uses a second, default-importance channel, can post a
 * notification under an id the caller chooses, and plays a raw resource once on its own player,
 * which releases itself when it finishes. The public methods are synchronized on the plugin, and
 * the completion listener takes the same lock, so both player fields change under one monitor.
 */
package hr.privenix.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Rings in a loop, vibrates and posts a full-screen intent notification
 * when a new ride offer arrives, until stop() is called. Also plays
 * one-shot chimes with optional notifications for ride changes.
 */
@CapacitorPlugin(name = "RideOfferAlert")
public class RideOfferAlertPlugin extends Plugin {

    /**
     * Android fixes a channel's importance, vibration and sound once the channel is created, and
     * after that the user's settings win. Edits to the channel setup below therefore reach only
     * devices where this channel id does not exist yet.
     */
    private static final String CHANNEL_ID = "ride-offer-fsi";
    private static final String CHANNEL_NAME = "Ponude vožnji";
    private static final String CHANNEL_DESC = "Upozorenja kad dispečer ponudi novu vožnju";
    /**
     * Fixed id for the offer notification. A second start() replaces the offer on screen instead
     * of adding another, and cancelNotification() can remove it without tracking any state.
     */
    private static final int NOTIFICATION_ID = 4201;

    // Separate channel for one-shot ride change events, at default importance.
    private static final String EVENT_CHANNEL_ID = "ride-events";
    private static final String EVENT_CHANNEL_NAME = "Promjene vožnji";
    private static final String EVENT_CHANNEL_DESC = "Obavijesti kad se vožnja u vašem redu otkaže, preraspodijeli ili izmijeni";

    /**
     * Looping ringer, non-null from startRinger() until stopRingerInternal() clears it;
     * isPlaying() reads only this field.
     */
    private MediaPlayer ringerPlayer;
    /**
     * One-shot chime player, kept apart from the ringer so a chime never cuts off a ringing offer;
     * it is cleared by stopChimeInternal() or by its own completion listener.
     */
    private MediaPlayer chimePlayer;
    /**
     * Per-instance flags that skip channel setup after the first success. They stay false when the
     * NotificationManager is unavailable, so the next call tries again.
     */
    private boolean channelEnsured;
    private boolean eventChannelEnsured;

    @PluginMethod
    public synchronized void start(PluginCall call) {
        // Missing options fall back to these defaults; offerId and rideId are used only as extras
        // on the launch intent.
        String title = call.getString("title", "Nova vožnja");
        String body = call.getString("body", "");
        String offerId = call.getString("offerId", "");
        String rideId = call.getString("rideId", "");

        Context ctx = getContext();
        ensureChannel(ctx);
        // Post the full-screen notification first, then start the ringer.
        try {
            postNotification(ctx, title, body, offerId, rideId);
        } catch (Exception postNotifErr) {
            Log.w("RideOfferAlert", "postNotification failed", postNotifErr);
            // Keep going: a notification failure doesn't block the ringer.
        }
        // If the ringer fails the call is rejected, but the notification already posted stays up
        // until stop() cancels it.
        try {
            startRinger(ctx);
            call.resolve();
        } catch (Exception err) {
            // startRinger() may have assigned ringerPlayer before start() threw, so the player is
            // released here instead of being left half-started.
            stopRingerInternal();
            call.reject("Failed to start ringer: " + err.getMessage());
        }
    }

    @PluginMethod
    public synchronized void stop(PluginCall call) {
        // Resolves even when nothing was ringing, because stopAll() tolerates a null player and a
        // notification that is not shown.
        stopAll();
        call.resolve();
    }

    /**
     * One-shot event ring for ride state changes. If a notificationId is
     * given, posts a default-priority notification on the ride-events
     * channel, then plays the named asset from `res/raw/` once. Each call
     * interrupts any previous chime.
     */
    @PluginMethod
    public synchronized void playOnce(PluginCall call) {
        String assetId = call.getString("assetId", "");
        String title = call.getString("title", "");
        String body = call.getString("body", "");
        Integer notifIdOpt = call.getInt("notificationId");
        if (assetId == null || assetId.isEmpty()) {
            call.reject("assetId is required");
            return;
        }
        Context ctx = getContext();
        ensureEventChannel(ctx);
        // The notification is posted only when the caller passes an id; without one, only the
        // sound plays. A failed post is logged and the chime still plays.
        if (notifIdOpt != null) {
            try {
                postEventNotification(ctx, title, body, notifIdOpt.intValue());
            } catch (Exception notifErr) {
                Log.w("RideOfferAlert", "postEventNotification failed", notifErr);
            }
        }
        try {
            // A missing or unplayable asset rejects the call, and any event notification posted
            // above is left in place.
            playChimeOnce(ctx, assetId);
            call.resolve();
        } catch (Exception err) {
            call.reject("Failed to play chime: " + err.getMessage());
        }
    }

    /**
     * Returns whether the continuous ringer is currently playing.
     */
    @PluginMethod
    public synchronized void isPlaying(PluginCall call) {
        JSObject ret = new JSObject();
        // Only the looping ringer is reported; a chime that is still playing does not count.
        boolean playing = ringerPlayer != null;
        if (playing) {
            try {
                playing = ringerPlayer.isPlaying();
            } catch (IllegalStateException ignored) {
                // player is in an invalid state; treat as not playing
                playing = false;
            }
        }
        ret.put("playing", playing);
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the ringer and cancels the offer notification. A chime still playing is left to
        // its completion listener, and event notifications stay posted.
        stopAll();
        super.handleOnDestroy();
    }

    private void ensureChannel(Context ctx) {
        if (channelEnsured) return;
        // Channels exist only from API 26. Older releases take importance from the builder's
        // priority, so the flag is set with nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            channelEnsured = true;
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(CHANNEL_DESC);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        // The first value is the delay: no wait, then three 300 ms pulses separated by 200 ms
        // pauses, 1300 ms in all.
        channel.setVibrationPattern(new long[]{ 0, 300, 200, 300, 200, 300 });
        // Force silent on the channel; we drive the sound from MediaPlayer.
        channel.setSound(null, null);
        channel.enableLights(true);
        nm.createNotificationChannel(channel);
        channelEnsured = true;
    }

    private void ensureEventChannel(Context ctx) {
        if (eventChannelEnsured) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            eventChannelEnsured = true;
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(
            EVENT_CHANNEL_ID,
            EVENT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(EVENT_CHANNEL_DESC);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        // A single 200 ms pulse straight away, lighter than the offer pattern.
        channel.setVibrationPattern(new long[]{ 0, 200 });
        channel.setSound(null, null); // same rationale as the offer channel
        channel.enableLights(false);
        nm.createNotificationChannel(channel);
        eventChannelEnsured = true;
    }

    private void postNotification(Context ctx, String title, String body, String offerId, String rideId) {
        // Tapping the notification opens the app with the offer and ride ids.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Falls back to MainActivity when the package manager returns no launcher intent.
        if (launch == null) launch = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP hands the extras to a running instance of the
        // activity instead of stacking a new one on top.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra("offerId", offerId);
        launch.putExtra("rideId", rideId);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each offer rewrite the extras of one
        // shared PendingIntent, so a tap always carries the newest offerId and rideId. A
        // mutability flag is required for PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getActivity(
            ctx,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The full-screen intent reuses the tap PendingIntent, so both routes open the app with
        // the same extras. Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void cancelNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Errors are swallowed so that stop() and the destroy hook always go on to release the
            // ringer.
            try { nm.cancel(NOTIFICATION_ID); } catch (Exception ignored) {}
        }
    }

    /**
     * Unlike the offer notification, this one puts no extras on its launch intent.
     */
    private void postEventNotification(Context ctx, String title, String body, int notificationId) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) launch = new Intent(ctx, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id also serves as the request code, so events with different ids keep
        // separate PendingIntents instead of sharing one that FLAG_UPDATE_CURRENT would overwrite.
        // Reusing an id replaces the earlier event notification.
        PendingIntent pi = PendingIntent.getActivity(
            ctx,
            notificationId,
            launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, EVENT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(pi);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notificationId, builder.build());
        }
    }

    private void startRinger(Context ctx) throws Exception {
        // Releasing any current ringer first means a repeated start() restarts the loop instead of
        // leaving the old player running alongside the new one.
        stopRingerInternal();
        // getIdentifier returns 0 when no raw resource has that name. That result is turned into
        // an exception, so start() rejects.
        int resId = ctx.getResources().getIdentifier("ride_offer_loop", "raw", ctx.getPackageName());
        if (resId == 0) throw new IllegalStateException("res/raw/ride_offer_loop missing");
        ringerPlayer = buildPlayer(ctx, resId, true);
        ringerPlayer.start();
    }

    private void stopRingerInternal() {
        if (ringerPlayer != null) {
            // The field is cleared before stop and release, so a throw below cannot leave it
            // pointing at a released player, and a second call finds nothing to do.
            MediaPlayer player = ringerPlayer;
            ringerPlayer = null;
            try {
                // isPlaying() throws IllegalStateException on a player in the error state; release
                // still runs below in that case.
                if (player.isPlaying()) player.stop();
            } catch (IllegalStateException ignored) {}
            try {
                player.release();
            } catch (Exception ignored) {}
        }
    }

    private void playChimeOnce(Context ctx, String assetId) throws Exception {
        stopChimeInternal();
        // assetId is a raw resource name, without a file extension, looked up at runtime. An
        // unknown name gives 0 and makes playOnce reject.
        int resId = ctx.getResources().getIdentifier(assetId, "raw", ctx.getPackageName());
        if (resId == 0) throw new IllegalStateException("res/raw/" + assetId + " missing");
        chimePlayer = buildPlayer(ctx, resId, false);
        // Release the one-shot player when the asset finishes playing.
        chimePlayer.setOnCompletionListener(mp -> {
            // The listener runs later, outside the plugin's synchronized methods, so it takes the
            // same lock. The identity check stops it from clearing a newer chime that was started
            // in the meantime.
            synchronized (RideOfferAlertPlugin.this) {
                if (chimePlayer == mp) chimePlayer = null;
            }
            // The player is released outside the lock and in every case, since it has finished
            // playing either way.
            try { mp.release(); } catch (Exception ignored) {}
        });
        chimePlayer.start();
    }

    private void stopChimeInternal() {
        if (chimePlayer != null) {
            MediaPlayer player = chimePlayer;
            chimePlayer = null;
            try {
                if (player.isPlaying()) player.stop();
            } catch (IllegalStateException ignored) {}
            try {
                player.release();
            } catch (Exception ignored) {}
        }
    }

    private MediaPlayer buildPlayer(Context ctx, int resId, boolean loop) throws Exception {
        AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resId);
        if (afd == null) throw new IllegalStateException("could not open raw resource " + resId);
        MediaPlayer player = new MediaPlayer();
        // Play as a ringtone-type sonification.
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Ringtone usage makes the system treat both the ringer and chimes as ringtone audio
        // rather than media playback.
        player.setAudioAttributes(attrs);
        try {
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource succeeds, so it stays open
                // on neither path.
                try { afd.close(); } catch (Exception ignored) {}
            }
            // Only the ringer passes true here, so a chime ends and fires its completion listener.
            player.setLooping(loop);
            player.setVolume(1.0f, 1.0f);
            // prepare() is synchronous, so the returned player is ready for start().
            player.prepare();
        } catch (Exception e) {
            // No field holds a player that failed to become ready, so it is released here.
            player.release();
            throw e;
        }
        return player;
    }

    private void stopAll() {
        Context ctx = getContext();
        cancelNotification(ctx);
        stopRingerInternal();
    }
}
