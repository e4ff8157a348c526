/*
 * Shows products that match a free-text search as RecyclerView rows. Both setProductList and
 * updateList pass a list to updateProducts. updateProducts keeps that list and builds a separate
 * filtered copy sorted by title. The rows and the item count read only that filtered copy. Binding
 * fills each row, loads its cover with Glide through activityRef, and opens the options panel only
 * on the row whose code matches openedProduct. Each row's view holder turns taps on its buttons or
 * on the row itself into ProductsClickListener callbacks, passing the tapped view and the adapter
 * position.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ProductsClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.Product;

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

public class ProductSearchAdapter extends RecyclerView.Adapter<ProductSearchAdapter.ProductSearchViewHolder> {
    /**
     * Filtered, title-sorted list that binding and getItemCount read. It is null until the first
     * update and is rebuilt on every update.
     */
    private List<Product> updatedProductList;
    /**
     * The last unfiltered list handed to updateProducts, kept alongside the filtered result.
     */
    private List<Product> productList;
    private ProductsClickListener clickListener;
    /**
     * Must be set before the first bind, because the cover load passes the activity from this
     * reference to Glide.
     */
    public WeakReference<Main> activityRef;
    /**
     * Set from outside and applied at the next setProductList or updateList. A null or empty value
     * makes the visible list empty rather than showing everything.
     */
    public String textSearch;
    /**
     * The product whose options panel is open, matched by code when rows are bound. Changing it
     * shows up only after the affected rows are bound again.
     */
    public Product openedProduct;

    /**
     * Returns the filtered list, so positions from click callbacks index into this list rather
     * than into the full product list.
     */
    public List<Product> getProductList() {
        return updatedProductList;
    }

    public void setProductList(List<Product> productList) {
        updateProducts(productList);
        this.notifyDataSetChanged();
    }

    public ProductSearchAdapter(ProductsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Reloads every stored Product through the ORM's Select query, filters it against textSearch
     * and redraws all rows.
     */
    public void updateList() {
        updateProducts(Select.from(Product.class).list());

        this.notifyDataSetChanged();
    }

    /**
     * Keeps a product when its title or author contains the search text, with both sides
     * lowercased. For example, "ann" keeps a title "Joanna" and an author "Anne". With no search
     * text nothing is kept, so the result is an empty list rather than the full one.
     */
    private void updateProducts(List<Product> productList) {
        this.productList = productList;

        List<Product> updatedProducts = new ArrayList<>();

        // search

        if (textSearch != null && !textSearch.isEmpty()) {
            for (Product product : productList) {
                // Calls toLowerCase on both title and author, so every product in the input needs
                // a non-null title and author whenever a search is active.
                if (product.title.toLowerCase().contains(textSearch.toLowerCase()) || product.author.toLowerCase().contains(textSearch.toLowerCase())) {
                    updatedProducts.add(product);
                }
            }

            // sort

            Collections.sort(updatedProducts, new Comparator<Product>() {
                @Override
                public int compare(Product o1, Product o2) {
                    // Sorts ascending by title, ignoring case, so "apple" comes before "Banana".
                    return o1.title.compareToIgnoreCase(o2.title);
                }
            });
        }

        // Always a new list, so sorting it never reorders the list the caller passed in.
        this.updatedProductList = updatedProducts;
    }

    @NonNull
    @Override
    public ProductSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_row, parent, false);
        return new ProductSearchAdapter.ProductSearchViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductSearchViewHolder holder, final int position) {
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

        // cover

        Glide.with(activityRef.get())
                .load(product.cover)
                .listener(new RequestListener<Drawable>() {
                    // Both callbacks return false, so Glide goes on to handle the result itself
                    // and places the image, or its error handling, on the target view.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.coverImageView);

        // Holders are recycled, so the panel is hidden first; otherwise a reused row could keep
        // showing the panel opened for another product.
        holder.menuContainerView.setVisibility(View.GONE);

        if (openedProduct != null) {
            // Compares product codes, ignoring case, rather than object identity, so a matching
            // product loaded as a separate object still opens its row.
            if (openedProduct.code.equalsIgnoreCase(product.code)) {
                holder.menuContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Before the first update the list is null, which gives zero rows.
        if (updatedProductList == null) {
            return 0;
        }

        return updatedProductList.size();
    }

    /**
     * Looks up a row's views once and registers itself as the click handler for seven buttons and
     * for the whole row.
     */
    public static class ProductSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView numberTextView, titleTextView, authorTextView, manufacturerTextView;
        private ImageView coverImageView;
        private ImageButton playButton, wishlistButton, queueButton, closeButton, menuButton;
        private Button wishlistTextButton, queueTextButton;
        private View menuContainerView;
        /**
         * Only a weak reference, so the holder does not keep the listener alive. If the listener
         * has been collected, get() returns null.
         */
        private WeakReference<ProductsClickListener> listenerRef;

        public ProductSearchViewHolder(View itemView, ProductsClickListener listener) {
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
            // Dispatches on the id of the tapped view. The wishlist and queue actions also send
            // onMenuClose, so the options panel is closed after either action. getAdapterPosition
            // can be RecyclerView.NO_POSITION while the layout is changing.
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
                // Any other view, which includes the row itself, is reported as a plain click.
                listenerRef.get().onClick(v, getAdapterPosition());
            }
        }
    }
}
