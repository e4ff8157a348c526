/*
 * Parses a flat server answer from raw() with StartupData.initWithRawJSONObject, then flattens the
 * result with describe and ids into one line so that one assertEquals covers the banners, the top
 * product and all three product lists. parseWithout removes a single key to show that one
 * incomplete group makes the whole parse null. The restart test compares describe output before
 * and after phone.launch with the server stopped, so the second value can only come from what the
 * app stored.
 */
package evvito.adoniashop.ch.evvito.api.models;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The start page's data: read from the server's flat answer, and kept across a restart. */
public class StartupDataTest extends ShopTestBase {

    /** A flat answer as the server sends it, with the lists out of order. */
    private static JSONObject raw() throws Exception {
        return new JSONObject()
                .put("banner1_image", "b1.png").put("banner1_link_type", "product").put("banner1_link_value", "HS-001")
                .put("banner2_image", "b2.png").put("banner2_link_type", "category").put("banner2_link_value", "310")
                .put("top_product", "MK-001").put("top_headline", "Neu im Shop").put("top_text", "Lieder")
                .put("app_start_new_product1", "MU-003").put("app_start_new_product1_order", "10")
                .put("app_start_new_product2", "HS-003").put("app_start_new_product2_order", "2")
                .put("app_start_new_product3", "MK-003").put("app_start_new_product3_order", "9")
                .put("app_start_empfehlung_product1", "MU-001").put("app_start_empfehlung_product1_order", "2")
                .put("app_start_empfehlung_product2", "HS-001").put("app_start_empfehlung_product2_order", "1")
                .put("app_start_andere_product1", "MU-002").put("app_start_andere_product1_order", "3")
                .put("app_start_andere_product2", "HS-004").put("app_start_andere_product2_order", "1");
    }

    /** Everything the start page shows of the data, in one line. */
    private static String describe(StartupData data) {
        StringBuilder text = new StringBuilder();
        if (data.banners != null) {
            // Each banner becomes "image type value, ", so the banner order shows up in the
            // compared string.
            for (Banner banner : data.banners) text.append(banner.image).append(' ').append(banner.type).append(' ').append(banner.value).append(", ");
        }
        if (data.topProduct != null) {
            text.append("top ").append(data.topProduct.productNumber).append(' ').append(data.topProduct.getHeadline()).append(' ').append(data.topProduct.getText());
        }
        // The lists always appear in the order new, recommended, other, each separated by " | ".
        return text.append(" | ").append(ids(data.newProducts)).append(" | ").append(ids(data.recommendedProducts))
                .append(" | ").append(ids(data.otherProducts)).toString();
    }

    private static String ids(List<FeaturedProduct> products) {
        // A null list shows as "none" while an empty list gives an empty string, so a missing list
        // and an empty one compare differently.
        if (products == null) return "none";
        StringBuilder ids = new StringBuilder();
        for (FeaturedProduct product : products) ids.append(product.id).append(' ');
        return ids.toString().trim();
    }

    private static StartupData parseWithout(String key) throws Exception {
        JSONObject raw = raw();
        raw.remove(key);
        return StartupData.initWithRawJSONObject(raw);
    }

    @Test
    public void readsTheFlatAnswerOrNothing() throws Exception {
        // Each list follows its _order values taken as numbers: new products with 2, 9 and 10 give
        // HS-003 MK-003 MU-003. As strings, "10" would sort before "2" and "9".
        assertEquals("b1.png product HS-001, b2.png category 310, top MK-001 Neu im Shop Lieder"
                        + " | HS-003 MK-003 MU-003 | HS-001 MU-001 | HS-004 MU-002",
                describe(StartupData.initWithRawJSONObject(raw())));

        JSONObject onlyTop = new JSONObject().put("top_product", "MK-001").put("top_headline", "Neu").put("top_text", "Lieder");
        // Without banner keys nothing is printed for banners, and the lists parse as null rather
        // than empty.
        assertEquals("top MK-001 Neu Lieder | none | none | none", describe(StartupData.initWithRawJSONObject(onlyTop)));

        // Removing any one key of a group makes the whole parse null instead of a partial object.
        assertNull("no top text", parseWithout("top_text"));
        assertNull("a banner without its link", parseWithout("banner1_link_type"));
        assertNull("an entry without its order", parseWithout("app_start_new_product2_order"));
        assertNull(StartupData.initWithRawJSONObject(new JSONObject()));
    }

    @Test
    public void isReadBackAfterARestart() throws Exception {
        // Captured while the server still answers, as the reference for the relaunch.
        String fromServer = describe(Global.sharedInstance().getStartupData());
        phone.server.stop();
        // The server is stopped, so the data after this launch must come from storage.
        phone.launch();
        assertEquals(fromServer, describe(Global.sharedInstance().getStartupData()));

        // The start page needs its three banners; the other parts may be missing.
        StartupData onlyBanners = new StartupData();
        // Only the banners are copied, so the top product and all three lists stay null.
        onlyBanners.banners = Global.sharedInstance().getStartupData().banners;
        Global.sharedInstance().setStartupData(onlyBanners);
        phone.launch();
        // The expected string ends with three "none" parts, so the missing lists must come back as
        // null after the restart.
        assertEquals(describe(onlyBanners), describe(Global.sharedInstance().getStartupData()));
    }
}
