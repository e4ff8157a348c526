/*
 * Shows the third-level categories under the category that the secondary categories adapter has
 * selected, as rows built in code, with a white bar under the selected row. updateList loads every
 * Category through the ORM, while setCategoryList takes the caller's list. Both then run
 * updateCategories, which filters and sorts into tertiaryCategoriesList, the list the rows read. A
 * tap stores the row's category as selectedTertiaryCategory, redraws the rows and then calls the
 * ClickListener. secondaryCategoriesAdapterRef must be set before any update, and updateList also
 * needs the adapter attached so that recyclerViewRef exists for scrolling.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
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

public class MainTertiaryCategoriesAdapter extends RecyclerView.Adapter<MainTertiaryCategoriesAdapter.MainTertiaryCategoriesViewHolder> {

    /**
     * Null means nothing is selected. Rows match it by code, ignoring case, not by identity, so it
     * still marks the right row after the list is reloaded with new Category objects.
     */
    public Category selectedTertiaryCategory;

    public WeakReference<MainFragment> mainFragmentRef;

    /**
     * updateCategories reads the secondary selection through this on every rebuild.
     */
    public WeakReference<MainSecondaryCategoriesAdapter> secondaryCategoriesAdapterRef;

    private ClickListener clickListener;

    /**
     * Every category of every level, as last loaded or given; tertiaryCategoriesList is derived
     * from it.
     */
    private List<Category> categoriesList;

    private List<Category> tertiaryCategoriesList;

    /**
     * Set only when the adapter is attached; updateList scrolls through it.
     */
    private WeakReference<RecyclerView> recyclerViewRef;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
    }

    public MainTertiaryCategoriesAdapter(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void updateList(){
        this.updateList(true);
    }

    /**
     * resetSelection is a boxed Boolean, so passing null throws on unboxing at the if below.
     */
    public void updateList(Boolean resetSelection){
        this.categoriesList = Select.from(Category.class).list();
        this.updateCategories();

        if (resetSelection){
            this.selectedTertiaryCategory = null;
        }
        // Rows redraw with the new list and selection before the scroll is computed.
        this.notifyDataSetChanged();

        if (this.tertiaryCategoriesList == null){
            return;
        }

        /* Scroll to selected element */
        int index = 0;
        // Finds the row to scroll to: with no selection this is index 0, otherwise the first row
        // whose code equals the selection's, ignoring case. For example, with rows coded "a", "B",
        // "c" and a selection coded "b", the scroll goes to index 1. If no row matches, there is
        // no scroll.
        for (Category c:this.tertiaryCategoriesList){
            if ((selectedTertiaryCategory == null && index == 0) || selectedTertiaryCategory != null && c.code.equalsIgnoreCase(this.selectedTertiaryCategory.code)){

                /* Scroll to selected position */
                RecyclerViewHelper.scrollToPosition(this.recyclerViewRef.get(), index);
                break;
            }

            index++;
        }
    }

    public List<Category> getCategoryList(){
        // Callers get an empty list rather than null; otherwise they get the adapter's own list,
        // not a copy.
        if(this.tertiaryCategoriesList == null) {
            return new ArrayList<>();
        }

        return tertiaryCategoriesList;
    }

    public Category getSelectedTertiaryCategory() {
        // An empty row list hides any stored selection. For example, updateList(false) keeps the
        // old selection even when the new secondary category has no children, and this still
        // returns null.
        if (this.tertiaryCategoriesList == null || this.tertiaryCategoriesList.size() == 0){
            return null;
        }


        return selectedTertiaryCategory;
    }

    public String getSelectedCategoryNumber(){
        // Goes through the getter, so it also yields null when there are no rows.
        if (this.getSelectedTertiaryCategory() == null){
            return null;
        }

        return this.getSelectedTertiaryCategory().number;
    }

    /**
     * Unlike updateList, this keeps the selection and does not scroll.
     */
    public void setCategoryList(List<Category> categories) {
        this.categoriesList = categories;

        this.updateCategories();
        this.notifyDataSetChanged();
    }

    private void updateCategories(){
        // The list is reset first so that an early return leaves zero rows instead of the previous
        // category's rows.
        this.tertiaryCategoriesList = new ArrayList<>();

        if (this.secondaryCategoriesAdapterRef.get().getSelectedCategoryCode() == null){
            return;
        }

        /* Set third level categories */
        String secondaryCategoryCode = this.secondaryCategoriesAdapterRef.get().getSelectedCategoryCode();
        // The secondary code is parsed as an int, so a non-numeric code throws
        // NumberFormatException here.
        List<Category> descendants = Category.categoriesOfLevel(this.categoriesList, 3, Integer.parseInt(secondaryCategoryCode));

        // order1 compares as text, so "10" sorts before "9".
        Collections.sort(descendants, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                return o1.order1.compareToIgnoreCase(o2.order1);
            }
        });

        this.tertiaryCategoriesList = descendants;
    }

    @NonNull
    @Override
    public MainTertiaryCategoriesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Rows have no XML layout. The holder's constructor adds its views to this RelativeLayout.
        RelativeLayout container = new RelativeLayout(viewGroup.getContext());
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The null theme makes getColor resolve the color without a theme.
        container.setBackgroundColor(container.getResources().getColor(R.color.colorPrimary, null));

        return new MainTertiaryCategoriesViewHolder(container, this.clickListener, this);
    }

    @Override
    public void onBindViewHolder(@NonNull MainTertiaryCategoriesViewHolder holder, int i) {

        boolean active = false;
        // Selection is compared by code ignoring case, the same rule updateList uses for
        // scrolling.
        Category c = this.tertiaryCategoriesList.get(i);

        if (this.selectedTertiaryCategory != null && c.code.equalsIgnoreCase(this.selectedTertiaryCategory.code)){
            active = true;
        }

        holder.textView.setText(this.tertiaryCategoriesList.get(i).headline);
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        holder.indicator.setVisibility(active ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount() {

        if (this.tertiaryCategoriesList != null){
            return this.tertiaryCategoriesList.size();
        }

        return 0;
    }



    // Static Nested Classes do not hold a reference to the activity
    public static class MainTertiaryCategoriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView textView;
        private RelativeLayout container;
        private RelativeLayout indicator;

        private WeakReference<ClickListener> listenerRef;
        private WeakReference<MainTertiaryCategoriesAdapter> adapterRef;

        /**
         * Builds the row's views: the item view holds a padded box, and the box holds the text and
         * then the indicator bar. Both the adapter and the listener are held weakly.
         */
        public MainTertiaryCategoriesViewHolder(View v, ClickListener listener, MainTertiaryCategoriesAdapter adapter){
            super(v);
            this.listenerRef = new WeakReference<>(listener);
            this.adapterRef = new WeakReference<>(adapter);

            // --------------------------
            // Text View
            // --------------------------

            // Row TextView Item
            this.textView = new TextView(v.getContext());

            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            this.textView.setLayoutParams(tvParams);
            this.textView.setTextColor(Color.WHITE);
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            // Bold
            this.textView.setTypeface(Typeface.DEFAULT_BOLD);


            // --------------------------
            // Border Cointainer
            // --------------------------

            // Padding container
            RelativeLayout borderContainer = new RelativeLayout(v.getContext());

            // The box is a fixed 28dip tall and as wide as its content, with a 10dip left and
            // 16dip top offset inside the row.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParamsHelper.getDIPValue(28));
            containerParams.setMargins(LayoutParamsHelper.getDIPValue(10), LayoutParamsHelper.getDIPValue(16), 0, 0);


            borderContainer.setLayoutParams(containerParams);
            borderContainer.setPadding(LayoutParamsHelper.getDIPValue(10), LayoutParamsHelper.getDIPValue(6), LayoutParamsHelper.getDIPValue(10), 0);


            this.container = borderContainer;


            // Add textview to container
            this.container.addView(this.textView);

            // --------------------------
            // Border (bottom indicator)
            // --------------------------

            RelativeLayout indicatorView = new RelativeLayout(v.getContext());

            // The bar fills the box's content area minus its margins. Vertically that is 28dip
            // minus the 6dip top padding, 17dip top margin and 3dip bottom margin, which leaves a
            // 2dip line. Horizontally it spans the box minus its 10dip side paddings.
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // margin-top 17dip, margin-bottom 3dip
            indicatorParams.setMargins(0, LayoutParamsHelper.getDIPValue(17), 0, LayoutParamsHelper.getDIPValue(3));
            indicatorView.setLayoutParams(indicatorParams);
            indicatorView.setBackgroundColor(Color.WHITE);

            this.indicator = indicatorView;

            // Added after the text, so it is drawn above the text where the two overlap.
            this.container.addView(this.indicator);

            // Add content to itemview
            // The cast holds because onCreateViewHolder always builds the item view as a
            // RelativeLayout.
            ((RelativeLayout) v).addView(this.container);


            //The whole area
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // A tap while the rows wait for their new layout has no position.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            // The row is read from tertiaryCategoriesList, the list getItemCount counts.
            Category selectedCategory = this.adapterRef.get().tertiaryCategoriesList.get(adapterPosition);

            this.adapterRef.get().selectedTertiaryCategory = selectedCategory;

            // The selection is stored before the redraw so onBindViewHolder moves the bar to the
            // tapped row; the listener runs last and sees the new selection.
            this.adapterRef.get().notifyDataSetChanged();

            this.listenerRef.get().onClick(v, adapterPosition);
        }
    }
}
