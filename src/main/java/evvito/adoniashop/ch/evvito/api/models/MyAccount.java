/*
 * Carries three strings read from one JSON object and writes them back under the same keys, so a
 * parsed object can be turned straight back into JSON.
 */
package evvito.adoniashop.ch.evvito.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccount {
	public String agb;
	public String confirm;
	public String meinkonto;

	// -- - JSON Parsing - //
	public static MyAccount initWithJSONObject(JSONObject jsonObject) {
		MyAccount myAccount = new MyAccount();

		// optString turns a missing key into an empty string, so parsed fields are never null and
		// getJSONObject writes all three keys for them.
		myAccount.agb = jsonObject.optString("agb");
		myAccount.confirm = jsonObject.optString("confirm");
		myAccount.meinkonto = jsonObject.optString("meinkonto");

		return myAccount;
	}

	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.putOpt("agb", agb);
			jsonObject.putOpt("confirm", confirm);
			jsonObject.putOpt("meinkonto", meinkonto);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
