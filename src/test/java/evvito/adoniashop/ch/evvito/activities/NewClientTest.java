/*
 * Registers new clients through the sign-up form reached from the login page and checks the
 * server's records and the messages shown. The form is built once, then rebuilt when the account
 * texts arrive. The rebuild adds consent row 11, with a tick box, and moves submit to row 12;
 * without those texts row 11 is the submit button. fillIn sets fields 1 to 10 on each call, so
 * every attempt starts from a complete entry with only the email pair varied.
 */
package evvito.adoniashop.ch.evvito.activities;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;
import me.riddhimanadib.formmaster.FormBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewClientTest extends ShopTestBase {

    /** Opens the form from the login page and waits until it is rebuilt with the account texts. */
    private NewClient open() throws Exception {
        tapDrawerRow(7);
        tap(R.id.login_second_button);
        NewClient form;
        FormBuilder first;
        // The server answers nothing while the test holds it, so the rebuild comes after this.
        synchronized (phone.server) {
            form = startedActivity(NewClient.class);
            // first must be read before any answer arrives; if the form were already rebuilt, the
            // wait below would never see a change.
            first = form.formBuilder;
        }
        waitFor("the rebuilt form", () -> form.formBuilder != first);
        return form;
    }

    private void fillIn(NewClient form, String email, String repeat) throws Exception {
        // Index 0 is only a placeholder, as the loop starts at field 1; field 7 is left empty.
        String[] values = {"", "Max", "Neu", "Bahnhofstrasse 2", "3000", "Bern", "Schweiz", "", email, repeat, "pw123"};
        for (int i = 1; i < values.length; i++) field(form, i).setText(values[i]);
    }

    private void tick(NewClient form) throws Exception {
        // Child 0 of the consent row is its tick box.
        tap(((ViewGroup) formRow(form, 11)).getChildAt(0));
    }

    private void submitAndDismiss(NewClient form, String message) throws Exception {
        tap(formRow(form, 12));
        dismiss(waitForDialog(message));
    }

    @Test
    public void registersANewClient() throws Exception {
        NewClient form = open();
        assertEquals("Schweiz", field(form, 6).getText().toString());
        fillIn(form, "neu@example.ch", "neu@example.ch");
        // Child 1 of the consent row holds its text.
        assertTrue(((TextView) ((ViewGroup) formRow(form, 11)).getChildAt(1)).getText().toString().contains("AGB gelesen"));
        tick(form);
        tap(formRow(form, 12));
        waitFor("the form to close", form::isFinishing);
        Map<String, String> client = phone.server.getClient("neu@example.ch");
        assertEquals("Max", client.get("firstname"));
        assertEquals("Schweiz", client.get("country"));
        assertEquals("pw123", client.get("password"));
        // After registering, the client lands logged in on the library.
        waitFor("the library", () -> "Meine Mediathek".equals(String.valueOf(main().toolbar.getTitle())));
        assertEquals("neu@example.ch", Global.sharedInstance().getCurrentUser().email);
    }

    @Test
    public void registersWithoutConsentWhenTheAccountTextsCannotBeLoaded() throws Exception {
        // The server is down across the restart so the account texts fail to load; it runs again
        // before the submit.
        phone.server.stop();
        restart();
        tapDrawerRow(7);
        tap(R.id.login_second_button);
        NewClient form = startedActivity(NewClient.class);
        phone.server.start();
        fillIn(form, "neu@example.ch", "neu@example.ch");
        // Without the texts there is no consent row, so row 11 is the submit button itself.
        assertEquals("KONTO ANLEGEN", ((TextView) formRow(form, 11)).getText().toString());
        tap(formRow(form, 11));
        waitFor("the form to close", form::isFinishing);
        assertEquals("Max", phone.server.getClient("neu@example.ch").get("firstname"));
    }

    @Test
    public void needsConsentAndCompleteMatchingNewEmails() throws Exception {
        NewClient form = open();
        fillIn(form, "neu@example.ch", "neu@example.ch");
        tap(formRow(form, 12));
        // Without the tick the submit does nothing: after idling there is neither a dialog nor an
        // account.
        phone.idle(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(phone.server.getClient("neu@example.ch"));

        tick(form);
        // fillIn left Bern in field 5, and clearing it gives the empty-field message.
        field(form, 5).setText("");
        submitAndDismiss(form, "Bitte füllen Sie die leeren Felder aus!");
        fillIn(form, "neu@example", "neu@example");
        submitAndDismiss(form, "Ungültige Emailadresse!");
        fillIn(form, "neu@example.ch", "anders@example.ch");
        submitAndDismiss(form, "Die Emailadressen stimmen nicht überein.");
        // An address that differs from the registered one only in case counts as taken.
        fillIn(form, "kunde@example.ch", "KUNDE@example.ch");
        submitAndDismiss(form, "Für diese Emailadresse besteht bereits ein Kundenkonto.");
        assertFalse(form.isFinishing());
        assertNull(phone.server.getClient("neu@example.ch"));
    }
}
