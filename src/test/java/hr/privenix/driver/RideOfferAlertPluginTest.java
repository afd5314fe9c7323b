/*
 * Tests the ride-offer plugin's two sound paths. start posts notification 4201 on channel
 * ride-offer-fsi, with a full-screen intent carrying the offer and ride ids, and loops a ringer
 * until stop cancels both. playOnce posts on ride-events under the given id and plays a
 * non-looping chime. Both tests read the plugin's private MediaPlayer fields by reflection to
 * check that a new start or playOnce ends the previous player instead of overlapping it.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class RideOfferAlertPluginTest extends BridgeTest {

    private NotificationManager notifications;

    @Before
    public void describeTheSounds() {
        // The host's media player is told what each raw sound holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private MediaPlayer player(String name) throws Exception {
        // The name must match the private field exactly, or getDeclaredField throws
        // NoSuchFieldException and the test fails.
        Field f = RideOfferAlertPlugin.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads the field on the live plugin instance behind the bridge, not on a new one.
        return (MediaPlayer) f.get(activity.getBridge().getPlugin("RideOfferAlert").getInstance());
    }

    private boolean playing() {
        return call("RideOfferAlert", "isPlaying", "{}").getJSObject("data").getBool("playing");
    }

    @Test
    public void ringsForAnOfferUntilStopped() throws Exception {
        assertTrue(call("RideOfferAlert", "start", "{offerId:'o-1',rideId:'r-1',title:'Nova vožnja'}").getBool("success"));
        Notification offer = shadowOf(notifications).getNotification(4201);
        assertEquals("ride-offer-fsi", offer.getChannelId());
        // The saved intent is what the full-screen notification would open; it must carry both ids
        // from start's options.
        Intent open = shadowOf(offer.fullScreenIntent).getSavedIntent();
        assertEquals("o-1", open.getStringExtra("offerId"));
        assertEquals("r-1", open.getStringExtra("rideId"));
        assertTrue(playing());
        assertTrue(player("ringerPlayer").isLooping());

        // A second offer replaces the ringer instead of starting a second loop.
        MediaPlayer first = player("ringerPlayer");
        call("RideOfferAlert", "start", "{offerId:'o-2',rideId:'r-2'}");
        assertNotSame(first, player("ringerPlayer"));
        // State.END means the replaced player was released, not merely stopped.
        assertEquals(State.END, shadowOf(first).getState());

        assertTrue(call("RideOfferAlert", "stop", "{}").getBool("success"));
        // stop both cancels the notification and ends playback.
        assertNull(shadowOf(notifications).getNotification(4201));
        assertFalse(playing());
    }

    @Test
    public void chimesOnceForARideChange() throws Exception {
        assertTrue(call("RideOfferAlert", "playOnce", "{assetId:'ride_edited_chime',notificationId:77,title:'Izmjena'}")
            .getBool("success"));
        // The notificationId from the options becomes the notification's id.
        assertEquals("ride-events", shadowOf(notifications).getNotification(77).getChannelId());
        MediaPlayer chime = player("chimePlayer");
        assertTrue(chime.isPlaying());
        assertFalse(chime.isLooping());

        // The next chime cuts the previous one off.
        call("RideOfferAlert", "playOnce", "{assetId:'ride_removed_chime'}");
        assertEquals(State.END, shadowOf(chime).getState());
        assertTrue(player("chimePlayer").isPlaying());

        // Both a missing assetId and one naming no known sound are rejected with success false.
        assertFalse(call("RideOfferAlert", "playOnce", "{}").getBool("success"));
        assertFalse(call("RideOfferAlert", "playOnce", "{assetId:'no_such_sound'}").getBool("success"));
    }
}
