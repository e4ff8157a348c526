/*
 * Application subclass that keeps a static instance, set in onCreate, and sets up Sugar ORM.
 * Through its lifecycle callbacks it records the current activity. Requests are tagged and placed
 * on one Volley queue, which is created on first use. On each resume it checks the activity's
 * intent for "screen" and "value" extras. When both are present, it shows the "message" extra in a
 * dialog, and pressing OK passes screen and value to
 * AdoniaFirebaseMessegingService.processPushNotification.
 */
package evvito.adoniashop.ch.evvito;

import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.push_notifications.AdoniaFirebaseMessegingService;
import evvito.adoniashop.ch.evvito.utils.ConnectivityReceiver;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.orm.SugarContext;

public class AppController extends Application implements Application.ActivityLifecycleCallbacks{

    public static final String TAG = "AppController";

    private RequestQueue mRequestQueue;

    /**
     * sharedInstance returns null until onCreate has run.
     */
    private static AppController mInstance;

    /**
     * Set on create and on resume; none of the callbacks clears it.
     */
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Sugar records may be used only after this init; onTerminate releases the context.
        SugarContext.init(this);
        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    public static synchronized AppController sharedInstance() {
        return mInstance;
    }

    /**
     * The listener goes into a static field of ConnectivityReceiver, so only one listener is held
     * at a time and each call replaces the last.
     */
    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every request carries a tag that Volley's
        // cancelAll(tag) can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * The queue is created on first use, with one listener that clears the whole response cache
     * whenever any request finishes.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            mRequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    // Clearing after each finished request leaves the cache empty, so later
                    // requests cannot be answered from cache.
                    mRequestQueue.getCache().clear();
                }
            });
        }
        return mRequestQueue;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        currentActivity = activity;
        // The extras come from the intent that launched or last re-delivered this activity.
        final String screen = activity.getIntent().getStringExtra("screen");
        final String value = activity.getIntent().getStringExtra("value");
        // Both extras are needed; with either missing, the resume only records currentActivity.
        if (screen == null || value == null) return;
        // The push is handled once, not again on every later resume.
        activity.getIntent().removeExtra("screen");
        // currentActivity was set to this activity just above, so the dialog shows on the resumed
        // screen; the message may be null.
        DialogueHelper.showMessageConfirmation(AppController.sharedInstance().currentActivity, activity.getIntent().getStringExtra("message"), null, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK handler casts the current activity to Main, so it requires that the
                // current activity at that moment is a Main.
                Main mainActivity = (Main)AppController.sharedInstance().currentActivity;
                Integer backStackEntryCount = mainActivity.getSupportFragmentManager().getBackStackEntryCount();
                // Pops one fragment at once, as back does, only when the back stack holds more
                // than one entry, so its first entry stays.
                if (backStackEntryCount > 1) {
                    mainActivity.back();
                    mainActivity.setupToolBars();
                }
                // screen and value are captured before the dialog is shown, so they are used even
                // after the extra is removed.
                AdoniaFirebaseMessegingService.processPushNotification(screen, value);
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
