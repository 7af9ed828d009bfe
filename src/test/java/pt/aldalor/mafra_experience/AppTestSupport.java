package pt.aldalor.mafra_experience;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.table.TableUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import pt.aldalor.backend.BackOfficeServer;
import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.*;
import pt.aldalor.backend.database.tables.options.*;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** For the app tests: the replacement server, an empty database, the main looper, the start. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Starts the replacement server when none answers and resets its data. */
    public static void resetServer() throws Exception {
        BackOfficeServer.ensureRunning();
        control("{\"reset\":true}");
    }

    /** POST /api/_control (fail, status, priority, touch, delete, reset); answers the state. */
    public static JsonObject control(String json) throws Exception {
        return http("POST", "_control", json);
    }

    /** GET /api/_state: counters, publicity counts, tokens, likes, ratings, comments. */
    public static JsonObject state() throws Exception {
        return http("GET", "_state", null);
    }

    private static JsonObject http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackOfficeServer.PORT + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }

    /** Empties every table: DBHelper is one per process, so rows outlive a test. */
    public static void emptyDatabase() throws Exception {
        DBHelper db = App.Companion.getInstance().getDatabase();
        for (Class<?> table : new Class<?>[]{ImageInfo.class, ImageTag.class, NewsImageInfo.class, TagInfo.class, SocialInfo.class,
                PointsInfo.class, Points.class, Social.class, UserLike.class, Image.class, Tag.class, NewsItem.class,
                Publicity.class, InfoItem.class, Image360Item.class, Beacon.class})
            TableUtils.clearTable(db.getConnectionSource(), table);
    }

    /** Runs the main looper, its clock 100 ms on each round, until the condition holds (30 s at most). */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what + (alert() == null ? "" : "; showing: " + message(alert())));
    }

    /** "wifi": Wi-Fi connected; "mobile": mobile data only; "off": no connection. */
    public static void network(String mode) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(mode.equals("wifi"), ConnectivityManager.TYPE_WIFI));
        shadowOf(cm).setActiveNetworkInfo(net(!mode.equals("off"), mode.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE));
    }

    private static NetworkInfo net(boolean on, int type) {
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Creates an activity up to resumed, as Android does; closeAll() ends it. */
    public static <T extends Activity> T open(Class<T> c, Intent intent) {
        ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
        opened.add(a);
        return a.get();
    }

    /** Ends the activities a test opened, so their timers stop (call it @After). */
    public static void closeAll() {
        for (ActivityController<?> a : opened) {
            try { a.pause().stop(); } catch (RuntimeException ignored) {}
            try { a.destroy(); } catch (RuntimeException ignored) {}
        }
        opened.clear();
    }

    /** LoadingScreen started as the launcher starts it, with the given extras (e.g. a notification's). */
    public static LoadingScreen launch(Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) intent.putExtras(extras);
        return open(LoadingScreen.class, intent);
    }

    /** The alert dialog showing, or null. */
    public static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The alert's message. */
    public static String message(AlertDialog d) {
        return textIn(d.getWindow().getDecorView(), android.R.id.message);
    }

    /** The text of a TextView under root. */
    public static String textIn(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen in MainActivity's container (the top of its stack). */
    public static Fragment screenIn(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Presses a button of the alert showing (BUTTON_POSITIVE, ...) and runs what it posted. */
    public static void press(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root of a dialog shown so far in the test that holds the view, or null. */
    public static View shown(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(viewId) != null) return d.getWindow().getDecorView();
        return null;
    }

    /** A finger's tap at the view's centre, through its window (it reaches whatever lies on top there). */
    public static void touch(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog showing (alert or full-screen), or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The next activity of class c the app started, created as Android would; null when none. */
    public static <T extends Activity> T started(Class<T> c) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName()))
                return open(c, next);
        return null;
    }

    /** The whole start: LoadingScreen, "yes" to the first-run notice, the sync, the interstitial, then MainActivity. */
    public static MainActivity startApp(Bundle extras) throws Exception {
        network("wifi");
        launch(extras);
        if (alert() != null) press(AlertDialog.BUTTON_POSITIVE);
        MainActivity[] main = new MainActivity[1];
        idleUntil("MainActivity", () -> (main[0] = started(MainActivity.class)) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return main[0];
    }
}
