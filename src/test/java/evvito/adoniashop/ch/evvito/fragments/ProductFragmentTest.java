/*
 * Drives the product page through the app's own screens: opening a product from the list, its
 * description, track count and samples, the wishlist button, and the same-series row at the end of
 * the page. pageTitle reads the shown product title, and each step waits on it before moving on,
 * so taps never land on a page that is still loading. The tests also check how series pages stack
 * and unstack through the page's back button, the activity's back and the player's cover, and that
 * an owned product shows its tracks once logged in.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ProductFragmentTest extends ShopTestBase {

    private static final String WALD1 = "Die Walddetektive 1: Das verschwundene Fahrrad";
    private static final String WALD2 = "Die Walddetektive 2: Spuren im Schnee";
    private static final String WALD3 = "Die Walddetektive 3: Das Rätsel der alten Mühle";

    /**
     * Returns null when the title view is absent or hidden, so a product page that was left never
     * counts as current; waitForTheList relies on that null.
     */
    private String pageTitle() {
        TextView title = view(R.id.product_title_textview);
        return title != null && title.isShown() ? title.getText().toString() : null;
    }

    private void waitForPage(final String title) throws Exception {
        // The constant comes first in equals because pageTitle may return null while no page is
        // up.
        waitFor("the page of " + title, () -> title.equals(pageTitle()));
    }

    /** Opens the product's page from the product list. */
    private void open(String title) throws Exception {
        tapText(main().mainFragment.recyclerView, title);
        waitForPage(title);
    }

    /**
     * The list counts as back only when no product title is shown and both the main recycler and
     * the action bar are visible.
     */
    private void waitForTheList() throws Exception {
        waitFor("the list", () -> pageTitle() == null && main().mainFragment.recyclerView.isShown()
                && view(R.id.main_action_bar).isShown());
    }

    /** Taps a product in the page's same-series row and waits for its page. */
    private void openInSeries(String title) throws Exception {
        tapText(seriesRow(), title);
        waitForPage(title);
    }

    /**
     * The series row is taken to be the last adapter item. findViewHolderForAdapterPosition gives
     * null for a position with no laid-out holder, so the list is scrolled there and polled first;
     * with 5 items, last is 4.
     */
    private View seriesRow() throws Exception {
        final RecyclerView list = view(R.id.product_recycler_view);
        final int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        waitFor("the series row", () -> list.findViewHolderForAdapterPosition(last) != null);
        return list.findViewHolderForAdapterPosition(last).itemView;
    }

    @Test
    public void showsTheDetailsTheSamplesAndTheSeries() throws Exception {
        tapText("Hörspiele");
        open(WALD1);
        waitForText("Mia und Tim suchen ein Fahrrad, das über Nacht verschwunden ist.");
        waitForText("Insgesamt 2 Tracks");
        waitForText("Hörprobe 2");
        waitForText("0:18");
        tap(R.id.product_add_playlist_button);
        dismiss(waitForDialog("Zur Wunschliste hinzugefügt"));
        tap(R.id.product_add_playlist_button);
        dismiss(waitForDialog("Schon in der Wunschliste"));
        // The series row lists the series' other products, not the one whose page is open.
        assertNull(find(seriesRow(), WALD1));
        assertNotNull(find(seriesRow(), WALD3));
        openInSeries(WALD2);
        // The page's back button returns to the series page it was opened from before leaving for
        // the list.
        tap(R.id.product_back_button);
        waitForPage(WALD1);
        tap(R.id.product_back_button);
        waitForTheList();
    }

    @Test
    public void showsTheTracksOfAnOwnedProductAfterLogin() throws Exception {
        // The drawer row at position 7 is expected to lead to the login page while nobody is
        // logged in.
        tap(main().navRecyclerView.findViewHolderForAdapterPosition(7).itemView);
        waitFor("the login page", () -> view(R.id.login_submit_button) != null);
        type(R.id.login_email_text_field, "kunde@example.ch");
        type(R.id.login_password_text_field, "geheim123");
        tap(R.id.login_submit_button);
        tapText(WALD2);
        waitForPage(WALD2);
        waitForText("Kapitel 3: Auflösung");
        waitForText("Insgesamt 3 Tracks");
        // An owned product shows its tracks and hides the wishlist button.
        assertFalse(view(R.id.product_add_playlist_button).isShown());
        openInSeries(WALD1);
        waitForText("Hörprobe 2");
        // A series product that is not owned shows only samples, so the owned product's track must
        // be gone.
        assertNull(find(main().contentFrame, "Kapitel 3: Auflösung"));
    }

    @Test
    public void stacksSeriesPagesUntilANewPageIsOpened() throws Exception {
        tapText("Hörspiele");
        open(WALD1);
        tapText("Hörprobe 1");
        // The cast assumes the player title view exists once a sample is tapped.
        waitFor("the sample", () -> "Hörprobe 1".equals(((TextView) view(R.id.player_title_textview)).getText().toString()));
        // The player's cover asks for the product already shown: nothing is stacked.
        tap(R.id.player_album_imageview);
        // Two series pages are stacked on the first, and three back taps unwind them in reverse.
        openInSeries(WALD2);
        openInSeries(WALD3);
        tap(R.id.product_back_button);
        waitForPage(WALD2);
        tap(R.id.product_back_button);
        waitForPage(WALD1);
        tap(R.id.product_back_button);
        waitForTheList();
        open(WALD1);
        openInSeries(WALD2);
        // The activity's back leaves from a series page straight to the list, skipping the page it
        // was opened from.
        main().onBackPressed();
        waitForTheList();
        // A page opened anew starts with no stacked products.
        open("Der kleine Fuchs");
        // The series row is still the last item but takes no height for this product.
        assertEquals(0, seriesRow().getHeight());
        tap(R.id.product_back_button);
        waitForTheList();
    }
}
