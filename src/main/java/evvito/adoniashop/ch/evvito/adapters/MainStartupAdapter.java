/*
 * Builds a fixed eight-row start screen from the StartupData snapshot held by Global. Row 0 is the
 * header, rows 1, 3, 4 and 6 are horizontal product rows, and rows 2, 5 and 7 are banners.
 * getItemViewType maps each position to type 0, 1 or 2, and onCreateViewHolder inflates one layout
 * per type. Nothing shows until updateList copies the snapshot in. Each bind of a product row
 * creates a new MainStartupProductAdapter, whose taps reach the StartupClickListener with both the
 * row position and the product position. activityRef must be assigned before rows are created,
 * because Glide and the layout manager take its referent.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.Banner;
import evvito.adoniashop.ch.evvito.api.models.FeaturedProduct;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.StartupData;
import evvito.adoniashop.ch.evvito.api.models.TopProduct;
import evvito.adoniashop.ch.evvito.click_listeners.StartupClickListener;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ConstantConditions,WeakerAccess")
public class MainStartupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with every holder and with each child product adapter, so they all resolve the same
     * activity.
     */
    public WeakReference<Main> activityRef;
    /**
     * Null until updateList runs; each binding branch and getItemCount check it before use.
     */
    public StartupData startupData;
    private StartupClickListener clickListener;


    public MainStartupAdapter(final StartupClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public StartupData getStartupData() {
        return startupData;
    }


    public void updateList() {
        // Takes whatever Global holds now and rebinds every row. A later change in Global is not
        // shown until the next call.
        startupData = Global.sharedInstance().getStartupData();
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int viewType) {
        // Type 0 is the header and type 2 is a banner; every other type, in practice 1, gets a
        // product row.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.main_startup_header, viewGroup, false);
            return new MainStartupAdapterViewHolderHeader(itemView, clickListener, activityRef);

        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.main_startup_banner_row, viewGroup, false);
            return new MainStartupAdapterViewHolderBanner(itemView, clickListener, activityRef);

        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.main_startup_products_row, viewGroup, false);
            // No listener is passed here; the holder reads the enclosing adapter's clickListener,
            // since it is an inner class.
            return new MainStartupAdapterViewHolderProducts(itemView, activityRef);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder mainStartupAdapterViewHolder, final int position) {

        if (mainStartupAdapterViewHolder instanceof MainStartupAdapterViewHolderHeader && startupData != null) {
            final MainStartupAdapterViewHolderHeader headerViewHolder = (MainStartupAdapterViewHolderHeader) mainStartupAdapterViewHolder;
            if (startupData == null) {
                return;
            }

            TopProduct topProduct = startupData.topProduct;
            Product product = topProduct != null ? topProduct.getProduct() : null;
            // If the top product or its product is missing, the method returns before it touches
            // any header view, including the continue-playing section.
            if (topProduct == null || product == null) {
                return;
            }

            headerViewHolder.topProductTitleTextView.setText(topProduct.getHeadline());
            headerViewHolder.topProductDescTextView.setText(topProduct.getText());
            // Both callbacks return false, so Glide handles success and failure itself and the
            // image is set into the view as usual.
            Glide.with(activityRef.get()).load(product.cover).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(headerViewHolder.topCoverImageView);

            Product currentProduct = Global.sharedInstance().getCurrentProduct();
            // The continue-playing section is shown only when Global holds a current product, and
            // is hidden otherwise.
            headerViewHolder.continuePlayingContainerView.setVisibility(Global.sharedInstance().getCurrentProduct() == null ? View.GONE : View.VISIBLE);
            if (currentProduct == null) {
                return;
            }
            headerViewHolder.continuePlayingTrackTitleTextView.setText(currentProduct.title);
            Glide.with(activityRef.get()).load(currentProduct.cover).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(headerViewHolder.continuePlayingCoverImageView);

        } else if (mainStartupAdapterViewHolder instanceof MainStartupAdapterViewHolderBanner && startupData != null) {
            MainStartupAdapterViewHolderBanner bannerViewHolder = (MainStartupAdapterViewHolderBanner)mainStartupAdapterViewHolder;

            // Row 2 uses banners[0], row 5 uses banners[1] and row 7 uses banners[2]. At least
            // three banners are needed, or get throws IndexOutOfBoundsException.
            List<Banner> banners = startupData.banners;
            Banner bannerInfo = banners.get(0);
            if (position == 5) {
                bannerInfo = banners.get(1);
            } else if (position == 7) {
                bannerInfo = banners.get(2);
            }

            Glide.with(activityRef.get()).load(bannerInfo.image).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(bannerViewHolder.bannerImageView);

        } else if (mainStartupAdapterViewHolder instanceof MainStartupAdapterViewHolderProducts && startupData != null) {
            final MainStartupAdapterViewHolderProducts productsViewHolder = (MainStartupAdapterViewHolderProducts) mainStartupAdapterViewHolder;
            // newProducts is the default; row 1 keeps it, and row 6 replaces it with history
            // below.
            List<FeaturedProduct> featuredProducts = startupData.newProducts;
            if (position == 1) {
                productsViewHolder.productsTitleTextView.setText("NEU");
            } else if (position == 3) {
                productsViewHolder.productsTitleTextView.setText("EMPFEHLUNG");
                featuredProducts = startupData.recommendedProducts;
            } else if (position == 4) {
                productsViewHolder.productsTitleTextView.setText("ANDERE KUNDEN HÖREN");
                featuredProducts = startupData.otherProducts;
            }
            // The tap closure captures the row position from this bind, so a tap on the third
            // product of row 3 calls onTapFeaturedProduct(v, 3, 2).
            MainStartupProductAdapter adapter = new MainStartupProductAdapter(new ClickListener() {
                @Override
                public void onClick(View v, int productPosition) {
                    StartupClickListener listener = productsViewHolder.listenerRef.get();
                    listener.onTapFeaturedProduct(v, position, productPosition);
                }
            });
            adapter.activityRef = activityRef;
            List<Product> products = FeaturedProduct.getProducts(featuredProducts);
            // Shows at most the last 10 history entries, with the last entry first. With 15
            // entries, fromIndex is 5 and toIndex is 15, so items 5 to 14 are shown in the order
            // 14 down to 5. With 4 entries, fromIndex is 0.
            if (position == 6) {
                productsViewHolder.productsTitleTextView.setText("ZULETZT GEHÖRT");
                List<Product> historyProducts = Global.sharedInstance().getProductsFromHistory();
                ViewGroup.LayoutParams params = productsViewHolder.contentView.getLayoutParams();
                if (historyProducts.size() > 0) {
                    int maxHistoryItems = 10;
                    int fromIndex = historyProducts.size() >= maxHistoryItems ? historyProducts.size() - maxHistoryItems : 0;
                    int toIndex = historyProducts.size();
                    products = historyProducts.subList(fromIndex, toIndex);
                    Collections.reverse(products);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    products = new ArrayList<>();
                    // An empty history collapses the row's content to zero height instead of
                    // showing an empty strip.
                    params.height = 0;
                }
                productsViewHolder.contentView.setLayoutParams(params);
            } else {
                // A holder recycled from row 6 may still carry its collapsed height.
                ViewGroup.LayoutParams params = productsViewHolder.contentView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                productsViewHolder.contentView.setLayoutParams(params);
            }
            // The list is handed over before setAdapter, so the child adapter starts with its
            // data.
            adapter.setProducts(products);
            productsViewHolder.recyclerView.setAdapter(adapter);
        }
    }


    @Override
    public int getItemCount() {
        // The row count is fixed at eight whenever data exists, and each row's content is chosen
        // by its position.
        return startupData != null ? 8 : 0;
    }


    @Override
    public int getItemViewType(int position) {
        // These positions must match the branches in onBindViewHolder and the banner indices, so
        // changing the layout means editing all three together.
        if (position == 1 || position == 3 || position == 4 || position == 6) {
            return 1;
        }
        if (position == 2 || position == 5 || position == 7) {
            return 2;
        }
        return 0;
    }




    /**
     * Four views dispatch to one onClick, which tells them apart by view id.
     */
    public class MainStartupAdapterViewHolderHeader extends RecyclerView.ViewHolder implements View.OnClickListener {

        public WeakReference<Main> activityRef;
        private WeakReference<StartupClickListener> listenerRef;
        private ImageView topCoverImageView;
        private TextView topProductTitleTextView;
        private TextView topProductDescTextView;
        private ImageButton topProductPlayButton;
        private View topContainterView;
        private ImageView continuePlayingCoverImageView;
        private TextView continuePlayingTrackTitleTextView;
        private View continuePlayingContainerView;


        public MainStartupAdapterViewHolderHeader(final View itemView, StartupClickListener listener,
                                                  final WeakReference<Main> activityRef) {
            super(itemView);
            this.activityRef = activityRef;
            listenerRef = new WeakReference<>(listener);

            topCoverImageView = (ImageView) itemView.findViewById(R.id.main_startup_header_cover_imageview);
            topProductTitleTextView = (TextView) itemView.findViewById(R.id.main_startup_header_title_textview);
            topProductDescTextView = (TextView) itemView.findViewById(R.id.main_startup_header_desc_textview);
            topProductPlayButton = (ImageButton) itemView.findViewById(R.id.main_startup_header_play_button);
            topContainterView = itemView.findViewById(R.id.main_starup_header_top_container);

            topProductPlayButton.setOnClickListener(this);
            topContainterView.setOnClickListener(this);

            continuePlayingCoverImageView = (ImageView) itemView.findViewById(R.id.main_header_continue_playing_cover_imageview);
            continuePlayingTrackTitleTextView = (TextView) itemView.findViewById(R.id.main_header_continue_playing_track_title_textview);
            continuePlayingContainerView = itemView.findViewById(R.id.main_header_continue_playing_container);

            continuePlayingContainerView.setOnClickListener(this);
            continuePlayingCoverImageView.setOnClickListener(this);
        }


        @Override
        public void onClick(final View view) {
            if (view.getId() == topProductPlayButton.getId()) {
                listenerRef.get().onPlayTopProduct(view);
            } else if (view.getId() == topContainterView.getId()) {
                listenerRef.get().onTapTopProduct(view);
            } else if (view.getId() == continuePlayingContainerView.getId()) {
                listenerRef.get().onPlayLastPlayedTrack(view);
            } else if (view.getId() == continuePlayingCoverImageView.getId()) {
                listenerRef.get().onTapImageViewOfLastPlayedTrack(view);
            }
            // After any header tap every row is rebound, which refreshes items such as the
            // continue-playing section from Global.
            notifyDataSetChanged();
        }
    }


    public class MainStartupAdapterViewHolderBanner extends RecyclerView.ViewHolder implements View.OnClickListener {

        public WeakReference<Main> activityRef;
        private WeakReference<StartupClickListener> listenerRef;
        private ImageView bannerImageView;


        public MainStartupAdapterViewHolderBanner(final View itemView,
                                                  final StartupClickListener listener,
                                                  final WeakReference<Main> activityRef) {

            super(itemView);
            this.activityRef = activityRef;
            listenerRef = new WeakReference<>(listener);

            bannerImageView = (ImageView) itemView.findViewById(R.id.main_startup_banner_imageview);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(final View view) {
            // Sends 2, 5 or 7 for a bound banner, or RecyclerView.NO_POSITION (-1) while a layout
            // is pending.
            listenerRef.get().onTapBanner(view, getAdapterPosition());
        }
    }




    public class MainStartupAdapterViewHolderProducts extends RecyclerView.ViewHolder {

        public WeakReference<Main> activityRef;
        public HorizontalGridView recyclerView;
        public View contentView;
        private WeakReference<StartupClickListener> listenerRef;
        private TextView productsTitleTextView;
        private RecyclerView.LayoutManager layoutManager;


        public MainStartupAdapterViewHolderProducts(final View itemView, final WeakReference<Main> activityRef) {

            super(itemView);
            this.activityRef = activityRef;
            // clickListener belongs to the enclosing adapter, so every product holder reports to
            // the same listener.
            listenerRef = new WeakReference<>(clickListener);

            productsTitleTextView = (TextView) itemView.findViewById(R.id.main_startup_products_row_title_textview);
            recyclerView = (HorizontalGridView) itemView.findViewById(R.id.main_startup_products_row_gridview);
            contentView = itemView.findViewById(R.id.products_content_view);

            // The horizontal layout manager is installed once per holder; a new adapter is swapped
            // in on each bind.
            layoutManager = new LinearLayoutManager(activityRef.get(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }
}
