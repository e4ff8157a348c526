/*
 * Shows the wishlist as RecyclerView rows. updateList reloads products from the Global wishlist
 * and redraws every row. onCreateViewHolder inflates a row and passes the adapter's click listener
 * to the new holder. onBindViewHolder fills in the title and author, hides the purchase button for
 * owned products, and loads the cover with Glide. Glide uses activityRef as its context, so
 * activityRef must be assigned before the first row is bound. Each holder routes taps to onDelete,
 * onPurchase or onSelect with the row's current adapter position.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.click_listeners.WishlistClickListener;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import java.util.List;

public class WishlistAdapter extends RecyclerView.Adapter<WishlistAdapter.WishlistAdapterViewHolder> {

    /**
     * Stays null until updateList runs; getItemCount reports 0 for it until then.
     */
    private List<Product> products;
    private WishlistClickListener clickListener;

    /**
     * Public weak handle to the hosting activity, read in onBindViewHolder as the Glide context;
     * nothing in this adapter assigns it.
     */
    public WeakReference<Main> activityRef;

    public WishlistAdapter(WishlistClickListener listener) {
        clickListener = listener;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Swaps in the whole list and redraws every row through notifyDataSetChanged, with no per-item
     * change events.
     */
    public void updateList() {
        products = Global.sharedInstance().getProductsFromWishlist();
        notifyDataSetChanged();
    }

    public class WishlistAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView coverImageView;
        private TextView  titleTextView;
        private TextView  artistTextView;

        private ImageButton deleteButton;
        private ImageButton kaufenButton;

        /**
         * Held weakly, so a holder alone does not keep the listener reachable.
         */
        private WeakReference<WishlistClickListener> listenerRef;

        public WishlistAdapterViewHolder(View itemView, WishlistClickListener listener) {
            super(itemView);

            listenerRef       = new WeakReference<>(listener);

            coverImageView  = itemView.findViewById(R.id.wishlist_cover_imageview);
            titleTextView   = itemView.findViewById(R.id.wishlist_title_textview);
            artistTextView  = itemView.findViewById(R.id.wishlist_author_textview);
            deleteButton    = itemView.findViewById(R.id.wishlist_options_button);
            kaufenButton    = itemView.findViewById(R.id.wishlist_kaufen_button);

            // Both buttons and the row itself share one handler; onClick tells them apart by view
            // id.
            deleteButton.setOnClickListener(this);
            kaufenButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so it reflects moves made after binding. Any
            // view other than the two buttons counts as a row selection.
            if (v.getId() == deleteButton.getId()) {
                listenerRef.get().onDelete(v, getAdapterPosition());
            } else if (v.getId() == kaufenButton.getId()) {
                listenerRef.get().onPurchase(v, getAdapterPosition());
            } else {
                listenerRef.get().onSelect(v, getAdapterPosition());
            }
        }
    }

    @NonNull
    @Override
    public WishlistAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_row, parent, false);
        return new WishlistAdapterViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull WishlistAdapterViewHolder viewHolder, int position) {
        // A null entry returns early and leaves the row showing whatever a recycled holder last
        // displayed.
        Product product = products.get(position);
        if (product == null) {
            return;
        }

        viewHolder.titleTextView.setText(product.title);
        viewHolder.artistTextView.setText(product.author);
        // GONE rather than INVISIBLE, so the hidden purchase button also gives up its layout
        // space.
        viewHolder.kaufenButton.setVisibility(product.hasOwnership() ? View.GONE : View.VISIBLE);

        // Both listener methods return false, so Glide still does its own handling and sets the
        // image or the failure drawable on the view.
        Glide.with(activityRef.get())
             .load(product.cover)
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
              .into(viewHolder.coverImageView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows before updateList runs.
        return products != null ? products.size() : 0;
    }
}
