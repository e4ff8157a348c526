// Stand-in for com.kaopiz:kprogresshud (not served by any registry): a modal dialog on the activity
// window with a turning spinner, an optional label under it and the screen behind dimmed.
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress HUD, built with create(activity) and the setters, put up with show() and taken down
 * with dismiss().
 */
public class KProgressHUD {

    /** Look of the indicator; the turning spinner is the only one. */
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Activity activity;
    private final Dialog dialog;
    private final TextView label;

    private KProgressHUD(Context context) {
        // The context is always an activity; a Dialog made with it belongs to its window.
        activity = (Activity) context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(padding / 2);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(background);
        // A ProgressBar in its default style is an indeterminate spinner.
        layout.addView(new ProgressBar(context));

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, padding / 2, 0, 0);
        label.setVisibility(View.GONE);
        layout.addView(label);

        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /** Creates a HUD for the given activity; nothing is shown until show(). */
    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Only SPIN_INDETERMINATE exists, which the spinner already is. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    /** Shows the text under the spinner. */
    public KProgressHUD setLabel(String text) {
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        return this;
    }

    /** Dims the screen behind the HUD by the given amount (0 clear to 1 black). */
    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    /**
     * Takes the HUD down. Dialog.dismiss() does nothing when it is not showing; once the activity
     * is destroyed its windows are gone already, so the dialog is left alone.
     */
    public void dismiss() {
        if (!activity.isDestroyed()) {
            dialog.dismiss();
        }
    }
}
