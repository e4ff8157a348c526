/*
 * Started service, not bound: onBind returns null. When the user removes the app's task, it
 * cancels the notification with Constant.NotificationId through the registered Main. It does
 * nothing if no Main is registered.
 */
package evvito.adoniashop.ch.evvito;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * A background service that removes the media notification when the app's task is closed
 */

public class AppService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (Global.sharedInstance().mainActivityInstance == null) return;
        NotificationManager fNotificationManager = (NotificationManager)Global.sharedInstance().mainActivityInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        fNotificationManager.cancel(Constant.NotificationId);
    }
}
