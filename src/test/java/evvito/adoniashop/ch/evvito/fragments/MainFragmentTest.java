/*
 * Drives MainFragment's start page, category bars and product rows through the UI. startRow brings
 * a start page row on screen, open taps a view, waits for the matching product page and goes back,
 * so every step starts again from the page it left. titles reads the titles of the children a list
 * currently holds. The tests cover the header, banners and rows, the recently played row,
 * continuing after a restart, three category levels, and the wishlist and queue options of a row.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import static org.junit.Assert.assertNull;

public class MainFragmentTest extends ShopTestBase {

    private static final String FUCHS = "Der kleine Fuchs";
    private static final String WALD = "Die Walddetektive ";

    /** Scrolls the start page to the row and returns it. */
    private View startRow(final int position) throws Exception {
        final RecyclerView list = main().mainFragment.startupRecyclerView;
        list.scrollToPosition(position);
        // Past the collapsed row scrollToPosition stops short, so the rest is swiped.
        waitFor("start row " + position, () -> {
            // Polls until the row has a view holder, swiping 100 pixels further each time it has
            // none yet.
            if (list.findViewHolderForAdapterPosition(position) != null) return true;
            list.scrollBy(0, 100);
            return false;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void waitForPage(final String title) throws Exception {
        waitFor("the page of " + title, () -> {
            TextView shown = view(R.id.product_title_textview);
            return shown != null && shown.isShown() && title.equals(shown.getText().toString());
        });
    }

    /** The titles shown in a list, top to bottom (startup rows: left to right). */
    private List<String> titles(ViewGroup list, int titleId) throws Exception {
        // Lets the list settle first. Only laid-out children are read, so rows scrolled off the
        // screen are missing from the result.
        phone.idle(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private List<String> listTitles() throws Exception {
        return titles(main().mainFragment.recyclerView, R.id.main_title_textview);
    }


    private void open(View tapped, String title) throws Exception {
        while (!tapped.isClickable()) tapped = (View) tapped.getParent();
        tap(tapped);
        waitForPage(title);
        // Going back lets the next call start from the same page.
        tap(R.id.product_back_button);
    }

    @Test
    public void opensTheTopProductTheBannersAndTheRows() throws Exception {
        open(view(R.id.main_starup_header_top_container), "Sonnenlieder");
        open(find(startRow(1), "Die Reise nach Fernland"), "Die Reise nach Fernland");
        open(startRow(2), WALD + "1: Das verschwundene Fahrrad");
        open(find(startRow(3), "Der Sternenweg"), "Der Sternenweg");
        open(find(startRow(4), "Das Licht im Stall"), "Das Licht im Stall");
        open(startRow(7), "Der Sternenweg");
        // Row 5 leads to a category list rather than a product page, so it is tapped directly and
        // checked by the titles shown.
        tap(startRow(5));
        assertEquals(Arrays.asList(FUCHS, WALD + "3: Das Rätsel der alten Mühle", WALD + "2: Spuren im Schnee",
                WALD + "1: Das verschwundene Fahrrad"), listTitles());
        waitForText("Tiergeschichten");
        // The logo returns to the start page, and the header's play button both opens Sonnenlieder
        // and plays its first sample.
        tap(R.id.main_logo);
        tap(R.id.main_startup_header_play_button);
        waitForPage("Sonnenlieder");
        waitForPlaying("Hörprobe 1");
    }

    @Test
    public void listsRecentlyPlayedNewestFirstAndHidesThemWhenNone() throws Exception {
        // With nothing played yet, row 6 is collapsed to zero height rather than removed.
        assertEquals(0, startRow(6).getHeight());
        tap(startRow(0).findViewById(R.id.main_startup_header_play_button));
        waitForPlaying("Hörprobe 1");
        tap(R.id.product_back_button);
        tap(startRow(7));
        tap(R.id.product_play_button);
        waitForPlaying("Hörprobe 1");
        tap(R.id.product_back_button);
        ViewGroup row = startRow(6).findViewById(R.id.main_startup_products_row_gridview);
        // Newest first: Der Sternenweg was played after Sonnenlieder, so it comes first.
        assertEquals(Arrays.asList("Der Sternenweg", "Sonnenlieder"), titles(row, R.id.main_startup_product_textview));
        open(row.getChildAt(1), "Sonnenlieder");
    }

    @Test
    public void continuesTheLastPlayedProductAfterARestart() throws Exception {
        // The continue-playing header stays hidden until something has been played.
        assertFalse(view(R.id.main_header_continue_playing_container).isShown());
        tapText("Neu im Shop");
        tapText("Hörprobe 2");
        waitForPlaying("Hörprobe 2");
        tap(R.id.player_play_button);
        // After the relaunch the header offers Sonnenlieder: its text opens the page, and its
        // cover resumes Hörprobe 2.
        phone.launch();
        waitForText("Neu im Shop");
        tapText(view(R.id.main_header_continue_playing_container), "Sonnenlieder");
        waitForPage("Sonnenlieder");
        tap(R.id.product_back_button);
        tap(R.id.main_header_continue_playing_cover_imageview);
        waitForPlaying("Hörprobe 2");
    }

    /** Taps the bar's row twice, the second time before the bar is laid out anew. */
    private void tapTwice(String text) throws Exception {
        View row = row(text);
        row.performClick();
        tap(row);
    }

    @Test
    public void browsesCategoriesOnThreeLevels() throws Exception {
        tapTwice("Hörspiele");
        assertEquals(Arrays.asList(FUCHS, WALD + "3: Das Rätsel der alten Mühle", WALD + "2: Spuren im Schnee",
                WALD + "1: Das verschwundene Fahrrad"), listTitles());
        tapTwice("Abenteuer");
        // Abenteuer narrows the Hörspiele list to four entries.
        assertEquals(4, listTitles().size());
        tapTwice("Tiergeschichten");
        assertEquals(Arrays.asList(FUCHS), listTitles());
    }

    @Test
    public void resetsTheLowerLevelsAndLeavesCategoriesByTheLogo() throws Exception {
        tapText("Hörspiele");
        tapText("Märchen");
        assertEquals(Arrays.asList(FUCHS), listTitles());
        // A second-level category without subcategories leaves the third bar hidden.
        assertFalse(main().mainFragment.tertiaryCategoriesRecyclerView.isShown());
        tapText("Abenteuer");
        tapText("Detektivgeschichten");
        assertEquals(3, listTitles().size());
        tapText("Musik");
        assertEquals(Arrays.asList("Lieder vom Bergsee", "Abendklänge", "Sonnenlieder"), listTitles());
        // Switching the top level to Musik removes the old lower levels, so Detektivgeschichten is
        // nowhere in the content frame.
        assertNull(find(main().contentFrame, "Detektivgeschichten"));
        tap(R.id.main_logo);
        // The logo hides the second-level bar and brings back the start page.
        assertFalse(main().mainFragment.secondaryCategoriesRecyclerView.isShown());
        waitForText("Neu im Shop");
    }

    @Test
    public void addsToTheWishlistAndPlaysFromTheRow() throws Exception {
        tapText("Musicals");
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapText("Merken");
        dismiss(waitForDialog("Zur Wunschliste hinzugefügt"));
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapText("Merken");
        // A second Merken reports the product as already present instead of adding it again.
        dismiss(waitForDialog("Schon in der Wunschliste"));
        tapInRow("Der Sternenweg", R.id.main_play_button);
        waitForPlaying("Hörprobe 1");
        waitForText("Ein Hirtenjunge folgt einem hellen Stern");
    }

    @Test
    public void queuesOnlyWhatIsNeitherPlayingNorQueued() throws Exception {
        tapText("Musicals");
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapInRow("Das Licht im Stall", R.id.main_options_button);
        // Opening a second row's options leaves only one Einreihen entry on screen.
        assertEquals(1, phone.texts().stream().filter("Einreihen"::equals).count());
        // With nothing playing, Einreihen starts playback of Das Licht im Stall at once.
        tapText("Einreihen");
        waitForPlaying("Hörprobe 1");
        tapInRow("Das Licht im Stall", R.id.main_options_button);
        tapText("Einreihen");
        // The product that is playing can't be queued.
        dismiss(waitForDialog("Das Produkt ist schon in der Titelliste!"));
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapText("Einreihen");
        // Der Sternenweg is queued behind it, and a second attempt is refused.
        dismiss(waitForDialog("Zur Abspielliste hinzugefügt."));
        tapInRow("Der Sternenweg", R.id.main_options_button);
        tapText("Einreihen");
        dismiss(waitForDialog("Das Produkt ist schon in der Titelliste!"));
        // Next moves on to the queued Der Sternenweg's first sample, then its second. The album
        // image then opens that product's page.
        tap(R.id.player_next_button);
        waitForPlaying("Hörprobe 1");
        tap(R.id.player_next_button);
        waitForPlaying("Hörprobe 2");
        open(view(R.id.player_album_imageview), "Der Sternenweg");
    }
}
