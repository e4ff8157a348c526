/*
 * A product page: a RecyclerView fed by ProductAdapter lists the product's audio samples while it
 * isn't owned and its full audio tracks once it is, loaded whenever setViewValues runs. Every tap
 * comes back through the ProductClickListener built in setupRecyclerView and leads to buying
 * (login confirmation, purchase, recording it, refreshing ownerships), play or pause through the
 * Main activity, downloading or deleting all tracks, the wishlist, or going back through a stack
 * of products kept in Global. Download state reaches isDownloading and downloadProgress both from
 * the callback of a download started here and from local broadcasts, and each change redraws the
 * adapter. executeWhenPlayerChanged copies the player's state into the adapter and pads the list
 * for the player bar.
 */
package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.adapters.ProductAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.click_listeners.ProductClickListener;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFragment extends AdoniaFragment {
    /**
     * Kept across onCreateView calls so the same inflated view, with its list, is returned each
     * time the fragment is shown again.
     */
    public View currentView;
    public RecyclerView recyclerView;
    public ProductAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private AVLoadingIndicatorView loader;
    /**
     * Download state of the shown product; every write is followed by
     * adapter.notifyDataSetChanged() so the rows redraw.
     */
    public boolean isDownloading = false;
    public float downloadProgress = 0f;

    //product
    public Product product;

    //fragment key
    public static final String FRAGMENT_KEY = "PRODUCT_FRAGMENT_KEY";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and loads; later calls reuse currentView as it is, so
        // showing another product needs an explicit setViewValues call, as onBack makes.
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.product_layout, container, false);
            setViewValues(currentView);
        }

        // Registered on every view creation and unregistered in onDestroyView, so each view
        // lifetime holds exactly one registration of each receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadMessageReceiver, new IntentFilter("event_did_download"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mEndOfDownloadMessageReceiver, new IntentFilter("event_did_end_download"));

        return currentView;
    }

    @Override
    public void onDestroyView() {
        // Needed because the same view is handed out again by onCreateView; Android refuses to add
        // a view that still has a parent to a new container.
        if (currentView.getParent() != null) {
            ((ViewGroup) currentView.getParent()).removeView(currentView);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mEndOfDownloadMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Handles progress broadcasts: the "product" extra is parsed as JSON and its number compared
     * case-insensitively with the shown product, so broadcasts for other products change nothing.
     * A missing "progress" extra counts as 0; a parse failure is only logged and leaves the state
     * as it was.
     */
    private BroadcastReceiver mDownloadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Product p = Product.initWithProductJSONObject(new JSONObject(intent.getStringExtra("product")));
                float progress = intent.getFloatExtra("progress", 0f);

                if (product.number.equalsIgnoreCase(p.number) == false) return;

                isDownloading = true;
                downloadProgress = progress;
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clears only the flag; downloadProgress keeps its last value until a new download resets it.
     */
    private BroadcastReceiver mEndOfDownloadMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Product p = Product.initWithProductJSONObject(new JSONObject(intent.getStringExtra("product")));

                if (product.number.equalsIgnoreCase(p.number) == false) return;

                isDownloading = false;
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads the page for the current product. The first call only finds the loader in the layout;
     * later calls show it again, since a reload follows. The adapter is rebuilt each time, so
     * samples or tracks of the product shown before are dropped before new ones arrive.
     */
    public void setViewValues(View view) {
        if(loader == null) {
            loader = (AVLoadingIndicatorView) view.findViewById(R.id.product_loader);
        }else {
            loader.smoothToShow();
        }

        setupRecyclerView();
        // A download already running for this product shows progress from 0 until the next
        // broadcast brings the real value; one of the product shown before doesn't count.
        isDownloading = false;
        if (product != null && product.isDownloading()) {
            isDownloading = true;
            downloadProgress = 0f;
            adapter.notifyDataSetChanged();
        }

        // Ownership picks the request: not owned fetches samples by product.code, owned fetches
        // tracks by product.number; both paths hide the loader on success and on error.
        if (product == null) return;
        if (product.hasOwnership() == false) {
            APIRequest.AudioSamples(product.code, new APIRequest.AudioSamplesAPIRequestCallBack() {
                @Override
                public void onSuccess(List<AudioSample> samples) {
                    adapter.setSamples(samples);
                    loader.smoothToHide();
                }

                @Override
                public void onError(String msg) {
                    loader.smoothToHide();
                    DialogueHelper.showError(((Main) getActivity()), msg, true);
                }
            });
        }else{
            AudioTrack.fetchTracks(product.number, new AudioTrack.AudioTrackRequestCallBack() {
                @Override
                public void onComplete(List<AudioTrack> tracks, String error) {
                    if(error == null) {
                        adapter.setTracks(tracks);
                        loader.smoothToHide();
                    }else{
                        loader.smoothToHide();
                        DialogueHelper.showError(((Main) getActivity()), error, true);
                    }
                }
            });
        }
    }

    /**
     * Builds a new layout manager and adapter on each call, copies the product, its ownership and
     * its series into the adapter, and hands the adapter weak references to the activity and this
     * fragment. It ends with executeWhenPlayerChanged so a fresh adapter starts with the player's
     * current status and the list gets its bottom padding.
     */
    public void setupRecyclerView() {
        recyclerView = (RecyclerView) currentView.findViewById(R.id.product_recycler_view);

        layoutManager = new LinearLayoutManager(((Main) getActivity()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Inside the anonymous listeners below, this refers to the listener, so the fragment is
        // captured here for presentFragment.
        final ProductFragment productFragment = this;
        adapter = new ProductAdapter(new ProductClickListener() {
            @Override
            public void onTapKaufen(View v) {
                // An owned product just plays its first row; otherwise the login page is shown in
                // confirm mode and the purchase runs in its completion callback.
                if (product == null) return;
                if (product.hasOwnership()) {
                    play(0);
                    return;
                }

                ((Main) getActivity()).presentLoginPage(LoginFragment.Mode.CONFIRM, new LoginFragment.LoginFragmentCallBack() {
                    @Override
                    public void onCompletion() {
                        // This fragment was removed for the login page, so it has no activity
                        // until it is shown again below.
                        final Main activity = Global.sharedInstance().mainActivityInstance;
                        // The progress indicator stays up through the whole chain purchaseProduct,
                        // AddPurchase, Ownership; every failure branch and the final success
                        // dismiss it.
                        final KProgressHUD hud = KProgressHUD.create(activity)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Kauf wird bearbeitet...")
                                .setDimAmount(0.5f)
                                .show();

                        // Puts this fragment back on screen while the purchase runs, so the reload
                        // on success has a view to fill.
                        activity.presentFragment(productFragment, ProductFragment.FRAGMENT_KEY);

                        activity.purchaseProduct(product, new Main.PurchaseCallBack() {
                            @Override
                            public void onComplete(boolean success, String errorMessage, String purchaseData) {
                                if(success) {
                                    // The purchase data returned by the store is recorded on the
                                    // server for the current user before the ownership list is
                                    // fetched again.
                                    final User user = Global.sharedInstance().getCurrentUser();
                                    //add purchase data
                                    APIRequest.AddPurchase(user.id, user.email, product, purchaseData, new APIRequest.ClientAPIRequestCallBack() {
                                        @Override
                                        public void onSuccess() {
                                            APIRequest.Ownership(user.email, user.id, new APIRequest.OwnershipAPIRequestCallBack() {
                                                @Override
                                                public void onSuccess(List<Ownership> ownerships) {
                                                    hud.dismiss();
                                                    // setViewValues runs after both ownership updates
                                                    // and rebuilds the adapter, choosing samples or
                                                    // tracks by product.hasOwnership() anew.
                                                    Global.sharedInstance().addCurrentUserLocalOwnerships(product.number);
                                                    Global.sharedInstance().setCurrentUserOwnerships(ownerships);
                                                    setViewValues(currentView);
                                                    adapter.updateList();
                                                }

                                                @Override
                                                public void onError(String msg) {
                                                    hud.dismiss();
                                                    DialogueHelper.showError(activity, msg, false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            hud.dismiss();
                                            DialogueHelper.showError(activity, msg, false);
                                        }
                                    });
                                }else {
                                    hud.dismiss();
                                    DialogueHelper.showError(activity, errorMessage, false);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onTapProductInSeries(View v, int position) {
                ((Main) getActivity()).presentProductPage(product.productsInSeries().get(position));
            }

            // productPageProductsHidden works as a stack: the last product is shown in this same
            // fragment and then removed; when the stack is empty the activity goes back. Example:
            // [A, B] shows B and leaves [A]; the next tap shows A; the next leaves the page.
            @Override
            public void onBack(View v) {
                List<Product> productPageProductsHidden = Global.sharedInstance().productPageProductsHidden;
                if (productPageProductsHidden.size() > 0) {
                    final int i = productPageProductsHidden.size() - 1;
                    product = productPageProductsHidden.get(i);
                    setViewValues(currentView);
                    // Removes by the index taken before setViewValues, so the entry popped is the
                    // one just shown.
                    Global.sharedInstance().productPageProductsHidden.remove(i);
                }else{
                    ((Main) getActivity()).back();
                }
            }

            // For an owned product this button toggles offline copies: if all tracks are already
            // downloaded they are deleted, otherwise a download of all tracks starts with progress
            // at 0. A product not owned plays its first sample instead.
            @Override
            public void onPlay(View v) {
                if (product == null) return;
                if(product.hasOwnership()) {
                    if (Global.sharedInstance().hasDownloadedAllTracksOfProduct(product, ((Main) getActivity()))) {
                        Global.sharedInstance().deleteAllDownloadedTracksOfProduct(product, ((Main) getActivity()));
                        adapter.notifyDataSetChanged();
                    } else {
                        isDownloading = true;
                        downloadProgress = 0f;
                        adapter.notifyDataSetChanged();
                        Global.sharedInstance().downloadAllTracksOfProduct(product, (Main) getActivity(), new Global.AudioTracksDownloadCallBack() {
                            @Override
                            public void onProgress(float progress) {
                                downloadProgress = progress;
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onComplete(boolean success, String error) {
                                // The flag clears whether or not the download succeeded; the error
                                // text is not shown here.
                                isDownloading = false;
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }else{
                    play(0);
                }
            }

            @Override
            public void onAddPlaylist(View v) {
                // Owned products are not added; addProductToWishlist returning false means the
                // product is already there and an error is shown, otherwise a confirmation dialog
                // that closes only through its button.
                if(product == null) return;
                if (product.hasOwnership()) return;

                if (Global.sharedInstance().addProductToWishlist(product) == false) {
                    DialogueHelper.showError(((Main) getActivity()), "Schon in der Wunschliste", false);
                } else {
                    new AlertDialog.Builder(((Main) getActivity()), R.style.AlertTheme)
                            .setTitle(null)
                            .setMessage("Zur Wunschliste hinzugefügt")
                            .setCancelable(false)
                            .setPositiveButton("Zurück",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .show();
                }
            }

            @Override
            public void onMenu(View v) {

            }

            // A row tap plays the sample or track at that row position.
            @Override
            public void onClick(View v, int position) {
                play(position);
            }
        });
        if (product != null) {
            adapter.product = product;
            adapter.hasOwnership = product.hasOwnership();
            adapter.productsInSeries = product.productsInSeries();
        }
        adapter.activityRef = new WeakReference<Main>(((Main) getActivity()));
        adapter.parentFragmentRef = new WeakReference<ProductFragment>(this);
        recyclerView.setAdapter(adapter);
        executeWhenPlayerChanged();
    }

    /**
     * Plays or toggles the row at position: samples for a product not owned, tracks for an owned
     * one. If the activity's current item has the same code (compared case-insensitively),
     * playback is paused or resumed, but not while loading. Otherwise any download is stopped, the
     * player shown, the media player stopped, and the product and track number stored in Global
     * before playCurrentTrack reads the product back from Global.
     */
    public void play(int position) {
        final Main activity = ((Main) getActivity());
        if (product == null) return;
        if (product.hasOwnership() == false) {
            if(adapter.getSamples() == null) return;
            if(adapter.getSamples().size() == 0) return;
            AudioSample sample = adapter.getSamples().get(position);
            if(activity.currentSample != null) {
                if(activity.currentSample.code.equalsIgnoreCase(sample.code)) {
                    if(activity.isLoading) return;
                    activity.playPauseControl();
                }else{
                    final Main mainActivity = ((Main) getActivity());
                    mainActivity.stopDownload();
                    mainActivity.showPlayer();
                    mainActivity.stopMediaPlayer();
                    Global.sharedInstance().setCurrentProduct(product);
                    Global.sharedInstance().setCurrentProductTrackNumber(position);
                    mainActivity.playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                }
            }else {
                final Main mainActivity = ((Main) getActivity());
                mainActivity.stopDownload();
                mainActivity.showPlayer();
                mainActivity.stopMediaPlayer();
                Global.sharedInstance().setCurrentProduct(product);
                Global.sharedInstance().setCurrentProductTrackNumber(position);
                mainActivity.playCurrentTrack(Global.sharedInstance().getCurrentProduct());
            }
        }else{
            if(adapter.getTracks() == null) return;
            if(adapter.getTracks().size() == 0) return;
            // Positions past the end are ignored, e.g. with 3 tracks position 3 returns without
            // playing.
            if(adapter.getTracks().size() <= position) return;
            AudioTrack track = adapter.getTracks().get(position);
            if(activity.currentTrack != null) {
                if(activity.currentTrack.code.equalsIgnoreCase(track.code)) {
                    if(activity.isLoading) return;
                    activity.playPauseControl();
                }else{
                    final Main mainActivity = ((Main) getActivity());
                    mainActivity.stopDownload();
                    mainActivity.showPlayer();
                    mainActivity.stopMediaPlayer();
                    Global.sharedInstance().setCurrentProduct(product);
                    Global.sharedInstance().setCurrentProductTrackNumber(position);
                    mainActivity.playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                }
            }else {
                final Main mainActivity = ((Main) getActivity());
                mainActivity.stopDownload();
                mainActivity.showPlayer();
                mainActivity.stopMediaPlayer();
                Global.sharedInstance().setCurrentProduct(product);
                Global.sharedInstance().setCurrentProductTrackNumber(position);
                mainActivity.playCurrentTrack(Global.sharedInstance().getCurrentProduct());
            }
        }
    }

    @Override
    public void executeWhenPlayerChanged() {
        // Without an activity, as while the login page covers this fragment, there is nothing to
        // read the player state from.
        if (getActivity() == null) return;
        if (adapter != null) {
            Main activity = ((Main) getActivity());
            // Loading takes precedence over playing.
            adapter.status = activity.isLoading ? ProductAdapter.Status.IS_LOADING : (activity.isPlaying ? ProductAdapter.Status.IS_PLAYING : ProductAdapter.Status.IS_PAUSED);
            adapter.notifyDataSetChanged();
        }

        // Bottom padding keeps the last rows clear of the player: 169 dp while the music player is
        // visible, otherwise 50 dp plus 75 when the show-player button is visible, e.g. 125 dp
        // with the button and 50 dp without.
        int heightToCompensate = (((Main) getActivity()).playerShowButton.getVisibility() == View.VISIBLE ? 1 : 0) * 75 + 50;
        if(((Main) getActivity()).musicPlayer.getVisibility() == View.VISIBLE && recyclerView != null) recyclerView.setPadding(0, 0, 0, LayoutParamsHelper.getDIPValue(169));
        else if(recyclerView != null) recyclerView.setPadding(0, 0, 0, LayoutParamsHelper.getDIPValue(heightToCompensate));
    }
}
