/*
 * Category records from the API, stored through Sugar ORM in a tree of up to three levels. Each
 * child points to its parent through topLevel, which holds the parent's code. categoriesOfLevel
 * picks out the children of a given parent from an in-memory list. getProducts uses it to collect
 * the products that belong to this category or to any category below it. A product matches when
 * one of its category numbers, with spaces removed, equals a category number, ignoring case.
 */
package evvito.adoniashop.ch.evvito.api.models;

import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Category extends Model {

    @Unique
    public String code;
    public String number;
    public String headline;
    public int level;
    /**
     * Code of this category's parent; categoriesOfLevel compares it to the decimal text of a
     * parent code.
     */
    public String topLevel;
    /**
     * Read from the JSON "order" field.
     */
    public String order1;

    @Ignore
    public JSONObject jsonObject;

    public static Category initWithCategoryJSONObject(JSONObject jsonObject) {
        Category category          = new Category();
        category.code              = jsonObject.optString("id");
        category.number            = jsonObject.optString("number");
        category.headline          = jsonObject.optString("headline");
        category.level             = jsonObject.optInt("level");
        category.topLevel          = jsonObject.optString("toplevel");
        category.order1            = jsonObject.optString("order");

        return category;
    }

    public static Category findByNumber(String number) {
        return Select.from(Category.class).where(Condition.prop("number").eq(number)).first();
    }

    public Category getTopCategory() {
        // Level 1 returns itself. Otherwise the method returns the stored category whose code
        // equals topLevel, or null if there is none.
        if (this.level == 1) {
            return this;
        } else {
            return Select.from(Category.class).where(Condition.prop("code").eq(topLevel)).first();
        }
    }

    /**
     * Only when level > 1 and topLevel is non-null does this filter by level and parent. The
     * parent match compares topLevel, ignoring case, with the integer's decimal text, so parent 7
     * matches "7" but not "07". In every other case the method returns the level-1 categories,
     * whatever level was asked for.
     */
    public static List<Category> categoriesOfLevel(List<Category> categories, int level, Integer topLevel) {
        List<Category> filteredCategories = new ArrayList<>();

        if (level > 1 && topLevel != null) {
            for (Category cat : categories) {
                if (cat.level == level && cat.topLevel.equalsIgnoreCase(topLevel + "")) {
                    filteredCategories.add(cat);
                }
            }
        } else {
            for (Category cat : categories) {
                if (cat.level == 1) {
                    filteredCategories.add(cat);
                }
            }
        }

        return filteredCategories;
    }

    /**
     * Walks every category number of every product. Level 1 tests only its level-2 children and
     * their level-3 children, not its own number. Level 2 tests its own number, then its level-3
     * children. Level 3 tests only its own number. Any other level matches nothing. A null prods
     * gives an empty list. Results keep first-match order, with no duplicate product numbers.
     */
    public List<Product> getProducts(List<Product> prods, List<Category> allCategories) {
        List<Product> filteredProducts = new ArrayList<>();

        if (prods != null) {
            for (Product product : prods) {
                List<String> categoriesForProduct = product.getCategories();

                for (String catNumber : categoriesForProduct) {

                    if (this.level == 1) {
                        // The child lists are rebuilt for every product and category-number pair.
                        List<Category> levelTwoCats = Category.categoriesOfLevel(allCategories, 2, Integer.parseInt(this.code));
                        for (Category category1 : levelTwoCats) {
                            List<Category> levelThreeCategories = Category.categoriesOfLevel(allCategories, 3, Integer.parseInt(category1.code));
                            if (category1.number != null) {
                                // Spaces are removed before comparing, so a product category "10
                                // 2" matches number "102".
                                if (catNumber.replace(" ", "").equalsIgnoreCase(category1.number)) {
                                    filteredProducts = addProductToProducts(product, filteredProducts);
                                } else {
                                    for (Category category2 : levelThreeCategories) {
                                        if (category2.number != null) {
                                            if (catNumber.replace(" ", "").equalsIgnoreCase(category2.number)) {
                                                filteredProducts = addProductToProducts(product, filteredProducts);
                                            }
                                        }
                                    }
                                }
                            } else {
                                for (Category category2 : levelThreeCategories) {
                                    if (category2.number != null) {
                                        if (catNumber.replace(" ", "").equalsIgnoreCase(category2.number)) {
                                            filteredProducts = addProductToProducts(product, filteredProducts);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (this.level == 2) {
                        List<Category> levelThreeCategories = Category.categoriesOfLevel(allCategories, 3, Integer.parseInt(this.code));
                        if (this.number != null) {
                            if (catNumber.replace(" ", "").equalsIgnoreCase(this.number)) {
                                filteredProducts = addProductToProducts(product, filteredProducts);
                            } else {
                                for (Category category2 : levelThreeCategories) {
                                    if (category2.number != null) {
                                        if (catNumber.replace(" ", "").equalsIgnoreCase(category2.number)) {
                                            filteredProducts = addProductToProducts(product, filteredProducts);
                                        }
                                    }
                                }
                            }
                        } else {
                            for (Category category2 : levelThreeCategories) {
                                if (category2.number != null) {
                                    if (catNumber.replace(" ", "").equalsIgnoreCase(category2.number)) {
                                        filteredProducts = addProductToProducts(product, filteredProducts);
                                    }
                                }
                            }
                        }
                    } else if (this.level == 3) {
                        if (this.number != null) {
                            if (catNumber.replace(" ", "").equalsIgnoreCase(this.number)) {
                                filteredProducts = addProductToProducts(product, filteredProducts);
                            }
                        }
                    }

                }
            }
        }

        return filteredProducts;
    }

    /**
     * A linear scan by product number, ignoring case. It adds the product to the passed list in
     * place only when that number is absent, and returns the same list.
     */
    private static List<Product> addProductToProducts(Product product, List<Product> products) {
        boolean productIsAlreadyInList = false;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).number.equalsIgnoreCase(product.number)) {
                productIsAlreadyInList = true;
                break;
            }
        }
        if (!productIsAlreadyInList) {
            products.add(product);
        }

        return products;
    }
}
