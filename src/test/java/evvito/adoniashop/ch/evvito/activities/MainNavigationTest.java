/*
 * Checks the drawer navigation of the main screen: which page each drawer row opens, what the home
 * button and back do from there, and how being logged in changes the library and account rows.
 * Helpers open the drawer by the toolbar's home button or, on pages where that button goes back,
 * by opening it directly. They wait on the drawer's animation and on page transitions before the
 * next tap. Pages are told apart by the toolbar title, which is null on the start page and on
 * categories.
 */
package evvito.adoniashop.ch.evvito.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainNavigationTest extends ShopTestBase {

    /** Waits until the drawer is open or closed, drawing its frames as the screen does. */
    private void waitForDrawer(final boolean open) throws Exception {
        waitFor("the drawer", () -> {
            // Calling computeScroll on each poll steps the drawer's settle animation, as a drawn
            // frame would. Requiring both checks means it has fully opened or fully left the
            // screen.
            main().mDrawerLayout.computeScroll();
            return main().mDrawerLayout.isDrawerOpen(Gravity.START) == open && main().mDrawerLayout.isDrawerVisible(Gravity.START) == open;
        });
    }

    /** Taps the toolbar's home button. */
    private void tapHome() throws Exception {
        for (int i = 0; i < main().toolbar.getChildCount(); i++) {
            // The navigation button is an ImageButton child of the toolbar; every such child gets
            // tapped.
            if (main().toolbar.getChildAt(i) instanceof ImageButton) tap(main().toolbar.getChildAt(i));
        }
    }

    /** Opens the drawer by the home button and taps its row. */
    private void drawer(String row) throws Exception {
        tapHome();
        waitForDrawer(true);
        tapText(main().navRecyclerView, row);
        waitForDrawer(false);
    }

    private String title() {
        // This is null-safe because the start page and categories have no title.
        return main().toolbar.getTitle() == null ? null : main().toolbar.getTitle().toString();
    }

    private void waitForTheLoginPage() throws Exception {
        waitFor("the login page", () -> view(R.id.login_submit_button) != null);
        assertEquals("Mein Konto", title());
    }

    /** Swipes the drawer open, as the home button is back on pages. */
    private void swipeDrawerOpen() throws Exception {
        main().mDrawerLayout.openDrawer(Gravity.START);
        waitForDrawer(true);
    }

    private void waitForTheStartPage() throws Exception {
        waitForText("Neu im Shop");
        assertNull(title());
        assertTrue(view(R.id.main_logo).isShown());
        assertTrue(view(R.id.main_search_button).isShown());
    }

    @Test
    public void opensThePagesOfTheDrawerAndGoesBack() throws Exception {
        drawer("Musik");
        waitFor("the Musik list", () -> find(main().mainFragment.recyclerView, "Abendklänge") != null);
        drawer("Adonia");
        waitForTheStartPage();
        drawer("Meine Wunschliste");
        assertEquals("Wunschliste", title());
        // On a page the home button goes back, here to the start page.
        tapHome();
        waitForTheStartPage();
        drawer("Meine Mediathek");
        waitForTheLoginPage();
        // Back from the login page returns to the start page.
        main().onBackPressed();
        waitForTheStartPage();
        drawer("Mein Konto");
        waitForTheLoginPage();
    }

    @Test
    public void leavesPagesBeforeCategoriesAndLeavesTheAppFromTheStartPage() throws Exception {
        drawer("Meine Wunschliste");
        swipeDrawerOpen();
        tapText(main().navRecyclerView, "Hörspiele");
        waitForText("Der kleine Fuchs");
        assertNull(title());
        // Back from a category does not return to the wish list. It starts the launcher by a home
        // intent, and the activity stays alive rather than finishing.
        main().onBackPressed();
        Intent home = shadowOf(main()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main().isFinishing());
    }

    /** Waits until the content frame draws no view that has left it, as after a page change. */
    private void waitForNoLeftPage() throws Exception {
        ViewGroup frame = view(R.id.main_content_frame);
        waitFor("the left page gone", () -> {
            // Drawing the frame runs the animations of removed views. mDisappearingChildren is
            // ViewGroup's private list of views still animating out, and null or empty means none
            // are. Bitmap.createBitmap needs the frame laid out with a non-zero width and height.
            frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
            List<View> left = ReflectionHelpers.getField(frame, "mDisappearingChildren");
            return left == null || left.isEmpty();
        });
    }

    @Test
    public void opensTheLibraryAndTheAccountWhenLoggedIn() throws Exception {
        drawer("Mein Konto");
        waitForTheLoginPage();
        type(R.id.login_email_text_field, "kunde@example.ch");
        type(R.id.login_password_text_field, "geheim123");
        tap(R.id.login_submit_button);
        waitFor("the library", () -> "Meine Mediathek".equals(title()));
        // Each page change is left to finish before the drawer is opened again.
        waitForNoLeftPage();
        swipeDrawerOpen();
        tapText(main().navRecyclerView, "Mein Konto");
        waitForText("Erika Muster");
        waitForNoLeftPage();
        main().onBackPressed();
        waitForTheStartPage();
        // Logged in, the library row shows the client's owned product instead of the login page.
        drawer("Meine Mediathek");
        waitForText("Die Walddetektive 2: Spuren im Schnee");
        assertEquals("Meine Mediathek", title());
    }
}
