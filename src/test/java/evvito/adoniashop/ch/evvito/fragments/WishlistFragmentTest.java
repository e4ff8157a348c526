/*
 * Covers the wishlist: products added from their pages are listed with their details, open their
 * page on tap and are removed only after the confirm button. wish adds a product and goes back;
 * openWishlist opens the drawer entry and waits on the toolbar title. The wishlist is read back
 * after a relaunch, buy buttons hide for products the logged-in customer owns, and buying while
 * logged out goes through the login page and returns to the wishlist with an error.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class WishlistFragmentTest extends ShopTestBase {

    private static final String FUCHS = "Der kleine Fuchs";
    private static final String WALD = "Die Walddetektive 2: Spuren im Schnee";

    /** Adds the product to the wishlist from its page and goes back to the start page. */
    private void wish(String title) throws Exception {
        openProduct(title);
        tap(R.id.product_add_playlist_button);
        dismiss(waitForDialog("Zur Wunschliste hinzugefügt"));
        tap(R.id.product_back_button);
    }

    private void openWishlist() throws Exception {
        // Drawer row 6 opens the wishlist, confirmed by the toolbar title rather than a view.
        tapDrawerRow(6);
        waitFor("the wishlist", () -> "Wunschliste".equals(String.valueOf(main().toolbar.getTitle())));
    }

    private View buyButton(String title) throws Exception {
        // Each row has its own buy button, found within that product's row.
        return row(title).findViewById(R.id.wishlist_kaufen_button);
    }

    @Test
    public void showsTheWishlistAndOpensAProduct() throws Exception {
        wish(FUCHS);
        openWishlist();
        assertNotNull(shownText("Paul Wiesner"));
        tapText(FUCHS);
        waitForText("Insgesamt 2 Tracks");
        assertNotNull(shownText("Hörprobe 1"));
    }

    @Test
    public void removesOnlyTheConfirmedProductAndHidesBuyingOwnedOnes() throws Exception {
        wish(FUCHS);
        wish(WALD);
        openWishlist();
        // While logged out, the buy button shows even for a product the customer owns.
        assertEquals(View.VISIBLE, buyButton(WALD).getVisibility());

        tap(row(FUCHS).findViewById(R.id.wishlist_options_button));
        // The neutral button cancels the removal, so the row must still be there.
        press(waitForDialog("wirklich aus der Wunschliste entfernen"), DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(shownText(FUCHS));
        tap(row(FUCHS).findViewById(R.id.wishlist_options_button));
        AlertDialog dialog = waitForDialog("wirklich aus der Wunschliste entfernen");
        // The positive button is the one that removes; its label is checked before pressing.
        assertEquals("Ja, Produkt entfernen", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor("the row to go", () -> shownText(FUCHS) == null);
        assertNotNull(shownText(WALD));

        // A new process reads the wishlist back; once the owner is logged in, WALD has no buy button.
        phone.launch();
        logIn();
        openWishlist();
        // Once logged in, the owned product's buy button is GONE, not merely invisible.
        assertEquals(View.GONE, buyButton(WALD).getVisibility());
        // The removed product stays removed after the relaunch.
        assertNull(shownText(FUCHS));
    }

    @Test
    public void buyingFromTheWishlistConfirmsTheLoginAndReportsTheUnpaidStore() throws Exception {
        wish(FUCHS);
        openWishlist();
        // Buying while logged out first asks for a login, then tries the purchase.
        tap(buyButton(FUCHS));
        waitFor("the login page", () -> view(R.id.login_submit_button) != null);
        type(R.id.login_email_text_field, "kunde@example.ch");
        type(R.id.login_password_text_field, "geheim123");
        tap(R.id.login_submit_button);
        // The purchase fails with an error dialog and control comes back to the wishlist.
        dismiss(waitForDialog("Beim Kauf ist ein Fehler aufgetreten"));
        waitFor("the wishlist again", () -> shownText(FUCHS) != null);
        assertEquals("Wunschliste", String.valueOf(main().toolbar.getTitle()));
    }
}
