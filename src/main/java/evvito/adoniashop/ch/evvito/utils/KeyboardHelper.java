/*
 * Hides the soft keyboard for an activity, using the window token of the focused view. When
 * nothing has focus, the token comes from a new View that is not attached to a window.
 */
package evvito.adoniashop.ch.evvito.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) { view = new View(activity); }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
