/*
 * Callback contract for ownership list rows, adding a play action that carries the row position.
 */
package evvito.adoniashop.ch.evvito.click_listeners;

import evvito.adoniashop.ch.evvito.ClickListener;

import android.view.View;

public interface OwnershipClickListener extends ClickListener {
    void onPlay(View v, int position);
}
