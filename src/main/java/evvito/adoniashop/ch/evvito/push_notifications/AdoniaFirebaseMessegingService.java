/*
 * Registers the device's Firebase token with the shop backend and turns incoming data messages
 * into in-app navigation. A data message is read as JSON on the UI thread of the activity that
 * AppController currently holds, and its "message" is shown in a confirmation dialog. Confirming
 * pops the top page if the back stack holds more than one entry, then calls
 * processPushNotification with the message's "screen" and "value". That call either selects a
 * category in the main fragment's three-level lists or opens a product page. Both steps cast the
 * current activity to Main, so they rely on Main being in front.
 */
package evvito.adoniashop.ch.evvito.push_notifications;

import evvito.adoniashop.ch.evvito.AppController;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.Category;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.fragments.MainFragment;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;

import android.content.DialogInterface;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AdoniaFirebaseMessegingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Each new token is sent to the backend; the success and failure callbacks are both empty,
        // so a failed registration is not retried here.
        APIRequest.AddDevice(token, new APIRequest.ClientAPIRequestCallBack() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        // Only the data payload drives navigation; a message with no data keys shows nothing.
        if (data.size() > 0) {
            final JSONObject json = new JSONObject(data);
            // Firebase delivers this callback off the main thread, so the dialog and all later
            // view changes are posted to the current activity's UI thread.
            AppController.sharedInstance().currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String screen = json.optString("screen");
                        String value = json.optString("value");
                        if(screen != null && value != null) {
                            // getString throws JSONException when there is no "message" key, and
                            // the catch below then skips the dialog. Cancelling, or pressing the
                            // neutral button, leaves navigation untouched.
                            DialogueHelper.showMessageConfirmation(AppController.sharedInstance().currentActivity,
                                    json.getString("message"),
                                    null,
                                    "OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Main activity = ((Main) AppController.sharedInstance().currentActivity);

                                            // Close the currently shown page before navigating
                                            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                                // The count check keeps at least one back stack
                                                // entry. The pop runs at once, as back does.
                                                activity.back();
                                                activity.setupToolBars();
                                            }

                                            AdoniaFirebaseMessegingService.processPushNotification(screen, value);
                                        }
                                    });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Navigates by screen type, compared without regard to case. "category" looks the value up by
     * number and selects it together with its ancestors, "product" opens that product's page, and
     * any other screen does nothing.
     */
    public static void processPushNotification(String screen, String value) {
        Main activity = ((Main) AppController.sharedInstance().currentActivity);

        if (screen.equalsIgnoreCase("category")) {

            // Switch back to normal category view
            activity.mainFragment.switchToNormalView();

            Category category = Category.findByNumber(value);
            MainFragment mainFragment = activity.mainFragment;

            // Selections are set from the top level down, and lists are refreshed in the same
            // order. For a level 3 category the parent becomes the secondary selection and the
            // parent's parent the primary one. A level outside 1 to 3 changes no selection.
            if (category.level == 1) {
                mainFragment.primaryCategoriesAdapter.selectedPrimaryCategory = category;
                mainFragment.primaryCategoriesAdapter.updateList();
                mainFragment.secondaryCategoriesAdapter.updateList(false);
            } else if (category.level == 2) {
                Category primaryCategory = category.getTopCategory();

                mainFragment.primaryCategoriesAdapter.selectedPrimaryCategory = primaryCategory;
                mainFragment.primaryCategoriesAdapter.updateList();

                mainFragment.secondaryCategoriesAdapter.selectedSecondaryCategory = category;
                mainFragment.secondaryCategoriesAdapter.updateList(false);
                mainFragment.tertiaryCategoriesAdapter.updateList(false);
            } else if (category.level == 3) {
                Category primaryCategory = category.getTopCategory().getTopCategory();
                mainFragment.primaryCategoriesAdapter.selectedPrimaryCategory = primaryCategory;
                mainFragment.primaryCategoriesAdapter.updateList();

                Category secondaryCategory = category.getTopCategory();
                mainFragment.secondaryCategoriesAdapter.selectedSecondaryCategory = secondaryCategory;
                mainFragment.secondaryCategoriesAdapter.updateList(false);

                mainFragment.tertiaryCategoriesAdapter.selectedTertiaryCategory = category;
                mainFragment.tertiaryCategoriesAdapter.updateList(false);
            }

            // The product list and list visibility are refreshed after the selections, whatever
            // the level.
            mainFragment.adapter.updateList();

            mainFragment.updateListsVisibility();
        } else if (screen.equalsIgnoreCase("product")) {
            Product product = Product.findByNumber(value);
            activity.presentProductPage(product);
        }
    }
}
