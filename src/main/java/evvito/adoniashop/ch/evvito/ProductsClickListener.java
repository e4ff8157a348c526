package evvito.adoniashop.ch.evvito;

import android.view.View;

// Click call backs from product related UI
public interface ProductsClickListener extends ClickListener {

    // Click call back for add to wishlist
    void onAddToWishlist(View view, int position);

    // Click call back for menu open
    void onMenuOpen(View view, int position);

    // Click call back for menu close
    void onMenuClose(View view, int position);

    // Click call back for add to queue
    void onAddToQueue(View view, int position);

    // Click call back for play
    void onPlay(View view, int position);

}
