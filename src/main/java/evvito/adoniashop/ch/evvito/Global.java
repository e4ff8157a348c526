package evvito.adoniashop.ch.evvito;

import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.MyAccount;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.StartupData;
import evvito.adoniashop.ch.evvito.api.models.User;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state. The user, ownerships, local ownerships, wishlist, history, startup data
 * and playback position are also kept in the app's SharedPreferences, so they are back after a
 * restart. Products are stored by number and looked up again with Product.findByNumber. Every
 * list getter returns a new list.
 */
public class Global {

    private static Global instance;

    /**
     * Licence key handed to the billing library. No key is written here.
     */
    public String googleLicenseKey;
    public Main mainActivityInstance;
    /**
     * Set by MediaPlayerAsyncTask while it plays, null otherwise.
     */
    public MediaPlayer mediaPlayer;
    public List<Product> productPageProductsHidden = new ArrayList<>();
    /**
     * Products whose tracks downloadAllTracksOfProduct is downloading.
     */
    public List<Product> productTracksDownloading = new ArrayList<>();

    private SharedPreferences preferences;
    private User currentUser;
    private MyAccount myAccount;
    private List<Ownership> currentUserOwnerships = new ArrayList<>();
    private StartupData startupData;
    private Product currentProduct;
    private int currentProductTrackNumber;
    private int currentTrackTimeInSeconds;
    private Product productOnQueue;
    // product numbers, oldest first
    private List<String> history;
    // product numbers in the order they were added
    private List<String> wishlist;

    private Global() {
        preferences = AppController.sharedInstance().getSharedPreferences("global", Context.MODE_PRIVATE);
        try {
            String user = preferences.getString("user", null);
            if (user != null) {
                currentUser = User.initWithUserJSONObject(new JSONObject(user));
            }
            JSONArray ownerships = new JSONArray(preferences.getString("ownerships", "[]"));
            for (int i = 0; i < ownerships.length(); i++) {
                currentUserOwnerships.add(Ownership.initWithOwnershipJSONObject(ownerships.getJSONObject(i)));
            }
            String startup = preferences.getString("startup_data", null);
            if (startup != null) {
                startupData = StartupData.initWithStartupJSONObject(new JSONObject(startup));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        history = readNumbers("history");
        wishlist = readNumbers("wishlist");
        String currentProductNumber = preferences.getString("current_product", null);
        if (currentProductNumber != null) {
            currentProduct = Product.findByNumber(currentProductNumber);
        }
        currentProductTrackNumber = preferences.getInt("track_number", 0);
        currentTrackTimeInSeconds = preferences.getInt("track_time", 0);
    }

    public static synchronized Global sharedInstance() {
        if (instance == null) {
            instance = new Global();
        }
        return instance;
    }

    // -- - User - //
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * null logs out, which also drops the server ownerships. Another user keeps the ownerships
     * until setCurrentUserOwnerships replaces them.
     */
    public void setCurrentUser(User user) {
        currentUser = user;
        // putString with null removes the key.
        preferences.edit().putString("user", user == null ? null : user.getJSONObject().toString()).apply();
        if (user == null) {
            setCurrentUserOwnerships(null);
        }
    }

    public MyAccount getMyAccount() {
        return myAccount;
    }

    public void setMyAccount(MyAccount myAccount) {
        this.myAccount = myAccount;
    }

    // -- - Ownerships - //
    public List<Ownership> getCurrentUserOwnerships() {
        return new ArrayList<>(currentUserOwnerships);
    }

    /**
     * null counts as no ownerships. Local ownerships are kept.
     */
    public void setCurrentUserOwnerships(List<Ownership> ownerships) {
        currentUserOwnerships = ownerships == null ? new ArrayList<Ownership>() : new ArrayList<>(ownerships);
        JSONArray array = new JSONArray();
        try {
            for (Ownership ownership : currentUserOwnerships) {
                // getJSONObject throws on a null expiry, so "expires" is then left out and reads
                // back as null.
                array.put(ownership.expiry != null ? ownership.getJSONObject() : new JSONObject()
                        .putOpt("number", ownership.productId)
                        .putOpt("notice", ownership.notice)
                        .putOpt("type", ownership.type));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("ownerships", array.toString()).apply();
    }

    /**
     * Numbers of the products the current user bought on this device, kept per user id. Empty
     * without a user.
     */
    public List<String> getCurrentUserLocalOwnerships() {
        if (currentUser == null) return new ArrayList<>();
        return readNumbers("local_ownerships_" + currentUser.id);
    }

    public void addCurrentUserLocalOwnerships(String productNumber) {
        List<String> numbers = getCurrentUserLocalOwnerships();
        if (indexOfNumber(numbers, productNumber) >= 0) return;
        numbers.add(productNumber);
        writeNumbers("local_ownerships_" + currentUser.id, numbers);
    }

    /**
     * The products of the user's local and server ownerships, each once, leaving out those whose
     * ownership has expired.
     */
    public List<Product> getCurrentUsersOwnedProducts() {
        List<String> numbers = getCurrentUserLocalOwnerships();
        for (Ownership ownership : currentUserOwnerships) {
            if (indexOfNumber(numbers, ownership.productId) < 0) {
                numbers.add(ownership.productId);
            }
        }
        List<Product> products = new ArrayList<>();
        for (Product product : findProducts(numbers)) {
            if (product.hasOwnership()) {
                products.add(product);
            }
        }
        return products;
    }

    // -- - Startup data - //
    public StartupData getStartupData() {
        return startupData;
    }

    public void setStartupData(StartupData startupData) {
        this.startupData = startupData;
        // The parts that are null are left out; initWithStartupJSONObject leaves them null.
        preferences.edit().putString("startup_data", startupData.getJSONObject().toString()).apply();
    }

    /**
     * Loads the startup data from the server and keeps a non-null result before passing it on.
     */
    public void updateStartupData(final APIRequest.StartupDataAPIRequestCallBack callBack) {
        APIRequest.StartupData(new APIRequest.StartupDataAPIRequestCallBack() {
            @Override
            public void onSuccess(StartupData startupData) {
                if (startupData != null) {
                    setStartupData(startupData);
                }
                callBack.onSuccess(startupData);
            }

            @Override
            public void onError(String errorMessage) {
                callBack.onError(errorMessage);
            }
        });
    }

    // -- - Playback - //
    public Product getCurrentProduct() {
        return currentProduct;
    }

    /**
     * Also moves the product to the newest end of the history. Track number and time are left as
     * they are.
     */
    public void setCurrentProduct(Product product) {
        currentProduct = product;
        if (product != null) {
            int index = indexOfNumber(history, product.number);
            if (index >= 0) history.remove(index);
            history.add(product.number);
            writeNumbers("history", history);
        }
        preferences.edit().putString("current_product", product == null ? null : product.number).apply();
    }

    /**
     * Any value is kept: Main sets -1 or one past the end for a moment and then corrects it.
     */
    public int getCurrentProductTrackNumber() {
        return currentProductTrackNumber;
    }

    public void setCurrentProductTrackNumber(int trackNumber) {
        currentProductTrackNumber = trackNumber;
        preferences.edit().putInt("track_number", trackNumber).apply();
    }

    public int getCurrentTrackTimeInSeconds() {
        return currentTrackTimeInSeconds;
    }

    public void setCurrentTrackTimeInSeconds(int seconds) {
        currentTrackTimeInSeconds = seconds;
        preferences.edit().putInt("track_time", seconds).apply();
    }

    /**
     * The one product waiting to be played next, or null.
     */
    public Product getProductOnQueue() {
        return productOnQueue;
    }

    public void setProductOnQueue(Product product) {
        productOnQueue = product;
    }

    /**
     * The products played, oldest first, each once.
     */
    public List<Product> getProductsFromHistory() {
        return findProducts(history);
    }

    // -- - Wishlist - //
    /**
     * Returns false when the product is already in the wishlist.
     */
    public boolean addProductToWishlist(Product product) {
        if (indexOfNumber(wishlist, product.number) >= 0) return false;
        wishlist.add(product.number);
        writeNumbers("wishlist", wishlist);
        return true;
    }

    public void removeProductToWishlist(Product product) {
        int index = indexOfNumber(wishlist, product.number);
        if (index < 0) return;
        wishlist.remove(index);
        writeNumbers("wishlist", wishlist);
    }

    public List<Product> getProductsFromWishlist() {
        return findProducts(wishlist);
    }

    // -- - Offline tracks - //
    /**
     * True when the product has saved tracks and each has its copy in the files directory. A
     * running download does not count yet, since its current file already exists.
     */
    public boolean hasDownloadedAllTracksOfProduct(Product product, Context context) {
        List<AudioTrack> tracks = AudioTrack.fetchSavedTracks(product.number);
        if (tracks.isEmpty() || product.isDownloading()) return false;
        for (AudioTrack track : tracks) {
            if (!new File(context.getFilesDir(), track.getMP3FileName()).exists()) return false;
        }
        return true;
    }

    public void deleteAllDownloadedTracksOfProduct(Product product, Context context) {
        for (AudioTrack track : AudioTrack.fetchSavedTracks(product.number)) {
            new File(context.getFilesDir(), track.getMP3FileName()).delete();
        }
    }

    /**
     * Downloads every track of the product into the files directory, one after another. Progress
     * from 0 to 100 goes to the callback and out as "event_did_download"; the end goes out as
     * "event_did_end_download", whether or not it succeeded. Nothing starts while the product is
     * already downloading.
     */
    public void downloadAllTracksOfProduct(final Product product, final Context context, final AudioTracksDownloadCallBack callBack) {
        if (product.isDownloading()) return;
        productTracksDownloading.add(product);
        AudioTrack.fetchTracks(product.number, new AudioTrack.AudioTrackRequestCallBack() {
            @Override
            public void onComplete(List<AudioTrack> tracks, String error) {
                if (error != null) {
                    endDownload(product, context, callBack, false, error);
                } else {
                    downloadTrack(product, tracks, 0, context, callBack);
                }
            }
        });
    }

    /**
     * Downloads tracks.get(index), then the tracks after it.
     */
    private void downloadTrack(final Product product, final List<AudioTrack> tracks, final int index, final Context context, final AudioTracksDownloadCallBack callBack) {
        final AudioTrack track = tracks.get(index);
        DownloadPermanentTask task = new DownloadPermanentTask(context);
        task.downloadTaskCallBack = new DownloadPermanentTask.DownloadTaskCallBack() {
            @Override
            public void onProgress(Integer progress) {
                sendProgress(product, context, callBack, (index * 100f + progress) / tracks.size());
            }

            @Override
            public void onError(String error) {
                // The partial file would otherwise count as downloaded.
                new File(context.getFilesDir(), track.getMP3FileName()).delete();
                endDownload(product, context, callBack, false, error);
            }

            @Override
            public void onComplete(String file) {
                sendProgress(product, context, callBack, (index + 1) * 100f / tracks.size());
                if (index + 1 < tracks.size()) {
                    downloadTrack(product, tracks, index + 1, context, callBack);
                } else {
                    endDownload(product, context, callBack, true, null);
                }
            }
        };
        // Not on the serial executor, which the player and Main's downloads wait on.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, track);
    }

    private void sendProgress(Product product, Context context, AudioTracksDownloadCallBack callBack, float progress) {
        callBack.onProgress(progress);
        Intent intent = new Intent("event_did_download");
        intent.putExtra("product", product.getJSONObject().toString());
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The product leaves productTracksDownloading first, so redraws from the broadcast and the
     * callback see the download as ended.
     */
    private void endDownload(Product product, Context context, AudioTracksDownloadCallBack callBack, boolean success, String error) {
        productTracksDownloading.remove(product);
        Intent intent = new Intent("event_did_end_download");
        intent.putExtra("product", product.getJSONObject().toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        callBack.onComplete(success, error);
    }

    /**
     * Deletes every MP3 in the files directory. It runs after logout, so it reads neither the user
     * nor the ownerships.
     */
    public void deleteAllDownloadsOfAllOwnedProducts(Context context) {
        for (File file : context.getFilesDir().listFiles()) {
            if (file.getName().endsWith(".mp3")) {
                file.delete();
            }
        }
    }

    /**
     * Both methods are called on the main thread. progress runs from 0 to 100.
     */
    public interface AudioTracksDownloadCallBack {
        void onProgress(float progress);
        void onComplete(boolean success, String error);
    }

    // -- - Storage helpers - //
    private List<String> readNumbers(String key) {
        List<String> numbers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                numbers.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return numbers;
    }

    private void writeNumbers(String key, List<String> numbers) {
        preferences.edit().putString(key, new JSONArray(numbers).toString()).apply();
    }

    /**
     * The position of number in numbers, ignoring case, or -1.
     */
    private static int indexOfNumber(List<String> numbers, String number) {
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).equalsIgnoreCase(number)) return i;
        }
        return -1;
    }

    /**
     * Products that are no longer stored are left out.
     */
    private static List<Product> findProducts(List<String> numbers) {
        List<Product> products = new ArrayList<>();
        for (String number : numbers) {
            Product product = Product.findByNumber(number);
            if (product != null) {
                products.add(product);
            }
        }
        return products;
    }
}
