/*
 * Holds a customer profile parsed from JSON and written back under the same keys. It also builds
 * two request payloads from the same fields: a string map for editing an existing client, which
 * includes the id, and a JSON object for creating a new one, which leaves the id out.
 */
package evvito.adoniashop.ch.evvito.api.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String id;
	public String type;
	public String company;
	public String salutation;
	public String firstName;
	public String lastName;
	public String street;
	public String city;
	public String postalCode;
	public String country;
	public String email;
	public String phone;

	// -- - JSON Parsing - //
	public static User initWithUserJSONObject(JSONObject jsonObject) {
		User user = new User();
		// The id comes from the key customers_ID, which getJSONObject writes back and the edit map
		// sends as id.
		user.id = jsonObject.optString("customers_ID");
		user.company = jsonObject.optString("company");
		user.salutation = jsonObject.optString("salutation");
		user.firstName = jsonObject.optString("firstname");
		user.lastName = jsonObject.optString("lastname");
		user.street = jsonObject.optString("street");
		user.city = jsonObject.optString("city");
		user.postalCode = jsonObject.optString("postalcode");
		user.country = jsonObject.optString("country");
		user.email = jsonObject.optString("email");
		user.phone = jsonObject.optString("phone");
		user.type = jsonObject.optString("type");
		return user;
	}

	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.putOpt("customers_ID", id);
			jsonObject.putOpt("company", company);
			jsonObject.putOpt("salutation", salutation);
			jsonObject.putOpt("firstname", firstName);
			jsonObject.putOpt("lastname", lastName);
			jsonObject.putOpt("street", street);
			jsonObject.putOpt("city", city);
			jsonObject.putOpt("postalcode", postalCode);
			jsonObject.putOpt("country", country);
			jsonObject.putOpt("email", email);
			jsonObject.putOpt("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	/**
	 * Neither salutation nor type is sent. HashMap accepts null values, so a null field is kept as
	 * a null entry here, unlike the putOpt calls elsewhere that drop it.
	 */
	public Map<String, String> getEditClientParameters() {
		Map<String, String> editClientParameter = new HashMap<>();
		
		editClientParameter.put("id", id);
		editClientParameter.put("company", company);
		editClientParameter.put("firstname", firstName);
        editClientParameter.put("lastname", lastName);
        editClientParameter.put("street", street);
        editClientParameter.put("city", city);
        editClientParameter.put("postalcode", postalCode);
        editClientParameter.put("country", country);
        editClientParameter.put("email", email);
		editClientParameter.put("phone", phone);
		
		return editClientParameter;
	}

	/**
	 * Omits id, since the client does not exist yet, along with salutation and type. putOpt skips
	 * null fields, so only the fields that are set reach the payload.
	 */
	public JSONObject getNewClientParameterJSONObject() {
		JSONObject newClientParameter = new JSONObject();
		try {
			newClientParameter.putOpt("company", company);
			newClientParameter.putOpt("firstname", firstName);
			newClientParameter.putOpt("lastname", lastName);
			newClientParameter.putOpt("street", street);
			newClientParameter.putOpt("city", city);
			newClientParameter.putOpt("postalcode", postalCode);
			newClientParameter.putOpt("country", country);
			newClientParameter.putOpt("email", email);
			newClientParameter.putOpt("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newClientParameter;
	}
}
