/*
 * Sets the account screen title and gives two buttons text made of a question followed by a blue
 * call to action. Each colour span starts at the length of its question prefix, so only the second
 * sentence is recoloured.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

public class Login extends AppCompatActivity {

    private Button firstButton, secondButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        setTitle("Mein Konto");
        firstButton = findViewById(R.id.login_first_button);
        secondButton = findViewById(R.id.login_second_button);
        String description = "Passwort vergessen? " + "Sie können ein neues Passwort anfordern.";
        SpannableString str1= new SpannableString(description);
        // Offset 20 is the length of "Passwort vergessen? " (8 + 1 + 9 + 1 + 1 characters), so the
        // span covers exactly the second sentence up to the end.
        str1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue)),20,description.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        firstButton.setText(str1, TextView.BufferType.SPANNABLE);
        description = "Noch kein Konto? " + "Sie können ein neues Konto anlegen.";
        str1= new SpannableString(description);
        // Offset 17 is the length of "Noch kein Konto? " (4 + 1 + 4 + 1 + 5 + 1 + 1).
        str1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue)),17,description.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        secondButton.setText(str1, TextView.BufferType.SPANNABLE);
    }
}
