/*
 * Lists the current user's owned products as numbered rows showing a title, an author and a cover
 * loaded by Glide. updateList pulls the products from the Global shared instance and redraws every
 * row. Each row has a play button: the holder sends taps on the button to onPlay and taps
 * elsewhere on the row to onClick of the OwnershipClickListener, both with the adapter position.
 * activityRef must be set before rows bind, because Glide.with uses the activity it holds.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.click_listeners.OwnershipClickListener;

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

public class OwnershipAdapter extends RecyclerView.Adapter<OwnershipAdapter.OwnershipAdapterViewHolder> {

    /**
     * Null until updateList runs, so getProducts can return null while getItemCount reports zero.
     */
    private List<Product> products;

    private OwnershipClickListener clickListener;

    public WeakReference<Main> activityRef;

    public OwnershipAdapter(OwnershipClickListener listener){
        this.clickListener = listener;
    }

    public List<Product> getProducts(){
        return products;
    }

    public void updateList(){
        // The rows read the list reference Global returns, replaced on each call.
        this.products = Global.sharedInstance().getCurrentUsersOwnedProducts();
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OwnershipAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ownership_row, parent, false);
        return new OwnershipAdapterViewHolder(row, this.clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull OwnershipAdapterViewHolder holder, int i) {

        Product p = this.products.get(i);

        holder.titleTextView.setText(p.title);
        holder.artistTextView.setText(p.author);

        // Row numbers start at 1 and single digits get a leading zero: position 0 shows "01",
        // position 8 shows "09", position 9 shows "10" and position 99 shows "100".
        int rowNumber = i + 1;
        String nummerText = (rowNumber <= 9) ? "0" : "";
        nummerText += rowNumber;

        holder.numberTextView.setText(nummerText);

        // Both callbacks return false, so Glide itself sets the cover or handles the failure.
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
        if (this.products != null){
            return this.products.size();
        }
        return 0;
    }

    public class OwnershipAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private WeakReference<OwnershipClickListener> listenerRef;

        private ImageView coverImageView;

        private TextView titleTextView;

        private TextView artistTextView;

        private TextView numberTextView;

        private ImageButton playButton;

        /**
         * The same handler is registered on the play button and on the whole row; onClick tells
         * them apart by view id.
         */
        public OwnershipAdapterViewHolder(View v, OwnershipClickListener listener){
            super(v);
            this.listenerRef = new WeakReference<>(listener);
            this.coverImageView = (ImageView) v.findViewById(R.id.ownership_cover_imageview);
            this.titleTextView = (TextView) v.findViewById(R.id.ownership_title_textview);
            this.artistTextView = (TextView) v.findViewById(R.id.ownership_artis_textview);
            this.numberTextView = (TextView) v.findViewById(R.id.ownership_number_textview);
            this.playButton = (ImageButton) v.findViewById(R.id.ownership_play_button);


            this.playButton.setOnClickListener(this);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap is matched to the play button by view id; any other id counts as a tap on the
            // row.
            if (v.getId() == this.playButton.getId()){
                this.listenerRef.get().onPlay(v, getAdapterPosition());
            } else {
                this.listenerRef.get().onClick(v, getAdapterPosition());
            }
        }
    }
}
