/*
 * A featured-product entry that pairs a product id with a display order read from JSON. It can be
 * written back to JSON singly or as an array. getProducts turns a list of entries into the stored
 * products whose number equals each id.
 */
package evvito.adoniashop.ch.evvito.api.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedProduct {

    public String id;
    public int order;

    public static FeaturedProduct initWithFeaturedProductJSONObject(JSONObject jsonObject) {
        FeaturedProduct featuredProduct = new FeaturedProduct();
        featuredProduct.id = jsonObject.optString("id");
        featuredProduct.order = jsonObject.optInt("order");
        return featuredProduct;
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id",id);
            // order is an int, so it is always written, as 0 when the JSON had no usable value.
            jsonObject.putOpt("order",order);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONArray getJSONArrayFromList(List<FeaturedProduct> featuredProducts) {
        JSONArray jsonArray = new JSONArray();
        for (FeaturedProduct featuredProduct : featuredProducts) {
            jsonArray.put(featuredProduct.getJSONObject());
        }
        return jsonArray;
    }

    public Product getProduct() {
        // The id is looked up as a product number.
        return Product.findByNumber(this.id);
    }

    public static List<Product> getProducts(List<FeaturedProduct> featuredProducts) {
        // A null input gives null, not an empty list. Ids with no stored product are dropped, so
        // the result can be shorter than the input while keeping its order.
        if (featuredProducts == null) {
            return null;
        } else {
            List<Product> finalProducts = new ArrayList<>();
            for (FeaturedProduct featuredProduct : featuredProducts) {
                Product selProduct = featuredProduct.getProduct();
                if (selProduct != null) {
                    finalProducts.add(selProduct);
                }
            }
            return finalProducts;
        }
    }
}
