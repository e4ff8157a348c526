/*
 * Shows the second-level categories under the category selected in a companion primary adapter, as
 * a horizontal strip of rows built in code. updateList reloads every category through the ORM
 * Select query, and updateCategories filters them to level 2 under the primary selection and sorts
 * them by order1. updateList then scrolls to the selected entry, or to the first one. A tap on a
 * row stores that row as the selection, rebinds all rows so the white indicator moves, and passes
 * the position to the ClickListener. primaryCategoriesAdapterRef must be assigned before any list
 * update, and the adapter must be attached to a RecyclerView before it scrolls.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.fragments.MainFragment;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;
import evvito.adoniashop.ch.evvito.utils.RecyclerViewHelper;

import android.graphics.Color;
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

@SuppressWarnings("WeakerAccess")
public class MainSecondaryCategoriesAdapter extends RecyclerView.Adapter<MainSecondaryCategoriesAdapter.MainSecondaryCategoriesViewHolder> {

    public WeakReference<MainFragment> mainFragmentRef;
    /**
     * Read on every updateCategories call without a null check, so it must be set, and must point
     * to a live adapter, before updateList or setCategoryList runs.
     */
    public WeakReference<MainPrimaryCategoriesAdapter> primaryCategoriesAdapterRef;

    private ClickListener clickListener;
    /**
     * Holds the full list of categories at every level; secondaryCategoriesList is always derived
     * from it.
     */
    private List<Category> categoriesList;
    /**
     * Matched by code with case ignored, not by identity, so the selection still matches after a
     * reload builds new Category objects.
     */
    public Category selectedSecondaryCategory;

    private List<Category> secondaryCategoriesList;

    private WeakReference<RecyclerView> recyclerViewRef;


    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the scrolling in updateList and onBindViewHolder, which call get() without a
        // check.
        recyclerViewRef = new WeakReference<>(recyclerView);
    }


    public MainSecondaryCategoriesAdapter(final ClickListener clickListener) {
        this.clickListener = clickListener;
    }


    public void updateList() {
        updateList(true);
    }


    /**
     * With resetSelection true the selection is cleared and the strip scrolls to the first item.
     * With false the selection is kept and the strip scrolls to the item with the same code.
     */
    public void updateList(final Boolean resetSelection) {
        // Reloads from storage on every call, so the strip reflects the stored categories and not
        // any list passed in earlier through setCategoryList.
        categoriesList = Select.from(Category.class).list();

        updateCategories();

        // The selection is cleared before notifyDataSetChanged so the rebound rows show no
        // indicator.
        if (resetSelection) {
            selectedSecondaryCategory = null;
        }

        notifyDataSetChanged();

        if (secondaryCategoriesList == null) {
            return; // nothing to scroll to
        }

        // Finds the scroll target. With no selection it is position 0. With a selected code "B" in
        // [A, B, C], i stops at 1. If no row matches, no scroll happens.
        int i = 0;
        for (Category category : secondaryCategoriesList) {
            boolean isScrollTarget = (selectedSecondaryCategory == null && i == 0)
                    || (selectedSecondaryCategory != null
                    && category.code.equalsIgnoreCase(selectedSecondaryCategory.code));
            if (isScrollTarget) {
                RecyclerViewHelper.scrollToPosition(recyclerViewRef.get(), i);
                break;
            } else {
                ++i;
            }
        }
    }


    public List<Category> getCategoryList() {
        return secondaryCategoriesList != null ? secondaryCategoriesList : new ArrayList<Category>();
    }


    /**
     * Returns null whenever the filtered list is empty, even if a selection kept by
     * updateList(false) still refers to another parent.
     */
    public Category getSelectedSecondaryCategory() {
        return (secondaryCategoriesList == null || secondaryCategoriesList.size() == 0)
                ? null : selectedSecondaryCategory;
    }


    public String getSelectedCategoryNumber() {
        return getSelectedSecondaryCategory() == null ? null : getSelectedSecondaryCategory().number;
    }


    public String getSelectedCategoryCode() {
        return getSelectedSecondaryCategory() == null ? null : getSelectedSecondaryCategory().code;
    }


    /**
     * Unlike updateList, this keeps the selection and does not scroll.
     */
    public void setCategoryList(List<Category> categoryList) {
        categoriesList = categoryList;
        updateCategories();
        notifyDataSetChanged();
    }


    private void updateCategories() {
        secondaryCategoriesList = new ArrayList<>();
        // With no primary selection the list stays empty, so getItemCount returns 0.
        if (primaryCategoriesAdapterRef.get().getSelectedCategoryCode() == null) {
            return;
        }
        String parentCategoryCode = primaryCategoriesAdapterRef.get().getSelectedCategoryCode();
        if (parentCategoryCode == null) {
            return;
        }
        // The parent code must be numeric text, or parseInt throws NumberFormatException.
        List<Category> list = Category.categoriesOfLevel(categoriesList, 2, Integer.parseInt(parentCategoryCode));
        Collections.sort(list, new Comparator<Category>() {
            @Override
            public int compare(final Category category1, final Category category2) {
                // Sorting compares strings, so "10" comes before "9". A null order1 on the left
                // side throws.
                return category1.order1.compareToIgnoreCase(category2.order1);
            }
        });
        secondaryCategoriesList = list;
    }





    @NonNull
    @Override
    public MainSecondaryCategoriesViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {

        // This outer layout is only the black backing. The holder's constructor adds the padded
        // container with the text and indicator.
        RelativeLayout containerLayout = new RelativeLayout(viewGroup.getContext());
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerLayout.setLayoutParams(containerLayoutParams);
        containerLayout.setBackgroundColor(Color.BLACK);

        return new MainSecondaryCategoriesViewHolder(containerLayout, clickListener, this);
    }


    @Override
    public void onBindViewHolder(@NonNull final MainSecondaryCategoriesViewHolder mainSecondaryCategoriesViewHolder, final int i) {

        final Category category = secondaryCategoriesList.get(i);
        boolean selected = (selectedSecondaryCategory != null
                && category.code.equalsIgnoreCase(selectedSecondaryCategory.code));

        // The indicator shows only on the row whose code matches the selection.
        mainSecondaryCategoriesViewHolder.textView.setText(secondaryCategoriesList.get(i).headline);
        mainSecondaryCategoriesViewHolder.indicator.setVisibility(selected ? View.VISIBLE : View.GONE);

        if (selected) {
            // Each time the selected row is bound, the strip scrolls to keep it in view, including
            // after the notifyDataSetChanged in onClick.
            recyclerViewRef.get().scrollToPosition(i);
        }
    }


    @Override
    public int getItemCount() {
        return (secondaryCategoriesList != null) ? secondaryCategoriesList.size() : 0;
    }




    /**
     * Builds its view tree in code. The black item view holds a 28dp-high padded container, and
     * that container holds the label and the indicator bar.
     */
    public static class MainSecondaryCategoriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textView;
        private RelativeLayout indicator;
        private WeakReference<ClickListener> listenerRef;
        private WeakReference<MainSecondaryCategoriesAdapter> adapterRef;
        private RelativeLayout container;


        public MainSecondaryCategoriesViewHolder(final View itemView, final ClickListener listener,
                                                 final MainSecondaryCategoriesAdapter adapter) {
            super(itemView);
            // Both are held weakly, and onClick calls get() on them without a check.
            listenerRef = new WeakReference<>(listener);
            adapterRef = new WeakReference<>(adapter);

            textView = new TextView(itemView.getContext());
            RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            textView.setLayoutParams(textViewLayoutParams);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            RelativeLayout containerLayout = new RelativeLayout(itemView.getContext());
            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParamsHelper.getDIPValue(28));
            containerLayoutParams.setMargins(LayoutParamsHelper.getDIPValue(10),
                    LayoutParamsHelper.getDIPValue(16), 0, 0);
            containerLayout.setLayoutParams(containerLayoutParams);
            containerLayout.setPadding(LayoutParamsHelper.getDIPValue(10), LayoutParamsHelper.getDIPValue(6),
                    LayoutParamsHelper.getDIPValue(10), 0);
            container = containerLayout;
            container.addView(textView);

            // The indicator fills the container's content area, which is 28dp minus 6dp top
            // padding, leaving 22dp. Its 17dp top and 3dp bottom margins leave a 2dp white bar,
            // 23dp below the container top, as wide as the padded label area.
            RelativeLayout indicatorLayout = new RelativeLayout(itemView.getContext());
            RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            indicatorLayoutParams.setMargins(0, LayoutParamsHelper.getDIPValue(17), 0, LayoutParamsHelper.getDIPValue(3));
            indicatorLayout.setLayoutParams(indicatorLayoutParams);
            indicatorLayout.setBackgroundColor(Color.WHITE);

            indicator = indicatorLayout;
            container.addView(indicator);

            ((RelativeLayout)itemView).addView(container);

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(final View view) {
            int adapterPosition = getAdapterPosition();
            // A tap while the rows wait for their new layout has no position.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            Category category = adapterRef.get().secondaryCategoriesList.get(adapterPosition);
            // The selection is written before the notify so the rebind moves the indicator; the
            // listener is called last with the same position.
            adapterRef.get().selectedSecondaryCategory = category;
            adapterRef.get().notifyDataSetChanged();
            listenerRef.get().onClick(view, adapterPosition);
        }
    }
}
