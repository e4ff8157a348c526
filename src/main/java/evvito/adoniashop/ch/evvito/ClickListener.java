/*
 * Callback for a click on an item, giving the clicked view and its position.
 */
package evvito.adoniashop.ch.evvito;

import android.view.View;

public interface ClickListener {
    void onClick(View view, int position);
}
