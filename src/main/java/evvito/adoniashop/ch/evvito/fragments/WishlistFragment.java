package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.adapters.WishlistAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.click_listeners.WishlistClickListener;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;
import java.util.List;

// This is the wishlist page
public class WishlistFragment extends AdoniaFragment {

    // This registers this page to the main factory
    public final static String FRAGMENT_KEY = "WISHLIST_FRAGMENT_KEY";

    // This is for setting up the recycler view
    public RecyclerView recyclerView;
    public WishlistAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public View currentView;

    // This is when the page is first created
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and the list set up only once. Later calls return the cached view.
        if (currentView == null) {

            // Inflate the view
            currentView = inflater.inflate(R.layout.wishlist_layout, container, false);

            // This is for setting up the table
            setupRecyclerView();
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

        // The cached view is detached so it can be attached to a new container on the next
        // onCreateView.
        super.onDestroyView();
    }

    // This sets up the table and adapter with the different interactions
    public void setupRecyclerView(){

        // This finds the table from the layout
        recyclerView = (RecyclerView) currentView.findViewById(R.id.wishlist_recycler_view);

        // This creates a generic layout
        layoutManager = new LinearLayoutManager((Main) getActivity());

        // This loads in the generic layout to the table
        recyclerView.setLayoutManager(layoutManager);

        // This creates an animator to animate the changes in the table
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // This creates the adapter and prepares all the actions connected to the buttons in the cells
        adapter = new WishlistAdapter(new WishlistClickListener() {
            @Override
            public void onDelete(View view, int position) {

                // The product is taken before the dialog opens, so confirming removes that product
                // even if the rows change while the dialog is open.
                final Product product = adapter.getProducts().get(position);

                // Show Alert
                new AlertDialog.Builder(getActivity(), R.style.AlertTheme).setTitle("Aus der Wunschliste entfernen").setMessage("Wollen Sie das Produkt wirklich aus der Wunschliste entfernen?").setCancelable(true)
                        .setPositiveButton("Ja, Produkt entfernen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Removal comes first, then updateList rebuilds the rows.
                                Global.sharedInstance().removeProductToWishlist(product);

                                // Update the table content
                                adapter.updateList();

                            }
                        })
                        .setNeutralButton("Abbrechen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();

            }

            @Override
            public void onPurchase(View view, int position) {

                // The product is captured now, because the purchase continues only after the login
                // flow returns.
                final Product product = adapter.getProducts().get(position);

                ((Main) getActivity()).presentLoginPage(LoginFragment.Mode.CONFIRM, new LoginFragment.LoginFragmentCallBack() {
                    // Runs only after a successful login, so the purchase below always has a
                    // current user.
                    @Override
                    public void onCompletion() {

                        // The login was successful

                        // This fragment was removed for the login page and is not shown again, so it
                        // has no activity.
                        final Main activity = Global.sharedInstance().mainActivityInstance;

                        final KProgressHUD hud = KProgressHUD.create(activity)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Kauf wird bearbeitet...")
                                .setDimAmount(0.5f)
                                .show();

                        // The wishlist page is shown again after login, before the purchase
                        // starts.
                        activity.presentWishlistPage();

                        // The chain is purchaseProduct, then AddPurchase, then Ownership. Every
                        // ending, success or error, dismisses the HUD, and any new branch has to
                        // do the same.
                        activity.purchaseProduct(product, new Main.PurchaseCallBack() {
                            @Override
                            public void onComplete(boolean success, String error, final String transactionReference) {

                                if (success) {

                                    // Read after login, so it is non-null here. Its id and email
                                    // identify the buyer in both requests below.
                                    final User user = Global.sharedInstance().getCurrentUser();

                                    // The transaction reference returned by the purchase is passed
                                    // on with the purchase record.
                                    APIRequest.AddPurchase(user.id, user.email, product, transactionReference, new APIRequest.ClientAPIRequestCallBack() {
                                        @Override
                                        public void onSuccess() {

                                            // Ownerships are fetched again after the purchase is
                                            // recorded, so the stored list matches the server.
                                            APIRequest.Ownership(user.email, user.id, new APIRequest.OwnershipAPIRequestCallBack() {
                                                // The product number is recorded as locally owned
                                                // before the server list is stored, and the rows are
                                                // then redrawn.
                                                @Override
                                                public void onSuccess(List<Ownership> ownerships) {

                                                    // Hide the loading hud
                                                    hud.dismiss();

                                                    // Add the item to the locally owned
                                                    Global.sharedInstance().addCurrentUserLocalOwnerships(product.number);

                                                    // This updates the list on our devices
                                                    Global.sharedInstance().setCurrentUserOwnerships(ownerships);

                                                    // Update the table content
                                                    adapter.updateList();

                                                }

                                                // Reached after AddPurchase has already succeeded.
                                                // The error is shown, and the ownership list and
                                                // rows are not updated.
                                                @Override
                                                public void onError(String error) {

                                                    // Hide the loading hud
                                                    hud.dismiss();

                                                    // Show user
                                                    DialogueHelper.showError(activity, error, false);

                                                }
                                            });

                                        }

                                        @Override
                                        public void onError(String error) {

                                            // Hide the loading hud
                                            hud.dismiss();

                                            // Show user
                                            DialogueHelper.showError(activity, error, false);

                                        }
                                    });

                                } else {

                                    // Hide the loading hud
                                    hud.dismiss();

                                    // Show user an error
                                    DialogueHelper.showError(activity, error, false);

                                }

                            }
                        });

                    }
                });

            }

            @Override
            public void onSelect(View view, int position) {

                Main activity = (Main) getActivity();

                // The position indexes getProducts(), the same list used by onDelete and
                // onPurchase.
                final Product product = adapter.getProducts().get(position);

                activity.presentProductPage(product);

            }

        });

        // This links up to the main activity
        adapter.activityRef = new WeakReference<>((Main) getActivity());

        // This finishes the adding the adapter
        recyclerView.setAdapter(adapter);

        // This adds the data and prepares it for drawing
        adapter.updateList();

        // Set the player views based on the player value
        executeWhenPlayerChanged();

    }

    // This adjusts the views based on the value of the player
    @Override
    public void executeWhenPlayerChanged() {

        // Base handling runs first, then the list padding is set for the player state.
        super.executeWhenPlayerChanged();

        // This is taken from the show-player button, not from the player. The button alone still
        // needs room at the bottom.
        boolean isPlayerShowButtonVisible = ((Main) getActivity()).playerShowButton.getVisibility() == View.VISIBLE;

        // If we are in player mode
        if (((Main) getActivity()).musicPlayer.getVisibility() == View.VISIBLE && recyclerView != null) {

            // This adds some padding to the bottom of the recycler view
            recyclerView.setPadding(0, 0, 0, LayoutParamsHelper.getDIPValue(169));

        } else if (recyclerView != null) {

            // This adds some padding to the bottom of the recycler view
            recyclerView.setPadding(0, 0, 0, isPlayerShowButtonVisible ? LayoutParamsHelper.getDIPValue(76) : 0);

        }

    }

}
