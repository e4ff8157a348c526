package evvito.adoniashop.ch.evvito.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductFragmentDownloadTest extends ShopTestBase {

    /** The downloaded copy of HS-002's track. */
    private File track(int number) {
        return new File(phone.app.getFilesDir(), "HS-002" + number + ".mp3");
    }

    private boolean allDownloaded() {
        return track(1).exists() && track(2).exists() && track(3).exists();
    }

    private void waitForTheDownloadToEnd() throws Exception {
        waitFor("the download to end", () -> Global.sharedInstance().productTracksDownloading.isEmpty()
                && view(R.id.product_play_button).isShown());
    }

    /** Taps the header's download/delete button and waits until no download runs. */
    private void tapDownloadButton() throws Exception {
        tap(R.id.product_play_button);
        waitForTheDownloadToEnd();
    }

    @Test
    public void downloadsAllTracksAndDeletesThem() throws Exception {
        openOwnedProduct();
        // The server answers nothing while the test holds it, so the download waits.
        synchronized (phone.server) {
            tap(R.id.product_play_button);
            assertTrue(view(R.id.product_progress_view).isShown());
            assertFalse(view(R.id.product_play_button).isShown());
        }
        waitForTheDownloadToEnd();
        assertFalse(view(R.id.product_progress_view).isShown());
        assertTrue(allDownloaded());
        assertEquals(50 * 8000 + 44, track(1).length());

        tapDownloadButton();
        assertFalse(track(1).exists() || track(2).exists() || track(3).exists());
    }

    @Test
    public void playsTheDownloadedProductOffline() throws Exception {
        onServer("purchase?customers_ID=1001&email=kunde@example.ch&product_number=HS-001&transaction=web");
        openOwnedProduct();
        tapDownloadButton();
        phone.server.stop();
        tap(R.id.product_kaufen_button);
        waitFor("playback", () -> Global.sharedInstance().mediaPlayer != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaPlayer player = Global.sharedInstance().mediaPlayer;
        assertTrue(player.isPlaying() && player.getCurrentPosition() >= 5000);
        assertEquals(DataSource.toDataSource(phone.app, Uri.parse(track(1).toURI().toString())), shadowOf(player).getDataSource());
        // Three headset presses go back from the first track, but the tracks of the owned HS-001
        // before it can't be fetched offline: the player stops on the first track.
        pressHeadset(3);
        waitFor("the stop", () -> icon(R.id.player_play_button) == R.drawable.player_play_icon && view(R.id.player_play_button).isEnabled());
        assertEquals("HS-002", Global.sharedInstance().getCurrentProduct().number);
        assertEquals(0, Global.sharedInstance().getCurrentProductTrackNumber());
    }

    @Test
    public void failedOrIncompleteDownloadsDoNotCount() throws Exception {
        openOwnedProduct();
        // Without the server the download ends at once, and what it leaves does not count.
        phone.server.stop();
        tapDownloadButton();
        phone.server.start();
        tapDownloadButton();
        assertTrue(allDownloaded());
        // With one track lost, the button downloads again instead of deleting.
        track(2).delete();
        tapDownloadButton();
        assertTrue(allDownloaded());
    }
}
