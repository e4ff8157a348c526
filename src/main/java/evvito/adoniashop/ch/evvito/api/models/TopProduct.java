/*
 * Points at the featured product by its number and carries a headline and text for it. The
 * headline and text are private and are only read through getters that rewrite certain character
 * sequences. getProduct resolves the number to a stored Product.
 */
package evvito.adoniashop.ch.evvito.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TopProduct {
	public String productNumber;
	private String headline;
	private String text;

	// -- - JSON Parsing - //
	public static TopProduct initWithTopProductJSONObject(JSONObject jsonObject) {
		TopProduct topProduct = new TopProduct();
		// The JSON key name holds the product number, which is what Product.findByNumber expects.
		topProduct.productNumber = jsonObject.optString("name");
		topProduct.headline = jsonObject.optString("headline");
		topProduct.text = jsonObject.optString("text");

		return topProduct;
	}

	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			// Writes the raw headline and text rather than the getter output, so a round trip
			// keeps the values unchanged.
			jsonObject.putOpt("name", this.productNumber);
			jsonObject.putOpt("headline", this.headline);
			jsonObject.putOpt("text", this.text);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	// -- - General - //
	public String getHeadline() {
		return formattedString(headline);
	}

	public String getText() {
		return formattedString(text);
	}

	// Repairs UTF-8 text that was decoded as Windows-1252
	private String formattedString(String text) {
		return text.replace("\u00c3\u00a4", "\u00e4").replace("\u00e2\u20ac\u201c", "-");
	}

	public Product getProduct() {
		return Product.findByNumber(productNumber);
	}
}
