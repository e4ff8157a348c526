// The host's part of a run, standing in for a phone and its user: Robolectric is the phone. It
// starts the stand-in shop server (stubs/server) on the port the app's backend_url setting names,
// grants the storage permission as a user taps Allow, tells ShadowMediaPlayer each played file's
// length as a device's decoder would, launches the launcher activity from the manifest and drives
// the main looper.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.ShopServer;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    /** A phone-sized screen for runs and screenshots. */
    public static final String SCREEN = "w360dp-h640dp-xhdpi";

    public final Application app;
    public final ShopServer server;
    public ActivityController<? extends Activity> controller;

    private Phone(Application app, ShopServer server) {
        this.app = app;
        this.server = server;
    }

    /** Starts the server and the app, as a tap on the launcher icon does. */
    public static Phone start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(app.getResources().getIdentifier("backend_url", "string", app.getPackageName()))).getPort();
        ShopServer server = new ShopServer(port);
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(Phone::decode);
        Phone phone = new Phone(app, server);
        phone.launch();
        return phone;
    }

    /** Launches the manifest's launcher activity in a new process: the app's singletons start empty. */
    public void launch() throws Exception {
        Field instance = Class.forName(app.getPackageName() + ".Global").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launcherClass, launcher).setup();
    }

    public Activity activity() {
        return controller.get();
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper, with the clock following real time, until the condition holds. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            idle(20);
        }
    }

    /** Lets the given milliseconds pass on the main looper and in real time. */
    public void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of all shown text views of the screen, top to bottom. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public void screenshot(File file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The decoder's part: a played file's length, read from its WAV header. */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            File file = new File(URI.create((String) field.get(source)));
            java.io.RandomAccessFile wav = new java.io.RandomAccessFile(file, "r");
            wav.seek(28);
            int bytesPerSecond = Integer.reverseBytes(wav.readInt());
            long length = wav.length();
            wav.close();
            return new ShadowMediaPlayer.MediaInfo((int) ((length - 44) * 1000 / bytesPerSecond), 0);
        } catch (Exception e) {
            throw new IllegalStateException("not a playable file: " + source, e);
        }
    }
}
