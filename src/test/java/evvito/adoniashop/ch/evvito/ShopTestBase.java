package evvito.adoniashop.ch.evvito;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.Product;
import org.json.JSONObject;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import static org.junit.Assert.assertTrue;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.concurrent.Callable;

import evvito.adoniashop.ch.evvito.activities.Main;
import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app on the stand-in server before each test, as a user does, and offers the taps
 * and waits the tests use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Phone.SCREEN)
public abstract class ShopTestBase {

    protected Phone phone;

    @Before
    public void launch() throws Exception {
        phone = Phone.start();
        waitFor("the start page", () -> Global.sharedInstance().getStartupData() != null);
    }

    @After
    public void stopServer() {
        phone.stop();
    }

    protected Main main() {
        return (Main) phone.activity();
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        phone.waitFor(what, condition);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) main().findViewById(id);
    }

    /** Waits until the view is shown, then taps it. */
    protected void tap(final int id) throws Exception {
        waitFor("view " + id, () -> view(id) != null && view(id).isShown());
        tap(view(id));
    }

    protected void tap(View view) throws Exception {
        view.performClick();
        phone.idle(50);
    }

    protected void type(int id, String text) throws Exception {
        EditText field = view(id);
        field.setText(text);
        phone.idle(20);
    }

    /** Waits until some shown text contains the given text. */
    protected void waitForText(final String text) throws Exception {
        waitFor("text \"" + text + "\"", () -> {
            for (String shown : phone.texts()) {
                if (shown.contains(text)) return true;
            }
            return false;
        });
    }

    /** Waits for a dialog with the given message and returns it. */
    protected AlertDialog waitForDialog(final String message) throws Exception {
        waitFor("dialog \"" + message + "\"", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog's button and lets its work run. */
    protected void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        phone.idle(50);
    }

    protected void dismiss(AlertDialog dialog) throws Exception {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** True while a progress HUD or other plain dialog is up. */
    protected boolean hudShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof AlertDialog);
    }

    /** Taps the drawer row at the position (1 = start page ... 7 = account). */
    protected void tapDrawerRow(int position) throws Exception {
        tap(main().navRecyclerView.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Logs the registered client in from the drawer and waits for the library. */
    protected void logIn() throws Exception {
        tapDrawerRow(7);
        waitFor("the login page", () -> view(R.id.login_submit_button) != null);
        type(R.id.login_email_text_field, "kunde@example.ch");
        type(R.id.login_password_text_field, "geheim123");
        tap(R.id.login_submit_button);
        waitFor("the library", () -> "Meine Mediathek".equals(String.valueOf(main().toolbar.getTitle())));
    }

    /** Searches the product by its title from the start page and opens its page. */
    protected void openProduct(String title) throws Exception {
        tap(R.id.main_search_button);
        waitFor("the search field", () -> view(R.id.product_search_editText) != null);
        type(R.id.product_search_editText, title);
        tapText(title);
        waitFor("the page of " + title, () -> view(R.id.product_title_textview) != null
                && title.equals(((TextView) view(R.id.product_title_textview)).getText().toString()));
    }

    /** The shown text view (not a field) with exactly this text, or null. */
    protected TextView shownText(String text) {
        return find(main().getWindow().getDecorView(), text);
    }

    /** The shown text view (not a field) under view with exactly this text, or null. */
    protected static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list row that shows the text. */
    protected View row(String text) throws Exception {
        waitFor("a row \"" + text + "\"", () -> shownText(text) != null);
        View view = shownText(text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Taps the view with the id in the list row that shows the text. */
    protected void tapInRow(String text, int id) throws Exception {
        tap(row(text).findViewById(id));
    }

    /** Taps the button or row that shows the text. */
    protected void tapText(String text) throws Exception {
        tapText(main().getWindow().getDecorView(), text);
    }

    /** Waits until a view under root shows the text, then taps it or the parent that handles it. */
    protected void tapText(View root, String text) throws Exception {
        waitFor("text \"" + text + "\"", () -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        tap(view);
    }

    /** Sends a request to the shop server as another device or the shop's website would. */
    protected void onServer(String request) throws Exception {
        new URL(phone.app.getString(R.string.backend_url) + request).openStream().close();
    }

    /** Runs the activity the app started last, as the system does. */
    protected <T extends Activity> T startedActivity(Class<T> type) throws Exception {
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        phone.idle(50);
        return activity;
    }

    /** The row at the position of a form screen's list, scrolled into view. */
    protected View formRow(Activity form, int position) throws Exception {
        RecyclerView list = form.findViewById(R.id.edit_client_info_recyclerView);
        list.scrollToPosition(position);
        phone.idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text field of the form screen's row at the position. */
    protected EditText field(Activity form, int position) throws Exception {
        return (EditText) ((ViewGroup) formRow(form, position)).getChildAt(1);
    }

    /** Logs in and opens the page of the owned HS-002 with its tracks. */
    protected void openOwnedProduct() throws Exception {
        logIn();
        tapText("Die Walddetektive 2: Spuren im Schnee");
        waitForText("Kapitel 1: Neuschnee");
    }

    /** The process ends, with its player, and the app is launched again. */
    protected void restart() throws Exception {
        if (main().currentMediaPlayerTask != null) main().currentMediaPlayerTask.stopMediaPlayer();
        phone.launch();
    }

    /** A finger's drag from (x, y1) to (x, y2) in 40 ms on the view, or with null on the screen. */
    protected void drag(View view, float x, float y1, float y2) throws Exception {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 10, action, x, y1 + (y2 - y1) * i / 4, 0);
            if (view == null) main().dispatchTouchEvent(event); else view.dispatchTouchEvent(event);
        }
        phone.idle(50);
    }

    /** The fling up from the bottom edge of the screen, which shows the player. */
    protected void flingUpFromTheBottom() throws Exception {
        int bottom = main().getResources().getDisplayMetrics().heightPixels;
        drag(null, 360, bottom - 10, bottom - 400);
    }

    /** Waits until the player plays the title, checks that its clock runs, and returns where it started. */
    protected int waitForPlaying(String title) throws Exception {
        waitFor(title + " playing", () -> title.equals(text(R.id.player_title_textview))
                && icon(R.id.player_play_button) == R.drawable.player_pause_icon && Global.sharedInstance().mediaPlayer != null);
        int start = seconds(text(R.id.player_runnting_time));
        skip(2000);
        assertTrue(seconds(text(R.id.player_runnting_time)) > start);
        return start;
    }

    /** Waits until sample number (from 0) is the current item, titled and playing. */
    protected void waitForSample(int number) throws Exception {
        waitFor("sample " + (number + 1), () -> Global.sharedInstance().getCurrentProductTrackNumber() == number
                && main().isPlaying && Global.sharedInstance().mediaPlayer != null
                && ("Hörprobe " + (number + 1)).equals(text(R.id.player_title_textview)));
    }

    /** Presses the headset button the given number of times in a row, then lets its timer run out. */
    protected void pressHeadset(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        }
        phone.idle(400);
    }

    /** Checks that the player's clock stands still and returns its time. */
    protected String clockStands() {
        skip(1000);
        String time = text(R.id.player_runnting_time);
        skip(2000);
        assertEquals(time, text(R.id.player_runnting_time));
        return time;
    }

    /** Lets the player's clock run without waiting. */
    protected static void skip(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static int seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    protected String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    protected int icon(int id) {
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected static Product product(String number) {
        return Product.findByNumber(number);
    }

    protected static List<String> numbers(List<Product> products) {
        List<String> numbers = new ArrayList<>();
        for (Product product : products) numbers.add(product.number);
        return numbers;
    }

    protected static List<String> sorted(List<Product> products) {
        List<String> numbers = numbers(products);
        Collections.sort(numbers);
        return numbers;
    }

    /** A server ownership of the product that expires the given number of days from today. */
    protected static Ownership ownership(String number, int days) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        String expires = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        return Ownership.initWithOwnershipJSONObject(new JSONObject().put("number", number).put("expires", expires));
    }
}
