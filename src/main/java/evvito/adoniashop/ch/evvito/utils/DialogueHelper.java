/*
 * Shows modal alert dialogs in the app's AlertTheme with German button labels. showError and
 * showSuccess cannot be dismissed by back or an outside touch, only through their single "Zurück"
 * button. showSuccess runs the caller's listener on that button or, when none is given, just
 * cancels. showMessageConfirmation can be cancelled and pairs the caller's confirm button with an
 * "Abbrechen" button that only cancels. Each call builds and shows a new dialog at once, so it
 * must run on the UI thread with a context that can show a dialog.
 */
package evvito.adoniashop.ch.evvito.utils;

import evvito.adoniashop.ch.evvito.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogueHelper {

    public static void showError(Context context, String text, Boolean debugInfos) {

        new AlertDialog.Builder(context, R.style.AlertTheme)
                .setTitle(null)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Zurück", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    public static void showSuccess(Context context, String text, DialogInterface.OnClickListener onClick) {

        if(onClick == null) {
            onClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            };
        }

        new AlertDialog.Builder(context, R.style.AlertTheme)
                .setTitle(null)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Zurück", onClick)
                .show();


    }

    /**
     * title may be null for a dialog without a heading, as the push notification handler passes
     * it.
     */
    public static void showMessageConfirmation(Context context, String text, String title, String confirmButtonTitle, DialogInterface.OnClickListener onClick) {
        new AlertDialog.Builder(context, R.style.AlertTheme)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(confirmButtonTitle, onClick)
                .setNeutralButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
