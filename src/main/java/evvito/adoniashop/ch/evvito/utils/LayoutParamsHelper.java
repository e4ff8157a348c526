/*
 * Converts between density-independent units and pixels using the display density.
 */
package evvito.adoniashop.ch.evvito.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LayoutParamsHelper {

    /**
     * Converts dip to pixels for this screen, rounded to whole pixels.
     */
    public static int getDIPValue(int dip) {
        // Example: 10 dip at density 2.625 is 26.25, rounded to 26 pixels.
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidthInDIP(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Truncates: 1080 pixels at density 2.625 gives 411.43, so 411 dip.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
