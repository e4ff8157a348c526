/*
 * Drives the client-info form through the account page and checks what the test server stores.
 * Each test opens the form by one of three buttons, fills numbered fields and taps a numbered row.
 * The first two buttons lead to the data form, submitted by row 10; the third leads to the
 * password form, with fields 0 to 2 and submit row 3. A refusal is judged by its dialog, the form
 * staying open and the server's record of the client staying unchanged.
 */
package evvito.adoniashop.ch.evvito.activities;

import org.junit.Test;

import java.util.Map;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EditClientInfoTest extends ShopTestBase {

    /** Logs in, opens the account page and taps the button that starts the form. */
    private EditClientInfo open(int button) throws Exception {
        logIn();
        tapDrawerRow(7);
        tap(button);
        return startedActivity(EditClientInfo.class);
    }

    /**
     * Asks the server again on each call, so an assert sees what the last submit left for the
     * registered client.
     */
    private Map<String, String> client() {
        return phone.server.getClient("kunde@example.ch");
    }

    /** Taps the form's button, and dismisses the message it should show. */
    private void submitAndDismiss(EditClientInfo form, int button, String message) throws Exception {
        tap(formRow(form, button));
        // Dismissing it leaves the form in front for the next field change and submit.
        dismiss(waitForDialog(message));
    }

    @Test
    public void editsTheClientInfo() throws Exception {
        EditClientInfo form = open(R.id.andern_button1);
        assertEquals("Erika", field(form, 1).getText().toString());
        field(form, 1).setText("Eva");
        // An emptied field must reach the server as an empty value, while the untouched street
        // must come back unchanged.
        field(form, 7).setText("");
        tap(formRow(form, 10));
        waitFor("the form to close", form::isFinishing);
        assertEquals("Eva", client().get("firstname"));
        assertEquals("", client().get("phone"));
        assertEquals("Musterweg 1", client().get("street"));
    }

    @Test
    public void refusesEmptyInvalidRepeatedOrTakenEmails() throws Exception {
        // A second client exists on the server so that its address can later be refused as taken.
        onServer("client/new?email=zweit@example.ch&password=pw2");
        EditClientInfo form = open(R.id.andern_button2);
        field(form, 2).setText("");
        submitAndDismiss(form, 10, "Bitte füllen Sie die leeren Felder aus!");
        field(form, 2).setText("Muster");
        field(form, 8).setText("kunde@example");
        submitAndDismiss(form, 10, "Ungültige Emailadresse!");
        field(form, 8).setText("zweit@example.ch");
        submitAndDismiss(form, 10, "Die Emailadressen stimmen nicht überein.");
        // This differs from field 8 only in case, so the repeat check passes and the next refusal,
        // an address already in use, shows.
        field(form, 9).setText("ZWEIT@example.ch");
        submitAndDismiss(form, 10, "Für diese Emailadresse besteht bereits ein Kundenkonto.");
        assertFalse(form.isFinishing());
        assertEquals("Erika", client().get("firstname"));
    }

    @Test
    public void changesThePassword() throws Exception {
        EditClientInfo form = open(R.id.andern_button);
        field(form, 0).setText("geheim123");
        field(form, 1).setText("neu456");
        field(form, 2).setText("neu456");
        tap(formRow(form, 3));
        waitFor("the form to close", form::isFinishing);
        assertEquals("neu456", client().get("password"));
    }

    @Test
    public void refusesEmptyMismatchedOrWrongPasswords() throws Exception {
        EditClientInfo form = open(R.id.andern_button);
        submitAndDismiss(form, 3, "Bitte füllen Sie die leeren Felder aus!");
        field(form, 0).setText("geheim123");
        field(form, 1).setText("neu456");
        // Only the case differs from field 1, and the form refuses it, so passwords are compared
        // with case.
        field(form, 2).setText("Neu456");
        submitAndDismiss(form, 3, "Die Passwörter stimmen nicht überein!");
        field(form, 0).setText("falsch");
        // Field 1 still holds neu456, and the repeat is put back to match it, so only the old
        // password is wrong.
        field(form, 2).setText("neu456");
        submitAndDismiss(form, 3, "Das alte Passwort ist falsch.");
        assertFalse(form.isFinishing());
        assertEquals("geheim123", client().get("password"));
    }
}
