/*
 * Callback contract for the start screen, reporting taps and play requests on the last played
 * track, on featured products (with row and pager positions), on banners and on the top product.
 */
package evvito.adoniashop.ch.evvito.click_listeners;

import evvito.adoniashop.ch.evvito.ClickListener;

import android.view.View;

public interface StartupClickListener extends ClickListener {

    void onPlayLastPlayedTrack(View v);
    void onTapImageViewOfLastPlayedTrack(View v);
    void onTapFeaturedProduct(View v, int position, int viewPagerPosition);
    void onTapBanner(View v, int position);
    void onPlayTopProduct(View v);
    void onTapTopProduct(View v);

}
