/*
 * Calls the backend requests directly and checks what their callbacks receive. loginError turns a
 * login into the message handed to onError. The first test feeds it a wrong password, a stopped
 * server and a local HTTP server that answers 502 on the backend's own port. The second test
 * empties the local tables and starts four list requests at once. Per list, it records how many
 * items were handed on against how many were stored when the callback ran.
 */
package evvito.adoniashop.ch.evvito.api;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.ShopTestBase;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How the backend's answers reach the callers: errors as German messages, lists stored first, never at once. */
public class APIRequestTest extends ShopTestBase {

    /** Logs the registered client in and returns the error message the caller gets. */
    private String loginError(String password) throws Exception {
        // A one-element array lets the anonymous callback write the answer that the method
        // returns.
        final String[] answer = new String[1];
        APIRequest.Login("kunde@example.ch", password, new APIRequest.LoginAPIRequestCallBack() {
            @Override
            public void onSuccess(User user) {
                answer[0] = "logged in";
            }

            @Override
            public void onError(String errorMessage) {
                answer[0] = errorMessage;
            }
        });
        // Nothing may be called back inside Login itself; the answer comes only while the test
        // waits.
        assertNull("called back at once", answer[0]);
        waitFor("the answer", () -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void mapsEveryFailureToAGermanMessage() throws Exception {
        assertEquals("Emailadresse oder Passwort ist falsch.", loginError("falsch"));

        phone.server.stop();
        assertEquals(APIRequest.NoInternetError, loginError("geheim123"));

        // A proxy in between that answers with a page of its own.
        int port = Uri.parse(phone.app.getString(R.string.backend_url)).getPort();
        // The server binds the loopback address at the port of backend_url, free since the test
        // server was stopped, so the login reaches it. Backlog 0 leaves the queue length to the
        // system default.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>Bad Gateway</html>".getBytes("UTF-8");
            // The reply is a 502 with an HTML body, and the expected message carries only the
            // status code.
            exchange.sendResponseHeaders(502, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        proxy.start();
        try {
            assertEquals("Es ist ein Fehler aufgetreten (HTTP 502).", loginError("geheim123"));
        } finally {
            // Stopping with no delay frees the port again even if the assert fails.
            proxy.stop(0);
        }
    }

    @Test
    public void storesListsBeforeHandingThemOnLater() throws Exception {
        // Emptying the four tables first makes each stored count come only from these requests.
        Product.deleteAll(Product.class);
        Category.deleteAll(Category.class);
        AudioSample.deleteAll(AudioSample.class);
        AudioTrack.deleteAll(AudioTrack.class);
        // Per list: the number handed on and the number stored by then.
        final Map<String, String> handedOn = new TreeMap<>();
        APIRequest.Products(new APIRequest.ProductsAPIRequestCallBack() {
            @Override
            public void onSuccess(List<Product> products) {
                // The stored count is read inside the callback, so it shows what was saved by the
                // moment the list was handed on.
                handedOn.put("products", products.size() + "/" + Product.count(Product.class));
            }

            @Override
            public void onError(String errorMessage) {
                // Errors are recorded as the entry too. A failing request still completes the four
                // answers and shows its message in the final comparison instead of a timeout.
                handedOn.put("products", errorMessage);
            }
        });
        APIRequest.Categories(new APIRequest.CategoriesAPIRequestCallBack() {
            @Override
            public void onSuccess(List<Category> categories) {
                handedOn.put("categories", categories.size() + "/" + Category.count(Category.class));
            }

            @Override
            public void onError(String errorMessage) {
                handedOn.put("categories", errorMessage);
            }
        });
        APIRequest.AudioSamples("1010", new APIRequest.AudioSamplesAPIRequestCallBack() {
            @Override
            public void onSuccess(List<AudioSample> samples) {
                handedOn.put("samples", samples.size() + "/" + AudioSample.count(AudioSample.class));
            }

            @Override
            public void onError(String errorMessage) {
                handedOn.put("samples", errorMessage);
            }
        });
        APIRequest.AudioTracks("HS-004", new APIRequest.AudioTracksAPIRequestCallBack() {
            @Override
            public void onSuccess(List<AudioTrack> tracks) {
                // Tracks are counted for HS-004 alone, the product requested.
                handedOn.put("tracks", tracks.size() + "/" + AudioTrack.fetchSavedTracks("HS-004").size());
            }

            @Override
            public void onError(String errorMessage) {
                handedOn.put("tracks", errorMessage);
            }
        });
        // The map is empty right after the four calls, so no callback runs before they return.
        assertTrue("called back at once", handedOn.isEmpty());
        waitFor("four answers", () -> handedOn.size() == 4);
        // TreeMap orders the keys, so the text is fixed whatever order the answers came in. Each
        // pair of equal numbers means that list was saved before its callback.
        assertEquals("{categories=13/13, products=10/10, samples=2/2, tracks=2/2}", handedOn.toString());
    }
}
