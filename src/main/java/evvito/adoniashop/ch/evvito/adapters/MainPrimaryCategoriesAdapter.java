/*
 * Shows the top-level categories as a row of rounded pill labels and tracks which one is selected.
 * updateList and setCategoryList both take a full category list, keep its level-1 entries sorted
 * by order1, and redraw. A tap goes from the holder to updateWithPosition, which checks the
 * position, stores the selected category, redraws every row so the highlight moves, and then tells
 * the listener. Row views are built in code rather than inflated, and the selected row is matched
 * by code, ignoring case, when it is bound.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orm.query.Select;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainPrimaryCategoriesAdapter extends RecyclerView.Adapter<MainPrimaryCategoriesAdapter.MainPrimaryCategoriesViewHolder> {
    private List<Category> categoriesList;
    private List<Category> primaryCategoriesList;
    /**
     * This field is public and survives list reloads; because binding compares codes, a reload
     * that still holds the same code keeps that row highlighted.
     */
    public Category selectedPrimaryCategory;

    private ClickListener clickListener;

    public MainPrimaryCategoriesAdapter(ClickListener clkLsnr) {
        clickListener = clkLsnr;
    }

    /**
     * Returns without selecting, redrawing or calling the listener when the list is empty or the
     * position is outside it, as NO_POSITION is for a tap while the rows wait for their layout.
     */
    public void updateWithPosition(View view, int position) {
        if ((primaryCategoriesList.size()) == 0 || position < 0 || (primaryCategoriesList.size() <= position)) {
            return;
        }

        selectedPrimaryCategory = primaryCategoriesList.get(position);
        // Redrawing all rows clears the old highlight as well as drawing the new one.
        notifyDataSetChanged();

        // The listener is called after the selection is stored, so it can read the selection back
        // through getSelectedPrimaryCategory.
        clickListener.onClick(view, position);
    }

    public void updateList() {
        categoriesList = Select.from(Category.class).list();

        updateCategories();
        notifyDataSetChanged();
    }

    public List<Category> getCategoryList() {
        if (primaryCategoriesList == null) {
            // Returns a fresh empty list before the first load, so callers can size or iterate the
            // result without a null check.
            return new ArrayList<>();
        }
        return(primaryCategoriesList);
    }

    public Category getSelectedPrimaryCategory() {
        // Returns null for an empty or unloaded list, even if a selection remains from an earlier
        // list.
        if ((primaryCategoriesList == null) || (primaryCategoriesList.size() == 0)) {
            return null;
        }
        return selectedPrimaryCategory;
    }

    public String getSelectedCategoryCode() {
        if (getSelectedPrimaryCategory() == null) {
            return null;
        }
        return getSelectedPrimaryCategory().code;
    }

    public void setCategoryList(List<Category> list) {
        categoriesList = list;

        updateCategories();
        notifyDataSetChanged();
    }

    private void updateCategories() {

        // Only the level-1 entries chosen by Category.categoriesOfLevel become rows.
        List<Category> categories = Category.categoriesOfLevel(categoriesList, 1, null);
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category category, Category t1) {
                // The order is case-insensitive text order, not numeric: for order1 values "b10"
                // and "B9", the first differing characters are '1' and '9', so "b10" sorts first.
                return category.order1.compareToIgnoreCase(t1.order1);
            }
        });
        primaryCategoriesList = categories;
    }

    public static class MainPrimaryCategoriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        private RelativeLayout container;
        private WeakReference<ClickListener> listenerRef;
        /**
         * Clicks go through the adapter instead of straight to listenerRef, so the selection is
         * updated before the listener runs.
         */
        private WeakReference<MainPrimaryCategoriesAdapter> adapterRef;

        public MainPrimaryCategoriesViewHolder(View view, ClickListener listener, MainPrimaryCategoriesAdapter adapter) {
            super(view);

            listenerRef = new WeakReference<>(listener);
            adapterRef = new WeakReference<>(adapter);

            textView = new TextView(view.getContext());
            textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextColor(textView.getResources().getColor(R.color.colorPrimary));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            container = new RelativeLayout(view.getContext());
            // The label pill is 28dp tall, with a 10dp left margin, a 16dp top margin, 10dp side
            // padding and 6dp top padding.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParamsHelper.getDIPValue(28));
            containerParams.setMargins(LayoutParamsHelper.getDIPValue(10), LayoutParamsHelper.getDIPValue(16), 0, 0);
            container.setLayoutParams(containerParams);
            container.setPadding(LayoutParamsHelper.getDIPValue(10), LayoutParamsHelper.getDIPValue(6), LayoutParamsHelper.getDIPValue(10), 0);

            container.addView(textView);

            ((RelativeLayout)view).addView(container);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            adapterRef.get().updateWithPosition(v, position);
        }
    }

    @NonNull
    @Override
    public MainPrimaryCategoriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row is built in code as a RelativeLayout that wraps its width and fills its
        // parent's height; the holder then adds the label pill into it.
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        layout.setBackgroundResource(R.color.colorLightPrimary);

        return (new MainPrimaryCategoriesViewHolder(layout, clickListener, this));
    }

    @Override
    public void onBindViewHolder(@NonNull MainPrimaryCategoriesViewHolder holder, int position) {
        Category category = primaryCategoriesList.get(position);

        boolean isCurrentlySelected = ((selectedPrimaryCategory != null) && (category.code.equalsIgnoreCase(selectedPrimaryCategory.code)));

        holder.textView.setText(primaryCategoriesList.get(position).headline);
        // Selected rows get opaque white text (0xffffffff in ARGB) on the primary-colour pill;
        // other rows get primary-colour text on the white pill.
        holder.textView.setTextColor(isCurrentlySelected ? 0xffffffff : (holder.textView.getResources().getColor(R.color.colorPrimary, null)));

        holder.container.setBackground(holder.itemView.getResources().getDrawable((isCurrentlySelected)? R.drawable.rounded_categories_background_primary : R.drawable.rounded_categories_background_white, null));
    }

    @Override
    public int getItemCount() {
        if (primaryCategoriesList != null) {
            return (primaryCategoriesList.size());
        } else {
            return (0);
        }
    }
}
