package evvito.adoniashop.ch.evvito.activities;

import android.os.Looper;
import android.os.SystemClock;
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

/** The full tracks of HS-002, the one product of the series HS-001..HS-003 that the client owns. */
public class MainTracksTest extends ShopTestBase {

    @Test
    public void playsTheFullTracksOfAnOwnedProduct() throws Exception {
        openOwnedProduct();
        tap(R.id.product_kaufen_button);
        waitForPlaying("Kapitel 1: Neuschnee");
        assertEquals("Eva Graf", text(R.id.player_author_textview));
        tapText("Kapitel 2: Die Hütte");
        waitForPlaying("Kapitel 2: Die Hütte");
    }

    @Test
    public void rollsOverIntoTheSeriesNeighboursWhichAreNotOwned() throws Exception {
        openOwnedProduct();
        tapText("Kapitel 3: Auflösung");
        waitForPlaying("Kapitel 3: Auflösung");
        waitFor("next enabled by the next product's tracks", () -> view(R.id.player_next_button).isEnabled());
        // At its end the next product's first item plays: a sample, as HS-003 is not owned.
        skip(40000);
        waitForPlaying("Hörprobe 1");
        assertEquals("HS-003", Global.sharedInstance().getCurrentProduct().number);
        assertFalse(view(R.id.player_prev_button).isEnabled());
        tapText("Kapitel 1: Neuschnee");
        waitForPlaying("Kapitel 1: Neuschnee");
        waitFor("previous enabled by the previous product's tracks", () -> view(R.id.player_prev_button).isEnabled());
        // Back from the first track plays the last sample of HS-001, which is not owned.
        tap(R.id.player_prev_button);
        waitForPlaying("Hörprobe 2");
        assertEquals("HS-001", Global.sharedInstance().getCurrentProduct().number);
        assertTrue(view(R.id.main_player).isShown());
        // A new process restores the player on that sample, 18 s long, by the fling up from the bottom.
        tap(R.id.player_play_button);
        String time = clockStands();
        restart();
        flingUpFromTheBottom();
        waitFor("the stored sample", () -> time.equals(text(R.id.player_runnting_time)) && view(R.id.main_player).isShown()
                && String.format("- 0:%02d", 18 - seconds(time)).equals(text(R.id.player_remaining_time)));
    }

    @Test
    public void seeksWithinTheTrack() throws Exception {
        openOwnedProduct();
        tap(R.id.product_kaufen_button);
        waitForPlaying("Kapitel 1: Neuschnee");
        // The line is 340 dp (680 px) wide: a touch at 340 px is the middle of the 50 s track.
        drag(340, 20);
        assertEquals("0:25", text(R.id.player_runnting_time));
        assertEquals("- 0:25", text(R.id.player_remaining_time));
        skip(2000);
        assertTrue(seconds(text(R.id.player_runnting_time)) >= 26);
    }

    @Test
    public void seeksFromTheTopOfThePlayerOnlyKeepsPausedAndSeeksWhileDisplayOnly() throws Exception {
        openOwnedProduct();
        tap(R.id.product_kaufen_button);
        waitForPlaying("Kapitel 1: Neuschnee");
        tap(R.id.player_play_button);
        String paused = clockStands();
        drag(340, 120);
        assertEquals(paused, clockStands());
        drag(340, 20);
        assertEquals("0:25", clockStands());
        assertEquals(R.drawable.player_play_icon, icon(R.id.player_play_button));
        // A new process shows the stored position of the stored track, and a touch moves it.
        restart();
        flingUpFromTheBottom();
        waitFor("the stored track", () -> "Kapitel 1: Neuschnee".equals(text(R.id.player_title_textview)) && "0:25".equals(text(R.id.player_runnting_time)));
        drag(170, 20);
        assertEquals("0:12", text(R.id.player_runnting_time));
        assertEquals("- 0:38", text(R.id.player_remaining_time));
        tap(R.id.player_play_button);
        assertEquals(12, waitForPlaying("Kapitel 1: Neuschnee"));
    }

    /** A touch at (x, y) of the player. */
    private void drag(float x, float y) throws Exception {
        drag(view(R.id.main_player), x, y, y);
    }
}
