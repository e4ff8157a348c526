/*
 * Covers three outcomes of playing a sample from a product page: no network, a server that does
 * not answer, and a retry once a server is back. The first two must both end in the no-internet
 * dialog and a play button ready again.
 */
package evvito.adoniashop.ch.evvito;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import backend.ShopServer;
import evvito.adoniashop.ch.evvito.api.APIRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample downloads that Main starts when a product's sample is played. */
public class DownloadTaskTest extends ShopTestBase {

    @Test
    public void showsNoInternetWithoutANetworkOrWhenTheDownloadFailsAndPlaysOnRetry() throws Exception {
        // Opens the top product's page from the start page header.
        tap(R.id.main_starup_header_top_container);
        waitForText("Hörprobe 1");
        ConnectivityManager manager = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // With no active network the device reads as offline.
        connectivity.setActiveNetworkInfo(null);
        tap(R.id.product_play_button);
        dismiss(waitForDialog(APIRequest.NoInternetError));
        assertStopped();

        connectivity.setActiveNetworkInfo(network);
        // Network up but server down: the failed download must give the same no-internet dialog.
        phone.server.stop();
        tap(R.id.player_play_button);
        dismiss(waitForDialog(APIRequest.NoInternetError));
        assertStopped();

        // A fresh server on the same port that the app's backend_url points at.
        ShopServer server = new ShopServer(Uri.parse(phone.app.getString(R.string.backend_url)).getPort());
        server.start();
        try {
            tap(R.id.player_play_button);
            waitFor("the sample playing", () -> Global.sharedInstance().mediaPlayer != null
                    && "Hörprobe 1".equals(((TextView) view(R.id.player_title_textview)).getText().toString()));
        } finally {
            // Stopped in finally so the port is freed even when the wait fails.
            server.stop();
        }
    }

    /** The player shows play, ready for another try, and the one error dialog is gone. */
    private void assertStopped() {
        // Every dialog shown so far must be closed, so the failure gave only the one dialog that
        // was dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        ImageButton play = view(R.id.player_play_button);
        assertTrue(play.isEnabled());
        // The icon is checked by its resource id: play, not pause, means playback was reset.
        assertEquals(R.drawable.player_play_icon, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
