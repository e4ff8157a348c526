/*
 * Checks Product's series navigation, ownership and download matching against the shop's products,
 * plus two episodes that saveEpisode stores with series names in other cases. Series members are
 * matched without regard to case and stepped through by series_number, not by the order they were
 * stored in. Ownership comes from the ownerships and local ownerships set on Global, and
 * isDownloading compares against Global's productTracksDownloading list.
 */
package evvito.adoniashop.ch.evvito.api.models;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.ShopTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The series and ownership rules of the products the app loaded from the server at its start. */
public class ProductTest extends ShopTestBase {

    /** Stores a product of the series, spelt in another case, as the server's list would. */
    private static void saveEpisode(String number, String series, int seriesNumber) throws Exception {
        // The same string serves as both id and number, so later lookups by number find the stored
        // episode.
        Product.initWithProductJSONObject(new JSONObject().put("id", number).put("number", number)
                .put("series", series).put("series_number", seriesNumber)).save();
    }

    @Test
    public void navigatesTheSeriesInOrderIgnoringTheCaseOfItsName() throws Exception {
        // Stored out of order: 5 before 4.
        saveEpisode("HS-005", "DIE WALDDETEKTIVE", 5);
        saveEpisode("HS-004B", "die walddetektive", 4);

        // The list leaves out the product it was asked for (HS-002) and includes both stored
        // episodes, even though their series names differ in case.
        assertEquals(Arrays.asList("HS-001", "HS-003", "HS-004B", "HS-005"), sorted(product("HS-002").productsInSeries()));
        // The step follows series_number: HS-004B (4) comes after HS-003, although HS-005 (5) was
        // stored first.
        assertEquals("HS-004B", product("HS-003").getNextProductInSeries().number);
        assertEquals("HS-005", product("HS-004B").getNextProductInSeries().number);
        // The last and first episodes give null rather than wrapping round.
        assertNull(product("HS-005").getNextProductInSeries());
        assertEquals("HS-002", product("HS-003").getPreviousProductInSeries().number);
        assertEquals("HS-004B", product("HS-005").getPreviousProductInSeries().number);
        assertNull(product("HS-001").getPreviousProductInSeries());
        // Products without a series are no series of their own.
        assertTrue(product("MU-001").productsInSeries().isEmpty());
        assertNull(product("MU-001").getNextProductInSeries());
    }

    @Test
    public void ownershipCountsUntilItsExpiryDayAndLocalOnesAlways() throws Exception {
        Global global = Global.sharedInstance();
        global.setCurrentUser(User.initWithUserJSONObject(new JSONObject().put("customers_ID", "1001").put("email", "kunde@example.ch")));
        // The lowercase "hs-002" still matches HS-002. The second argument sets the expiry: by the
        // assertions below, 1 counts, while 0 and -1 do not.
        global.setCurrentUserOwnerships(Arrays.asList(ownership("hs-002", 1), ownership("HS-001", 0), ownership("MU-001", -1)));
        // A local ownership counts whatever its expiry, and its lowercase number still matches
        // MK-001.
        global.addCurrentUserLocalOwnerships("mk-001");

        assertTrue(product("HS-002").hasOwnership());
        assertFalse("expires today", product("HS-001").hasOwnership());
        assertFalse("expired", product("MU-001").hasOwnership());
        assertTrue("bought here", product("MK-001").hasOwnership());
        // A product with no ownership entry at all is not owned.
        assertFalse(product("HS-003").hasOwnership());
    }

    @Test
    public void isDownloadingMatchesAnotherCopyOfTheProduct() throws Exception {
        Global.sharedInstance().productTracksDownloading.add(product("HS-002"));

        // The product is looked up again for the check, so the assertion runs on a separate
        // lookup, not on the reference that was added.
        assertTrue(product("HS-002").isDownloading());
        assertFalse(product("HS-001").isDownloading());
    }
}
