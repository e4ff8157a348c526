/*
 * Checks that a push opened from the tray, carried as extras on the launch intent of a new Main,
 * shows its message and then the product page. It shows them only once, and a push missing its
 * screen or value is ignored.
 */
package evvito.adoniashop.ch.evvito;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import evvito.adoniashop.ch.evvito.activities.Main;

import static org.junit.Assert.assertEquals;

public class AppControllerTest extends ShopTestBase {

    /** Closes the shown Main and opens a new one from a tray push carrying the given extras. */
    private void openFromTray(String... keysAndValues) throws Exception {
        // The old activity is fully torn down first, so the extras of the new Main are the only
        // source of the push.
        phone.controller.pause().stop().destroy();
        Intent intent = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        // Extras go in as key, value pairs, so the arguments need an even count.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        phone.controller = Robolectric.buildActivity(Main.class, intent).setup();
        phone.idle(50);
    }

    @Test
    public void trayPushOpensAProductOnce() throws Exception {
        openFromTray("screen", "product", "value", "HS-003", "message", "Die neue Folge ist da");
        press(waitForDialog("Die neue Folge ist da"), DialogInterface.BUTTON_POSITIVE);
        waitForText("In der alten Mühle klappert es nachts");
        // Pausing and resuming must not show the message again: the push is handled once, not on
        // every resume.
        int dialogs = ShadowDialog.getShownDialogs().size();
        phone.controller.pause().resume();
        phone.idle(50);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ignoresATrayPushWithoutScreenOrValue() throws Exception {
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Either key missing, screen here and value below, means no dialog at all.
        openFromTray("screen", "product", "message", "Ohne Ziel");
        openFromTray("value", "HS-001", "message", "Ohne Seite");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
