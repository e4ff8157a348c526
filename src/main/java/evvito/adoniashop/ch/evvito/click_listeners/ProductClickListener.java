/*
 * Callback contract for a product screen: back, play, buy, add to playlist, menu, and tapping a
 * product in the same series by position.
 */
package evvito.adoniashop.ch.evvito.click_listeners;

import evvito.adoniashop.ch.evvito.ClickListener;

import android.view.View;

public interface ProductClickListener extends ClickListener {
    void onBack(View v);
    void onPlay(View v);
    void onTapKaufen(View v);
    void onAddPlaylist(View v);
    void onTapProductInSeries(View v, int position);
    void onMenu(View v);
}
