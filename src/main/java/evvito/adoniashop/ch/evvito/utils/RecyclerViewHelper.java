package evvito.adoniashop.ch.evvito.utils;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewHelper {

    /**
     * Does nothing when the view is gone (null).
     */
    public static void scrollToPosition(RecyclerView recyclerView, int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }
}
