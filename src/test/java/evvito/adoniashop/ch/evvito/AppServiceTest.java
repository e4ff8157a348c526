/*
 * Checks that removing the app's task also takes away the player notification, by running
 * AppService with the intent the app started it with.
 */
package evvito.adoniashop.ch.evvito;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppServiceTest extends ShopTestBase {

    @Test
    public void swipingTheTaskAwayRemovesTheNotification() throws Exception {
        // The app starts AppService at launch; its start intent is reused so the built service
        // sees the same intent.
        Intent started = shadowOf(phone.app).getAllStartedServices().stream().filter(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(AppService.class.getName())).findFirst().get();
        tap(R.id.main_startup_header_play_button);
        waitFor("playback", () -> main().isPlaying && Global.sharedInstance().mediaPlayer != null);
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(Constant.NotificationId));

        // Calls onTaskRemoved as the system does when the task is swiped away, and the
        // notification must be gone right after.
        Robolectric.buildService(AppService.class, started).create().startCommand(0, 1).get().onTaskRemoved(main().getIntent());
        assertNull(shadowOf(manager).getNotification(Constant.NotificationId));
    }
}
