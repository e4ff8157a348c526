package evvito.adoniashop.ch.evvito;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Playback of a product's first sample (13 s), whose file the player fails on. */
public class MediaPlayerAsyncTaskTest extends ShopTestBase {

    @Test
    public void deletesAFileThePlayerCannotPlayAndDownloadsItAgain() throws Exception {
        tap(R.id.main_starup_header_top_container);
        waitForText("Hörprobe 1");
        // A broken file from before: the cache file of the top product's (code 1004) sample 1.
        File file = new File(phone.app.getCacheDir(), "10041.mp3");
        Files.write(file.toPath(), new byte[10]);
        tap(R.id.product_play_button);
        waitForPlaying();
        assertEquals(44 + 13 * 8000, file.length());

        // The player fails while playing: the file is fetched again and plays on where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaPlayer failed = Global.sharedInstance().mediaPlayer;
        shadowOf(failed).invokeErrorListener(1, 0);
        waitFor("another player", () -> Global.sharedInstance().mediaPlayer != failed);
        waitForPlaying();
        assertEquals("0:05", ((TextView) view(R.id.player_runnting_time)).getText().toString());
    }

    private void waitForPlaying() throws Exception {
        waitFor("the sample playing", () -> Global.sharedInstance().mediaPlayer != null
                && "Hörprobe 1".equals(((TextView) view(R.id.player_title_textview)).getText().toString()));
    }
}
