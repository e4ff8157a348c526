/*
 * Shows products as rows with a title and a cover image loaded by Glide, and reports taps to the
 * ClickListener given at construction. setProducts swaps in a new list and redraws every row.
 * activityRef must be set before any row binds, because onBindViewHolder passes the activity it
 * holds to Glide.with and also hands the reference to each new view holder.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.Product;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainStartupProductAdapter extends RecyclerView.Adapter<MainStartupProductAdapter.MainStartupProductAdapterViewHolder> {

    /**
     * Null until setProducts runs; getItemCount treats null as zero rows, so no row binds before a
     * list exists.
     */
    public List<Product> products;

    private ClickListener clickListener;

    /**
     * Held weakly so the adapter does not keep the activity alive; it is read when a row binds and
     * when a holder is created.
     */
    public WeakReference<Main> activityRef;

    public MainStartupProductAdapter(ClickListener listener){
        this.clickListener = listener;
    }

    /**
     * The list reference is stored as given, and notifyDataSetChanged makes every visible row
     * rebind against it.
     */
    public void setProducts(List<Product> products){
        this.products = products;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MainStartupProductAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's root layout params resolve against it.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_startup_product_row, parent, false);
        // Each holder receives the activityRef the adapter holds at the moment it is created.
        return new MainStartupProductAdapterViewHolder(row, clickListener, activityRef);
    }

    @Override
    public void onBindViewHolder(@NonNull MainStartupProductAdapterViewHolder holder, int i) {
        Product p = products.get(i);

        holder.productTitleTextView.setText(p.title);

        // Both callbacks return false, so Glide still places the loaded image into coverImageView
        // and still runs its own failure handling.
        Glide.with(activityRef.get())
            .load(p.cover)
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
            .into(holder.coverImageView);
    }

    @Override
    public int getItemCount() {
        return products != null? products.size() : 0;
    }

    /**
     * An inner class, so each holder also keeps an implicit reference to its adapter.
     */
    public class MainStartupProductAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView coverImageView;

        private TextView productTitleTextView;

        /**
         * The listener is held weakly; the adapter keeps the strong reference.
         */
        private WeakReference<ClickListener> listenerRef;

        public WeakReference<Main> activityRef;

        public MainStartupProductAdapterViewHolder(View v, ClickListener listener, WeakReference<Main> activityRef){
            super(v);
            this.activityRef = activityRef;
            this.listenerRef = new WeakReference<>(listener);
            this.coverImageView = (ImageView) v.findViewById(R.id.main_startup_product_cover_imageview);
            this.productTitleTextView = (TextView) v.findViewById(R.id.main_startup_product_textview);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.e("YAWA", "" + this.getAdapterPosition());
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while a data change is waiting
            // for layout, and that value reaches the listener unchanged.
            this.listenerRef.get().onClick(v, getAdapterPosition());
        }
    }
}
