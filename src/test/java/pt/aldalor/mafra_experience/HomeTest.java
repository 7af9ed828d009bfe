/*
 * Starts the app on a database emptied before each test and checks the home screen against what
 * the database then holds. It covers the highlight slider, the mood, essential and news lists, the
 * search dialog and pull-to-refresh. start() takes the top fragment as home, and every check
 * navigates from there. A check clicks a card, waits with idleUntil for the expected fragment
 * type, presses back and waits until home is on top again. resetServer runs once per class, and
 * closeAll runs after each test.
 */
package pt.aldalor.mafra_experience;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.NewsItem;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.mafra_experience.lists.*;
import pt.aldalor.imageslider.SliderLayout;
import pt.aldalor.mafra_experience.lists.small_rows_list.CardListFragment;
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment;
import pt.aldalor.mafra_experience.lists.small_rows_list.NewsDetailFragment;
import pt.aldalor.mafra_experience.main_menu.MainMenu;

import static org.junit.Assert.*;
import static pt.aldalor.mafra_experience.AppTestSupport.*;

/** The home screen (MainMenu) with the synced data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    DBHelper db;
    MainActivity main;
    MainMenu home;

    /**
     * Runs once before all tests of the class, not before each one, so anything it resets is
     * shared by every test here.
     */
    @BeforeClass public static void server() throws Exception { resetServer(); }

    @After public void close() { closeAll(); }

    @Before
    public void start() throws Exception {
        // Runs before startApp, so the app starts on the database as emptyDatabase leaves it.
        emptyDatabase();
        db = App.Companion.getInstance().getDatabase();
        main = startApp(null);
        // Assumes the first screen is MainMenu; if it is not, the cast fails every test in the
        // class.
        home = (MainMenu) screen();
    }

    Fragment screen() { return screenIn(main); }

    /**
     * Looks inside home's view, so it only works while home's view exists, which is why each
     * navigation waits to be back on home.
     */
    RecyclerView list(int id) { return home.getView().findViewById(id); }

    /**
     * Clicking the card must put a fragment of the given class on top, and back must return to the
     * very same home instance, not a new one.
     */
    void openAndBack(View card, Class<? extends Fragment> screen) throws Exception {
        card.performClick();
        idleUntil(screen.getSimpleName(), () -> screen.isInstance(screen()));
        main.onBackPressed();
        idleUntil("home", () -> screen() == home);
    }

    @Test
    public void homeShowsHighlightsMoodsEssencialAndNewsAndOpensThem() throws Exception {
        SliderLayout slider = home.getView().findViewById(R.id.image_slider_main);
        Set<String> highlights = new HashSet<>();
        for (InfoItem i : db.getHighlights(-1L)) highlights.add(i.getTitle());
        // The slider holds at most five pages: with eight distinct highlight titles it must show
        // 5, with three it must show 3. Titles go into a set, so duplicate titles count once.
        assertEquals(Math.min(5, highlights.size()), slider.getSliderCount());
        // the texts follow the page: each page shows another highlight
        ViewPager pager = null;
        // Takes the ViewPager among the slider's direct children; if there were none, pager stays
        // null and the page loop throws.
        for (int i = 0; i < slider.getChildCount(); i++) if (slider.getChildAt(i) instanceof ViewPager) pager = (ViewPager) slider.getChildAt(i);
        // Stopped so the slider cannot turn the page between setCurrentItem and reading the title.
        slider.stopAutoCycle();
        Set<String> shown = new HashSet<>();
        for (int page = 0; page < slider.getSliderCount(); page++) {
            pager.setCurrentItem(page, false);
            shown.add(textIn(slider, R.id.title_main));
        }
        // Every page must show a different title, and each of them must be a highlight.
        assertEquals(slider.getSliderCount(), shown.size());
        assertTrue(highlights.containsAll(shown));
        String current = textIn(slider, R.id.title_main);
        // The touch opens the highlight of the current page, so the detail's title must equal the
        // one read just before.
        touch(pager);
        idleUntil("highlight detail", () -> screen() instanceof InfoDetailFragment);
        assertEquals(current, textIn(screen().getView(), R.id.title_main));
        main.onBackPressed();
        idleUntil("home", () -> screen() == home);

        assertEquals(db.getTagsHighlights(-1L).size(), list(R.id.recycler_view_mood).getAdapter().getItemCount());
        // The essential list shows exactly 5 rows, and its first row is the Essencial item with
        // the lowest orderVal.
        assertEquals(5, list(R.id.recycler_view_essencial).getAdapter().getItemCount());
        assertEquals(db.getInfoCategory("Essencial", -1L).stream().min(Comparator.comparing(InfoItem::getOrderVal)).get().getTitle(), textIn(list(R.id.recycler_view_essencial).getChildAt(0), R.id.essencial_title));
        assertEquals(db.getNews().size(), list(R.id.recycler_view_news).getAdapter().getItemCount());

        openAndBack(list(R.id.recycler_view_essencial).getChildAt(0), InfoDetailFragment.class);
        openAndBack(list(R.id.recycler_view_news).getChildAt(0), NewsDetailFragment.class);

        // a mood card lists the items carrying its tag
        View mood = list(R.id.recycler_view_mood).getChildAt(0);
        String tag = textIn(mood, R.id.tag_name);
        mood.performClick();
        idleUntil("filtered list", () -> screen() instanceof CardListFragment);
        // Counts the TagInfo links for the tag whose name the mood card shows; the filtered list
        // must hold exactly that many items.
        long tagged = db.getTagInfoDao().queryForEq("tag_id", db.getTagDao().queryForEq("name", tag).get(0).getId()).size();
        assertEquals(tagged, ((RecyclerView) screen().getView().findViewById(R.id.card_list)).getAdapter().getItemCount());
    }

    /** Binds adapter's first row (no picture) to the first card of list once that shows its picture. */
    static RecyclerView.ViewHolder rebound(RecyclerView list, int picture, RecyclerView.Adapter adapter) throws Exception {
        // The card must be a laid-out child of the list, not a freshly created holder.
        RecyclerView.ViewHolder card = list.getChildViewHolder(list.getChildAt(0));
        ImageView image = card.itemView.findViewById(picture);
        // Waits for a loaded bitmap so the card surely carried a picture before it is rebound.
        idleUntil("the picture", () -> image.getDrawable() instanceof BitmapDrawable);
        adapter.onBindViewHolder(card, 0);
        // After binding a row without a picture, the earlier bitmap must be gone from the
        // ImageView.
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
        return card;
    }

    @Test
    public void recycledCardsDropTheEarlierPictureAndShowTheirDistance() throws Exception {
        NewsItem news = db.getNews().get(1);
        // Removes the images of the second news item, so binding it through NewsAdapter yields a
        // row with no picture.
        db.getNewsImageInfoDao().delete(db.getNewsImageInfoDao().queryForEq("newsItem_id", news.getId()));
        // none is a blank InfoItem with no picture; castle is stored item 2101, used to show a
        // distance.
        InfoItem none = new InfoItem(), castle = db.getInfoDao().queryForId(2101);
        home.getView().findViewById(R.id.search_btn).performClick();
        RecyclerView results = alert().findViewById(R.id.search_list);
        ((SearchView) alert().findViewById(R.id.search_bar)).setQuery("castelo de vila", false);
        idleUntil("result row", () -> results.getChildCount() == 1);
        rebound(results, R.id.search_item_img, new SearchAdapter(new java.util.ArrayList<>(Arrays.asList(none)), null));
        rebound(list(R.id.recycler_view_news), R.id.tag_image, new NewsAdapter(Arrays.asList(news), "", false));
        rebound(list(R.id.recycler_view_mood), R.id.tag_image, new MoodAdapter(Arrays.asList(new Tag())));
        EssencialAdapter cards = new EssencialAdapter(Arrays.asList(none, castle), "", false);
        RecyclerView.ViewHolder card = rebound(list(R.id.recycler_view_essencial), R.id.tag_image, cards);
        // Row 0 is the blank item, which has no distance, so the field is hidden.
        assertEquals(View.GONE, card.itemView.findViewById(R.id.distance).getVisibility());
        // Distances are keyed by item id in metres: 1250.0 is bound as "1,25km", with a comma as
        // the decimal sign. The entry is removed right after binding, so it does not outlast this
        // check.
        Utils.INSTANCE.getDistances().put(2101, 1250.0);
        cards.onBindViewHolder((EssencialAdapter.MyViewHolder) card, 1);
        Utils.INSTANCE.getDistances().remove(2101);
        assertEquals("1,25km", textIn(card.itemView, R.id.distance));
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.distance).getVisibility());
    }

    void pull() throws Exception {
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // by reflection.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Set to refreshing first, so the wait below ends only when the app's refresh turns it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        idleUntil("refresh done", () -> !swipe.isRefreshing());
    }

    String essencialTitle() throws Exception { return db.getInfoDao().queryForId(1002).getTitle(); }

    @Test
    public void pullRefreshesEssencialAndNewsAtMostEveryFiveSecondsAndNeedsANetwork() throws Exception {
        // control touches item 1002 with the title First; the pull must then leave that title
        // stored.
        control("{\"touch\":1002,\"set\":{\"title\":\"First\"}}");
        pull();
        assertEquals("First", essencialTitle());
        assertEquals(db.getNews().size(), list(R.id.recycler_view_news).getAdapter().getItemCount());

        control("{\"touch\":1002,\"set\":{\"title\":\"Second\"}}");
        // This pull comes within five seconds of the last one, so nothing is fetched and the title
        // stays First.
        pull();
        assertEquals("First", essencialTitle());
        // Back-dates the last refresh by 5001 ms, just past the five-second window, so the next
        // pull fetches Second.
        home.setMRefresh(System.currentTimeMillis() - 5001);
        pull();
        assertEquals("Second", essencialTitle());

        // Clearing the time leaves only the missing network to block the pull.
        home.setMRefresh(0);
        network("off");
        pull();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // A pull that fails for want of network leaves the refresh time at 0, so it does not start
        // a new five-second window.
        assertEquals(0, home.getMRefresh());
    }

    @Test
    public void searchFiltersTitlesAsTypedAndOpensTheResult() throws Exception {
        home.getView().findViewById(R.id.search_btn).performClick();
        AlertDialog search = alert();
        SearchView bar = search.findViewById(R.id.search_bar);
        RecyclerView results = search.findViewById(R.id.search_list);
        int expected = 0;
        // Counts titles containing cast in lower case; the uppercase query CAST must match the
        // same count, so the filter ignores case.
        for (InfoItem i : db.getInfoDao().queryForAll()) if (i.getTitle().toLowerCase().contains("cast")) expected++;
        assertTrue(expected > 1);
        bar.setQuery("CAST", false);
        assertEquals(expected, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_separator).getVisibility());
        // An empty query lists nothing rather than every item.
        bar.setQuery("", false);
        assertEquals(0, results.getAdapter().getItemCount());
        bar.setQuery("castelo de vila", false);
        assertEquals(1, results.getAdapter().getItemCount());
        idleUntil("result row", () -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        idleUntil("detail", () -> screen() instanceof InfoDetailFragment);
        // Opening a result closes the search dialog.
        assertFalse(search.isShowing());
        assertEquals("Castelo de Vila Serrana", textIn(screen().getView(), R.id.title_main));
    }
}
