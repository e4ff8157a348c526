// The start of the app on this machine (see README): Robolectric, standing in for a phone, launches
// the app against the stand-in shop server, waits until the start page shows what the server sent,
// saves a screenshot to target/start-screen.png and prints the texts on screen.
package host;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Phone.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Phone phone = Phone.start();
        try {
            final int header = phone.app.getResources().getIdentifier("main_startup_header_cover_imageview", "id", phone.app.getPackageName());
            phone.waitFor("the start page", () -> {
                ImageView cover = phone.activity().findViewById(header);
                return cover != null && cover.getDrawable() != null;
            });
            phone.idle(500);
            File screenshot = new File("target/start-screen.png");
            phone.screenshot(screenshot);
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
            System.out.println("Texts on screen:");
            for (String text : phone.texts()) System.out.println("  " + text);
        } finally {
            phone.stop();
        }
    }
}
