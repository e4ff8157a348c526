/*
 * Saves each category in the first list argument on a background thread, then passes that list to
 * callback.onSuccess on the main thread. callback must be set before execute.
 */
package evvito.adoniashop.ch.evvito.api.async_tasks;

import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Category;

import android.os.AsyncTask;

import java.util.List;

public class CategoryRequestAsyncTask extends AsyncTask<List<Category>, Void, List<Category>> {

    public APIRequest.CategoriesAPIRequestCallBack callback;

    @Override
    protected List<Category> doInBackground(List<Category>... categories) {

        // Only categories[0] is iterated; any other lists passed to execute are ignored.
        for (Category category : categories[0]) {
            category.save();
        }

        return categories[0];
    }

    @Override
    protected void onPostExecute(List<Category> result) {
        callback.onSuccess(result);
    }
}
