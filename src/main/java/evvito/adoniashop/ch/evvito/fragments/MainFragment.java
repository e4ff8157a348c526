/*
 * Drives the shop's main screen: one cached layout holds a startup feed list, a product list and
 * three horizontal category rows. The category row adapters and the product adapter hold weak
 * references to one another, so a pick in an upper row can narrow the rows below it and the
 * product list. The type field selects the mode: startup shows the feed and hides the lower
 * category rows, normal hides the feed, and ownerships lists the user's owned products with
 * delete-all and refresh buttons. Views are built once in setViewValues, and data arrives through
 * asynchronous APIRequest callbacks that write into the Global singleton and then ask the adapters
 * to rebuild their lists.
 */
package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.ProductsClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.adapters.MainPrimaryCategoriesAdapter;
import evvito.adoniashop.ch.evvito.adapters.MainSecondaryCategoriesAdapter;
import evvito.adoniashop.ch.evvito.adapters.MainStartupAdapter;
import evvito.adoniashop.ch.evvito.adapters.MainTertiaryCategoriesAdapter;
import evvito.adoniashop.ch.evvito.adapters.ProductsAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Banner;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.api.models.FeaturedProduct;
import evvito.adoniashop.ch.evvito.api.models.MyAccount;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.StartupData;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.click_listeners.StartupClickListener;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;
import evvito.adoniashop.ch.evvito.utils.RecyclerViewHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainFragment extends AdoniaFragment
{
    /**
     * Mode constants for the type field, held as plain ints and compared with == throughout the
     * class.
     */
    public interface Type
    {
        int startup = 0;
        int normal = 1;
        int ownerships = 2;
    }

    /**
     * Begins as startup. switchToNormalView changes it to normal unless it is ownerships, and
     * switchToStartupView always sets it back to startup. setViewValues reads it only when the
     * view is first built, so ownerships mode has to be set before then.
     */
    public int type = Type.startup;

    /**
     * Kept after the view is destroyed, so onCreateView can return the same tree with its adapters
     * and loaded lists instead of inflating and requesting everything again.
     */
    private View currentView = null;
    /**
     * Each list gets its own layout manager, because a RecyclerView layout manager cannot be
     * attached to more than one RecyclerView.
     */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.LayoutManager startupLayoutManager;
    private RecyclerView.LayoutManager primaryCategoriesLayoutManager;
    private RecyclerView.LayoutManager secondaryCategoriesLayoutManager;
    private RecyclerView.LayoutManager tertiaryCategoriesLayoutManager;

    /**
     * These are null until setViewValues runs. The category adapters and the product adapter are
     * public, so other code can reach them through the fragment.
     */
    public RecyclerView recyclerView;
    public RecyclerView startupRecyclerView;
    public HorizontalGridView primaryCategoriesRecyclerView;
    public HorizontalGridView secondaryCategoriesRecyclerView;
    public HorizontalGridView tertiaryCategoriesRecyclerView;
    public ProductsAdapter adapter;
    private MainStartupAdapter startupAdapter;
    public MainPrimaryCategoriesAdapter primaryCategoriesAdapter;
    public MainSecondaryCategoriesAdapter secondaryCategoriesAdapter;
    public MainTertiaryCategoriesAdapter tertiaryCategoriesAdapter;
    private AVLoadingIndicatorView loader;

    /**
     * Shown only in ownerships mode with a signed-in user. executeWhenPlayerChanged sets its
     * visibility and its bottom margin.
     */
    private View deleteAllButtonContainer;
    private Button deleteAllButton;
    private Button refreshAllButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,Bundle savedInstanceState)
    {
        // Inflation and wiring happen only on the first call. Later calls reuse the view that
        // onDestroyView detached, so setViewValues and its first network requests run once per
        // fragment instance.
        if(currentView == null)
        {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            currentView = inflater.inflate(R.layout.main_layout, container, false);

            setViewValues(currentView);
        }

        return currentView;
    }

    @Override
    public void onDestroyView()
    {
        // The cached view is still attached to the old container. A View can have only one parent,
        // so returning it again from onCreateView without detaching it would throw
        // IllegalStateException. Its animation is cleared first: a view removed while it has one
        // stays drawn in the container until the animation ends.
        if(currentView.getParent() != null)
        {
            currentView.clearAnimation();
            ((ViewGroup)currentView.getParent()).removeView(currentView);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The toolbars are reset only when this fragment is the single back stack entry. In
        // ownerships mode the toolbars are left as they are.
        if(type != Type.ownerships)
        {
            final Main activity = (Main)getActivity();
            if(activity.getSupportFragmentManager().getBackStackEntryCount() == 1)
            {
                activity.setupToolBars();
            }
        }

        // Rebinds the startup cells against whatever Global holds now, since that may have changed
        // while the fragment was not shown.
        if(startupAdapter != null)
        {
            startupAdapter.notifyDataSetChanged();
        }

        // Ownership data is fetched again on every resume in ownerships mode, but only when a user
        // is signed in.
        if(type == Type.ownerships && Global.sharedInstance().getCurrentUser() != null)
        {
            refreshOwnership();
        }
    }

    /**
     * Looks up the views, attaches the button listeners and builds the four adapters. It then
     * fills the adapters from data already in Global and starts the product and category requests.
     */
    private void setViewValues(View currentView)
    {
        loader = (AVLoadingIndicatorView) currentView.findViewById(R.id.main_loader);
        deleteAllButtonContainer = currentView.findViewById(R.id.delete_all_button_container);
        deleteAllButton = (Button)currentView.findViewById(R.id.delete_all_button);
        refreshAllButton = (Button)currentView.findViewById(R.id.refresh_all_button);

        // The host must be Main: this and every callback below cast getActivity() to it.
        final AppCompatActivity activity = (Main)getActivity();

        deleteAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                // Asks for confirmation first. The downloads are deleted only in the positive
                // callback.
                DialogueHelper.showMessageConfirmation(activity, "Wirklich alle Offline Dateien vom Gerät löschen?", null, "Ja", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // After the files of every owned product are removed, a dialog that cannot
                        // be cancelled acknowledges it and can be closed only with its button.
                        Global.sharedInstance().deleteAllDownloadsOfAllOwnedProducts(activity);

                        new AlertDialog.Builder(((Main)getActivity()), R.style.AlertTheme)

                                .setTitle(null)
                                .setMessage("Alle Dateien wurden gelöscht.")
                                .setCancelable(false)
                                .setPositiveButton("Zurück", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                });
            }
        });

        // Refetches the owned products on demand, using the same path as onResume.
        refreshAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                refreshOwnership();
            }
        });

        // setupRecyclerView must run first. It creates adapter and startupAdapter, and the three
        // category setups store references in adapter while update uses startupAdapter.
        setupRecyclerView();
        setupPrimaryCategoryGridView();
        setupSecondaryCategoryGridView();
        setupTertiaryCategoryGridView();

        // Starts the network refresh while keeping the current startup feed. In ownerships mode
        // update returns at once.
        update(false);

        // Fills the adapters from what Global already holds, so the screen has content while the
        // requests are still running.
        primaryCategoriesAdapter.updateList();
        secondaryCategoriesAdapter.updateList();
        tertiaryCategoriesAdapter.updateList();
        adapter.updateList();

        // The loader stays visible only while there are no products to show. The callbacks in
        // update hide it once products arrive or the request fails.
        if(adapter.getProductList().size() == 0)
        {
            loader.smoothToShow();
        }
        else
        {
            loader.smoothToHide();
        }

        startupAdapter.updateList();

        // The primary row is hidden only when it has no categories. The secondary and tertiary
        // rows are also hidden in startup mode. The same rules run again when the categories
        // arrive, and updateListsVisibility repeats them for the two lower rows.
        primaryCategoriesRecyclerView.setVisibility(primaryCategoriesAdapter.getCategoryList().size() == 0 ? View.GONE : View.VISIBLE);
        secondaryCategoriesRecyclerView.setVisibility((secondaryCategoriesAdapter.getCategoryList().size() == 0 || (type == Type.startup)) ? View.GONE : View.VISIBLE);
        tertiaryCategoriesRecyclerView.setVisibility((tertiaryCategoriesAdapter.getCategoryList().size() == 0 || (type == Type.startup)) ? View.GONE : View.VISIBLE);

        // Categories are fetched every time the view is built, and all three row adapters get the
        // same full list. The product list is rebuilt afterwards so it reflects the new
        // categories.
        APIRequest.Categories(new APIRequest.CategoriesAPIRequestCallBack()
        {
            @Override
            public void onSuccess(List<Category> categories)
            {
                primaryCategoriesAdapter.setCategoryList(categories);
                secondaryCategoriesAdapter.setCategoryList(categories);
                tertiaryCategoriesAdapter.setCategoryList(categories);

                primaryCategoriesRecyclerView.setVisibility(primaryCategoriesAdapter.getCategoryList().size() == 0 ? View.GONE : View.VISIBLE);
                secondaryCategoriesRecyclerView.setVisibility((secondaryCategoriesAdapter.getCategoryList().size() == 0 || (type == Type.startup)) ? View.GONE : View.VISIBLE);
                tertiaryCategoriesRecyclerView.setVisibility((tertiaryCategoriesAdapter.getCategoryList().size() == 0 || (type == Type.startup)) ? View.GONE : View.VISIBLE);

                adapter.updateList();
            }

            @Override
            public void onError(String error)
            {
                // A null error is ignored. A no-internet error, compared ignoring case, is not
                // shown either. Any other error opens an error dialog.
                if(error == null)
                {
                    return;
                }

                if(!error.equalsIgnoreCase(APIRequest.NoInternetError))
                {
                  DialogueHelper.showError(activity, error, true);
                }
            }
        });

        // In ownerships mode the feed is hidden at once, and switchToNormalView leaves type as
        // ownerships.
        if(type == Type.ownerships)
        {
            switchToNormalView();
        }
    }

    /**
     * Empties the owned list in Global and shows the loader, then requests the list again for the
     * current user. The previous list is kept in lastOwnerships and restored if the request fails,
     * so a failure shows the old data again instead of an empty screen.
     */
    public void refreshOwnership()
    {
        final List<Ownership> lastOwnerships = Global.sharedInstance().getCurrentUserOwnerships();
        Global.sharedInstance().setCurrentUserOwnerships(new ArrayList<Ownership>());
        adapter.updateList();
        User user = Global.sharedInstance().getCurrentUser();
        loader.smoothToShow();

        if(user != null)
        {
            APIRequest.Ownership(user.email, user.id,new APIRequest.OwnershipAPIRequestCallBack()
            {
                @Override
                public void onSuccess(List<Ownership> ownerships)
                {
                    Global.sharedInstance().setCurrentUserOwnerships(ownerships);
                    adapter.updateList();
                    loader.smoothToHide();
                }

                @Override
                public void onError(String error)
                {
                    Global.sharedInstance().setCurrentUserOwnerships(lastOwnerships);
                    adapter.updateList();
                    loader.smoothToHide();
                }
            });
        }
    }

    /**
     * Fires three independent requests: products, followed by startup data; the user's ownerships
     * when someone is signed in; and the account. They may complete in any order, and each writes
     * its own part of Global. With refresh set to true, the feed data is cleared and the loader is
     * shown first, so the feed stays blank until new data arrives.
     */
    public void update(boolean refresh)
    {
        // Ownerships mode never loads the catalogue, the feed or the account.
        if(type == Type.ownerships)
        {
            return;
        }

        if(refresh)
        {
            startupAdapter.startupData = null;
            loader.smoothToShow();
            startupAdapter.notifyDataSetChanged();
        }

        APIRequest.Products(new APIRequest.ProductsAPIRequestCallBack()
        {
            @Override
            public void onSuccess(List<Product> products)
            {
                // Startup data is requested only after the products succeed. The product list is
                // applied whether this second request succeeds or fails, so a startup-data failure
                // still shows the products.
                Global.sharedInstance().updateStartupData(new APIRequest.StartupDataAPIRequestCallBack()
                {
                    @Override
                    public void onSuccess(StartupData startupData)
                    {
                        // A null result keeps the startup data Global already had. The feed is
                        // rebuilt from Global either way.
                        if(startupData != null)
                        {
                            Global.sharedInstance().setStartupData(startupData);
                        }

                        loader.smoothToHide();
                        adapter.setProductList(products);
                        adapter.updateList();
                        startupAdapter.updateList();
                    }

                    @Override
                    public void onError(String error)
                    {
                        loader.smoothToHide();
                        adapter.setProductList(products);
                        adapter.updateList();
                        startupAdapter.updateList();
                    }
                });
            }

            @Override
            public void onError(String error)
            {
                // On a product failure the feed is still rebuilt from what Global holds, and the
                // error dialog is shown for every error, including no-internet.
                loader.smoothToHide();
                startupAdapter.updateList();
                DialogueHelper.showError(getActivity(), error, true);
            }
        });

        User user = Global.sharedInstance().getCurrentUser();
        if(user != null)
        {
            // Ownership errors are ignored here, so the product list keeps the ownerships Global
            // already had.
            APIRequest.Ownership(user.email, user.id,new APIRequest.OwnershipAPIRequestCallBack()
            {
                @Override
                public void onSuccess(List<Ownership> ownerships)
                {
                    Global.sharedInstance().setCurrentUserOwnerships(ownerships);
                    adapter.updateList();
                }

                @Override
                public void onError(String error)
                {

                }
            });
        }

        // The account is only stored in Global. Nothing on this screen is redrawn from it here.
        APIRequest.MyAccount(new APIRequest.MyAccountAPIRequestCallBack()
        {
            @Override
            public void onSuccess(MyAccount myAccount)
            {
                Global.sharedInstance().setMyAccount(myAccount);
            }

            @Override
            public void onError(String error)
            {

            }
        });
    }

    /**
     * Builds the product list and the startup feed with their click listeners. Each product
     * callback turns a position into a product through adapter.getProductList(), so positions
     * index that list as it is displayed.
     */
    public void setupRecyclerView()
    {
        recyclerView = (RecyclerView)currentView.findViewById(R.id.main_recycler_view);
        layoutManager = new LinearLayoutManager((Main)getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ProductsAdapter(new ProductsClickListener()
        {
            @Override
            public void onPlay(View view, int position)
            {
                final Main activity = (Main)getActivity();
                Product product = adapter.getProductList().get(position);
                activity.presentProductPage(product);
                activity.playFirstTrackOfProduct(product);
            }

            @Override
            public void onAddToQueue(View view, int position)
            {
                // When the player view is gone, the product is played at once instead of being
                // queued.
                Product product = adapter.getProductList().get(position);

                if(((Main)getActivity()).musicPlayer.getVisibility() == View.GONE)
                {
                    ((Main)getActivity()).playFirstTrackOfProduct(product);
                }
                else
                {
                    // A product is refused when it is already the queued product or the one now
                    // playing, compared by code ignoring case. Otherwise it takes the single queue
                    // slot that Global holds.
                    Product productOnQueue = Global.sharedInstance().getProductOnQueue();

                    if((productOnQueue != null && productOnQueue.code.equalsIgnoreCase(product.code))
                            || (product.code.equalsIgnoreCase(Global.sharedInstance().getCurrentProduct().code)))
                    {
                        new AlertDialog.Builder(((Main)getActivity()), R.style.AlertTheme)

                                .setTitle(null)
                                .setMessage("Das Produkt ist schon in der Titelliste!")
                                .setCancelable(false)
                                .setPositiveButton("Zurück", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        Global.sharedInstance().setProductOnQueue(product);

                        new AlertDialog.Builder(((Main)getActivity()), R.style.AlertTheme)

                                .setTitle(null)
                                .setMessage("Zur Abspielliste hinzugefügt.")
                                .setCancelable(false)
                                .setPositiveButton("Zurück", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onAddToWishlist(View view, int position)
            {
                Product product = adapter.getProductList().get(position);

                // A false return is treated as the product already being on the wishlist, and that
                // case shows an error instead of the confirmation.
                if(Global.sharedInstance().addProductToWishlist(product))
                {
                    new AlertDialog.Builder(((Main)getActivity()), R.style.AlertTheme)
                            .setTitle(null)
                            .setMessage("Zur Wunschliste hinzugefügt")
                            .setCancelable(false)
                            .setPositiveButton("Zurück", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
                else
                {
                    DialogueHelper.showError((Main)getActivity(),"Schon in der Wunschliste",false);
                }
            }

            @Override
            public void onMenuClose(View view, int position)
            {
                // Only one product menu is open at a time. Opening stores the product in
                // openedProduct, closing clears it, and notifyDataSetChanged redraws every row
                // against the new value.
                adapter.openedProduct = null;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMenuOpen(View view, int position)
            {
                Product product = adapter.getProductList().get(position);

                adapter.openedProduct = product;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onClick(View view, int position)
            {
                final Main activity = (Main)getActivity();
                Product product = adapter.getProductList().get(position);

                activity.presentProductPage(product);
            }
        });

        // Weak references let the adapter reach the activity and this fragment without keeping
        // them alive after they are gone.
        adapter.activityRef = new WeakReference<>(((Main)getActivity()));
        adapter.mainFragmentRef = new WeakReference<>(this);
        recyclerView.setAdapter(adapter);

        startupRecyclerView = (RecyclerView)currentView.findViewById(R.id.main_startup_recycler_view);
        startupLayoutManager = new LinearLayoutManager((Main)getActivity());
        startupRecyclerView.setLayoutManager(startupLayoutManager);
        startupRecyclerView.setItemAnimator(new DefaultItemAnimator());

        startupAdapter = new MainStartupAdapter(new StartupClickListener()
        {
            @Override
            public void onTapTopProduct(View view)
            {
                final Main activity = (Main)getActivity();

                // The feed data is null until the first startup request finishes, and again after
                // update(true) clears it. A tap in that window does nothing.
                if(startupAdapter.getStartupData() == null)
                {
                    return;
                }

                Product product = startupAdapter.getStartupData().topProduct.getProduct();

                if(product == null)
                {
                    return;
                }

                activity.presentProductPage(product);
            }

            @Override
            public void onPlayTopProduct(View view)
            {
                final Main activity = (Main)getActivity();

                if(startupAdapter.getStartupData() == null)
                {
                    return;
                }

                Product product = startupAdapter.getStartupData().topProduct.getProduct();

                if(product == null)
                {
                    return;
                }

                activity.presentProductPage(product);
                activity.playFirstTrackOfProduct(product);
            }

            // Opens the page of the product Global holds as current, without starting playback.
            @Override
            public void onPlayLastPlayedTrack(View view)
            {
                final Main activity = (Main)getActivity();
                Product product = Global.sharedInstance().getCurrentProduct();

                if(product == null)
                {
                    return;
                }

                activity.presentProductPage(product);
            }

            @Override
            public void onTapFeaturedProduct(View view,int startupCellType,int position)
            {
                final Main activity = (Main)getActivity();

                // cell type 3: recommended products, 4: other products, otherwise new products
                List<FeaturedProduct> products = startupAdapter.getStartupData().newProducts;
                if(startupCellType == 3)
                {
                    products = startupAdapter.getStartupData().recommendedProducts;
                }
                else if(startupCellType == 4)
                {
                    products = startupAdapter.getStartupData().otherProducts;
                }

                // If there is no list for the chosen cell type, the tap does nothing.
                if(products == null)
                {
                    return;
                }

                List<Product> productsList = FeaturedProduct.getProducts(products);

                // cell type 6: the last ten played products, newest first
                if(startupCellType == 6)
                {
                    productsList = Global.sharedInstance().getProductsFromHistory();
                    // With 15 history entries the view covers indices 5 to 14, the last ten. With
                    // 7 entries it covers all seven. After reversing, position 0 is the last entry
                    // of history.
                    productsList = productsList.subList((productsList.size() < 10) ? 0 : productsList.size()-10,productsList.size());
                    Collections.reverse(productsList);
                }

                // position indexes the chosen list directly, and a null entry ends the tap.
                Product product = productsList.get(position);

                if(product == null)
                {
                    return;
                }

                activity.presentProductPage(product);
            }

            @Override
            public void onTapBanner(View view,int startupCellType)
            {
                // cell type 5 shows the second banner, 7 the third, every other the first
                List<Banner> banners = Global.sharedInstance().getStartupData().banners;
                Banner banner = banners.get(0);
                if(startupCellType == 5)
                {
                    banner = banners.get(1);
                }
                else if(startupCellType == 7)
                {
                    banner = banners.get(2);
                }

                // Product banners open the product page. Any other banner type is treated as a
                // category and leads to the filtered product list.
                if(banner.type.equalsIgnoreCase(Banner.BannerType.PRODUCT))
                {
                    Product product = banner.getProduct();

                    if(product == null)
                    {
                        return;
                    }

                    ((Main)getActivity()).presentProductPage(product);
                }
                else
                {
                    Category category = banner.getCategory();

                    // Leaves the feed first, so the category rows become visible.
                    switchToNormalView();

                    // The rows are set from the top down. For a level 2 category its parent
                    // becomes the primary selection. For level 3 the grandparent becomes primary
                    // and the parent secondary, so every row above the banner's category matches
                    // it.
                    if (category.level == 1) {
                        primaryCategoriesAdapter.selectedPrimaryCategory = category;
                        primaryCategoriesAdapter.updateList();
                        secondaryCategoriesAdapter.updateList(false);
                    } else if (category.level == 2) {
                        primaryCategoriesAdapter.selectedPrimaryCategory = category.getTopCategory();
                        primaryCategoriesAdapter.updateList();
                        secondaryCategoriesAdapter.selectedSecondaryCategory = category;
                        secondaryCategoriesAdapter.updateList(false);
                        tertiaryCategoriesAdapter.updateList(false);
                    } else if (category.level == 3) {
                        primaryCategoriesAdapter.selectedPrimaryCategory = category.getTopCategory().getTopCategory();
                        primaryCategoriesAdapter.updateList();
                        secondaryCategoriesAdapter.selectedSecondaryCategory = category.getTopCategory();
                        secondaryCategoriesAdapter.updateList(false);
                        tertiaryCategoriesAdapter.selectedTertiaryCategory = category;
                        tertiaryCategoriesAdapter.updateList(false);
                    }

                    // The product list and the visibility of the lower rows are rebuilt for the
                    // new selection.
                    adapter.updateList();
                    updateListsVisibility();
                }
            }

            @Override
            public void onTapImageViewOfLastPlayedTrack(View view)
            {
                final Main activity = (Main)getActivity();
                Product product = Global.sharedInstance().getCurrentProduct();

                if(product == null)
                {
                    return;
                }

                // Stops any running download and the media player before playing the current
                // product's track again. The feed is rebound afterwards so its cells reflect the
                // restart.
                activity.stopDownload();
                activity.showPlayer();
                activity.stopMediaPlayer();
                activity.playCurrentTrack(product);
                startupAdapter.notifyDataSetChanged();
            }

            // Taps are handled by the specific feed callbacks above, so this general one does
            // nothing.
            @Override
            public void onClick(View view, int position)
            {

            }
        });

        startupAdapter.activityRef = new WeakReference<>(((Main)getActivity()));
        startupRecyclerView.setAdapter(startupAdapter);

        // Applies the bottom padding for the player's present state, now that both lists exist.
        executeWhenPlayerChanged();
    }

    /**
     * Hides the feed and scrolls the product list to the top. Ownerships mode is kept, so the
     * fragment never leaves that mode this way.
     */
    public void switchToNormalView()
    {
        startupRecyclerView.setVisibility(View.GONE);
        if(type != Type.ownerships)
        {
            type = Type.normal;
        }

        RecyclerViewHelper.scrollToPosition(recyclerView,0);
    }

    /**
     * Returns to the feed. The primary selection is cleared, the rows are rebuilt and the lower
     * rows are hidden. type is set first, so updateListsVisibility sees startup and update(true)
     * is not skipped even when the fragment was in ownerships mode.
     */
    public void switchToStartupView()
    {
        startupRecyclerView.setVisibility(View.VISIBLE);
        type = Type.startup;
        primaryCategoriesAdapter.selectedPrimaryCategory = null;

        primaryCategoriesAdapter.updateList();
        secondaryCategoriesAdapter.updateList();
        tertiaryCategoriesAdapter.updateList();

        updateListsVisibility();

        RecyclerViewHelper.scrollToPosition(startupRecyclerView,0);
        update(true);
    }

    /**
     * The primary row is left as it is. Only the lower rows depend on the mode and on their own
     * lists.
     */
    public void updateListsVisibility()
    {
        secondaryCategoriesRecyclerView.setVisibility((secondaryCategoriesAdapter.getCategoryList().size() == 0 || (type == Type.startup)) ? View.GONE : View.VISIBLE);
        tertiaryCategoriesRecyclerView.setVisibility((tertiaryCategoriesAdapter.getCategoryList().size() == 0 || (type == Type.startup)) ? View.GONE : View.VISIBLE);
    }

    /**
     * A primary pick leaves the feed. The secondary row, the tertiary row and then the product
     * list are rebuilt in that order, so each sees the selection above it.
     */
    private void setupPrimaryCategoryGridView()
    {
        primaryCategoriesRecyclerView = (HorizontalGridView)currentView.findViewById(R.id.main_primary_category_grid_view);

        primaryCategoriesAdapter = new MainPrimaryCategoriesAdapter(new ClickListener()
        {
            @Override
            public void onClick(View view, int position)
            {
                switchToNormalView();
                secondaryCategoriesAdapter.updateList();
                tertiaryCategoriesAdapter.updateList();
                updateListsVisibility();
                adapter.updateList();
            }
        });

        primaryCategoriesRecyclerView.setBackgroundResource(R.color.colorLightPrimary);

        primaryCategoriesLayoutManager = new LinearLayoutManager((Main)getActivity(), LinearLayoutManager.HORIZONTAL, false);
        primaryCategoriesRecyclerView.setLayoutManager(primaryCategoriesLayoutManager);
        primaryCategoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        primaryCategoriesRecyclerView.setAdapter(primaryCategoriesAdapter);

        // Hidden until the categories are known. setViewValues sets the real visibility
        // afterwards.
        primaryCategoriesRecyclerView.setVisibility(View.GONE);
        // adapter already exists here because setupRecyclerView ran first.
        adapter.primaryCategoriesAdapterRef = new WeakReference<>(primaryCategoriesAdapter);
    }

    private void setupSecondaryCategoryGridView()
    {
        secondaryCategoriesRecyclerView = (HorizontalGridView)currentView.findViewById(R.id.main_secondary_category_grid_view);

        // A secondary pick rebuilds only what lies below it: the tertiary row, the visibility of
        // the lower rows and the product list.
        secondaryCategoriesAdapter = new MainSecondaryCategoriesAdapter(new ClickListener()
        {
            @Override
            public void onClick(View view, int position)
            {
                tertiaryCategoriesAdapter.updateList();
                updateListsVisibility();
                adapter.updateList();
            }
        });

        secondaryCategoriesRecyclerView.setBackgroundColor(Color.BLACK);
        // The references are stored before any updateList call on this adapter. setViewValues
        // makes those calls only after all three setups have run.
        secondaryCategoriesAdapter.primaryCategoriesAdapterRef = new WeakReference<>(primaryCategoriesAdapter);
        secondaryCategoriesAdapter.mainFragmentRef = new WeakReference<>(this);

        secondaryCategoriesLayoutManager = new LinearLayoutManager((Main)getActivity(), LinearLayoutManager.HORIZONTAL, false);
        secondaryCategoriesRecyclerView.setLayoutManager(secondaryCategoriesLayoutManager);
        secondaryCategoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        secondaryCategoriesRecyclerView.setAdapter(secondaryCategoriesAdapter);
        secondaryCategoriesRecyclerView.setVisibility(View.GONE);
        adapter.secondaryCategoriesAdapterRef = new WeakReference<>(secondaryCategoriesAdapter);
    }

    private void setupTertiaryCategoryGridView()
    {
        tertiaryCategoriesRecyclerView = (HorizontalGridView)currentView.findViewById(R.id.main_tertiary_category_grid_view);

        // A tertiary pick has no row below it, so only the product list is rebuilt.
        tertiaryCategoriesAdapter = new MainTertiaryCategoriesAdapter(new ClickListener()
        {
            @Override
            public void onClick(View view, int position)
            {
                adapter.updateList();
            }
        });

        tertiaryCategoriesRecyclerView.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
        // Gets the secondary adapter created by the previous setup, so this setup must run after
        // setupSecondaryCategoryGridView.
        tertiaryCategoriesAdapter.secondaryCategoriesAdapterRef = new WeakReference<>(secondaryCategoriesAdapter);
        tertiaryCategoriesAdapter.mainFragmentRef = new WeakReference<>(this);

        tertiaryCategoriesLayoutManager = new LinearLayoutManager((Main)getActivity(), LinearLayoutManager.HORIZONTAL, false);
        tertiaryCategoriesRecyclerView.setLayoutManager(tertiaryCategoriesLayoutManager);
        tertiaryCategoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        tertiaryCategoriesRecyclerView.setAdapter(tertiaryCategoriesAdapter);
        tertiaryCategoriesRecyclerView.setVisibility(View.GONE);
        adapter.tertiaryCategoriesAdapterRef = new WeakReference<>(tertiaryCategoriesAdapter);
    }

    /**
     * Recomputes the bottom spacing whenever the player changes, so the list content and the
     * delete-all bar stay above the player and its show button. It returns early when no activity
     * is attached, because the player state is read from Main.
     */
    @Override
    public void executeWhenPlayerChanged()
    {
        if((Main)getActivity() == null)
        {
            return;
        }

        super.executeWhenPlayerChanged();

        final Main activity = (Main)getActivity();
        boolean playerShowButtonDidShow = activity.playerShowButton.getVisibility() == View.VISIBLE;

        // Example with the show button visible, ownerships mode and a signed-in user: the padding
        // is 85 + 76 = 161 dp. If the full player is also visible, the lists get 161 + 169 = 330
        // dp and the bar container gets a 169 dp bottom margin. Each dp value is converted by
        // getDIPValue.
        int bottomPadding = 0;

        if(playerShowButtonDidShow)
        {
            bottomPadding = LayoutParamsHelper.getDIPValue(76);
        }

        // Hidden first and shown again only when the ownerships condition holds, so a mode change
        // shows up on the next call.
        deleteAllButtonContainer.setVisibility(View.GONE);
        if(type == Type.ownerships && Global.sharedInstance().getCurrentUser() != null)
        {
            // The delete-all bar adds 85 dp, plus the 76 dp of the show button only when that
            // button is visible.
            bottomPadding = LayoutParamsHelper.getDIPValue(85) + ((playerShowButtonDidShow) ? bottomPadding : 0);
            deleteAllButtonContainer.setVisibility(View.VISIBLE);
        }

        int margin = 0;
        if(activity.musicPlayer.getVisibility() == View.VISIBLE)
        {
            if(recyclerView != null)
            {
                // Both lists get the same padding, so switching between the feed and the product
                // list keeps the player gap.
                int value = bottomPadding + LayoutParamsHelper.getDIPValue(169);
                recyclerView.setPadding(0, 0, 0, value);
                startupRecyclerView.setPadding(0, 0, 0, value);
                margin = LayoutParamsHelper.getDIPValue(169);
            }
        }
        else
        {
            if(recyclerView != null && startupRecyclerView != null)
            {
                recyclerView.setPadding(0, 0, 0, bottomPadding);
                startupRecyclerView.setPadding(0, 0, 0, bottomPadding);
                deleteAllButtonContainer.setBottom(0);
            }
        }

        // margin is 0 unless the full player is visible. In that case the container is lifted 169
        // dp, the same amount added to the list padding.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)deleteAllButtonContainer.getLayoutParams();
        p.setMargins(0, 0, 0, margin);
        deleteAllButtonContainer.setLayoutParams(p);
    }



}
