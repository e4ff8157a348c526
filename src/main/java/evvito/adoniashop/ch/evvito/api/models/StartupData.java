/*
 * Turns the app start response into banners, one top product and three ordered lists of featured
 * products. The raw response is flat, with numbered keys for each item: processRawJSONObject
 * regroups those keys into a nested object, initWithStartupJSONObject builds the model from that
 * nested form, and initWithRawJSONObject chains the two. getJSONObject writes the nested form
 * again, so its output suits initWithStartupJSONObject but not processRawJSONObject. A list field
 * is left null, not empty, when its section is missing or has no items, so readers must check for
 * null.
 */
package evvito.adoniashop.ch.evvito.api.models;

import evvito.adoniashop.ch.evvito.utils.JSONObjectHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupData {
	public List<Banner> banners;
	/**
	 * Null when the nested object has no topProduct entry.
	 */
	public TopProduct topProduct;
	public List<FeaturedProduct> newProducts;
	public List<FeaturedProduct> recommendedProducts;
	public List<FeaturedProduct> otherProducts;

	/**
	 * Null either when regrouping fails or finds nothing, or when the nested form then fails to
	 * parse.
	 */
	public static StartupData initWithRawJSONObject(JSONObject jsonObject) {
		JSONObject processedJSONObject = processRawJSONObject(jsonObject);
		if (processedJSONObject != null) {
			return initWithStartupJSONObject(processedJSONObject);
		}
		return null;
	}

	// -- - JSON Parsing - //
	public static StartupData initWithStartupJSONObject(JSONObject jsonObject) {
		StartupData startupData = new StartupData();

		// Any JSONException, for example an array element that is not an object, discards
		// everything parsed so far and returns null rather than a partial model.
		try {
			JSONArray bannersJSONArray = jsonObject.optJSONArray("banners");
			if (bannersJSONArray != null) {
				List<Banner> banners = new ArrayList<Banner>();
				for (int i = 0; i < bannersJSONArray.length(); i++) {
					banners.add(Banner.initWithBannerJSONObject(bannersJSONArray.getJSONObject(i)));
				}
				// An empty banners array leaves the field null, the same as a missing key.
				if (banners.size() > 0) {
					startupData.banners = banners;
				}
			}

			JSONObject productTopJSONObject = jsonObject.optJSONObject("topProduct");
			if (productTopJSONObject != null) {
				startupData.topProduct = TopProduct.initWithTopProductJSONObject(productTopJSONObject);
			}

			JSONArray newJSONArray = jsonObject.optJSONArray("newProducts");
			if (newJSONArray != null) {
				List<FeaturedProduct> newProducts = new ArrayList<FeaturedProduct>();
				for (int i = 0; i < newJSONArray.length(); i++) {
					newProducts.add(FeaturedProduct.initWithFeaturedProductJSONObject(newJSONArray.getJSONObject(i)));
				}

				// Sorts ascending by order. Collections.sort is stable, so items with equal order
				// keep their array position: orders 3, 1, 3 come out as 1, then the first 3, then
				// the second 3.
				Collections.sort(newProducts, new Comparator<FeaturedProduct>() {
					@Override
					public int compare(FeaturedProduct lhs, FeaturedProduct rhs) {
						return Integer.valueOf(lhs.order).compareTo(Integer.valueOf(rhs.order));
					}
				});

				if (newProducts.size() > 0) {
					startupData.newProducts = newProducts;
				}
			}

			JSONArray recommendationsJSONArray = jsonObject.optJSONArray("recommendedProducts");
			if (recommendationsJSONArray != null) {
				List<FeaturedProduct> recommendations = new ArrayList<FeaturedProduct>();
				for (int i = 0; i < recommendationsJSONArray.length(); i++) {
					recommendations.add(FeaturedProduct.initWithFeaturedProductJSONObject(recommendationsJSONArray.getJSONObject(i)));
				}

				// Same ordering rule as the new products list.
				Collections.sort(recommendations, new Comparator<FeaturedProduct>() {
					@Override
					public int compare(FeaturedProduct lhs, FeaturedProduct rhs) {
						return Integer.valueOf(lhs.order).compareTo(Integer.valueOf(rhs.order));
					}
				});

				if (recommendations.size() > 0) {
					startupData.recommendedProducts = recommendations;
				}
			}

			JSONArray othersJSONArray = jsonObject.optJSONArray("otherProducts");
			if (othersJSONArray != null) {
				List<FeaturedProduct> others = new ArrayList<FeaturedProduct>();
				for (int i = 0; i < othersJSONArray.length(); i++) {
					others.add(FeaturedProduct.initWithFeaturedProductJSONObject(othersJSONArray.getJSONObject(i)));
				}

				// Same ordering rule as the new products list.
				Collections.sort(others, new Comparator<FeaturedProduct>() {
					@Override
					public int compare(FeaturedProduct lhs, FeaturedProduct rhs) {
						return Integer.valueOf(lhs.order).compareTo(Integer.valueOf(rhs.order));
					}
				});

				if (others.size() > 0) {
					startupData.otherProducts = others;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return startupData;
	}

	/**
	 * Writes the nested keys that initWithStartupJSONObject reads, with each list converted by the
	 * Banner or FeaturedProduct list helper.
	 */
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			// putOpt leaves out a part that is null.
			jsonObject.putOpt("banners", banners == null ? null : Banner.getJSONArrayFromList(banners));
			jsonObject.putOpt("topProduct", topProduct == null ? null : topProduct.getJSONObject());
			jsonObject.putOpt("newProducts", newProducts == null ? null : FeaturedProduct.getJSONArrayFromList(newProducts));
			jsonObject.putOpt("recommendedProducts", recommendedProducts == null ? null : FeaturedProduct.getJSONArrayFromList(recommendedProducts));
			jsonObject.putOpt("otherProducts", otherProducts == null ? null : FeaturedProduct.getJSONArrayFromList(otherProducts));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	// Converts the flat key/value startup response into the nested structure read by initWithStartupJSONObject
	public static JSONObject processRawJSONObject(JSONObject jsonObject) {
		// Reads the raw object without changing it and builds a new one. Any required key that is
		// missing throws, and the whole method then returns null.
		try {
			JSONObject newJSONObject = new JSONObject();

			// -- - banners - //
			JSONArray bannerJSONArray = new JSONArray();

			// The division below treats banner keys as three per item: an image, a link type and a
			// link value.
			int bannerKeysCount = JSONObjectHelper.getKeysWhichContains("banner", jsonObject).size();

			// With fewer than three matching keys the loop would not run anyway, since the count
			// divided by 3 is 0.
			if (bannerKeysCount > 1) {
				// A count of 6 reads banner1_ and banner2_ keys. A count of 7 still reads only two
				// banners, because the division truncates.
				for (int i = 1; i <= bannerKeysCount/3; i++) {
					JSONObject bannerJSONObject = new JSONObject();
					// A missing image becomes an empty string, but getString on a missing link
					// type or value throws and ends the method with null.
					bannerJSONObject.putOpt("image", jsonObject.optString("banner"+i+"_image"));
					bannerJSONObject.putOpt("type", jsonObject.getString("banner"+i+"_link_type"));
					bannerJSONObject.putOpt("value", jsonObject.getString("banner"+i+"_link_value"));

					if (JSONObjectHelper.getKeys(bannerJSONObject).size() > 0) {
						bannerJSONArray.put(bannerJSONObject);
					}
				}

				if (bannerJSONArray.length() > 0) {
					newJSONObject.put("banners", bannerJSONArray);
				}
			}

			// -- - top_product - //
			JSONObject productTopJSONObject = new JSONObject();
			// get throws when top_product, top_headline or top_text is missing, so a raw object
			// lacking any of the three makes the whole method return null. The values land under
			// name, headline and text, the keys TopProduct reads.
			productTopJSONObject.putOpt("name", jsonObject.get("top_product"));
			productTopJSONObject.putOpt("headline", jsonObject.get("top_headline"));
			productTopJSONObject.putOpt("text", jsonObject.get("top_text"));
			if (JSONObjectHelper.getKeys(productTopJSONObject).size() > 0) {
				newJSONObject.put("topProduct", productTopJSONObject);
			}

			// -- - new_products - //
			JSONArray newJSONArray = new JSONArray();

			// Each new product uses two keys, the id under app_start_new_productN and its position
			// under app_start_new_productN_order, so half the matching count is the item count: 6
			// keys read items 1 to 3, and 5 keys read items 1 and 2.
			int newKeysCount = JSONObjectHelper.getKeysWhichContains("app_start_new_product", jsonObject).size();

			if (newKeysCount > 1) {
				for (int i = 1; i <= newKeysCount/2; i++) {
					JSONObject newProductJSONObject = new JSONObject();
					newProductJSONObject.putOpt("id", jsonObject.optString("app_start_new_product"+i));
					// The order stays a string here, and a missing _order key throws, ending the
					// method with null.
					newProductJSONObject.putOpt("order", jsonObject.getString("app_start_new_product"+i+"_order"));

					if (JSONObjectHelper.getKeys(newProductJSONObject).size() > 0) {
						newJSONArray.put(newProductJSONObject);
					}
				}

				if (newJSONArray.length() > 0) {
					newJSONObject.put("newProducts", newJSONArray);
				}
			}

			// -- - recommended_products - //
			JSONArray recommendationsJSONArray = new JSONArray();

			// Recommendations follow the same two-keys-per-item pattern under their own prefix.
			int recommendationKeysCount = JSONObjectHelper.getKeysWhichContains("app_start_empfehlung_product", jsonObject).size();

			if (recommendationKeysCount > 1) {
				for (int i = 1; i <= recommendationKeysCount/2; i++) {
					JSONObject recommendationJSONObject = new JSONObject();
					recommendationJSONObject.putOpt("id", jsonObject.optString("app_start_empfehlung_product"+i));
					recommendationJSONObject.putOpt("order", jsonObject.getString("app_start_empfehlung_product"+i+"_order"));

					if (JSONObjectHelper.getKeys(recommendationJSONObject).size() > 0) {
						recommendationsJSONArray.put(recommendationJSONObject);
					}
				}

				if (recommendationsJSONArray.length() > 0) {
					newJSONObject.put("recommendedProducts", recommendationsJSONArray);
				}
			}

			// -- - other_products - //
			JSONArray otherJSONArray = new JSONArray();

			// Other products follow the same two-keys-per-item pattern under their own prefix.
			int otherKeysCount = JSONObjectHelper.getKeysWhichContains("app_start_andere_product", jsonObject).size();

			if (otherKeysCount > 1) {
				for (int i = 1; i <= otherKeysCount/2; i++) {
					JSONObject otherJSONObject = new JSONObject();
					otherJSONObject.putOpt("id", jsonObject.optString("app_start_andere_product"+i));
					otherJSONObject.putOpt("order", jsonObject.getString("app_start_andere_product"+i+"_order"));

					if (JSONObjectHelper.getKeys(otherJSONObject).size() > 0) {
						otherJSONArray.put(otherJSONObject);
					}
				}

				if (otherJSONArray.length() > 0) {
					newJSONObject.put("otherProducts", otherJSONArray);
				}
			}

			// A result with no sections yields null, the same outcome as a parse failure.
			if (JSONObjectHelper.getKeys(newJSONObject).size() > 0) {
				return newJSONObject;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}
}
