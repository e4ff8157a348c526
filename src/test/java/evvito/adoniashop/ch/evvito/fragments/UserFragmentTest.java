/*
 * Tests the account page, opened from the drawer after logging in. It shows the customer's record
 * fetched from the test server, and with the server stopped after a relaunch it still shows the
 * last record fetched. Logging out shows a progress HUD, deletes files kept in the app's files
 * directory, clears the current user for later launches and leads to the login page, even when the
 * page is left right after the tap.
 */
package evvito.adoniashop.ch.evvito.fragments;

import org.junit.Test;

import java.io.File;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserFragmentTest extends ShopTestBase {

    private void openAccount() throws Exception {
        // Drawer row 7 opens the account page when logged in; the wait needs the logout button
        // both present and shown.
        tapDrawerRow(7);
        waitFor("the account page", () -> view(R.id.user_logout_button) != null && view(R.id.user_logout_button).isShown());
    }

    @Test
    public void showsTheAccount() throws Exception {
        logIn();
        openAccount();
        waitForText("Erika Muster");
        waitForText("Musterweg 1\n8000 Zürich\nSchweiz\n044 000 00 00");
        assertNotNull(shownText("kunde@example.ch"));
        waitForText("Es gelten unsere Allgemeinen Geschäftsbedingungen.");
    }

    @Test
    public void showsTheServerRecordOrTheStoredOneOffline() throws Exception {
        logIn();
        // The client changes the record on the shop's website; a missing street reads "null".
        onServer("client/update?id=1001&email=kunde@example.ch&firstname=Eva&street=null");
        openAccount();
        waitForText("Eva Muster");
        // A missing street is shown as "--" rather than the text the server sent.
        waitForText("--\n8000 Zürich");

        phone.server.stop();
        phone.launch();
        openAccount();
        // Waiting for the loader to hide lets the failed fetch finish, so the name shown comes
        // from the stored record.
        waitFor("the loader hidden", () -> !view(R.id.user_loader).isShown());
        assertNotNull(shownText("Eva Muster"));
    }

    @Test
    public void logsOutAndDeletesTheDownloads() throws Exception {
        logIn();
        // An empty file in the files directory stands for a downloaded track that logout must
        // remove.
        File download = new File(phone.app.getFilesDir(), "HS-0021.mp3");
        assertTrue(download.createNewFile());
        openAccount();
        tap(R.id.user_logout_button);
        assertTrue(hudShowing());
        dismiss(waitForDialog("Sie haben sich abgemeldet. Alle Offline Dateien wurden gelöscht."));
        assertNotNull(view(R.id.login_submit_button));
        assertFalse(download.exists());
        phone.launch();
        // After a relaunch no user is restored, so the logout was kept.
        assertNull(Global.sharedInstance().getCurrentUser());
    }

    @Test
    public void logsOutWhenThePageIsLeftWithinTheDelay() throws Exception {
        logIn();
        openAccount();
        tap(R.id.user_logout_button);
        // Leaving the page right after the tap must not stop the logout, which still finishes with
        // its dialog.
        main().onBackPressed();
        dismiss(waitForDialog("Sie haben sich abgemeldet."));
        assertNull(Global.sharedInstance().getCurrentUser());
        assertNotNull(view(R.id.login_submit_button));
    }
}
