/*
 * Feeds data messages to the push service and checks what the app does with them. push builds the
 * data map, calls onMessageReceived on its own thread and lets the main thread run what the
 * message posted. A message with screen, value and message keys shows a dialog, and its OK opens a
 * product or filters the catalogue to a category; without a message no dialog appears. The
 * back-stack counts show that product pages opened by push replace each other and a category push
 * closes them.
 */
package evvito.adoniashop.ch.evvito.push_notifications;

import android.content.DialogInterface;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AdoniaFirebaseMessegingServiceTest extends ShopTestBase {

    /** Delivers a data message on a worker thread, as the push service does. */
    private void push(String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs, so an odd count throws at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        AdoniaFirebaseMessegingService service = Robolectric.buildService(AdoniaFirebaseMessegingService.class).create().get();
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        thread.start();
        // Joining waits until onMessageReceived returns; the idle then runs the main-thread work
        // it posted, such as the dialog.
        thread.join();
        phone.idle(50);
    }

    /** Pushes a message naming a screen and presses the dialog's OK. */
    private void pushAndOpen(String screen, String value, String message) throws Exception {
        push("screen", screen, "value", value, "message", message);
        press(waitForDialog(message), DialogInterface.BUTTON_POSITIVE);
    }

    private boolean shown(String text) {
        // Matches on any part of any shown text, so "Die Walddetektive" matches every episode
        // title.
        return phone.texts().stream().anyMatch(shown -> shown.contains(text));
    }

    @Test
    public void registersANewToken() throws Exception {
        Robolectric.buildService(AdoniaFirebaseMessegingService.class).create().get().onNewToken("token-2");
        // The token reaches the server after onNewToken returns, so the test polls for it.
        waitFor("the new token", () -> phone.server.getDeviceTokens().contains("token-2"));
    }

    @Test
    public void pushOpensAProduct() throws Exception {
        pushAndOpen("product", "HS-001", "Neue Folge!");
        waitForText("Mia und Tim suchen ein Fahrrad");
    }

    @Test
    public void pushFiltersTheCatalogueToACategory() throws Exception {
        pushAndOpen("category", "110", "Neue Musicals");
        waitFor("Kindermusicals", () -> shown("Der Sternenweg") && shown("Die Reise nach Fernland"));
        // Products outside the category must disappear, not only the wanted ones appear.
        assertFalse(shown("Das Licht im Stall"));
    }

    @Test
    public void selectsTheCategoryOnEachLevelAndClosesAnOpenPage() throws Exception {
        pushAndOpen("category", "200", "Musik");
        waitFor("Musik", () -> shown("Sonnenlieder") && shown("Abendklänge") && shown("Lieder vom Bergsee"));
        assertFalse(shown("Der Sternenweg"));

        // A push can name a category on another level, and the filter moves to it.
        pushAndOpen("category", "312", "Tiere");
        waitFor("Tiergeschichten", () -> shown("Der kleine Fuchs"));
        assertFalse(shown("Die Walddetektive"));

        pushAndOpen("product", "HS-002", "Folge 2");
        waitForText("Im Winter führen seltsame Spuren");
        // One entry for the product page; a second product push keeps the count at 2, so it
        // replaces the page instead of stacking.
        assertEquals(2, main().getSupportFragmentManager().getBackStackEntryCount());
        pushAndOpen("product", "HS-001", "Folge 1");
        waitForText("Mia und Tim suchen ein Fahrrad");
        assertEquals(2, main().getSupportFragmentManager().getBackStackEntryCount());
        pushAndOpen("category", "110", "Musicals");
        waitFor("Kindermusicals", () -> shown("Der Sternenweg") && !shown("Im Winter führen seltsame Spuren"));
        // A category push closes the open product page, leaving one entry.
        assertEquals(1, main().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void showsNoDialogWithoutAMessage() throws Exception {
        // Earlier dialogs may still be counted, so the count is compared against this starting
        // value.
        int dialogs = ShadowDialog.getShownDialogs().size();
        push("screen", "product", "value", "HS-001");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
