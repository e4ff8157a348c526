/*
 * Opens the login page from the navigation list and submits email and password through the form. A
 * correct password lands on the library and sets Global's current user. Malformed input and a
 * wrong password each show a dialog and leave no user logged in.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.content.DialogInterface;

import org.junit.Test;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LoginFragmentTest extends ShopTestBase {

    private void openLogin() throws Exception {
        // The login entry sits at adapter position 7 of the navigation list, and
        // findViewHolderForAdapterPosition finds it only while that row is laid out.
        main().navRecyclerView.findViewHolderForAdapterPosition(7).itemView.performClick();
        waitFor("the login page", () -> view(R.id.login_submit_button) != null);
    }

    private void submit(String email, String password) throws Exception {
        type(R.id.login_email_text_field, email);
        type(R.id.login_password_text_field, password);
        tap(R.id.login_submit_button);
    }

    @Test
    public void logsInWithTheRightPasswordAndShowsTheLibrary() throws Exception {
        openLogin();
        submit("kunde@example.ch", "geheim123");
        waitFor("the library", () -> "Meine Mediathek".equals(String.valueOf(main().toolbar.getTitle())));
        assertEquals("1001", Global.sharedInstance().getCurrentUser().id);
        waitForText("Die Walddetektive 2");
    }

    @Test
    public void refusesInvalidInputAndTheWrongPassword() throws Exception {
        openLogin();
        // Each error dialog is dismissed before the next submit, which reuses the same form.
        submit("", "geheim123");
        dismiss(waitForDialog("Ungültige Emailadresse!"));
        // An address without a top-level domain is rejected with the same message as an empty one.
        submit("kunde@example", "geheim123");
        dismiss(waitForDialog("Ungültige Emailadresse!"));
        submit("kunde@example.ch", "");
        dismiss(waitForDialog("Bitte das Passwort eingeben!"));
        submit("kunde@example.ch", "falsch");
        waitForDialog("Emailadresse oder Passwort");
        // After the failed login no user is set.
        assertNull(Global.sharedInstance().getCurrentUser());
    }
}
