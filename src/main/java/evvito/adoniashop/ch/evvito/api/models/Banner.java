/*
 * A home-screen banner holding an image, a type and a value read from JSON. It can be written back
 * to JSON, singly or as a list through getJSONArrayFromList. getProduct and getCategory resolve
 * value as a stored product or category number, but only when type matches, ignoring case.
 * Otherwise they return null.
 */
package evvito.adoniashop.ch.evvito.api.models;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner {

    public String image;
    public String type;
    public String value;

    public interface BannerType {
        String PRODUCT  = "product";
        String CATEGORY = "category";
    }

    public static Banner initWithBannerJSONObject(JSONObject jsonObject) {
        Banner banner = new Banner();
        banner.image = jsonObject.optString("image");
        banner.type  = jsonObject.optString("type");
        banner.value = jsonObject.optString("value");
        return banner;
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, so a null field is simply left out of the JSON object.
            jsonObject.putOpt("image", image);
            jsonObject.putOpt("type", type);
            jsonObject.putOpt("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONArray getJSONArrayFromList(List<Banner> banners) {
        JSONArray jsonArray = new JSONArray();
        for (Banner banner : banners) {
            jsonArray.put(banner.getJSONObject());
        }
        return jsonArray;
    }

    public Product getProduct() {
        // The type is compared ignoring case, so "Product" and "PRODUCT" both count as a product
        // banner.
        if (type.equalsIgnoreCase(BannerType.PRODUCT)) {
            return Product.findByNumber(value);
        }
        return null;
    }

    public Category getCategory() {
        if (type.equalsIgnoreCase(BannerType.CATEGORY)) {
            return Category.findByNumber(value);
        }
        return null;
    }
}
