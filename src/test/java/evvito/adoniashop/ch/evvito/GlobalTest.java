/*
 * Exercises Global's product lists on the products loaded at launch. The wishlist refuses
 * duplicates and keeps its order, and the history moves a replayed product to the newest end.
 * Ownerships merge server and local sources per user, and downloads count only with every track
 * file present. Several steps stop the server and relaunch, so a passing list must come from what
 * the app stored.
 */
package evvito.adoniashop.ch.evvito;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Global's rules for the wishlist, history, ownerships and downloads, on the products loaded at the start. */
public class GlobalTest extends ShopTestBase {

    private static Global global() {
        return Global.sharedInstance();
    }

    /**
     * Only an id and an email are set, enough for setCurrentUser to keep local ownerships apart by
     * user.
     */
    private static User user(String id) throws Exception {
        return User.initWithUserJSONObject(new JSONObject().put("customers_ID", id).put("email", id + "@example.ch"));
    }

    @Test
    public void wishlistKeepsEachProductOnceInOrderAcrossARestart() throws Exception {
        assertTrue(global().addProductToWishlist(product("HS-003")));
        assertTrue(global().addProductToWishlist(product("MU-001")));
        assertTrue(global().addProductToWishlist(product("MK-002")));
        Product sameNumberOtherCase = product("MU-001");
        // Same number in lower case: the add is still refused, so duplicates are matched ignoring
        // case, and false means nothing was added.
        sameNumberOtherCase.number = "mu-001";
        assertFalse(global().addProductToWishlist(sameNumberOtherCase));
        global().removeProductToWishlist(product("HS-003"));
        assertEquals(Arrays.asList("MU-001", "MK-002"), numbers(global().getProductsFromWishlist()));

        phone.server.stop();
        // With the server stopped, the relaunched app can only have the wishlist from what it
        // stored.
        phone.launch();
        assertEquals(Arrays.asList("MU-001", "MK-002"), numbers(global().getProductsFromWishlist()));
    }

    @Test
    public void playingAProductMovesItToTheEndOfTheHistoryAndKeepsTheTrack() throws Exception {
        global().setCurrentProductTrackNumber(-1);
        global().setCurrentProduct(product("HS-001"));
        global().setCurrentProduct(product("MU-002"));
        global().setCurrentProduct(product("HS-001"));
        // Replaying a product in the history leaves the track number as it was, and so does a new
        // product.
        assertEquals(-1, global().getCurrentProductTrackNumber());
        global().setCurrentProductTrackNumber(7);
        global().setCurrentProduct(product("HS-002"));
        assertEquals(7, global().getCurrentProductTrackNumber());

        // History comes newest first, so it is reversed to read in play order: HS-001 moved behind
        // MU-002 when it was played again.
        Collections.reverse(global().getProductsFromHistory());
        assertEquals(Arrays.asList("MU-002", "HS-001", "HS-002"), numbers(global().getProductsFromHistory()));
    }

    @Test
    public void ownedProductsComeFromBothSourcesPerUserUntilLogout() throws Exception {
        global().setCurrentUser(user("1001"));
        // MU-001 expired yesterday and is left out; the server's mk-001 and the local MK-001 count
        // once as MK-001.
        global().setCurrentUserOwnerships(Arrays.asList(ownership("HS-002", 30), ownership("MU-001", -1), ownership("mk-001", 30)));
        global().addCurrentUserLocalOwnerships("HS-003");
        global().addCurrentUserLocalOwnerships("MK-001");
        List<String> owned = Arrays.asList("HS-002", "HS-003", "MK-001");
        assertEquals(owned, sorted(global().getCurrentUsersOwnedProducts()));

        phone.server.stop();
        phone.launch();
        assertEquals(owned, sorted(global().getCurrentUsersOwnedProducts()));

        // Another client on this phone does not own what the first bought here.
        global().setCurrentUser(user("2002"));
        // Local ownerships are kept per user id, so switching back brings the first user's list
        // again.
        assertTrue(global().getCurrentUserLocalOwnerships().isEmpty());
        global().setCurrentUser(user("1001"));
        assertEquals(Arrays.asList("HS-003", "MK-001"), global().getCurrentUserLocalOwnerships());

        global().setCurrentUser(null);
        // Logging out clears the server ownerships, the merged list and each product's ownership
        // flag.
        assertTrue(global().getCurrentUserOwnerships().isEmpty());
        assertTrue(global().getCurrentUsersOwnedProducts().isEmpty());
        assertFalse(product("HS-002").hasOwnership());
    }

    @Test
    public void tracksCountAsDownloadedOnlyWhenAllFilesAreThere() throws Exception {
        Product product = product("HS-002");
        File files = phone.app.getFilesDir();
        assertFalse("no tracks", global().hasDownloadedAllTracksOfProduct(product, phone.app));

        final List<AudioTrack> tracks = new ArrayList<>();
        AudioTrack.fetchTracks(product.number, (list, error) -> tracks.addAll(list));
        waitFor("the tracks", () -> !tracks.isEmpty());
        // Empty files are enough: only the presence of each track file is checked.
        for (AudioTrack track : tracks) new File(files, track.getMP3FileName()).createNewFile();
        assertTrue(global().hasDownloadedAllTracksOfProduct(product, phone.app));

        global().productTracksDownloading.add(product);
        // A product in the downloading set is not done even with every file there.
        assertFalse("downloading", global().hasDownloadedAllTracksOfProduct(product, phone.app));
        global().productTracksDownloading.clear();

        new File(files, tracks.get(1).getMP3FileName()).delete();
        assertFalse("a file missing", global().hasDownloadedAllTracksOfProduct(product, phone.app));

        // No client is logged in.
        global().deleteAllDownloadsOfAllOwnedProducts(phone.app);
        // Every one of the product's track files is removed, not only those of owned products.
        for (AudioTrack track : tracks) assertFalse(new File(files, track.getMP3FileName()).exists());
    }
}
