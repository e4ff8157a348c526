/*
 * Drives a navigation menu list made of a header row at position 0, followed by one row for each
 * entry of items, paired by index with the icon at the same index in itemsIcons. getItemViewType
 * picks a view type from the position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills a row from index position − 1. Taps on item rows go to the ClickListener
 * with the adapter position, and that position counts the header, so the first item reports 1.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * items and itemsIcons are read at the same index, so the two lists must keep the same length
     * and order.
     */
    private List<String> items = new ArrayList<String>(Arrays.asList("Adonia", "Musicals", "Musik", "Hörspiele", "Meine Mediathek", "Meine Wunschliste", "Mein Konto"));

    private List<Integer> itemsIcons = new ArrayList<Integer>(Arrays.asList(R.drawable.menu_adonia_icon, R.drawable.menu_musicals_icon, R.drawable.menu_musik_icon, R.drawable.menu_horspiele_icon, R.drawable.menu_meine_mediathek, R.drawable.meun_media_meine_titellisten_wunschliste, R.drawable.menu_meine_konto_icon));

    private ClickListener clickListener;

    public NavigationMenuAdapter(ClickListener listener){
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //Header View
        if (viewType == 0){
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_header, parent, false);
            return new NavigationMenuViewHolderHeader(header);

        } else if (viewType == 1) {
            //Normal View
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_row, parent, false);
            return new NavigationMenuViewHolderItem(row, this.clickListener);
        } else {
            //Secondary Normal View
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_secondary_row, parent, false);
            return new NavigationMenuViewHolderSecondaryItem(row, this.clickListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        // The header holder has nothing to bind. Item rows subtract one for the header; for
        // example, position 3 reads index 2 in both lists.
        if (viewHolder instanceof NavigationMenuViewHolderItem){
            NavigationMenuViewHolderItem holder = (NavigationMenuViewHolderItem) viewHolder;
            holder.textView.setText(this.items.get(i - 1));

            // The drawable is resolved with a null theme.
            holder.imageView.setImageDrawable(viewHolder.itemView.getResources().getDrawable(this.itemsIcons.get(i - 1), null));

        } else if (viewHolder instanceof NavigationMenuViewHolderSecondaryItem){
            NavigationMenuViewHolderSecondaryItem holder = (NavigationMenuViewHolderSecondaryItem) viewHolder;
            holder.textView.setText(this.items.get(i - 1));

            holder.imageView.setImageDrawable(viewHolder.itemView.getResources().getDrawable(this.itemsIcons.get(i - 1), null));
        }
    }

    @Override
    public int getItemCount() {
        // With seven entries in items this gives eight rows.
        return this.items.size() + 1;           //add header
    }

    @Override
    public int getItemViewType(int position) {
        // The types map as follows: position 0 is the header, position 1 is normal, positions 2 to
        // 4 (items 1 to 3) are secondary, and positions 5 to 7 are normal.
        int viewType = 1;
        if (position == 0){
            //Header View
            viewType = 0;
        } else if (position >= 2 && position <= 4) {    //positions shifted by the header
            //Secondary Normal View
            viewType = 2;
        }

        return viewType;
    }

    public class NavigationMenuViewHolderHeader extends RecyclerView.ViewHolder {

        private WeakReference<ClickListener> listenerRef;

        public NavigationMenuViewHolderHeader(View v) {
            super(v);
        }
    }

    public class NavigationMenuViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView textView;

        private ImageView imageView;

        private WeakReference<ClickListener> listenerRef;

        public NavigationMenuViewHolderItem(View v, ClickListener listener){
            super(v);
            this.textView = (TextView) v.findViewById(R.id.nav_textView);
            this.imageView = (ImageView) v.findViewById(R.id.nav_imageView);
            this.listenerRef = new WeakReference<>(listener);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position counts the header row, so it is one more than the index into items.
            this.listenerRef.get().onClick(v, getAdapterPosition());
        }
    }

    public class NavigationMenuViewHolderSecondaryItem extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView textView;

        private ImageView imageView;

        private WeakReference<ClickListener> listenerRef;

        public NavigationMenuViewHolderSecondaryItem(View v, ClickListener listener){
            super(v);
            this.textView = (TextView) v.findViewById(R.id.nav_textView);
            this.imageView = (ImageView) v.findViewById(R.id.nav_imageView);
            this.listenerRef = new WeakReference<>(listener);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            this.listenerRef.get().onClick(v, getAdapterPosition());
        }
    }

}
