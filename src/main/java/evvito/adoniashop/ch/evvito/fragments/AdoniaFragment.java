/*
 * Base fragment with an empty executeWhenPlayerChanged hook that subclasses override.
 */
package evvito.adoniashop.ch.evvito.fragments;

import android.support.v4.app.Fragment;

public class AdoniaFragment extends Fragment {

    public void executeWhenPlayerChanged() {
    }
}
