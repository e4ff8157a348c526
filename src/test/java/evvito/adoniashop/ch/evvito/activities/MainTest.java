/*
 * Checks what launching the main screen does: the start page comes from the server, the push token
 * is sent, and the headset key counts presses.
 */
package evvito.adoniashop.ch.evvito.activities;


import org.junit.Test;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;

public class MainTest extends ShopTestBase {

    @Test
    public void launchShowsTheStartPageTheServerSent() throws Exception {
        waitForText("Neu im Shop");
        waitForText("Fröhliche Lieder zum Mitsingen für die ganze Familie.");
    }

    @Test
    public void launchSendsThePushToken() throws Exception {
        // Exactly one token reaches the server, so launch sends it once.
        waitFor("the token", () -> phone.server.getDeviceTokens().size() == 1);
    }


    @Test
    public void headsetPressesPauseSkipAndGoBack() throws Exception {
        // A press with nothing to play is dropped, not counted with later ones.
        pressHeadset(1);
        tap(R.id.main_startup_header_play_button);
        waitForSample(0);
        // With a sample playing, one press pauses, two go to the next sample and three go back to
        // the previous one.
        pressHeadset(1);
        // Both the screen's flag and the media player must show the pause, while the track stays
        // at index 0.
        waitFor("the pause", () -> !main().isPlaying && !Global.sharedInstance().mediaPlayer.isPlaying());
        assertEquals(0, Global.sharedInstance().getCurrentProductTrackNumber());
        pressHeadset(2);
        waitForSample(1);
        pressHeadset(3);
        waitForSample(0);
        assertEquals(true, Global.sharedInstance().mediaPlayer.isPlaying());
    }
}
