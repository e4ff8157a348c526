/*
 * Logs in, then checks the library list against the server's ownerships, its refresh button with
 * and without a server, and deleting all downloads behind a confirmation dialog.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.content.DialogInterface;

import org.junit.Test;

import java.io.File;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library: MainFragment of type 2. */
public class MainFragmentLibraryTest extends ShopTestBase {

    private static final String SCHNEE = "Die Walddetektive 2: Spuren im Schnee";
    private static final String MUEHLE = "Die Walddetektive 3: Das Rätsel der alten Mühle";

    @Test
    public void showsTheOwnedProductsAndRefreshesThem() throws Exception {
        logIn();
        waitForText(SCHNEE);
        assertNull(shownText(MUEHLE));
        // The client buys HS-003 on the shop's website.
        onServer("purchase?customers_ID=1001&email=kunde@example.ch&product_number=HS-003&transaction=web");
        tap(R.id.refresh_all_button);
        waitForText(MUEHLE);
        assertNotNull(shownText(SCHNEE));
    }

    @Test
    public void aFailedRefreshKeepsTheList() throws Exception {
        logIn();
        waitForText(SCHNEE);
        phone.server.stop();
        tap(R.id.refresh_all_button);
        // Waits for the loader to be hidden again while the old entry is still shown.
        waitFor("the list again", () -> !view(R.id.main_loader).isShown() && shownText(SCHNEE) != null);
    }

    @Test
    public void deletesAllDownloadsAfterConfirmation() throws Exception {
        logIn();
        // Downloads are named by product number plus track number, here HS-002 track 1. An empty
        // file is enough for the deletion check.
        File download = new File(phone.app.getFilesDir(), "HS-0021.mp3");
        assertTrue(download.createNewFile());
        tap(R.id.delete_all_button);
        // The neutral button cancels, so the file must survive.
        press(waitForDialog("Wirklich alle Offline Dateien vom Gerät löschen?"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(download.exists());
        tap(R.id.delete_all_button);
        press(waitForDialog("Wirklich alle Offline Dateien vom Gerät löschen?"), DialogInterface.BUTTON_POSITIVE);
        dismiss(waitForDialog("Alle Dateien wurden gelöscht."));
        assertFalse(download.exists());
    }
}
