/*
 * Stores catalogue products as database records through the com.orm library, with number marked
 * unique, and builds them from and back into JSON. Beyond parsing, it answers questions about one
 * product against the rest of the store: its series siblings, its neighbours before and after it
 * by series number, whether the current user owns it and whether it is downloading. Ownership and
 * download state come from the shared Global instance, so these answers depend on what that
 * instance holds at the moment of the call.
 */
package evvito.adoniashop.ch.evvito.api.models;

import evvito.adoniashop.ch.evvito.Global;

import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Product extends Model {
	public String code;

	/**
	 * Most lookups key on number: findByNumber, series exclusion and ownership checks all match on
	 * it, while isDownloading matches on code instead.
	 */
	@Unique
	public String number;

	public String title;
	public String manufacturer;
	public String subtitle;
	public String series;
	public int seriesNumber;
	public String description;
	public String author;
	public String categories;
	public double price;
	public String status;
	public String cover;

	// -- - JSON Parsing - //
	public static Product initWithProductJSONObject(JSONObject jsonObject) {
		Product product = new Product();
		product.code = jsonObject.optString("id");
		product.number = jsonObject.optString("number");
		product.title = jsonObject.optString("title");
		product.manufacturer = jsonObject.optString("manufacturer");
		product.subtitle = jsonObject.optString("subtitle");
		product.series = jsonObject.optString("series");
		product.seriesNumber = jsonObject.optInt("series_number");
		product.description = jsonObject.optString("description");
		product.author = jsonObject.optString("author");
		product.categories = jsonObject.optString("categories");
		product.price = jsonObject.optDouble("price");
		product.status = jsonObject.optString("status");
		product.cover = jsonObject.optString("cover");
		return product;
	}

	/**
	 * StringTokenizer splits on single spaces and skips runs of them, so "audio  kids" gives
	 * [audio, kids] with no empty entries.
	 */
	public List<String> getCategories() {
		List<String> array = new ArrayList<>();
		StringTokenizer tokenizer = new StringTokenizer(categories, " ");
		while (tokenizer.hasMoreTokens()) {
			String cat = tokenizer.nextToken();
			cat = cat.replace(" ", "");
			array.add(cat);
		}
		return array;
	}

	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.putOpt("id", this.code);
			jsonObject.putOpt("number", this.number);
			jsonObject.putOpt("title", this.title);
			jsonObject.putOpt("manufacturer", this.manufacturer);
			jsonObject.putOpt("subtitle", this.subtitle);
			jsonObject.putOpt("series", this.series);
			jsonObject.putOpt("seriesNumber", this.seriesNumber);
			jsonObject.putOpt("description", this.description);
			jsonObject.putOpt("author", this.author);
			jsonObject.putOpt("categories", this.categories);
			jsonObject.putOpt("price", this.price);
			jsonObject.putOpt("status", this.status);
			jsonObject.putOpt("cover", this.cover);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	// -- - Series - //
	private List<Product> _productsInSeries() {
		List<Product> allProducts = Select.from(Product.class).list();
		if (allProducts == null) {
			allProducts = new ArrayList<>();
		}

		if (this.series.length() == 0) return new ArrayList<>();
		List<Product> matchingProducts = new ArrayList<>();
		for (Product product : allProducts) {
			if (product.series.compareToIgnoreCase(this.series) == 0) {
				matchingProducts.add(product);
			}
		}

		return matchingProducts;
	}

	/**
	 * Drops this product by number, ignoring case, so a product alone in its series gets an empty
	 * list.
	 */
	public List<Product> productsInSeries() {
		List<Product> products = this._productsInSeries();
		List<Product> seriesProducts = new ArrayList<>();

		for (Product product : products) {
			if (!product.number.equalsIgnoreCase(this.number)) {
				seriesProducts.add(product);
			}
		}

		return seriesProducts;
	}

	// -- - Series Navigation - //
	public Product getNextProductInSeries() {
		List<Product> products = productsInSeries();
		if (products.size() > 0) {
			// ascending by series number
			Collections.sort(products, new Comparator<Product>() {
				@Override
				public int compare(Product lhs, Product rhs) {
					return Integer.valueOf(lhs.seriesNumber).compareTo(Integer.valueOf(rhs.seriesNumber));
				}
			});

			for (Product product : products) {
				if (product.seriesNumber > this.seriesNumber) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of getNextProductInSeries: sorting descending makes the first match the largest
	 * number below this one. With this at 3 and siblings 1, 2, 5, the sort gives 5, 2, 1 and 2 is
	 * returned. Null when nothing is lower.
	 */
	public Product getPreviousProductInSeries() {
		List<Product> products = productsInSeries();
		if (products.size() > 0) {
			// descending by series number
			Collections.sort(products, new Comparator<Product>() {
				@Override
				public int compare(Product lhs, Product rhs) {
					return Integer.valueOf(rhs.seriesNumber).compareTo(Integer.valueOf(lhs.seriesNumber));
				}
			});

			for (Product product : products) {
				if (product.seriesNumber < this.seriesNumber) {
					return product;
				}
			}
		}
		return null;
	}

	// -- - Helpers - //
	public static Product findByNumber(String number) {
		return Select.from(Product.class).where(
			Condition.prop("number").eq(number)
		).first();
	}

	/**
	 * Checks two sources in turn: server ownerships, which carry an expiry, and locally kept
	 * product numbers, which do not.
	 */
	public boolean hasOwnership() {
		List<Ownership> userOwnerships = Global.sharedInstance().getCurrentUserOwnerships();
		for (Ownership ownership : userOwnerships) {
			Date date = new Date();
			// An expiry equal to or after the current time counts. Since a parsed expiry is
			// midnight at the start of its day, an ownership stops counting as soon as that day
			// begins.
			if (ownership.productId.equalsIgnoreCase(this.number) && ownership.expiry.compareTo(date) >= 0) {
				return true;
			}
		}

		// Local entries match by number alone, with no expiry check.
		List<String> productNumbers = Global.sharedInstance().getCurrentUserLocalOwnerships();
		for (String number : productNumbers) {
			if (number.equalsIgnoreCase(this.number)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches on code rather than number, so a separately loaded object for the same product is
	 * still found in the shared download list.
	 */
	public boolean isDownloading() {
		List<Product> productTracksDownloading = Global.sharedInstance().productTracksDownloading;
		for (Product product : productTracksDownloading) {
			if (product.code.equalsIgnoreCase(this.code)) {
				return true;
			}
		}
		return false;
	}
}
