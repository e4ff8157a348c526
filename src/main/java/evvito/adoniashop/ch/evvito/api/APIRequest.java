package evvito.adoniashop.ch.evvito.api;

import evvito.adoniashop.ch.evvito.AppController;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.api.async_tasks.AudioSampleRequestAsyncTask;
import evvito.adoniashop.ch.evvito.api.async_tasks.AudioTrackRequestAsyncTask;
import evvito.adoniashop.ch.evvito.api.async_tasks.CategoryRequestAsyncTask;
import evvito.adoniashop.ch.evvito.api.async_tasks.ProductRequestAsyncask;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.api.models.MyAccount;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.StartupData;
import evvito.adoniashop.ch.evvito.api.models.User;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the shop backend at R.string.backend_url. Every call is queued with Volley and answers
 * on the main thread, never before the call returns. Lists are stored through the async tasks
 * before onSuccess. onError gets a German message: NoInternetError when no answer came, else the
 * server's "error" text, else a generic text with the HTTP status.
 */
public class APIRequest {

    public static final String NoInternetError = "Keine Internetverbindung. Bitte versuchen Sie es später erneut.";

    /** The failure half that every callback below shares. */
    private interface ErrorCallBack {
        void onError(String errorMessage);
    }

    public interface ClientAPIRequestCallBack extends ErrorCallBack {
        void onSuccess();
    }

    public interface LoginAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(User user);
    }

    public interface OwnershipAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(List<Ownership> ownerships);
    }

    public interface MyAccountAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(MyAccount myAccount);
    }

    public interface CategoriesAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(List<Category> categories);
    }

    public interface ProductsAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(List<Product> products);
    }

    public interface AudioSamplesAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(List<AudioSample> samples);
    }

    public interface AudioTracksAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(List<AudioTrack> tracks);
    }

    /** startupData is null when the answer lacks a part that StartupData requires. */
    public interface StartupDataAPIRequestCallBack extends ErrorCallBack {
        void onSuccess(StartupData startupData);
    }

    /** Turns the body of a successful answer into the caller's result. */
    private interface Parser {
        void parse(String body) throws JSONException;
    }

    public static void Products(final ProductsAPIRequestCallBack callBack) {
        request(Request.Method.GET, "products", params(), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Product> products = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    products.add(Product.initWithProductJSONObject(array.getJSONObject(i)));
                }
                ProductRequestAsyncask task = new ProductRequestAsyncask();
                task.callback = callBack;
                task.execute(products);
            }
        });
    }

    public static void Categories(final CategoriesAPIRequestCallBack callBack) {
        request(Request.Method.GET, "categories", params(), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Category> categories = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    categories.add(Category.initWithCategoryJSONObject(array.getJSONObject(i)));
                }
                CategoryRequestAsyncTask task = new CategoryRequestAsyncTask();
                task.callback = callBack;
                task.execute(categories);
            }
        });
    }

    /** The start page's banners, top product and featured lists. */
    public static void StartupData(final StartupDataAPIRequestCallBack callBack) {
        request(Request.Method.GET, "startup", params(), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                callBack.onSuccess(StartupData.initWithRawJSONObject(new JSONObject(body)));
            }
        });
    }

    /** productId is the product's code; every sample is stored under it. */
    public static void AudioSamples(final String productId, final AudioSamplesAPIRequestCallBack callBack) {
        request(Request.Method.GET, "samples", params("product_id", productId), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<AudioSample> samples = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    samples.add(AudioSample.initWithAudioSampleJSONObject(array.getJSONObject(i), productId));
                }
                AudioSampleRequestAsyncTask task = new AudioSampleRequestAsyncTask();
                task.callback = callBack;
                task.execute(samples);
            }
        });
    }

    /** productId is the product's number; every track is stored under it, in answer order. */
    public static void AudioTracks(final String productId, final AudioTracksAPIRequestCallBack callBack) {
        request(Request.Method.GET, "tracks", params("product_number", productId), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<AudioTrack> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    tracks.add(AudioTrack.initWithAudioTrackJSONObject(array.getJSONObject(i), productId, i + 1));
                }
                AudioTrackRequestAsyncTask task = new AudioTrackRequestAsyncTask();
                task.callback = callBack;
                task.execute(tracks);
            }
        });
    }

    /** The account texts: terms, signup consent and login page. */
    public static void MyAccount(final MyAccountAPIRequestCallBack callBack) {
        request(Request.Method.GET, "myaccount", params(), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                callBack.onSuccess(MyAccount.initWithJSONObject(new JSONObject(body)));
            }
        });
    }

    public static void Login(String email, String password, LoginAPIRequestCallBack callBack) {
        requestUser(Request.Method.POST, "login", params("email", email, "password", password), callBack);
    }

    /** Reloads the client with this id. */
    public static void Client(String clientId, LoginAPIRequestCallBack callBack) {
        requestUser(Request.Method.GET, "client", params("customers_ID", clientId), callBack);
    }

    /** Sends the client's fields as they are, with the password added. */
    public static void NewClient(JSONObject clientParameters, String password, ClientAPIRequestCallBack callBack) {
        Map<String, String> params = params("password", password);
        Iterator<String> keys = clientParameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, clientParameters.optString(key));
        }
        requestAction("client/new", params, callBack);
    }

    /** The map identifies the client under "id" and carries the new values. */
    public static void UpdateClientInfo(Map<String, String> clientParameters, ClientAPIRequestCallBack callBack) {
        requestAction("client/update", clientParameters, callBack);
    }

    public static void UpdatePassword(String clientId, String email, String oldPassword, String newPassword, ClientAPIRequestCallBack callBack) {
        requestAction("client/password", params("customers_ID", clientId, "email", email, "old_password", oldPassword, "new_password", newPassword), callBack);
    }

    /** The server sends the registered client a new password. */
    public static void ResetPassword(String email, ClientAPIRequestCallBack callBack) {
        requestAction("password/reset", params("email", email), callBack);
    }

    /** Note the order: email first, then id. */
    public static void Ownership(String email, String clientId, final OwnershipAPIRequestCallBack callBack) {
        request(Request.Method.GET, "ownerships", params("customers_ID", clientId, "email", email), callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Ownership> ownerships = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ownerships.add(Ownership.initWithOwnershipJSONObject(array.getJSONObject(i)));
                }
                callBack.onSuccess(ownerships);
            }
        });
    }

    /** Records the store purchase of product for the client; the ownership exists on success. */
    public static void AddPurchase(String clientId, String email, Product product, String transactionReference, ClientAPIRequestCallBack callBack) {
        requestAction("purchase", params("customers_ID", clientId, "email", email, "product_number", product.number, "transaction", transactionReference), callBack);
    }

    /** Registers this device's push token. It may be called from any thread. */
    public static void AddDevice(String token, ClientAPIRequestCallBack callBack) {
        requestAction("device", params("token", token), callBack);
    }

    /** Pairs keys with the values that follow them. */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** A request whose answer is a client record. */
    private static void requestUser(int method, String path, Map<String, String> params, final LoginAPIRequestCallBack callBack) {
        request(method, path, params, callBack, new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                callBack.onSuccess(User.initWithUserJSONObject(new JSONObject(body)));
            }
        });
    }

    /** A POST whose answer only needs to be a success. */
    private static void requestAction(String path, Map<String, String> params, final ClientAPIRequestCallBack callBack) {
        request(Request.Method.POST, path, params, callBack, new Parser() {
            @Override
            public void parse(String body) {
                callBack.onSuccess();
            }
        });
    }

    /**
     * Queues one request. GET parameters go into the query and POST parameters into a UTF-8 form
     * body, with null values sent as "". Volley delivers the answer on the main thread, decoded as
     * UTF-8; a body the parser rejects and every failure go to onError.
     */
    private static void request(int method, String path, Map<String, String> params, final ErrorCallBack callBack, final Parser parser) {
        final Map<String, String> values = new HashMap<>();
        Uri.Builder url = Uri.parse(AppController.sharedInstance().getString(R.string.backend_url) + path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue() == null ? "" : param.getValue();
            values.put(param.getKey(), value);
            if (method == Request.Method.GET) {
                url.appendQueryParameter(param.getKey(), value);
            }
        }

        StringRequest request = new StringRequest(method, url.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                try {
                    parser.parse(body);
                } catch (JSONException e) {
                    callBack.onError("Ungültige Antwort vom Server.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.onError(errorMessage(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return values;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
            }
        };
        // No retries, so that a slow login or purchase is never sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        AppController.sharedInstance().addToRequestQueue(request);
    }

    private static String errorMessage(VolleyError error) {
        if (error.networkResponse == null) {
            return NoInternetError;
        }
        try {
            String message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).optString("error");
            if (message.length() > 0) {
                return message;
            }
        } catch (JSONException ignored) {
        }
        return "Es ist ein Fehler aufgetreten (HTTP " + error.networkResponse.statusCode + ").";
    }
}
