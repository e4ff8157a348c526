/*
 * Fragment showing the products of OwnershipAdapter in a vertical RecyclerView. A row tap opens
 * that product's page in Main; the play action opens the page and then starts the product's first
 * track. The view, list and adapter are built once on first inflation and reused when the view is
 * recreated. executeWhenPlayerChanged sets the list's bottom padding according to whether Main's
 * music player is visible.
 */
package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.adapters.OwnershipAdapter;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.click_listeners.OwnershipClickListener;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class OwnershipFragment extends AdoniaFragment {

    public RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    public OwnershipAdapter adapter;
    public View currentView;

    public static final String FRAGMENT_KEY = "OWNERSHIP_FRAGMENT_KEY";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates and builds the list only once; later calls return the cached view with its
        // adapter intact.
        if (this.currentView == null) {
            this.currentView = inflater.inflate(R.layout.ownership_layout, container, false);
            this.setupRecyclerView();
        }
        return this.currentView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the cached view so the next onCreateView can attach it to a new container.
        if (this.currentView.getParent() != null) {
            ((ViewGroup) currentView.getParent()).removeView(this.currentView);
        }
        super.onDestroyView();
    }

    public void setupRecyclerView() {
        this.recyclerView = this.currentView.findViewById(R.id.ownership_recycler_view);
        this.layoutManager = new LinearLayoutManager((Main)this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Both callbacks look up the product by position in the adapter's current product list, so
        // positions must index that list.
        this.adapter = new OwnershipAdapter(new OwnershipClickListener() {
            @Override
            public void onPlay(View v, int position) {
                Main main = (Main)OwnershipFragment.this.getActivity();
                // position indexes adapter.getProducts().
                Product product = adapter.getProducts().get(position);
                main.presentProductPage(product);
                main.playFirstTrackOfProduct(product);
            }

            @Override
            public void onClick(View v, int position) {
                Main main = (Main)OwnershipFragment.this.getActivity();
                Product product = adapter.getProducts().get(position);
                main.presentProductPage(product);
            }
        });
        // The adapter holds the activity only through a weak reference.
        this.adapter.activityRef = new WeakReference<Main>((Main)this.getActivity());
        this.recyclerView.setAdapter(this.adapter);
        // Loads the rows, then matches the padding to the player's current visibility.
        this.adapter.updateList();
        this.executeWhenPlayerChanged();
    }

    @Override
    public void executeWhenPlayerChanged() {
        super.executeWhenPlayerChanged();
        // Gives 169 dip of bottom padding while the player is visible and none otherwise; the null
        // checks cover calls before setupRecyclerView, but the activity is cast to Main and read
        // first, so it must be a Main.
        if (((Main)this.getActivity()).musicPlayer.getVisibility() == View.VISIBLE && this.recyclerView != null) {
            this.recyclerView.setPadding(0,0,0,LayoutParamsHelper.getDIPValue(169));
        } else {
            if (this.recyclerView != null) {
                this.recyclerView.setPadding(0,0,0,0);
            }
        }
    }
}
