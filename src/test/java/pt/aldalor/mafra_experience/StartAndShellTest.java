/*
 * Exercises the app's launch screen and main activity under Robolectric, against a server whose
 * failures and update priority each test sets through control(), and whose recorded requests,
 * likes and publicity reports state() returns. Before each test, the server settings and the
 * database are reset and the network is set to Wi-Fi; the server itself is reset once per class. A
 * test launches LoadingScreen, answers its dialogs with press(), and steps the main looper until a
 * condition holds. It then checks the database, the preferences and which activity or screen
 * followed.
 */
package pt.aldalor.mafra_experience;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment;
import pt.aldalor.mafra_experience.main_menu.MainMenu;
import pt.aldalor.mafra_experience.main_menu.More;
import pt.aldalor.mafra_experience.main_menu.Roteiro;
import pt.aldalor.mafra_experience.user_profile.UserProfile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.mafra_experience.AppTestSupport.*;

/** The start and sync (LoadingScreen) and the main shell (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartAndShellTest {
    /**
     * Both are read after emptyDatabase() in empty(), so every test and helper uses the app's
     * database and preferences as they are after the reset.
     */
    DBHelper db;
    SharedPreferences prefs;

    @BeforeClass public static void server() throws Exception { resetServer(); }

    @After public void close() { closeAll(); }

    @Before
    public void empty() throws Exception {
        // Sets no failing requests and update priority 0 for every test; tests that need failures
        // or an update prompt call control() again after this.
        control("{\"fail\":0,\"priority\":0}");
        emptyDatabase();
        db = App.Companion.getInstance().getDatabase();
        prefs = App.Companion.getInstance().getPreferences();
        // Wi-Fi by default, so a first run shows the download notice rather than the Wi-Fi
        // warning.
        network("wifi");
    }

    /** A later run: same version, FIRST_TIME cleared. */
    void notFirstRun() {
        // Storing the current VERSION_CODE with FIRST_TIME false makes the next launch a later run
        // of the same version. The tests expect no download notice then, and a failed sync goes on
        // to MainActivity without asking to retry.
        prefs.edit().putBoolean("FIRST_TIME", false).putInt("VERSION_CODE", BuildConfig.VERSION_CODE).commit();
    }

    /**
     * True only while an alert is showing and its message equals the given string resource.
     */
    static boolean asks(int message) {
        return alert() != null && message(alert()).equals(RuntimeEnvironment.getApplication().getString(message));
    }

    /**
     * Tells the interstitial apart from the start dialogs: only a dialog holding the
     * fullScreenBanner view counts.
     */
    static boolean interstitial() { return dialog() != null && dialog().findViewById(R.id.fullScreenBanner) != null; }

    Publicity pub(int id) throws Exception { return db.getPublicityDao().queryForId(id); }

    /** Runs the main looper one task at a time until the condition holds; the sync's answers counted by then. */
    static int answersWhen(LoadingScreen loading, java.util.function.BooleanSupplier condition) throws Exception {
        // Stepping one task at a time lets the condition be checked after each task, so the count
        // is read as soon as the condition holds and before later tasks add to it.
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper has nothing to run, a short sleep gives the sync's background work
            // time to post its answers to the main thread.
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        return loading.getReceivedResponses().get();
    }

    @Test
    public void firstRunDownloadsAllCountsImagesShowsInterstitialThenMain() throws Exception {
        // The extra is handed on to MainActivity, which opens item 2101 once the interstitial
        // closes.
        Bundle extras = new Bundle();
        extras.putInt("Notification_InfoId", 2101);
        LoadingScreen loading = launch(extras);
        assertEquals(loading.getString(R.string.content_will_be_downloaded), message(alert()));
        // The positive answer to the download notice downloads everything, images included.
        press(AlertDialog.BUTTON_POSITIVE);
        // the images are fetched once every request has answered: 5 fixed, one report per theme
        assertEquals(BuildConfig.THEMES_ARRAY_NOT_PARSED.length + 5, answersWhen(loading, () -> shown(R.id.percentage_label) != null));

        idleUntil("interstitial", () -> interstitial());
        long images = db.getImageDao().countOf();
        assertTrue(images > 0);
        // With, say, 37 images stored, the label reads "37/37": every counted image was
        // downloaded.
        assertEquals(images + "/" + images, textIn(shown(R.id.percentage_label), R.id.percentage_label));
        assertEquals("100%", textIn(loading.getWindow().getDecorView(), R.id.downloading_progress));
        for (String theme : BuildConfig.THEMES_ARRAY_NOT_PARSED)
            assertFalse(theme, db.getInfoDao().queryForEq("categoryName", theme).isEmpty());
        // Counts from the server's seed: 5 tags, 4 news, 3 Image360 rows and 2 dynamic menus.
        assertEquals(5, db.getTagDao().countOf());
        assertEquals(4, db.getNews().size());
        assertEquals(3, db.getImage360Dao().countOf());
        assertEquals(2, App.Companion.getInstance().getBackOffice().getDynamicMenus().size());
        // Showing the interstitial prints publicity 2 once and stores its order, 1, in INTER_ORDER
        // as the order shown last.
        assertEquals(1, pub(2).getNumberOfPrints());
        assertEquals(1, prefs.getInt("INTER_ORDER", 0));

        // auto-close after 5 s; MainActivity gets the extras and opens the item
        MainActivity[] main = new MainActivity[1];
        idleUntil("MainActivity", () -> (main[0] = started(MainActivity.class)) != null);
        int likes = 0;
        // Each entry of the server's likes is an array whose first element is an info id; counting
        // those for 2101 gives the total the sync should have stored.
        for (com.google.gson.JsonElement l : state().getAsJsonArray("likes")) likes += l.getAsJsonArray().get(0).getAsInt() == 2101 ? 1 : 0;
        assertEquals("report stored", likes, db.getInfoDao().queryForId(2101).getN_likes());
        assertTrue(loading.isFinishing());
        idleUntil("detail", () -> screenIn(main[0]) instanceof InfoDetailFragment);
        assertEquals(title(2101), textIn(screenIn(main[0]).getView(), R.id.title_main));
    }

    @Test
    public void noTakesTheMinimumSetAndSkipsTheImageDownload() throws Exception {
        LoadingScreen loading = launch(null);
        // The negative answer takes only the minimum set.
        press(AlertDialog.BUTTON_NEGATIVE);
        // tags, highlights, news, 10 themes' reports and the 360 images, then the interstitial
        assertEquals(14, answersWhen(loading, () -> interstitial()));
        idleUntil("MainActivity", () -> started(MainActivity.class) != null);
        assertNull(shown(R.id.percentage_label));
        // Essencial is part of the minimum set; these four themes are not.
        assertFalse(db.getInfoDao().queryForEq("categoryName", "Essencial").isEmpty());
        for (String theme : new String[]{"Artigos", "Galeria", "Contactos", "Passatempos"})
            assertTrue(theme, db.getInfoDao().queryForEq("categoryName", theme).isEmpty());
        assertNull(prefs.getString("DynamicMenus", null));
    }

    @Test
    public void startDialogIsWifiWarningDownloadNoticeOrNone() throws Exception {
        // first run, then a language change, on mobile data; a language change on Wi-Fi
        network("mobile");
        // First run on mobile data: the Wi-Fi warning replaces the download notice.
        launch(null);
        assertTrue(asks(R.string.wifi_is_recommended));
        // A later run that is changing language asks the same on mobile data, and shows the
        // download notice on Wi-Fi.
        notFirstRun();
        prefs.edit().putBoolean("ChangingLanguage", true).commit();
        launch(null);
        assertTrue(asks(R.string.wifi_is_recommended));
        network("wifi");
        launch(null);
        assertTrue(asks(R.string.content_will_be_downloaded));
        // Dismissed so it is not still showing when the quiet launch below is checked for having
        // no dialog.
        alert().dismiss();

        // neither: no dialog, the sync starts at once
        network("mobile");
        prefs.edit().remove("ChangingLanguage").commit();
        LoadingScreen quiet = launch(null);
        assertNull(alert());
        // The progress bar is visible at once because the sync starts without waiting for an
        // answer.
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.downloading_progress).getVisibility());
        idleUntil("MainActivity", () -> started(MainActivity.class) != null);
    }

    @Test
    public void failureOnFirstRunAsksToRetryAndRetryCompletesButALaterRunGoesOn() throws Exception {
        control("{\"fail\":4,\"status\":500}");
        launch(null);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil("error dialog", () -> asks(R.string.failed_to_download));
        // the user answers once the first round's requests are all in (each _state call counts one)
        for (int before = -2, now = 0; now != before + 1; now = state().get("requests").getAsInt()) {
            before = now;
            // For one second, the looper clock advances 100 ms at a time between 10 ms sleeps, so
            // both delayed tasks and background answers get to run.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil("MainActivity", () -> started(MainActivity.class) != null);

        notFirstRun();
        control("{\"fail\":4,\"status\":500}");
        launch(null);
        // The assertion runs at every step of the wait, so the retry dialog must never show on a
        // later run, even briefly.
        idleUntil("MainActivity", () -> {
            assertFalse(asks(R.string.failed_to_download));
            return started(MainActivity.class) != null;
        });
    }

    @Test
    public void updatePriorityNormalContinuesForcedUpdatesOrExits() throws Exception {
        // Priority 1 gives the normal update dialog after the download notice is answered.
        control("{\"priority\":1}");
        launch(null);
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil("update dialog", () -> asks(R.string.updates_normal));
        press(AlertDialog.BUTTON_NEGATIVE);
        idleUntil("MainActivity", () -> {
            // Fails if the declined normal update is asked again at any step before MainActivity
            // starts.
            assertFalse("asked again", asks(R.string.updates_normal));
            return started(MainActivity.class) != null;
        });

        // Priority 2 forces the update; on a later run, its dialog is the first one shown.
        control("{\"priority\":2}");
        notFirstRun();
        LoadingScreen exit = launch(null);
        idleUntil("forced dialog", () -> asks(R.string.updates_forced));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(exit.isFinishing());

        LoadingScreen update = launch(null);
        idleUntil("forced dialog", () -> asks(R.string.updates_forced));
        // Accepting opens the store page with ACTION_VIEW and finishes, so MainActivity is never
        // started.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/apps/vila-serrana", store.getDataString());
        assertTrue(update.isFinishing());
        assertNull(started(MainActivity.class));
    }

    @Test
    public void interstitialsTakeTurnsAndTheOrderWraps() throws Exception {
        notFirstRun();
        JsonObject before = state().getAsJsonObject("publicity");
        // Earlier tests in the class may already have reported prints, so the server's total is
        // read first, or 0 when it has none.
        int posted2 = before.has("2") ? before.getAsJsonObject("2").get("prints").getAsInt() : 0;
        db.getPublicityDao().create(new Gson().fromJson("{id:60,type:2,active:true,order:2,autoClose:false,url:'https://b.example'}", Publicity.class));
        // INTER_ORDER holds the order shown last. From 2, the next order, 3, does not exist, so
        // the turn wraps to order 1, publicity 2.
        prefs.edit().putInt("INTER_ORDER", 2).commit();
        launch(null);
        idleUntil("interstitial", () -> interstitial());
        assertEquals(1, pub(2).getNumberOfPrints());
        assertEquals(0, pub(60).getNumberOfPrints());
        assertEquals(1, prefs.getInt("INTER_ORDER", 0));
        dialog().dismiss();

        // From INTER_ORDER 1, the next turn is order 2, publicity 60.
        LoadingScreen second = launch(null);
        idleUntil("interstitial", () -> interstitial());
        assertEquals(1, pub(60).getNumberOfPrints());
        assertEquals(2, prefs.getInt("INTER_ORDER", 0));
        // a click is counted and opens the link; close goes on
        Dialog banner = dialog();
        banner.findViewById(R.id.fullScreenBanner).performClick();
        assertEquals(1, pub(60).getNumberOfClicks());
        assertEquals("https://b.example", shadowOf(second).getNextStartedActivity().getDataString());
        banner.findViewById(R.id.closeFullScreenBanner).performClick();
        idleUntil("MainActivity", () -> started(MainActivity.class) != null);
        // the first run's print was reported by the second run's sync
        assertEquals(posted2 + 1, state().getAsJsonObject("publicity").getAsJsonObject("2").get("prints").getAsInt());
    }

    String title(int id) throws Exception { return db.getInfoDao().queryForId(id).getTitle(); }

    @Test
    public void tabsSwitchPushedScreensShowBannersBackPopsThenDoubleBackExits() throws Exception {
        MainActivity main = startApp(null);
        // tabs[i] must show roots[i]; home comes last, so the Essencial list is on screen for the
        // tap below.
        int[] tabs = {R.id.action_calendar, R.id.action_roteiro, R.id.action_more, R.id.action_home};
        Class<?>[] roots = {CalendarMainRss.class, Roteiro.class, More.class, MainMenu.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idleUntil("tab", () -> true);
            assertEquals(roots[i], screenIn(main).getClass());
        }

        ((ViewGroup) main.findViewById(R.id.recycler_view_essencial)).getChildAt(0).performClick();
        idleUntil("detail", () -> screenIn(main) instanceof InfoDetailFragment);
        // A detail screen shows the banner and hides the bottom navigation.
        idleUntil("banner", () -> main.findViewById(R.id.mainActivityBannerLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());

        main.onBackPressed();
        idleUntil("home", () -> screenIn(main) instanceof MainMenu);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.mainActivityBannerLayout).getVisibility());
        // On the home screen, the first back press only shows the toast; the second one finishes.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Pushes a detail: banners start with a tick at once. */
    void tick(MainActivity main, int idLista, int weightControl, java.util.function.BooleanSupplier ticked) throws Exception {
        // Sets the index of the next banner and the ticks the current one has had before the
        // detail push starts ticking.
        prefs.edit().putInt("ID_LISTA", idLista).putInt("WEIGHT_CONTROL", weightControl).commit();
        Utils.INSTANCE.startDetailFragment(main, db.getInfoDao().queryForId(1001), "Essencial");
        idleUntil("banner tick", ticked);
    }

    @Test
    public void bannersRotateByWeightAndCountClicks() throws Exception {
        MainActivity main = startApp(null);
        // the seed's banner 1 has weight 2; banner 61 of weight 1 follows it
        db.getPublicityDao().create(new Gson().fromJson("{id:61,type:1,active:true,order:2,weight:1,url:'https://c.example'}", Publicity.class));
        // The checks below use the difference, so prints made before this point do not matter.
        int prints1 = pub(1).getNumberOfPrints();
        // Index 0 is banner 1 with WEIGHT_CONTROL at 1, so this tick is its second of two. It
        // prints, WEIGHT_CONTROL goes back to 0 and ID_LISTA moves to 1.
        tick(main, 0, 1, () -> prefs.getInt("ID_LISTA", 0) == 1);
        assertEquals(prints1 + 1, pub(1).getNumberOfPrints());
        assertEquals(0, prefs.getInt("WEIGHT_CONTROL", -1));
        main.findViewById(R.id.mainActivityBanner).performClick();
        assertEquals(1, pub(1).getNumberOfClicks());
        assertEquals("https://festas.cm-vilaserrana.example", shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();

        // the last banner wraps to the first
        tick(main, 1, 0, () -> prefs.getInt("ID_LISTA", 1) == 0);
        // Index 1 is banner 61, the last, so after its one tick ID_LISTA wraps to 0. The wait's
        // default of 1 keeps an unset key from passing.
        assertEquals(1, pub(61).getNumberOfPrints());
        main.onBackPressed();

        // an index past the end starts over; weight 2 keeps the first banner for a second tick
        tick(main, 7, 0, () -> prefs.getInt("WEIGHT_CONTROL", 0) == 1);
        // Index 7 is past the end, so banner 1 shows again. As this is its first of two ticks,
        // WEIGHT_CONTROL becomes 1 and ID_LISTA stays 0.
        assertEquals(0, prefs.getInt("ID_LISTA", -1));
        assertEquals(prints1 + 2, pub(1).getNumberOfPrints());

        // a screen without banners stops them: no print while it shows (a tick is every 5 s)
        main.startUserProfileFrag();
        idleUntil("profile", () -> screenIn(main) instanceof UserProfile);
        // Longer than one 5 s tick, so a banner timer still running would have printed once more.
        long later = System.currentTimeMillis() + 5500;
        idleUntil("5.5 s", () -> System.currentTimeMillis() > later);
        assertEquals(prints1 + 2, pub(1).getNumberOfPrints());
    }

    @Test
    public void launchIntentsOpenTheStoredItem() throws Exception {
        startApp(null);
        for (String key : new String[]{"Notification_InfoId", "AR_InfoId"}) {
            MainActivity main = open(MainActivity.class, new Intent().putExtra(key, 1601));
            idleUntil(key, () -> screenIn(main) instanceof InfoDetailFragment);
            assertEquals(title(1601), textIn(screenIn(main).getView(), R.id.title_main));
        }
        // An id with no stored item leaves MainActivity on its home screen.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("AR_InfoId", 999999));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screenIn(main) instanceof MainMenu);
    }
}
