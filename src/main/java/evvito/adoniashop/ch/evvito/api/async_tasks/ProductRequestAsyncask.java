/*
 * Saves each product in the first list argument on a background thread, then passes that list to
 * callback.onSuccess on the main thread. callback must be set before execute.
 */
package evvito.adoniashop.ch.evvito.api.async_tasks;

import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Product;

import android.os.AsyncTask;

import java.util.List;

public class ProductRequestAsyncask extends AsyncTask<List<Product>, Void, List<Product>> {

    public APIRequest.ProductsAPIRequestCallBack callback;

    @Override
    protected List<Product> doInBackground(List<Product>... products) {
        // A null list skips saving and is passed straight through, so onSuccess can receive null.
        if (products[0] != null) {
            for (Product product : products[0]) {
                product.save();
            }
        }

        return products[0];
    }

    @Override
    protected void onPostExecute(List<Product> result) {
        callback.onSuccess(result);
    }
}
