/*
 * Shows a vertical list of categories with a loading indicator. The list is filled first from the
 * adapter's current content and then from an asynchronous API request. setupRecyclerView must run
 * before the adapter is used, because it creates the adapter. The loader is shown only when the
 * list is still empty, and it is hidden whether the request succeeds or fails.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.adapters.CategoriesAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class Categories extends AppCompatActivity {

    private RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;
    private CategoriesAdapter adapter;
    private AVLoadingIndicatorView loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        setTitle("Categories");
        loader = findViewById(R.id.categories_loader);
        setupRecyclerView();
        // The size check below reads the list after updateList, so the loader only appears when
        // that call leaves the list empty; otherwise the screen shows existing rows while fresh
        // data loads.
        adapter.updateList();
        if (adapter.getCategoryList().size() == 0) {
            loader.smoothToShow();
        } else {
            loader.smoothToHide();
        }
        // Inside the anonymous callback, this is not the activity, so the activity is captured
        // here for the error dialog.
        final AppCompatActivity activity = this;
        APIRequest.Categories(new APIRequest.CategoriesAPIRequestCallBack() {
            @Override
            public void onSuccess(List<Category> list) {
                adapter.setCategoryList(list);
                loader.smoothToHide();
            }

            @Override
            public void onError(String message) {
                loader.smoothToHide();
                DialogueHelper.showError(activity, message, true);
            }
        });
    }

    public void setupRecyclerView() {
        recyclerView = findViewById(R.id.categories_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The row listener is empty, so tapping a category has no effect on this screen.
        adapter = new CategoriesAdapter(new ClickListener() {
            @Override
            public void onClick(View view, int position) {

            }
        });
        recyclerView.setAdapter(adapter);
    }
}
