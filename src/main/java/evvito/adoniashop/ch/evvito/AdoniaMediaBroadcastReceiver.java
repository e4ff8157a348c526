/*
 * Routes media broadcasts to the Main activity registered in Global. A headset-hook press calls
 * registerMediaKey, and the notification's action strings from Constant drive play/pause, next,
 * previous, closing the notification or bringing the app forward. Every action needs a registered
 * Main, since both the player controls and the NotificationManager are reached through it.
 * isNotificationVisible uses the same instance to look up the active notifications by id.
 */
package evvito.adoniashop.ch.evvito;

import evvito.adoniashop.ch.evvito.activities.Main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

public class AdoniaMediaBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // The key event travels in EXTRA_KEY_EVENT. Only the ACTION_DOWN half of a
            // headset-hook press passes, so one press and release calls registerMediaKey once, not
            // twice.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keycode = event.getKeyCode();
            int action = event.getAction();
            if (KeyEvent.KEYCODE_HEADSETHOOK == keycode && action == KeyEvent.ACTION_DOWN) {
                if (Global.sharedInstance().mainActivityInstance != null){
                    Global.sharedInstance().mainActivityInstance.registerMediaKey();
                }

            }
        }

        // Without a Main instance, as in a new process, no action has a player to act on.
        if (Global.sharedInstance().mainActivityInstance == null) return;
        // The action is matched against the Constant keys ignoring case, so "NEXT" and "next" both
        // reach next(true); an action matching no key does nothing.
        if (intent.getAction().equalsIgnoreCase(Constant.PlayPauseKey)) {
            Global.sharedInstance().mainActivityInstance.playPauseControl();
        } else if (intent.getAction().equalsIgnoreCase(Constant.NextKey)) {
            Global.sharedInstance().mainActivityInstance.next(true);
        } else if (intent.getAction().equalsIgnoreCase(Constant.PreviousKey)) {
            Global.sharedInstance().mainActivityInstance.previous(true);
        } else if (intent.getAction().equalsIgnoreCase(Constant.CloseKey)) {
            if (Global.sharedInstance().mainActivityInstance == null) return;
            NotificationManager fNotificationManager = (NotificationManager)Global.sharedInstance().mainActivityInstance.getSystemService(Context.NOTIFICATION_SERVICE);
            fNotificationManager.cancel(Constant.NotificationId);
        } else if (intent.getAction().equalsIgnoreCase(Constant.OpenKey)) {
            if (Global.sharedInstance().mainActivityInstance == null) return;
            Main activity = Global.sharedInstance().mainActivityInstance;
            // CLEAR_TOP with SINGLE_TOP brings the app's existing launch activity forward instead
            // of starting another copy on top of it.
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
            // Closing the system dialogs also closes the notification shade, so the activity that
            // was just started is visible.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Returns true when this app currently shows a notification with id notificationId, and false
     * when no Main instance is registered.
     */
    public static Boolean isNotificationVisible(int notificationId) {
        if (Global.sharedInstance().mainActivityInstance == null) return false;
        NotificationManager fNotificationManager = (NotificationManager)Global.sharedInstance().mainActivityInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only this app's notifications, so a match means one of our
        // own is showing.
        for (StatusBarNotification notification : fNotificationManager.getActiveNotifications()) {
            if (notification.getId() == notificationId)
                return true;
        }
        return false;
    }
}
