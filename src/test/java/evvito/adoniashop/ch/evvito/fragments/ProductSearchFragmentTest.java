/*
 * Exercises the search screen: typing a query, reading the result titles in order, closing and
 * reopening, and the row actions. search types, waits briefly and reads the title of each laid-out
 * row, so assertions compare whole ordered lists. The tests cover matching on title or author
 * regardless of case, ordering by title, the row menu adding to the wishlist and the play queue
 * with a dialog for duplicates, and the play button starting a sample and opening the product.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProductSearchFragmentTest extends ShopTestBase {

    private static final String WALD = "Die Walddetektive ";

    private RecyclerView results() {
        return view(R.id.product_search_recycler_view);
    }

    /** Types into the search field and returns the titles found, top to bottom. */
    private List<String> search(String text) throws Exception {
        type(R.id.product_search_editText, text);
        // The pause lets the results update after typing; rows are read in layout order, and only
        // rows laid out at the time are counted.
        phone.idle(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results().getChildCount(); i++) {
            titles.add(((TextView) results().getChildAt(i).findViewById(R.id.main_title_textview)).getText().toString());
        }
        return titles;
    }


    @Test
    public void findsByTextOpensAResultAndCloses() throws Exception {
        tap(R.id.main_search_button);
        assertEquals(Arrays.asList(WALD + "1: Das verschwundene Fahrrad", WALD + "2: Spuren im Schnee",
                WALD + "3: Das Rätsel der alten Mühle"), search("walddetektive"));
        // The main action bar stays hidden while the search is open and returns once it is closed.
        assertFalse(view(R.id.main_action_bar).isShown());
        tap(R.id.product_search_close_button);
        waitForText("Neu im Shop");
        assertTrue(view(R.id.main_search_button).isShown());
        // Opened again, the search keeps its text and results.
        tap(R.id.main_search_button);
        tapText(results(), WALD + "2: Spuren im Schnee");
        waitFor("the product page", () -> view(R.id.product_back_button) != null);
        waitForText("Im Winter führen seltsame Spuren die beiden zu einer Hütte im Wald.");
    }

    @Test
    public void matchesTitleOrAuthorIgnoringCaseSortedByTitle() throws Exception {
        tap(R.id.main_search_button);
        // An empty query lists nothing rather than every product.
        assertEquals(0, search("").size());
        // No result title contains the upper-case query, so this match comes from the author,
        // ignoring case.
        assertEquals(Arrays.asList("Abendklänge"), search("KELLER"));
        // The trailing space keeps "der" a word end, which "Lieder vom Bergsee" also matches. The
        // order is case-insensitive: "Der kleine Fuchs" comes before "Der Sternenweg", which a
        // plain String compare would reverse because 'S' sorts before 'k'.
        assertEquals(Arrays.asList("Der kleine Fuchs", "Der Sternenweg", WALD + "3: Das Rätsel der alten Mühle",
                "Lieder vom Bergsee"), search("der "));
    }

    @Test
    public void theRowMenuAddsToTheWishlistAndTheQueue() throws Exception {
        tap(R.id.main_search_button);
        search("der ");
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapText("Merken");
        dismiss(waitForDialog("Zur Wunschliste hinzugefügt"));
        tapInRow("Der Sternenweg", R.id.main_options_button);
        // A second "Merken" on the same product reports it is already on the wishlist.
        tapText("Merken");
        dismiss(waitForDialog("Schon in der Wunschliste"));
        tapInRow("Der Sternenweg", R.id.main_options_button);
        // Queuing with nothing playing starts the product's first sample.
        tapText("Einreihen");
        waitForPlaying("Hörprobe 1");
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapText("Einreihen");
        dismiss(waitForDialog("Das Produkt ist schon in der Titelliste!"));
        tapInRow("Der kleine Fuchs", R.id.main_options_button);
        // Queuing another product while one plays only adds it, with a confirmation dialog.
        tapText("Einreihen");
        dismiss(waitForDialog("Zur Abspielliste hinzugefügt!"));
        tapInRow("Der kleine Fuchs", R.id.main_options_button);
        tapText("Einreihen");
        dismiss(waitForDialog("Das Produkt ist schon in der Titelliste!"));
        // Next moves on to the queued product's first sample, and its cover then opens that
        // product's page.
        tap(R.id.player_next_button);
        waitForPlaying("Hörprobe 1");
        tap(R.id.player_album_imageview);
        waitForText("Ein kleiner Fuchs erlebt im Wald jeden Tag etwas Neues.");
    }

    @Test
    public void playsAResultFromItsPage() throws Exception {
        tap(R.id.main_search_button);
        search("sonne");
        // The row's play button both starts the first sample and opens the product page.
        tapInRow("Sonnenlieder", R.id.main_play_button);
        waitForPlaying("Hörprobe 1");
        waitForText("Zwölf fröhliche Lieder für den Morgen.");
    }
}
