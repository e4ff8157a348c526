/*
 * Callback contract for wishlist rows: purchase, select or delete by row position, without
 * extending ClickListener.
 */
package evvito.adoniashop.ch.evvito.click_listeners;

import android.view.View;

public interface WishlistClickListener {

    void onPurchase(View v, int position);
    void onSelect(View v, int position);
    void onDelete(View v, int position);

}
