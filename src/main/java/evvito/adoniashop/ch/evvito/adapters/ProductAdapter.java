/*
 * Drives a RecyclerView for one product page. Position 0 is a header with cover, price,
 * description and play, buy and download controls. The last position is a row of other products in
 * the same series. Every position between shows one entry of either the owned tracks or the
 * preview samples, chosen by hasOwnership. Callers set product, hasOwnership, the two weak
 * references and status, then fill the lists through setTracks, setSamples or updateList, which
 * refresh the whole list. Binding reads the activity's current product, track and sample and the
 * fragment's download state, and marks the matching header and row with status.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.click_listeners.ProductClickListener;
import evvito.adoniashop.ch.evvito.fragments.ProductFragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * Item rows index into tracks or samples at position - 1, because position 0 is taken by the
 * header.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned tracks, read for the count and the rows only when hasOwnership is true.
     */
    private List<AudioTrack> tracks;
    /**
     * Preview samples, read for the count and the rows only when hasOwnership is false.
     */
    private List<AudioSample> samples;
    /**
     * Products shown in the last row. It must be set, possibly empty, before that row binds while
     * product is non-null.
     */
    public List<Product> productsInSeries;

    private ProductClickListener clickListener;

    /**
     * While this is null, nothing is bound and every holder keeps its inflated look.
     */
    public Product product;

    /**
     * Switches the rows between tracks and samples, changes the header icons, and chooses which
     * header button shows playback state.
     */
    public boolean hasOwnership;

    /**
     * Both references are read with get() during binding, so the fragment and activity must still
     * be reachable whenever rows are rebound.
     */
    public WeakReference<ProductFragment> parentFragmentRef;
    public WeakReference<Main> activityRef;

    /**
     * Holds one of the Status values. It is applied only to the header and the row whose product
     * and track or sample codes match the activity's current ones.
     */
    public int status;

    public interface Status {
        int IS_PLAYING = 0;
        int IS_PAUSED = 1;
        int IS_LOADING = 2;
    }

    /**
     * Each holder keeps this listener only through a weak reference, so the caller must hold it
     * strongly.
     */
    public ProductAdapter(ProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the owned list and rebinds every row, since both the count and the row positions
     * change with it.
     */
    public void setTracks(List<AudioTrack> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    public void setSamples(List<AudioSample> samples) {
        this.samples = samples;
        notifyDataSetChanged();
    }

    public List<AudioTrack> getTracks() {
        return this.tracks;
    }

    public List<AudioSample> getSamples() {
        return this.samples;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == 0) {
            return new ProductAdapterViewHolderHeader(layoutInflater.inflate(R.layout.product_header, viewGroup, false), clickListener, activityRef);
        } else if (viewType == 1) {
            return new ProductAdapterViewHolderItem(layoutInflater.inflate(R.layout.product_row, viewGroup, false), clickListener);
        }
        return new ProductAdapterViewHolderProductsInSeries(layoutInflater.inflate(R.layout.main_startup_products_row, viewGroup, false), clickListener, activityRef);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each branch first resets the views it changes, because holders are recycled and may
        // still show another row or an earlier status.
        if (holder instanceof ProductAdapterViewHolderHeader && product != null) {
            ProductAdapterViewHolderHeader headerHolder = (ProductAdapterViewHolderHeader)holder;
            // Owned products show play on the buy button and download or delete on the play
            // button. Unowned products keep the buy icon and play.
            headerHolder.kaufenButton.setImageResource(hasOwnership ? R.drawable.ic_play_product : R.drawable.product_kaufen_icon);
            headerHolder.playButton.setImageResource(hasOwnership ? (Global.sharedInstance().hasDownloadedAllTracksOfProduct(this.product, activityRef.get()) ? R.drawable.ic_trash_download : R.drawable.ic_download) : R.drawable.ic_play_product);
            headerHolder.addPlaylistButton.setVisibility(hasOwnership ? View.INVISIBLE : View.VISIBLE);
            // While an owned product downloads, the progress donut replaces the play button.
            // downloadProgress is cut to an int, so 42.7 shows as 42.
            headerHolder.playButton.setVisibility((parentFragmentRef.get().isDownloading && hasOwnership) ? View.INVISIBLE : View.VISIBLE);
            headerHolder.progressView.setVisibility((hasOwnership && parentFragmentRef.get().isDownloading) ? View.VISIBLE : View.INVISIBLE);
            headerHolder.progressView.setDonut_progress(String.valueOf((int)parentFragmentRef.get().downloadProgress));
            headerHolder.titleTextView.setText(this.product.title);
            // The price comes from the billing listing for the lowercased product number. It is
            // hidden first and shown only when a listing exists and the product is not owned; for
            // priceValue 4.5 the amount part reads 4.50.
            SkuDetails details = activityRef.get().bp.getPurchaseListingDetails(this.product.number.toLowerCase());
            headerHolder.priceTextView.setVisibility(View.INVISIBLE);
            if (details != null) {
                headerHolder.priceTextView.setText(details.currency + " " + String.format("%.2f", details.priceValue));
                headerHolder.priceTextView.setVisibility(hasOwnership ? View.INVISIBLE : View.VISIBLE);
            }

            // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                headerHolder.descriptionTextView.setText(Html.fromHtml(this.product.description, Html.FROM_HTML_MODE_COMPACT));
            } else {
                headerHolder.descriptionTextView.setText(Html.fromHtml(this.product.description));
            }
            // Both listeners return false, so Glide still puts the loaded image, or its failure
            // handling, into the target itself.
            Glide.with(activityRef.get()).load(this.product.cover).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(headerHolder.coverImageView);
            // The same cover is loaded a second time for the header background. It is blurred with
            // radius 30 at sampling 3, then overlaid with white at alpha 100 of 255.
            Glide.with(activityRef.get()).load(this.product.cover)
                    .apply(RequestOptions.bitmapTransform(
                            new MultiTransformation<>(
                                    new BlurTransformation(30,3),
                                    new ColorFilterTransformation(Color.argb(100,255,255,255)))))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(headerHolder.blurredCoverImageView);
            // Counts the list that the rows show: samples when not owned, tracks when owned. A
            // null or empty list leaves the count at 0 and the label blank.
            int trackCount = 0;
            if (!hasOwnership && this.samples != null && this.samples.size() > 0) {
                trackCount = this.samples.size();
            } else if (hasOwnership && this.tracks != null && this.tracks.size() > 0) {
                trackCount = this.tracks.size();
            }
            headerHolder.trackNumberTextView.setText("");
            if (trackCount > 0) {
                // "Insgesamt " is 10 characters long, so the digits start at index 10 and end at
                // 11, 12 or 13 for one, two or three digits. For 25 tracks the span runs from 10
                // to 12, covering "25".
                SpannableString str = new SpannableString("Insgesamt " + trackCount + " Tracks");
                // colour only the digits that follow "Insgesamt "
                str.setSpan(new ForegroundColorSpan(headerHolder.itemView.getResources().getColor(R.color.colorPrimary, null)), 10, (trackCount < 10 ? 11 : (trackCount > 99 ? 13 : 12)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                headerHolder.trackNumberTextView.setText(str);
            }
            // A header last bound while its product was loading is reset to the idle look.
            headerHolder.loader.setVisibility(View.INVISIBLE);
            headerHolder.loader2.setVisibility(View.INVISIBLE);
            headerHolder.kaufenButton.setVisibility(View.VISIBLE);
            // Without a current product in the activity, the header keeps the reset look and
            // binding stops here.
            Product currentProduct = activityRef.get().getCurrentProduct();
            if (currentProduct == null) {
                return;
            }
            // Only the header of the product now current in the activity shows status. Unowned
            // pages use loader and the play button; owned pages use loader2 and the buy button,
            // which carries the play icon there.
            if (this.product.code.equalsIgnoreCase(currentProduct.code)) {
                if (!hasOwnership) {
                    headerHolder.loader.setVisibility(status == Status.IS_LOADING ? View.VISIBLE : View.INVISIBLE);
                    headerHolder.playButton.setVisibility(status == Status.IS_LOADING ? View.INVISIBLE : View.VISIBLE);
                    headerHolder.playButton.setImageResource(status == Status.IS_PLAYING ? R.drawable.ic_product_pause : R.drawable.ic_play_product);
                } else {
                    headerHolder.loader2.setVisibility(status == Status.IS_LOADING ? View.VISIBLE : View.INVISIBLE);
                    headerHolder.kaufenButton.setVisibility(status == Status.IS_LOADING ? View.INVISIBLE : View.VISIBLE);
                    headerHolder.kaufenButton.setImageResource(status == Status.IS_PLAYING ? R.drawable.ic_product_pause : R.drawable.ic_play_product);
                }
            }
        } else if (holder instanceof ProductAdapterViewHolderItem && this.product != null) {
            ProductAdapterViewHolderItem itemHolder = (ProductAdapterViewHolderItem)holder;
            String title = "";
            String description = "";
            if (!hasOwnership) {
                // Row position p maps to list index p - 1, so position 3 shows the third entry.
                AudioSample sample = samples.get(position - 1);
                title = sample.title;
                description = sample.runtime;
            } else {
                AudioTrack track = tracks.get(position - 1);
                title = track.title;
                description = track.artist;
            }
            itemHolder.titleTextView.setText(title);
            itemHolder.artistTextView.setText(description);
            // Numbers below 10 get a leading zero: position 3 shows "03" and position 12 shows
            // "12".
            itemHolder.numberTextView.setText((position > 9 ? "" : "0") + (position));
            // These are the defaults for a row that is not current. Without them, recycled rows
            // would keep a loader, pause icon or animation.
            itemHolder.playButton.setImageResource(R.drawable.ic_play_track);
            itemHolder.loader.setVisibility(View.INVISIBLE);
            itemHolder.playButton.setVisibility(View.VISIBLE);
            itemHolder.gif.setVisibility(View.INVISIBLE);
            itemHolder.numberTextView.setVisibility(View.VISIBLE);
            Product currentProduct = activityRef.get().getCurrentProduct();
            AudioTrack currentTrack = activityRef.get().currentTrack;
            AudioSample currentSample = activityRef.get().currentSample;

            // The animated music image is loaded on every bind but stays invisible unless this row
            // is playing.
            Glide.with(activityRef.get()).load(R.raw.animated_music).into(itemHolder.gif);

            // A row is marked only when the activity has a current product and, for the active
            // mode, a current track or sample. That item's code must match this row's, and the
            // product codes must match too, both compared ignoring case.
            if ((currentProduct != null && currentTrack != null && hasOwnership) || (currentProduct != null && currentSample != null && !hasOwnership)) {
                boolean sameTrackNumber = false;
                if (!hasOwnership) {
                    AudioSample sampleToCompare = this.samples.get(position - 1);
                    if (sampleToCompare.code.equalsIgnoreCase(currentSample.code)) {
                        sameTrackNumber = true;
                    }
                } else {
                    AudioTrack trackToCompare = this.tracks.get(position - 1);
                    if (trackToCompare.code.equalsIgnoreCase(currentTrack.code)) {
                        sameTrackNumber = true;
                    }
                }
                if (this.product.code.equalsIgnoreCase(currentProduct.code) && sameTrackNumber) {
                    itemHolder.loader.setVisibility(status == Status.IS_LOADING ? View.VISIBLE : View.INVISIBLE);
                    itemHolder.playButton.setVisibility(status == Status.IS_LOADING ? View.INVISIBLE : View.VISIBLE);
                    // While playing, the animation replaces the row number and the button shows
                    // pause. While loading, the loader replaces the button.
                    itemHolder.gif.setVisibility(status == Status.IS_PLAYING ? View.VISIBLE : View.INVISIBLE);
                    itemHolder.numberTextView.setVisibility(status == Status.IS_PLAYING ? View.INVISIBLE : View.VISIBLE);
                    itemHolder.playButton.setImageResource(status == Status.IS_PLAYING ? R.drawable.ic_pause_product : R.drawable.ic_play_track);
                }
            }
        } else if (holder instanceof ProductAdapterViewHolderProductsInSeries && this.product != null) {
            ProductAdapterViewHolderProductsInSeries productsHolder = (ProductAdapterViewHolderProductsInSeries)holder;
            List<Product> products = this.productsInSeries;
            // An empty series list collapses the row to height 0 instead of removing it, so the
            // count and view types stay the same.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (products.size() > 0) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.height = 0;
            }
            holder.itemView.setLayoutParams(layoutParams);

            productsHolder.productsTitleTextView.setText("Aus der gleichen Reihe");
            // A new inner adapter is built on every bind. Its taps reach onTapProductInSeries with
            // the position inside the series list.
            MainStartupProductAdapter productAdapter = new MainStartupProductAdapter(new ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    productsHolder.listenerRef.get().onTapProductInSeries(view, position);
                }
            });
            productAdapter.activityRef = activityRef;
            productAdapter.setProducts(products);
            productsHolder.recyclerView.setAdapter(productAdapter);
        }
    }

    @Override
    public int getItemCount() {
        // The count is the list size plus two, one for the header and one for the series row. A
        // null list counts as empty, so an empty page has a count of 2.
        if (!this.hasOwnership) {
            return (this.samples != null ? this.samples.size() : 0) + 2;
        } else {
            return (this.tracks != null ? this.tracks.size() : 0) + 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the series row. With 5 entries the count is 7: position 0 is
        // the header, 1 to 5 are items and 6 is type 2. With no entries, position 1 is the series
        // row.
        if (position == 0) {
            return 0;
        } else if (position == (getItemCount() - 1)) {
            return 2;
        }
        return 1;
    }

    /**
     * Reloads the active list from the Sugar ORM database and refreshes the view. Samples are
     * matched on product.code and tracks on product.number, both in the product_id column. Nothing
     * happens while product is null.
     */
    public void updateList() {
        if (product == null) {
            return;
        }
        if (!hasOwnership) {
            this.samples = Select.from(AudioSample.class).where(Condition.prop("product_id").eq(product.code)).list();
            notifyDataSetChanged();
        } else {
            this.tracks = Select.from(AudioTrack.class).where(Condition.prop("product_id").eq(product.number)).list();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the header views. Clicks are dispatched by comparing view ids, so the five buttons
     * need distinct ids.
     */
    public class ProductAdapterViewHolderHeader extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverImageView;
        private ImageView blurredCoverImageView;
        private TextView titleTextView;
        private TextView descriptionTextView;
        private TextView priceTextView;
        private TextView trackNumberTextView;
        private AVLoadingIndicatorView loader;
        private AVLoadingIndicatorView loader2;
        private ViewGroup blurredImageContainer;
        private ImageButton playButton;
        private ImageButton backButton;
        private ImageButton menuButton;
        private ImageButton kaufenButton;
        private ImageButton addPlaylistButton;
        private DonutProgress progressView;

        public WeakReference<Main> activityRef;

        private WeakReference<ProductClickListener> listenerRef;

        /**
         * Looks up the header views once per holder and starts both loaders hidden, so they show
         * only when a bind sets them visible.
         */
        public ProductAdapterViewHolderHeader(View v, ProductClickListener clickListener, WeakReference<Main> activityRef) {
            super(v);
            this.activityRef = activityRef;
            listenerRef = new WeakReference<>(clickListener);
            coverImageView = v.findViewById(R.id.product_cover_imageview);
            blurredCoverImageView = v.findViewById(R.id.product_cover_blurred_imageview);
            titleTextView = v.findViewById(R.id.product_title_textview);
            descriptionTextView = v.findViewById(R.id.product_header_description_textview);
            priceTextView = v.findViewById(R.id.product_price_textview);
            trackNumberTextView = v.findViewById(R.id.product_track_number_textview);
            blurredImageContainer = v.findViewById(R.id.product_blurred_image_container);
            playButton = v.findViewById(R.id.product_play_button);
            loader = v.findViewById(R.id.product_header_loader);
            loader2 = v.findViewById(R.id.product_header_loader2);
            progressView = v.findViewById(R.id.product_progress_view);
            backButton = v.findViewById(R.id.product_back_button);
            menuButton = v.findViewById(R.id.product_options_button);
            kaufenButton = v.findViewById(R.id.product_kaufen_button);
            addPlaylistButton = v.findViewById(R.id.product_add_playlist_button);
            loader.setVisibility(View.INVISIBLE);
            loader2.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            playButton.setOnClickListener(this);
            addPlaylistButton.setOnClickListener(this);
            kaufenButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == backButton.getId()) {
                listenerRef.get().onBack(view);
            } else if (view.getId() == menuButton.getId()) {
                listenerRef.get().onMenu(view);
            } else if (view.getId() == playButton.getId()) {
                listenerRef.get().onPlay(view);
            } else if (view.getId() == addPlaylistButton.getId()) {
                listenerRef.get().onAddPlaylist(view);
            } else if (view.getId() == kaufenButton.getId()) {
                listenerRef.get().onTapKaufen(view);
            }
        }
    }

    /**
     * Holds one track or sample row. The whole row and its play button report the same tap.
     */
    public class ProductAdapterViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleTextView;
        private TextView artistTextView;
        private TextView numberTextView;
        private AVLoadingIndicatorView loader;
        private ImageButton playButton;
        private ImageView gif;

        private WeakReference<ProductClickListener> listenerRef;

        public ProductAdapterViewHolderItem(View v, ProductClickListener clickListener) {
            super(v);
            listenerRef = new WeakReference<ProductClickListener>(clickListener);
            titleTextView = v.findViewById(R.id.product_row_title_textview);
            artistTextView = v.findViewById(R.id.product_row_artist_textview);
            numberTextView = v.findViewById(R.id.product_row_number_textview);
            loader = v.findViewById(R.id.product_row_loader);
            playButton = v.findViewById(R.id.product_play_track_button);
            gif = v.findViewById(R.id.product_row_animated_gif);
            loader.setVisibility(View.INVISIBLE);
            v.setOnClickListener(this);
            playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Subtracts one for the header so the listener receives the list index. A tap at
            // position 4 reports index 3.
            listenerRef.get().onClick(view, getAdapterPosition()-1);
        }
    }

    /**
     * Holds the last row. The horizontal grid gets its layout manager and animator once here,
     * while its adapter is replaced on each bind.
     */
    public class ProductAdapterViewHolderProductsInSeries extends RecyclerView.ViewHolder {
        private TextView productsTitleTextView;
        public HorizontalGridView recyclerView;
        public View contentView;

        public WeakReference<Main> activityRef;

        private WeakReference<ProductClickListener> listenerRef;

        private RecyclerView.LayoutManager layoutManager;

        public ProductAdapterViewHolderProductsInSeries(View v, ProductClickListener clickListener, WeakReference<Main> activityRef) {
            super(v);
            this.activityRef = activityRef;
            this.listenerRef = new WeakReference<>(clickListener);
            this.productsTitleTextView = v.findViewById(R.id.main_startup_products_row_title_textview);
            this.recyclerView = v.findViewById(R.id.main_startup_products_row_gridview);
            this.contentView = v.findViewById(R.id.products_content_view);
            // Uses activityRef at creation, so the activity must be reachable when this row is
            // first created.
            this.layoutManager = new LinearLayoutManager(activityRef.get(), LinearLayoutManager.HORIZONTAL, false);
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }
}
