/*
 * Buys FAHRRAD from its product page through the login form that confirms a purchase, then checks
 * what the test server records as owned. The store isn't paid, so every buy ends at the UNPAID
 * dialog. The second test then pays by calling the billing handler's onProductPurchased directly.
 * The last test covers confirming with the logged-in account, a wrong password, and switching to
 * another account through the SWITCH dialog, where cancelling keeps the first user.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProductFragmentPurchaseTest extends ShopTestBase {

    private static final String FAHRRAD = "Die Walddetektive 1: Das verschwundene Fahrrad";
    private static final String UNPAID = "Beim Kauf ist ein Fehler aufgetreten";
    private static final String SWITCH = "mit einem anderen Kundenkonto";

    /** Taps buy on the product page and confirms with the login form. */
    private void buy(String email, String password) throws Exception {
        // The confirmation form appears even when a user is already logged in, so this is used in
        // both cases.
        tap(R.id.product_kaufen_button);
        waitFor("the login page", () -> view(R.id.login_submit_button) != null);
        type(R.id.login_email_text_field, email);
        type(R.id.login_password_text_field, password);
        tap(R.id.login_submit_button);
    }

    @Test
    public void unpaidStoreShowsTheErrorAfterTheLogin() throws Exception {
        openProduct(FAHRRAD);
        buy("kunde@example.ch", "geheim123");
        dismiss(waitForDialog(UNPAID));
        // After the error, the product page stays on FAHRRAD with its samples.
        waitForText("Hörprobe 1");
        assertEquals(FAHRRAD, ((TextView) view(R.id.product_title_textview)).getText().toString());
        // The server still lists only HS-002, so nothing was bought.
        assertEquals(Collections.singletonList("HS-002"), phone.server.getOwnedProducts("kunde@example.ch"));
    }

    @Test
    public void paidPurchaseReachesTheServerAndShowsTheTracks() throws Exception {
        openProduct(FAHRRAD);
        buy("kunde@example.ch", "geheim123");
        dismiss(waitForDialog(UNPAID));
        // The store reports the payment to the app's billing handler.
        main().onProductPurchased("hs-001", new TransactionDetails(new PurchaseInfo(
                "{\"orderId\":\"GPA.1001\",\"productId\":\"hs-001\",\"purchaseToken\":\"t\",\"purchaseState\":0}", "")));
        waitForText("Kapitel 1: Der leere Ständer");
        assertEquals(Arrays.asList("HS-002", "HS-001"), phone.server.getOwnedProducts("kunde@example.ch"));
    }

    @Test
    public void confirmationKeepsTheAccountOrAsksBeforeSwitching() throws Exception {
        // Creates the second account on the server before logging in with the first one.
        onServer("client/new?email=zweit@example.ch&password=pw2&firstname=Max");
        logIn();
        // Leaves the library that logIn ends on.
        main().onBackPressed();
        openProduct(FAHRRAD);
        tap(R.id.product_kaufen_button);
        waitForText("KAUF BESTÄTIGEN");
        // The form is prefilled with the current user's email.
        assertEquals("kunde@example.ch", ((TextView) view(R.id.login_email_text_field)).getText().toString());
        type(R.id.login_password_text_field, "falsch");
        tap(R.id.login_submit_button);
        // A wrong password keeps the form open for another try.
        dismiss(waitForDialog("Emailadresse oder Passwort ist falsch."));

        // Another account: cancelling keeps the first one and buys nothing.
        type(R.id.login_email_text_field, "zweit@example.ch");
        type(R.id.login_password_text_field, "pw2");
        tap(R.id.login_submit_button);
        AlertDialog dialog = waitForDialog(SWITCH);
        assertEquals("Fortfahren", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Abbrechen", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Abbrechen keeps the logged-in user and leaves no progress overlay.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("kunde@example.ch", Global.sharedInstance().getCurrentUser().email);
        assertFalse(hudShowing());
        // Submitting the same fields asks again. Fortfahren switches the user and goes on to the
        // store.
        tap(R.id.login_submit_button);
        press(waitForDialog(SWITCH), DialogInterface.BUTTON_POSITIVE);
        dismiss(waitForDialog(UNPAID));
        assertEquals("zweit@example.ch", Global.sharedInstance().getCurrentUser().email);

        // The same account goes on to the store without asking.
        buy("zweit@example.ch", "pw2");
        dismiss(waitForDialog(UNPAID));
    }
}
