/*
 * Drives the player notification and headset broadcasts the way the system would, after each test
 * starts the first sample from the start page header. The notification is read back by
 * Constant.NotificationId, and its views are inflated so that clicks send the app's own pending
 * intents. The tests check that the buttons play, pause, skip, open Main and close. They also
 * check that skips stop at the ends, that buttons left over from an ended process change nothing,
 * and that only a pressed headset hook pauses.
 */
package evvito.adoniashop.ch.evvito;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import evvito.adoniashop.ch.evvito.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdoniaMediaBroadcastReceiverTest extends ShopTestBase {


    /**
     * Null once the notification is cancelled, which the close-button check relies on.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(Constant.NotificationId);
    }

    /** Taps a button of the shown notification, as the user does in the shade. */
    private void tapNotification(int id) throws Exception {
        // Inflating the notification's RemoteViews gives real views, so a click sends whatever
        // pending intent the app attached to that id.
        View shown = notification().contentView.apply(phone.app, new FrameLayout(phone.app));
        shown.findViewById(id).performClick();
        phone.idle(50);
    }

    /** Sends a media button event, as the system does for a headset, and waits out the press timer. */
    private void mediaButton(int action, int keyCode) throws Exception {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // The first idle lets the broadcast be delivered and handled; the longer one follows it.
        phone.idle(50);
        phone.idle(400);
    }

    @Test
    public void notificationButtonsControlThePlayer() throws Exception {
        tap(R.id.main_startup_header_play_button);
        waitForSample(0);
        tapNotification(R.id.player_play_button);
        // Both the activity's flag and the real player must follow the pause, not just one of
        // them.
        assertFalse(main().isPlaying);
        assertFalse(Global.sharedInstance().mediaPlayer.isPlaying());
        tapNotification(R.id.player_play_button);
        assertTrue(Global.sharedInstance().mediaPlayer.isPlaying());

        tapNotification(R.id.player_next_button);
        waitForSample(1);
        tapNotification(R.id.player_prev_button);
        waitForSample(0);

        tapNotification(R.id.main_player);
        Intent opened = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        // Both flags must be set so the running Main is brought forward instead of a new one
        // stacking up; masking ignores any other flags on the intent.
        int toFront = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(toFront, opened.getFlags() & toFront);

        tapNotification(R.id.player_close_button);
        assertNull(notification());
        // Closing only removes the notification; playback goes on.
        assertTrue(Global.sharedInstance().mediaPlayer.isPlaying());
    }

    @Test
    public void notificationButtonsLeftFromAnEndedProcessDoNothing() throws Exception {
        tap(R.id.main_startup_header_play_button);
        waitForSample(0);
        // A new process has no Main yet while the notification is still shown.
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        tapNotification(R.id.player_play_button);
        tapNotification(R.id.player_next_button);
        tapNotification(R.id.player_prev_button);
        assertNull(Global.sharedInstance().mainActivityInstance);
    }

    @Test
    public void skipsOnlyWhereThePlayersButtonsAllow() throws Exception {
        tap(R.id.main_startup_header_play_button);
        waitForSample(0);
        MediaPlayer first = Global.sharedInstance().mediaPlayer;
        // On the first sample, previous keeps the very same player object and track 0, so nothing
        // restarts.
        tapNotification(R.id.player_prev_button);
        assertSame(first, Global.sharedInstance().mediaPlayer);
        assertEquals(0, Global.sharedInstance().getCurrentProductTrackNumber());

        tapNotification(R.id.player_next_button);
        waitForSample(1);
        MediaPlayer last = Global.sharedInstance().mediaPlayer;
        // At track 1, the last sample here, next likewise keeps the player and the track.
        tapNotification(R.id.player_next_button);
        assertSame(last, Global.sharedInstance().mediaPlayer);
        assertEquals(1, Global.sharedInstance().getCurrentProductTrackNumber());
    }

    @Test
    public void countsOnlyHeadsetHookPresses() throws Exception {
        tap(R.id.main_startup_header_play_button);
        waitForSample(0);
        // Neither a hook release nor a next-track key counts, so playback keeps going.
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(main().isPlaying);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // A single hook press pauses; the wait allows for the pause landing after the press timer.
        waitFor("the pause", () -> !main().isPlaying && !Global.sharedInstance().mediaPlayer.isPlaying());
    }
}
