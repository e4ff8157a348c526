/*
 * Plays the samples of a product the user does not own through the player bar and checks its
 * buttons, icons and clock. Each test reaches a product page from the start page, starts the
 * samples and then waits on the title playing. skip moves ahead within a sample, while clockStands
 * and seconds read the paused time. The last test also hides and shows the bar, opens products
 * from it and restarts the process, checking that the stored sample and position come back.
 */
package evvito.adoniashop.ch.evvito.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player with the samples of products the user does not own; the top product's are 13 s and 17 s long. */
public class MainPlayerTest extends ShopTestBase {

    @Test
    public void playsTheSamplesOneAfterAnotherAndStopsAtTheEnd() throws Exception {
        tap(R.id.main_starup_header_top_container);
        waitForText("Hörprobe 1");
        tap(R.id.product_play_button);
        waitForPlaying("Hörprobe 1");
        // Skipping most of the 13 s first sample lets it run out, so the second follows on its
        // own.
        skip(12000);
        waitForPlaying("Hörprobe 2");
        skip(16000);
        // At the end of the last sample, play shows its play icon again and stays usable.
        waitFor("the end", () -> icon(R.id.player_play_button) == R.drawable.player_play_icon && view(R.id.player_play_button).isEnabled());
        clockStands();
        // The player stays on the last sample, index 1, and play starts that one again rather than
        // the first.
        assertEquals(1, Global.sharedInstance().getCurrentProductTrackNumber());
        tap(R.id.player_play_button);
        waitForPlaying("Hörprobe 2");
    }

    @Test
    public void pausesResumesAndSkipsWithinTheSamples() throws Exception {
        tap(R.id.main_starup_header_top_container);
        waitForText("Hörprobe 1");
        tap(R.id.product_play_button);
        waitForPlaying("Hörprobe 1");
        // No sample comes before the first, so back is off.
        assertFalse(view(R.id.player_prev_button).isEnabled());
        tap(R.id.player_play_button);
        String paused = clockStands();
        assertEquals(R.drawable.player_play_icon, icon(R.id.player_play_button));
        tap(R.id.player_play_button);
        // The seconds at which it plays equal the paused time, so play resumes where it paused.
        assertEquals(seconds(paused), waitForPlaying("Hörprobe 1"));
        tap(R.id.player_next_button);
        waitForPlaying("Hörprobe 2");
        // Next is off on the last sample.
        assertFalse(view(R.id.player_next_button).isEnabled());
        tap(R.id.player_prev_button);
        waitForPlaying("Hörprobe 1");
        // Three presses of the headset key go back from the first sample: nothing to go back to.
        pressHeadset(3);
        waitFor("the stop", () -> icon(R.id.player_play_button) == R.drawable.player_play_icon && view(R.id.player_play_button).isEnabled());
        // It stops on the first sample, index 0, and tapping that sample's row plays it again.
        assertEquals(0, Global.sharedInstance().getCurrentProductTrackNumber());
        tapText("Hörprobe 1");
        waitForPlaying("Hörprobe 1");
    }

    @Test
    public void hidesShowsAndRestoresThePlayerAndOpensItsProducts() throws Exception {
        ((RecyclerView) view(R.id.main_startup_recycler_view)).scrollToPosition(3);
        // The list is scrolled to position 3 first so this product's row is there to tap.
        tapText("Die Walddetektive 1: Das verschwundene Fahrrad");
        waitForText("Hörprobe 1");
        tap(R.id.product_play_button);
        waitForPlaying("Hörprobe 1");
        View player = view(R.id.main_player);
        // Dragging the bar down from y 120 to 320 hides it completely.
        drag(player, 360, 120, 320);
        assertEquals(View.GONE, player.getVisibility());
        tap(R.id.player_player_show_button);
        assertTrue(player.isShown());
        // The cover of the next product opens that product's page; the bar's album image leads
        // back to the one playing.
        tap(R.id.main_next_product_cover_container);
        waitFor("the next product's page", () -> "Die Walddetektive 2: Spuren im Schnee".equals(text(R.id.product_title_textview)));
        tap(R.id.player_album_imageview);
        waitFor("the playing product's page", () -> "Die Walddetektive 1: Das verschwundene Fahrrad".equals(text(R.id.product_title_textview)));
        // A swipe up from the bottom while it plays leaves it playing, so play pauses it.
        flingUpFromTheBottom();
        tap(R.id.player_play_button);
        String time = clockStands();
        // After the restart the bar stays hidden until the fling up brings it back at the stored
        // position, and play resumes from that second.
        restart();
        assertFalse(view(R.id.main_player).isShown());
        flingUpFromTheBottom();
        waitFor("the stored position", () -> time.equals(text(R.id.player_runnting_time)) && view(R.id.main_player).isShown());
        tap(R.id.player_play_button);
        assertEquals(seconds(time), waitForPlaying("Hörprobe 1"));
    }
}
