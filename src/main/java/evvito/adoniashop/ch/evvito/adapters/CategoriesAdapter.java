/*
 * Binds a list of categories to text rows, one headline per row, and reports taps, with the row
 * position, to the listener given at construction. The list comes either from setCategoryList or
 * from updateList, which loads every stored Category through the Sugar ORM query. Both replace the
 * whole list and redraw every row.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.api.models.Category;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orm.query.Select;

import java.lang.ref.WeakReference;
import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoriesViewHolder> {
    /**
     * This is null until the first set or load; getItemCount then returns 0, so onBindViewHolder
     * never reads it.
     */
    private List<Category> categoryList;
    private ClickListener clickListener;

    public CategoriesAdapter(ClickListener clkLsnr) {
        clickListener = clkLsnr;
    }

    /**
     * Returns the live list rather than a copy, and null before any load.
     */
    public List<Category> getCategoryList() {
        return(categoryList);
    }

    public void setCategoryList(List<Category> list) {
        categoryList = list;
        notifyDataSetChanged();
    }


    public void updateList() {
        categoryList = Select.from(Category.class).list();
        notifyDataSetChanged();
    }

    public static class CategoriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        /**
         * The listener is held weakly, so the holder does not keep it alive.
         */
        private WeakReference<ClickListener> listenerRef;

        public CategoriesViewHolder(View view, ClickListener listener) {
            super(view);

            textView = (TextView) view.findViewById(R.id.categoies_row_textview);

            listenerRef = new WeakReference<>(listener);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while the row awaits layout, and
            // it is passed on unchanged.
            listenerRef.get().onClick(v, getAdapterPosition());
        }
    }

    @NonNull
    @Override
    public CategoriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.categories_row, parent, false);

        return (new CategoriesViewHolder(rowItem, clickListener));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriesViewHolder holder, int position) {
        Category category = categoryList.get(position);

        holder.textView.setText(category.headline);
    }

    @Override
    public int getItemCount() {
        if (categoryList == null) {
            return(0);
        }

        return(categoryList.size());
    }
}
