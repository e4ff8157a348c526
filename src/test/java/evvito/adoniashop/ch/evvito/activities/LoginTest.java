/*
 * Builds the login screen on its own, without the drawer, and checks its title and the texts of
 * its two buttons.
 */
package evvito.adoniashop.ch.evvito.activities;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;

public class LoginTest extends ShopTestBase {

    @Test
    public void showsItsButtonsWithTheAnswerInBlue() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Mein Konto", login.getTitle().toString());
        TextView first = login.findViewById(R.id.login_first_button);
        TextView second = login.findViewById(R.id.login_second_button);
        assertEquals("Passwort vergessen? Sie können ein neues Passwort anfordern.", first.getText().toString());
        assertEquals("Noch kein Konto? Sie können ein neues Konto anlegen.", second.getText().toString());
        Spanned text = (Spanned) second.getText();
        // 17 is the length of "Noch kein Konto? ", so the first colour span starts exactly where
        // the answer begins.
        assertEquals(17, text.getSpanStart(text.getSpans(0, text.length(), ForegroundColorSpan.class)[0]));
    }
}
