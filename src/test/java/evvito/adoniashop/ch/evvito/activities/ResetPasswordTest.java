/*
 * Requests a new password through the form reached from the login page's first button, with field
 * 0 for the email and row 1 for the request. Success shows as the server's stored password
 * changing from geheim123; refusals leave that password as it was and keep the form open.
 */
package evvito.adoniashop.ch.evvito.activities;

import org.junit.Test;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ResetPasswordTest extends ShopTestBase {

    private ResetPassword open() throws Exception {
        tapDrawerRow(7);
        tap(R.id.login_first_button);
        return startedActivity(ResetPassword.class);
    }

    private void request(ResetPassword form, String email) throws Exception {
        field(form, 0).setText(email);
        tap(formRow(form, 1));
    }

    private String password() {
        return phone.server.getClient("kunde@example.ch").get("password");
    }

    @Test
    public void requestsANewPassword() throws Exception {
        ResetPassword form = open();
        request(form, "kunde@example.ch");
        waitFor("the form to close", form::isFinishing);
        assertNotEquals("geheim123", password());
    }

    @Test
    public void refusesInvalidOrUnknownEmails() throws Exception {
        ResetPassword form = open();
        request(form, "kunde@example");
        // An address without a full domain is refused before anything is sent.
        dismiss(waitForDialog("Ungültige Emailadresse!"));
        request(form, "niemand@example.ch");
        dismiss(waitForDialog("Diese Emailadresse ist nicht registriert."));
        assertFalse(form.isFinishing());
        assertEquals("geheim123", password());
        // The back button closes the form without a request.
        form.findViewById(R.id.edit_client_info_back_button).performClick();
        assertTrue(form.isFinishing());
    }
}
