package evvito.adoniashop.ch.evvito;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import evvito.adoniashop.ch.evvito.activities.Main;
import host.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app on the stand-in server before each test, as a user does, and offers the taps
 * and waits the tests use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Phone.SCREEN)
public abstract class ShopTestBase {

    protected Phone phone;

    @Before
    public void launch() throws Exception {
        phone = Phone.start();
        waitFor("the start page", () -> Global.sharedInstance().getStartupData() != null);
    }

    @After
    public void stopServer() {
        phone.stop();
    }

    protected Main main() {
        return (Main) phone.activity();
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        phone.waitFor(what, condition);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) main().findViewById(id);
    }

    /** Waits until the view is shown, then taps it. */
    protected void tap(final int id) throws Exception {
        waitFor("view " + id, () -> view(id) != null && view(id).isShown());
        tap(view(id));
    }

    protected void tap(View view) throws Exception {
        view.performClick();
        phone.idle(50);
    }

    protected void type(int id, String text) throws Exception {
        EditText field = view(id);
        field.setText(text);
        phone.idle(20);
    }

    /** Waits until some shown text contains the given text. */
    protected void waitForText(final String text) throws Exception {
        waitFor("text \"" + text + "\"", () -> {
            for (String shown : phone.texts()) {
                if (shown.contains(text)) return true;
            }
            return false;
        });
    }

    /** Waits for a dialog with the given message and returns it. */
    protected AlertDialog waitForDialog(final String message) throws Exception {
        waitFor("dialog \"" + message + "\"", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog's button and lets its work run. */
    protected void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        phone.idle(50);
    }

    protected void dismiss(AlertDialog dialog) throws Exception {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** True while a progress HUD or other plain dialog is up. */
    protected boolean hudShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof AlertDialog);
    }
}
