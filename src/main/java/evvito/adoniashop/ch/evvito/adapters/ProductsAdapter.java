/*
 * Fills the main product list of a MainFragment. The source is either every stored product or, for
 * the ownerships type, the current user's owned products. updateProducts narrows that source using
 * the primary, secondary and tertiary category adapters, reached through weak references, and then
 * sorts it. Binding reads only the resulting list; it hides the menu button for ownerships and
 * opens the options panel on the row matching openedProduct. The fragment and category references
 * must all be set before any update, and activityRef before any bind, because these methods call
 * get() on them without checks.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.ProductsClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.fragments.MainFragment;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orm.query.Select;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the products of the deepest selected category, sorted by number in descending order. In
 * the ownerships fragment type the list is the current user's owned products, and it stays unfiltered until a
 * primary category is chosen.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductsViewHolder> {
    /**
     * The filtered and sorted list behind the rows. In the unfiltered ownerships path it is the
     * same list object as productList.
     */
    private List<Product> updatedProductList;
    /**
     * The list last passed to updateProducts, before filtering.
     */
    private List<Product> productList;
    private ProductsClickListener clickListener;
    public WeakReference<Main> activityRef;
    /**
     * Its type decides both the data source and whether rows show a menu button.
     */
    public WeakReference<MainFragment> mainFragmentRef;
    /**
     * The selected primary category in this adapter decides whether filtering happens at all.
     */
    public WeakReference<MainPrimaryCategoriesAdapter> primaryCategoriesAdapterRef;
    /**
     * Its selected category number marks whether a second-level category is chosen.
     */
    public WeakReference<MainSecondaryCategoriesAdapter> secondaryCategoriesAdapterRef;
    /**
     * Its selected category number, when set, takes precedence over the secondary selection.
     */
    public WeakReference<MainTertiaryCategoriesAdapter> tertiaryCategoriesAdapterRef;
    /**
     * The row whose code matches this product shows its options panel at the next bind.
     */
    public Product openedProduct;

    /**
     * Returns the filtered list, so click positions index into this list.
     */
    public List<Product> getProductList() {
        return updatedProductList;
    }

    public void setProductList(List<Product> productList) {
        updateProducts(productList);
        this.notifyDataSetChanged();
    }

    public ProductsAdapter(ProductsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Always queries the stored products, even for the ownerships type, where that result is then
     * replaced by the owned products.
     */
    public void updateList() {
        List<Product> productList = Select.from(Product.class).list();

        // For the ownerships type, the database result is discarded and the owned products are used instead.
        if (mainFragmentRef.get().type == MainFragment.Type.ownerships) {
            // users own products
            productList = Global.sharedInstance().getCurrentUsersOwnedProducts();
        }

        updateProducts(productList);

        this.notifyDataSetChanged();
    }

    /**
     * Filtering is skipped only when the fragment shows ownerships and no primary category is
     * chosen. In every other case a category is picked and asked for its products.
     */
    private void updateProducts(List<Product> productList) {
        this.productList = productList;

        // owned products without a selected category are shown unfiltered
        if (mainFragmentRef.get().type != MainFragment.Type.ownerships || primaryCategoriesAdapterRef.get().selectedPrimaryCategory != null) {
            // In a type other than ownerships, having no primary category yields an empty list and
            // returns before sorting.
            if (primaryCategoriesAdapterRef.get().getSelectedPrimaryCategory() == null) {
                updatedProductList = new ArrayList<>();
                return;
            }

            // category

            Category selectedCategory = primaryCategoriesAdapterRef.get().getSelectedPrimaryCategory();

            // A null number means no second-level category is chosen.
            String selectedSecondaryCategoryNumber = secondaryCategoriesAdapterRef.get().getSelectedCategoryNumber();

            // The two flags are always opposite here. Together they record whether the primary or
            // the secondary category is the deepest selection so far.
            boolean primaryCategoriesSelected = (selectedSecondaryCategoryNumber != null ? false : true);

            boolean secondaryCategoriesSelected = (selectedSecondaryCategoryNumber != null ? true : false);

            String selectedTertiaryCategoryNumber = tertiaryCategoriesAdapterRef.get().getSelectedCategoryNumber();

            // A tertiary selection wins: both flags become false, which makes the next step pick
            // the tertiary category. The secondary number is overwritten but is not read again
            // after this.
            if (selectedTertiaryCategoryNumber != null) {
                selectedSecondaryCategoryNumber = selectedTertiaryCategoryNumber;

                primaryCategoriesSelected = false;
                secondaryCategoriesSelected = false;
            }

            // Example: primary A with secondary "12" and no tertiary selection uses the secondary
            // category. Adding a tertiary selection "121" uses the tertiary category. With
            // neither, A itself stays selected.
            if (!primaryCategoriesSelected) {
                selectedCategory = secondaryCategoriesSelected ? secondaryCategoriesAdapterRef.get().getSelectedSecondaryCategory() : tertiaryCategoriesAdapterRef.get().getSelectedTertiaryCategory();
            }

            // The categories are read on each filtering: on a first start they are stored only
            // after this adapter is made.
            productList = selectedCategory.getProducts(productList, Select.from(Category.class).list());
        }

        // sort

        Collections.sort(productList, new Comparator<Product>() {
            @Override
            public int compare(Product o1, Product o2) {
                // Compares the number strings in reverse, ignoring case, which is text order and
                // not numeric order. For example, "10", "9" and "2" end up as "9", "2", "10".
                return o2.number.compareToIgnoreCase(o1.number);
            }
        });

        this.updatedProductList = productList;
    }

    @NonNull
    @Override
    public ProductsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_row, parent, false);
        return new ProductsAdapter.ProductsViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductsViewHolder holder, final int position) {
        Product product = updatedProductList.get(position);

        // number

        String number = (position + 1) <= 9 ? "0" : "";
        number += (position + 1);

        holder.numberTextView.setText(number);

        // title

        holder.titleTextView.setText(product.title);

        // author

        holder.authorTextView.setText(product.author);

        // manufacturer

        holder.manufacturerTextView.setText(product.manufacturer);

        // menu button

        holder.menuButton.setVisibility(mainFragmentRef.get().type == MainFragment.Type.ownerships ? View.INVISIBLE : View.VISIBLE);

        // cover

        Glide.with(activityRef.get())
                .load(product.cover)
                .listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks leaves placing the image, or handling
                    // the failure, to Glide's own target handling.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.coverImageView);

        // Hidden first because rows are recycled, so a reused view does not keep another product's
        // open panel.
        holder.menuContainerView.setVisibility(View.GONE);

        // With no opened product every row stays closed.
        if (openedProduct == null) {
            return;
        }

        // Matches by product code, ignoring case, not by object identity.
        if (openedProduct.code.equalsIgnoreCase(product.code)) {
            holder.menuContainerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows until the first update has run.
        if (updatedProductList == null) {
            return 0;
        }

        return updatedProductList.size();
    }

    /**
     * Caches a row's views and forwards taps on its seven buttons and on the row to a weakly held
     * ProductsClickListener.
     */
    public static class ProductsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView numberTextView, titleTextView, authorTextView, manufacturerTextView;
        private ImageView coverImageView;
        private ImageButton playButton, wishlistButton, queueButton, closeButton, menuButton;
        private Button wishlistTextButton, queueTextButton;
        private View menuContainerView;
        private WeakReference<ProductsClickListener> listenerRef;

        public ProductsViewHolder(View itemView, ProductsClickListener listener) {
            super(itemView);
            menuContainerView = itemView.findViewById(R.id.main_row_options_container);
            numberTextView = (TextView) itemView.findViewById(R.id.main_number_textview);
            titleTextView = (TextView) itemView.findViewById(R.id.main_title_textview);
            authorTextView = (TextView) itemView.findViewById(R.id.main_author_textview);
            manufacturerTextView = (TextView) itemView.findViewById(R.id.main_manufacturer_textview);
            coverImageView = (ImageView) itemView.findViewById(R.id.main_cover_imageview);
            playButton = (ImageButton) itemView.findViewById(R.id.main_play_button);
            wishlistButton = (ImageButton) itemView.findViewById(R.id.main_row_wishlist_icon_button);
            wishlistTextButton = (Button) itemView.findViewById(R.id.main_row_wishlist_text_button);
            queueButton = (ImageButton) itemView.findViewById(R.id.main_row_queue_icon_button);
            queueTextButton = (Button) itemView.findViewById(R.id.main_row_queue_text_button);
            closeButton = (ImageButton) itemView.findViewById(R.id.main_row_close_button);
            menuButton = (ImageButton) itemView.findViewById(R.id.main_options_button);
            listenerRef = new WeakReference<>(listener);

            playButton.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            queueButton.setOnClickListener(this);
            queueTextButton.setOnClickListener(this);
            wishlistButton.setOnClickListener(this);
            wishlistTextButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the tapped view's id. Wishlist and queue taps also send onMenuClose,
            // and a tap on any other view, such as the row itself, becomes onClick. The position
            // comes from getAdapterPosition and can be NO_POSITION while the layout is changing.
            if (v.getId() == playButton.getId()) {
                listenerRef.get().onPlay(v, getAdapterPosition());
            } else if (v.getId() == wishlistTextButton.getId() || v.getId() == wishlistButton.getId()) {
                listenerRef.get().onAddToWishlist(v, getAdapterPosition());
                listenerRef.get().onMenuClose(v, getAdapterPosition());
            } else if (v.getId() == queueTextButton.getId() || v.getId() == queueButton.getId()) {
                listenerRef.get().onAddToQueue(v, getAdapterPosition());
                listenerRef.get().onMenuClose(v, getAdapterPosition());
            } else if (v.getId() == closeButton.getId()) {
                listenerRef.get().onMenuClose(v, getAdapterPosition());
            } else if (v.getId() == menuButton.getId()) {
                listenerRef.get().onMenuOpen(v, getAdapterPosition());
            } else {
                listenerRef.get().onClick(v, getAdapterPosition());
            }
        }
    }
}
