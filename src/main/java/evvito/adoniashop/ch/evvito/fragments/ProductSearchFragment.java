package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.ProductsClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.adapters.ProductSearchAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.KeyboardHelper;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.List;

// This is the Product search page
public class ProductSearchFragment extends AdoniaFragment {

    // This registers this page to the main factory
    public final static String FRAGMENT_KEY = "PRODUCT_SEARCH_FRAGMENT_KEY";

    // The items that will be used
    private ImageButton menuButton;
    private ImageButton searchButton;
    private EditText searchEditText;
    private AVLoadingIndicatorView loader;

    // This is for setting up the recycler view
    public RecyclerView recyclerView;
    private ProductSearchAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The inflated view is kept across onCreateView calls, so the search field, list and scroll
     * position survive when the fragment's view is rebuilt.
     */
    private View currentView;

    private ImageButton closeButton;

    // This is when the page is first created
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Inflation and setup run only on the first call. Later calls return the same view, which
        // onDestroyView has already detached from its old container.
        if (currentView == null) {

            // Inflate the view
            currentView = inflater.inflate(R.layout.product_search_layout, container, false);

            // Setup the design
            setViewValues(currentView);
        }

        return currentView;
    }

    // This is when the page gets closed
    @Override
    public void onDestroyView() {

        // Check if there is a parent
        if (currentView.getParent() != null) {

            // Detach the view from the parent
            ((ViewGroup) currentView.getParent()).removeView(currentView);

        }

        // Hide keyboard
        KeyboardHelper.hideKeyboard(getActivity());

        // The cached view is detached before this call. Android refuses to add a view that still
        // has a parent, so returning it from onCreateView would fail without the detach.
        super.onDestroyView();
    }

    // This is where you set up the design
    private void setViewValues(View view) {

        // Link up the items
        menuButton = (ImageButton) view.findViewById(R.id.product_search_menu_button);
        searchButton = (ImageButton) view.findViewById(R.id.product_search_search_button);
        searchEditText = (EditText) view.findViewById(R.id.product_search_editText);
        loader = (AVLoadingIndicatorView) view.findViewById(R.id.product_search_loader);
        closeButton = (ImageButton) view.findViewById(R.id.product_search_close_button);

        // Setup buttons functionality
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard((Main) getActivity());
                ((Main) getActivity()).back();
            }
        });

        // This is for setting up the table
        setupRecyclerView();

        // This is for modifying the search field
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The adapter comes from setupRecyclerView, which runs before this listener is added.
            // The setText restore below also fires this method once, so that order must stay.
            @Override
            public void afterTextChanged(android.text.Editable s) {

                // Set the search text
                adapter.textSearch = s.toString();

                // Update the list
                adapter.updateList();

                ((Main) getActivity()).currentSearchedText = s.toString();
            }
        });

        // Restore search box
        searchEditText.setText(((Main) getActivity()).currentSearchedText);

        // This is for loading up all the products
        final AppCompatActivity activity = (Main) getActivity();
        // This request is asynchronous. Its callbacks run after the updateList call and the loader
        // check further down, so that check only sees products the adapter already held.
        APIRequest.Products(new APIRequest.ProductsAPIRequestCallBack() {
            @Override
            public void onSuccess(List<Product> products) {

                adapter.setProductList(products);

                // This hides the loading indicator
                loader.smoothToHide();

            }

            @Override
            public void onError(String error) {

                // This hides the loading indicator
                loader.smoothToHide();

                // This reports the error to the user
                DialogueHelper.showError(activity, error, true);

            }
        });

        // Update everything that is done
        adapter.updateList();

        // This determines if the loading indicator should be visible depending on whether we have downloaded products
        if (adapter.getProductList().size() == 0) {
            // An empty adapter list keeps the spinner visible. Only the success or error callback
            // of the request above hides it.
            loader.smoothToShow();
        } else {
            loader.smoothToHide();
        }

    }

    // This sets up the table and adapter with the different interactions
    public void setupRecyclerView(){

        // This finds the table from the layout
        recyclerView = (RecyclerView) currentView.findViewById(R.id.product_search_recycler_view);

        // This creates a generic layout
        layoutManager = new LinearLayoutManager((Main) getActivity());

        // This loads in the generic layout to the table
        recyclerView.setLayoutManager(layoutManager);

        // This creates an animator to animate the changes in the table
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // This creates the adapter and prepares all the actions connected to the buttons in the cells
        adapter = new ProductSearchAdapter(new ProductsClickListener() {
            @Override
            public void onClick(View view, int position) {
                Main activity = (Main) getActivity();
                // The position is used directly as an index into getProductList(), so it must
                // point into that same list.
                Product product = adapter.getProductList().get(position);
                activity.presentProductPage(product);
            }

            @Override
            public void onPlay(View view, int position) {
                Main activity = (Main) getActivity();
                Product product = adapter.getProductList().get(position);
                activity.presentProductPage(product);
                // The product page opens first, then playback of that product's first track
                // starts.
                activity.playFirstTrackOfProduct(product);
            }

            @Override
            public void onAddToQueue(View view, int position) {
                // A player that is GONE means nothing is playing, so the product is played right
                // away instead of being queued.
                Product product = adapter.getProductList().get(position);

                // If not playing, just play the product
                if (((Main) getActivity()).musicPlayer.getVisibility() == View.GONE) {
                    ((Main) getActivity()).playFirstTrackOfProduct(product);
                } else { // Else set the one that is on queue

                    // If there is a product on queue already
                    Product productOnQueue = Global.sharedInstance().getProductOnQueue();
                    // && binds tighter than ||, so this reads as (queued product matches) ||
                    // (current product matches). Codes are compared ignoring case.
                    // getCurrentProduct() is dereferenced even when nothing is queued, so it must
                    // be non-null whenever the player is visible.
                    if (productOnQueue != null && productOnQueue.code.equalsIgnoreCase(product.code)
                            || product.code.equalsIgnoreCase(Global.sharedInstance().getCurrentProduct().code)) {

                        // Show error
                        new AlertDialog.Builder(getActivity(), R.style.AlertTheme).setTitle(null).setMessage("Das Produkt ist schon in der Titelliste!").setCancelable(false)
                            .setPositiveButton("Zurück", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();

                    } else {

                        // Reached only when the product is neither the queued one nor the one
                        // currently playing.
                        Global.sharedInstance().setProductOnQueue(product);

                        // Show success
                        new AlertDialog.Builder(getActivity(), R.style.AlertTheme).setTitle(null).setMessage("Zur Abspielliste hinzugefügt!").setCancelable(false)
                            .setPositiveButton("Zurück", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();

                    }

                }
            }

            @Override
            public void onAddToWishlist(View view, int position) {
                Product product = adapter.getProductList().get(position);

                // If you add it to the wishlist (returns no if the item is already on the wishlist)
                if (Global.sharedInstance().addProductToWishlist(product)) {

                    // Show success
                    new AlertDialog.Builder(getActivity(), R.style.AlertTheme).setTitle(null).setMessage("Zur Wunschliste hinzugefügt").setCancelable(false)
                            .setPositiveButton("Zurück", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();

                } else { // If you cannot add it to the wishlist

                    // Show error
                    DialogueHelper.showError((Main) getActivity(), "Schon in der Wunschliste", false);

                }

            }

            // This executes when the menu closes
            @Override
            public void onMenuClose(View view, int position) {

                // Set the opened one to null
                adapter.openedProduct = null;
                // A full refresh makes every row re-render against the cleared openedProduct.
                adapter.notifyDataSetChanged();

            }

            // This executes when the menu is opened
            @Override
            public void onMenuOpen(View view, int position) {

                // Get the product
                Product product = adapter.getProductList().get(position);

                // Set the opened one to this
                adapter.openedProduct = product;
                // openedProduct holds a single product, so opening one menu replaces any other
                // open one. The full refresh redraws all rows against it.
                adapter.notifyDataSetChanged();

            }
        });

        // This links up to the main activity
        adapter.activityRef = new WeakReference<>((Main) getActivity());

        // This finishes the adding the adapter
        recyclerView.setAdapter(adapter);

        // Set the player views based on the player value
        executeWhenPlayerChanged();

    }

    // This adjusts the views based on the value of the player
    @Override
    public void executeWhenPlayerChanged() {

        // Base handling runs first, then this page adjusts its own layout.
        super.executeWhenPlayerChanged();

        // This is taken from the show-player button, not from the player itself. The button can be
        // visible while musicPlayer is not.
        boolean isPlayerShowButtonVisible = ((Main) getActivity()).playerShowButton.getVisibility() == View.VISIBLE;

        // If we are in player mode
        if (((Main) getActivity()).musicPlayer.getVisibility() == View.VISIBLE && recyclerView != null) {

            // This adds some padding to the bottom of the recycler view
            recyclerView.setPadding(0, 0, 0, LayoutParamsHelper.getDIPValue(169));

            // This moves the close button up
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            // 189 dp is the 169 dp list padding plus 20 dp, which keeps the close button 20 dp
            // above the player area.
            marginLayoutParams.setMargins(0, 0, 0, LayoutParamsHelper.getDIPValue(189));
            closeButton.setLayoutParams(marginLayoutParams);

        } else if (recyclerView != null) {

            // This removes the padding at the bottom of the recycler view
            recyclerView.setPadding(0, 0, 0, 0);

            // This moves the close button up
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            // With the show-player button visible the margin is 76 + 20 = 96 dp, otherwise 20 dp.
            marginLayoutParams.setMargins(0, 0, 0, LayoutParamsHelper.getDIPValue(isPlayerShowButtonVisible ? 76 + 20 : 20));
            closeButton.setLayoutParams(marginLayoutParams);

        }

    }

}
