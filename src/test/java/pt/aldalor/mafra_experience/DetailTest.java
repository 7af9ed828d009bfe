/*
 * Opens item details through Utils.startDetailFragment and checks what they show against the local
 * database and the server state: report numbers, image slider, tags, price or duration, icons,
 * sound playback, restoring and the like toggle. The static helpers at the end serve other test
 * classes too. signIn, openDetail and push wait with idleUntil until asynchronous work has landed,
 * and call turns a listener-based request into a blocking one.
 */
package pt.aldalor.mafra_experience;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.backend.services.Listener;
import pt.aldalor.mafra_experience.lists.small_rows_list.DetailFragment;
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment;
import pt.aldalor.mafra_experience.map.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.mafra_experience.AppTestSupport.*;

/**
 * An item's detail as the app opens it, against the replacement server; also the helpers of
 * the comments, ratings and profile tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each test starts from a reset server and an empty local database, so item 2101's counts
        // are known.
        resetServer();
        emptyDatabase();
        activity = startApp(null);
    }

    /**
     * The distance put in the first test lives in a shared singleton map, so it is removed after
     * each test to keep it from reaching other tests.
     */
    @After
    public void forgetDistance() {
        Utils.INSTANCE.getDistances().remove(2101);
    }

    @Test
    public void detailShowsItemReportSliderTagsAndButtonsAndOpensImageAndMap() throws Exception {
        // A distance of 1250.0 is shown below as "1,25km >".
        Utils.INSTANCE.getDistances().put(2101, 1250.0);
        View v = openDetail(activity, 2101).requireView();
        // The report arrives asynchronously; the average "4,5", written with a decimal comma, is
        // waited for before the likes and comments counts are read.
        idleUntil("the report", () -> text(v, R.id.avg_rating_text).equals("4,5"));
        assertEquals("2", text(v, R.id.num_likes));
        assertEquals("2", text(v, R.id.comments));
        // seven images, more than MAX_DOTS_SLIDER: a counter that follows the page
        assertEquals("1/7", text(v, R.id.customPageIndicator));
        // The ViewPager is the slider's first child; tapping its first page opens the full-screen
        // image with the stored file path.
        ViewPager pager = (ViewPager) ((ViewGroup) v.findViewById(R.id.slider)).getChildAt(0);
        Intent full = next(pager.getChildAt(0)::performClick);
        assertEquals(FullScreenImage.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("ImagePath").endsWith("/files/img/item2101.png"));
        pager.setCurrentItem(2);
        assertEquals("3/7", text(v, R.id.customPageIndicator));

        assertTrue(shadowOf((WebView) v.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data.contains("Castelo medieval"));
        ViewGroup tags = v.findViewById(R.id.tag_container);
        assertEquals(2, tags.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Each tag view is matched to its database row by name, and its tint must equal the
            // row's colour string parsed by Color.parseColor.
            Tag tag = db().getTagDao().queryForEq("name", text(tags.getChildAt(i), R.id.tag_text)).get(0);
            assertEquals(Color.parseColor(tag.getColor()), tags.getChildAt(i).findViewById(R.id.tag_layout).getBackgroundTintList().getDefaultColor());
        }
        assertEquals(View.GONE, v.findViewById(R.id.average_price_container).getVisibility());
        assertEquals("1h00m", text(v, R.id.duration));
        assertEquals(View.GONE, v.findViewById(R.id.social_networks_label).getVisibility());
        // a website but no e-mail, phone or audio
        assertEquals(filter(R.color.black), ((ImageView) v.findViewById(R.id.link_icon)).getDrawable().getColorFilter());
        for (int icon : new int[]{R.id.mail_icon, R.id.call_icon, R.id.sound_icon})
            assertEquals(filter(R.color.gray), ((ImageView) v.findViewById(icon)).getDrawable().getColorFilter());

        TextView distance = v.findViewById(R.id.distance);
        assertEquals("1,25km >", distance.getText().toString());
        // Tapping the distance opens the map for this item, passing its id under "infoId".
        Maps map = push(activity, Maps.class, distance::performClick);
        assertEquals(2101, map.requireArguments().getInt("infoId"));

        // a restaurant: a price, no duration, and the social links it has
        View r = openDetail(activity, 1601).requireView();
        assertEquals("18.5€", text(r, R.id.average_price));
        assertEquals(View.GONE, r.findViewById(R.id.duration_container).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.facebook_icon).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.hadvisor_icon).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.booking_icon).getVisibility());
        assertEquals(Intent.ACTION_VIEW, next(r.findViewById(R.id.facebook_icon)::performClick).getAction());
    }

    @Test
    public void soundButtonPlaysTheClipAgainAfterItEnds() throws Exception {
        // A thread-safe list, since the create listener adds players while the test's conditions
        // read them.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports a 1000 ms duration and no preparation delay, so the clip ends after
        // one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The audio file is set in the database before the detail is built, so the screen has a
        // clip to play.
        db().getInfoDao().updateRaw("UPDATE infoitem SET audioFile = ? WHERE id = 2101", "http://localhost/castelo.mp3");
        View sound = openDetail(activity, 2101).requireView().findViewById(R.id.sound_button);
        sound.performClick();
        idleUntil("the clip", () -> players.get(0).isPlaying());
        idleUntil("the clip's end", () -> !players.get(0).isPlaying());
        // the first tap after the end closes the finished player, the next one plays again
        sound.performClick();
        sound.performClick();
        idleUntil("the clip again", () -> players.size() == 2 && players.get(1).isPlaying());
    }

    @Test
    public void restoredDetailShowsItsItemAndAMissingItemOnlyToasts() throws Exception {
        DetailFragment detail = openDetail(activity, 2101);
        // ListsTest.restored rebuilds the fragment, and the rebuilt one must show the same title
        // and toolbar label.
        View v = ListsTest.restored(activity, detail).requireView();
        assertEquals(text(detail.requireView(), R.id.title_main), text(v, R.id.title_main));
        assertEquals("O que Visitar", text(v.findViewById(R.id.toolbar), R.id.title));

        // the item is gone by the time its screen is built
        InfoItem church = db().getInfoDao().queryForId(2102);
        Utils.INSTANCE.startDetailFragment(activity, church, "O que Visitar");
        db().getInfoDao().delete(church);
        idleUntil("the toast", () -> activity.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void heartTogglesTheStoredLikeAndSignedOutAsksToSignIn() throws Exception {
        View out = openDetail(activity, 2101).requireView();
        ((View) out.findViewById(R.id.likes_icon).getParent()).performClick();
        assertLoginNeeded();

        signIn("ana@example.com", "ana12345");
        InfoItem castle = db().getInfoDao().queryForId(2101);
        // After signIn the user's likes are stored locally, so the castle starts liked by user id
        // 1.
        assertTrue(db().userLikesItem(castle, 1));
        View v = openDetail(activity, 2101).requireView();
        idleUntil("the report", () -> text(v, R.id.avg_rating_text).equals("4,5"));
        ImageView heart = v.findViewById(R.id.likes_icon);
        assertEquals(R.drawable.heart_full, shadowOf(heart.getDrawable()).getCreatedFromResId());

        ((View) heart.getParent()).performClick();
        // Unliking lowers the count from 2 to 1, shows the empty heart, and removes both the local
        // like and the server's [2101,1] pair.
        idleUntil("the unlike", () -> text(v, R.id.num_likes).equals("1"));
        assertEquals(R.drawable.heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertFalse(db().userLikesItem(castle, 1));
        assertEquals(1, db().getInfoDao().queryForId(2101).getN_likes());
        assertFalse(state().getAsJsonArray("likes").toString().contains("[2101,1]"));

        ((View) heart.getParent()).performClick();
        // Liking again restores the count of 2, the full heart, the local like and the server
        // pair.
        idleUntil("the like", () -> text(v, R.id.num_likes).equals("2"));
        assertEquals(R.drawable.heart_full, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertTrue(db().userLikesItem(castle, 1));
        assertTrue(state().getAsJsonArray("likes").toString().contains("[2101,1]"));
    }

    // ------------------------------------------------------------ helpers of the detail, comments, ratings and profile tests (with AppTestSupport's)

    static DBHelper db() {
        return App.Companion.getInstance().getDatabase();
    }

    /** Signs in through BackOffice (as UserProfile does) and waits for all the user's likes. */
    static void signIn(String email, String password) throws Exception {
        // Logs in through call; the user's id is then read from the stored preference, and -1 when
        // missing matches no server like.
        call(l -> App.Companion.getInstance().getBackOffice().loginUser(email, password, l));
        int id = App.Companion.getInstance().getPreferences().getInt("UserId", -1);
        int likes = 0;
        for (JsonElement like : state().getAsJsonArray("likes")) if (like.getAsJsonArray().get(1).getAsInt() == id) likes++;
        // Copied into an effectively final variable so the lambda can use it; the wait ends when
        // the local table holds as many of the user's likes as the server.
        int all = likes;
        idleUntil("the user's likes", () -> {
            try {
                return db().getUserLikesDao().queryForEq("userId", id).size() == all;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static DetailFragment openDetail(MainActivity a, int id) throws Exception {
        InfoItem item = db().getInfoDao().queryForId(id);
        // Each call starts a new detail under the section title "O que Visitar" and returns only
        // once its view exists.
        return push(a, InfoDetailFragment.class, () -> Utils.INSTANCE.startDetailFragment(a, item, "O que Visitar"));
    }

    static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Runs action and waits for a new fragment of type on top. */
    static <T extends Fragment> T push(MainActivity a, Class<T> type, Runnable action) throws Exception {
        Fragment before = top(a);
        action.run();
        // The top fragment must be of the type, differ from the one before the action and have its
        // view built, so reopening the same kind of screen still waits for the new instance.
        idleUntil(type.getSimpleName(), () -> type.isInstance(top(a)) && top(a) != before && top(a).getView() != null);
        return type.cast(top(a));
    }

    static void assertLoginNeeded() {
        // alert() gives the latest dialog; dismissing it frees the screen for the next step.
        AlertDialog dialog = alert();
        assertEquals(App.Companion.getInstance().getString(R.string.utils_login_needed), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static PorterDuffColorFilter filter(int color) {
        // Builds the tint the test compares against: the colour resource applied with SRC_ATOP.
        return new PorterDuffColorFilter(ContextCompat.getColor(App.Companion.getInstance(), color), PorterDuff.Mode.SRC_ATOP);
    }

    /** The activity that tap starts. */
    static Intent next(Runnable tap) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The empty loop before drains earlier intents, so the result comes from this tap, or is
        // null if it started none.
        tap.run();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Object call(Consumer<Listener<Object>> request) throws Exception {
        // Each answer from the listener is added to a thread-safe list; the call waits until one
        // arrives and returns the first.
        List<Object> answers = new CopyOnWriteArrayList<>();
        request.accept(answers::add);
        idleUntil("an answer", () -> !answers.isEmpty());
        return answers.get(0);
    }
}
