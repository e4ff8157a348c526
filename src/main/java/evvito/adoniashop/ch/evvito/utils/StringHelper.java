package evvito.adoniashop.ch.evvito.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class StringHelper {

    /**
     * False for null, empty or malformed addresses.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
