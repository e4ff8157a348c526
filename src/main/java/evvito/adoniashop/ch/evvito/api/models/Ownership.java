/*
 * Holds one ownership entry: a product number, a notice, a type and an expiry date. It converts
 * between JSON, where the expiry is a yyyy-MM-dd string, and these fields, and getProduct resolves
 * the number to a stored Product.
 */
package evvito.adoniashop.ch.evvito.api.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Ownership {
	public String productId;
	public String notice;
	public String type;
	public Date expiry;

	// -- - JSON Parsing - //
	public static Ownership initWithOwnershipJSONObject(JSONObject jsonObject) {
		Ownership ownership = new Ownership();

		// The product's number sits under the JSON key number, the same key getJSONObject writes
		// it back to and the value Product.hasOwnership matches against.
		ownership.productId = jsonObject.optString("number");
		ownership.notice = jsonObject.optString("notice");
		ownership.type = jsonObject.optString("type");

		String expiryString = jsonObject.optString("expires");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// A missing or malformed expires string is printed and leaves expiry null, and the rest of
		// the object is still returned.
		try {
			// The parsed Date is midnight at the start of that day in the default time zone.
			ownership.expiry = df.parse(expiryString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		return ownership;
	}

	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.putOpt("number", this.productId);
			jsonObject.putOpt("notice", this.notice);
			jsonObject.putOpt("type", this.type);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String expiryString = df.format(this.expiry);
			jsonObject.putOpt("expires", expiryString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	// -- - General - //
	public Product getProduct() {
		return Product.findByNumber(productId);
	}
}
