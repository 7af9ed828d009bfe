/*
 * Reaches the app's lists from the More tab rows and from the home screen's cards, and checks what
 * they show against queries on the database. The static helpers are the core: push runs an action
 * and waits until a new fragment of the given type is on top with its view. tab and more are built
 * on push, and restored rebuilds a fragment from its saved state and arguments, as Android does.
 * row binds a fresh view holder for one adapter position, so titles reads every position, not only
 * the rows laid out on screen. Several tests change data through control or the DAOs before
 * opening a screen, then compare the lists with it.
 */
package pt.aldalor.mafra_experience;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.NewsItem;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.backend.database.tables.options.TagInfo;
import pt.aldalor.mafra_experience.lists.Adapter360;
import pt.aldalor.mafra_experience.lists.DetailedList;
import pt.aldalor.mafra_experience.lists.small_rows_list.*;
import pt.aldalor.mafra_experience.main_menu.More;
import pt.aldalor.mafra_experience.photos.gallery.ImageGrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.mafra_experience.AppTestSupport.*;

/** The lists More and the home screen open, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends StartedAppTest {
    // ---- shared by AgendaRoutesTest and MoreTest (with AppTestSupport)

    /** Runs action, then waits for a new fragment of type on top with its view. */
    static <T extends Fragment> T push(MainActivity a, Class<T> type, Runnable action) throws Exception {
        // Keeping the old top fragment means a push to a fragment of the same type is not taken as
        // done before the new one arrives.
        Fragment before = screenIn(a);
        action.run();
        // The wait needs all three: the right type, a different instance and a created view.
        idleUntil(type.getSimpleName(), () -> type.isInstance(screenIn(a)) && screenIn(a) != before && screenIn(a).getView() != null);
        return type.cast(screenIn(a));
    }

    /** A bottom navigation tab. */
    static <T extends Fragment> T tab(MainActivity a, int item, Class<T> type) throws Exception {
        return push(a, type, () -> a.findViewById(item).performClick());
    }

    /** A row of the More tab, by its text. */
    static <T extends Fragment> T more(MainActivity a, String row, Class<T> type) throws Exception {
        // Switches to the More tab only when More is not already on top.
        if (!(screenIn(a) instanceof More)) tab(a, R.id.action_more, More.class);
        ViewGroup list = screenIn(a).requireView().findViewById(R.id.more_list);
        // Each child of more_list is cast to TextView and matched on its exact text; when no row
        // matches, the test fails with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(row)) {
                View v = list.getChildAt(i);
                return push(a, type, v::performClick);
            }
        throw new AssertionError("no More row " + row);
    }

    /** The row of position bound as the list binds it. */
    static View row(RecyclerView list, int position) {
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates the holder for the position's own view type, so adapters with several row
        // layouts give the right one; the holder is not attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    static List<String> titles(RecyclerView list, int titleId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out.add(((TextView) row(list, i).findViewById(titleId)).getText().toString());
        return out;
    }

    static List<String> titles(RecyclerView list) {
        return titles(list, R.id.essencial_title);
    }

    /**
     * Unlike HomeTest.pull, this does not wait, so callers wait for isRefreshing to turn false
     * themselves.
     */
    static void refresh(SwipeRefreshLayout swipe) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** A new instance of f from f's saved state and its read arguments, as Android recreates it, pushed. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T restored(MainActivity a, T f) throws Exception {
        // The fragment class must have a no-argument constructor that reflection can call.
        T again = (T) f.getClass().getDeclaredConstructor().newInstance();
        again.setArguments(f.getArguments());
        // Must be given before the fragment is added; performTransaction then pushes it like any
        // new screen.
        again.setInitialSavedState(a.getSupportFragmentManager().saveFragmentInstanceState(f));
        return push(a, (Class<T>) f.getClass(), () -> a.performTransaction(again));
    }

    // ----

    InfoItem item(int id) throws Exception {
        return db.getInfoDao().queryForId(id);
    }

    /**
     * Writes the distance into the stored item, which the category's nearby section then reads.
     */
    void distance(int id, double metres) throws Exception {
        InfoItem i = item(id);
        i.setDistance(metres);
        db.getInfoDao().update(i);
    }

    /** Runs a back-office request and waits for its answer. */
    static void answered(java.util.function.Consumer<pt.aldalor.backend.services.Listener<Object>> request) throws Exception {
        // A thread-safe list, so the answer can be added from whatever thread calls the listener
        // while idleUntil keeps reading it.
        List<Object> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Any answer, turned into a string, ends the wait, so this only waits and does not check
        // that the request succeeded.
        request.accept(r -> answers.add(String.valueOf(r)));
        idleUntil("answer", () -> !answers.isEmpty());
    }

    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    @Test
    public void categorySectionsSeeMoreFiltersAndTagFiltersOrCombinedToggling() throws Exception {
        String castle = item(2101).getTitle(), church = item(2102).getTitle(), falls = item(2103).getTitle();
        // likes: the church 1, the castle none; ratings: the falls 5, the castle 4.5
        pt.aldalor.backend.services.BackOffice office = App.Companion.getInstance().getBackOffice();
        // Users 1 and 2 each post a dislike for the castle.
        for (int user = 1; user <= 2; user++) {
            int u = user;
            answered(l -> office.postItemDislike(l, 2101, u));
        }
        answered(l -> office.postItemLike(l, 2102, 1));
        answered(l -> office.postItemRatingInfo(l, 1, 2103, 5));
        answered(l -> office.getReports(l, "O_que_Visitar"));
        // With castle 100 m, falls 300 m and church 2000 m, the nearby section must list castle,
        // falls, church.
        distance(2101, 100);
        distance(2102, 2000);
        distance(2103, 300);
        CategoryListFragment category = more(main, "O que Visitar", CategoryListFragment.class);
        View v = category.requireView();
        assertEquals(Arrays.asList(church, castle, falls), titles(v.findViewById(R.id.highlights_list)));
        assertEquals(Arrays.asList(castle, falls, church), titles(v.findViewById(R.id.nearby_list)));
        assertEquals(Arrays.asList(falls, castle, church), titles(v.findViewById(R.id.most_voted_list)));

        // each link opens the list with its own filter; "see all" the whole category nearest first
        int[] links = {R.id.seeMore_hightlight_label, R.id.seeMore_nearby_label, R.id.seeMore_voted_label, R.id.see_more};
        // In order, these are the first items after each link: highlights gives the church, nearby
        // the castle, most voted the falls, and see all the castle as the nearest.
        String[] firsts = {church, castle, falls, castle};
        SeeAllFragment all = null;
        for (int i = 0; i < links.length; i++) {
            // From the second link on, back returns to the category before the next link is
            // clicked.
            if (all != null) main.onBackPressed();
            idleUntil("category", () -> screenIn(main) == category);
            all = push(main, SeeAllFragment.class, v.findViewById(links[i])::performClick);
            assertEquals(firsts[i], titles(all.requireView().findViewById(R.id.item_list)).get(0));
        }

        // tags: an item with any chosen tag stays; a second tap takes the tag off
        RecyclerView tags = all.requireView().findViewById(R.id.tag_list), items = all.requireView().findViewById(R.id.item_list);
        List<Tag> tagRows = db.getTagDao().queryForAll();
        // Tracing the taps: Património keeps castle and church; adding Natureza keeps all three.
        // Património again leaves only Natureza, which keeps the falls. Natureza again leaves no
        // tag chosen and shows all three. Gastronomia matches none of them.
        String[] taps = {"Património", "Natureza", "Património", "Natureza", "Gastronomia"};
        List<Set<String>> expected = Arrays.asList(set(castle, church), set(castle, church, falls), set(falls), set(castle, church, falls), set());
        List<View> cards = new ArrayList<>();
        // Binds one card per stored tag, in queryForAll order, so a tag's index in tagRows is its
        // card's index.
        for (int t = 0; t < tagRows.size(); t++) cards.add(row(tags, t));
        for (int i = 0; i < taps.length; i++) {
            int at = 0;
            while (!tagRows.get(at).getName().equals(taps[i])) at++;
            cards.get(at).performClick();
            assertEquals(taps[i], expected.get(i), new HashSet<>(titles(items)));
        }
        // With nothing left to show, the empty view replaces the item list.
        assertEquals(View.VISIBLE, all.requireView().findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, items.getVisibility());
    }

    @Test
    public void syncSucceedsRestoredSeeAllKeepsItsListAndRecycledTagCardsFollowTheirTag() throws Exception {
        // Retitles item 2103 on the back end, so the sync started by opening the category has a
        // change to store.
        control("{\"touch\":2103,\"set\":{\"title\":\"Cascata\"}}");
        // Clears older logs so only this sync's BackOffice messages are checked.
        ShadowLog.clear();
        CategoryListFragment category = more(main, "O que Visitar", CategoryListFragment.class);
        // Waits until the new title is stored; the DAO's checked exception is rethrown unchecked
        // because the lambda cannot throw it.
        idleUntil("the sync", () -> {
            try { return item(2103).getTitle().equals("Cascata"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("BackOffice")) assertFalse(l.msg, l.msg.contains("not stored"));

        SeeAllFragment all = push(main, SeeAllFragment.class, category.requireView().findViewById(R.id.seeMore_voted_label)::performClick);
        List<String> voted = titles(all.requireView().findViewById(R.id.item_list));
        // The most-voted list rebuilt from saved state must keep the same titles in the same
        // order.
        all = restored(main, all);
        assertEquals(voted, titles(all.requireView().findViewById(R.id.item_list)));

        // a card bound to a chosen tag, then recycled for another
        RecyclerView tags = all.requireView().findViewById(R.id.tag_list);
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = tags.getAdapter();
        // A single holder is first bound to tag 0 and tapped to choose it, then bound to tag 1,
        // which is not chosen, so it must not show the selected mark.
        RecyclerView.ViewHolder card = adapter.createViewHolder(tags, 0);
        adapter.onBindViewHolder(card, 0);
        card.itemView.performClick();
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.selected_tag).getVisibility());
        // The tap now chooses tag 1, so the filters hold the ids of tags 0 and 1 in the order they
        // were chosen.
        card.itemView.performClick();
        List<Tag> t = db.getTagDao().queryForAll();
        assertEquals(Arrays.asList(t.get(0).getId(), t.get(1).getId()), all.getTagFilters());
    }

    @Test
    public void emptyCategoryHidesItsSections() throws Exception {
        // Deletes every Freguesias item, so the category opens with no items.
        for (InfoItem i : db.getInfoDao().queryForEq("categoryName", "Freguesias")) db.getInfoDao().delete(i);
        View v = more(main, "Freguesias", CategoryListFragment.class).requireView();
        for (int id : new int[]{R.id.highlights_label, R.id.highlights_list, R.id.seeMore_hightlight_label, R.id.nearby_label,
                R.id.nearby_list, R.id.most_voted_label, R.id.most_voted_list, R.id.seeMore_voted_label})
            assertEquals(View.GONE, v.findViewById(id).getVisibility());
    }

    @Test
    public void moodCardListsTheTagsItemsAnd360ImagesListOrEmpty() throws Exception {
        // At the start the home screen is on top, so its mood list is read there.
        RecyclerView moods = screenIn(main).requireView().findViewById(R.id.recycler_view_mood);
        View mood = row(moods, 0);
        String tag = textIn(mood, R.id.tag_name);
        Set<String> tagged = new HashSet<>();
        for (TagInfo ti : db.getTagInfoDao().queryForEq("tag_id", db.getTagDao().queryForEq("name", tag).get(0).getId()))
            tagged.add(item(ti.getInfoItem().getId()).getTitle());
        CardListFragment list = push(main, CardListFragment.class, mood::performClick);
        assertEquals(tagged, new HashSet<>(titles(list.requireView().findViewById(R.id.card_list))));
        assertEquals(View.GONE, list.requireView().findViewById(R.id.empty).getVisibility());
        main.onBackPressed();

        View v = more(main, "Imagens 360", CardListFragment.class).requireView();
        RecyclerView images = v.findViewById(R.id.card_list);
        assertTrue(images.getAdapter() instanceof Adapter360);
        Set<String> stored = new HashSet<>();
        for (pt.aldalor.backend.database.tables.Image360Item i : db.getImage360Dao().queryForAll()) stored.add(i.getTitle());
        assertFalse(stored.isEmpty());
        assertEquals(stored, new HashSet<>(titles(images, R.id.image360_title)));
        assertEquals(View.GONE, v.findViewById(R.id.empty).getVisibility());
        main.onBackPressed();
        // With every 360 image deleted, the reopened list must show its empty view.
        db.getImage360Dao().deleteBuilder().delete();
        v = more(main, "Imagens 360", CardListFragment.class).requireView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void restoredListKeepsItsItemsAndRefreshShowsTheReloadedCategory() throws Exception {
        RecyclerView moods = screenIn(main).requireView().findViewById(R.id.recycler_view_mood);
        CardListFragment list = push(main, CardListFragment.class, row(moods, 0)::performClick);
        List<String> shown = titles(list.requireView().findViewById(R.id.card_list));
        // A restored copy of the mood list must list the same titles in the same order.
        assertEquals(shown, titles(restored(main, list).requireView().findViewById(R.id.card_list)));

        List<InfoItem> sights = db.getInfoDao().queryForEq("categoryName", "O_que_Visitar");
        // Opens the category list from a list passed in. The refresh that follows must reload the
        // category from the back end, because the retitle on the next line is not in the list
        // passed in.
        CardListFragment category = push(main, CardListFragment.class, () -> Utils.INSTANCE.startFilteredListFragment(main, sights, "O_que_Visitar"));
        control("{\"touch\":2101,\"set\":{\"title\":\"Castelo ao luar\"}}");
        SwipeRefreshLayout swipe = category.requireView().findViewById(R.id.card_list_refresh);
        refresh(swipe);
        idleUntil("refresh", () -> !swipe.isRefreshing());
        assertTrue(titles(category.requireView().findViewById(R.id.card_list)).contains("Castelo ao luar"));
    }

    @Test
    public void newsListFromMoreOpensNewsDetailWithSliderAndHtml() throws Exception {
        RecyclerView list = more(main, "Notícias", ViewPagerWithList.class).requireView().findViewById(R.id.list_items);
        // The news list from More holds every stored news item.
        assertEquals(db.getNewsDao().countOf(), list.getAdapter().getItemCount());
        String title = titles(list).get(0);
        NewsItem news = db.getNewsDao().queryForEq("title", title).get(0);
        View v = push(main, NewsDetailFragment.class, row(list, 0)::performClick).requireView();
        assertEquals(title, textIn(v, R.id.title_main));
        assertEquals(db.lookupImagesFor(news).size(), ((pt.aldalor.imageslider.SliderLayout) v.findViewById(R.id.slider)).getSliderCount());
        // The WebView's loaded data must contain the item's HTML body.
        assertTrue(shadowOf((WebView) v.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data.contains(news.getHtmlEditor()));
    }

    @Test
    public void restoredNewsKeepsItsItemLeavesNoScrollListenerAndAMissingOneOnlyToasts() throws Exception {
        View window = main.getWindow().getDecorView();
        // Counts the window's scroll listeners before any news detail is opened.
        int listeners = scrollListeners(window);
        NewsItem news = db.getNewsDao().queryForAll().get(0);
        NewsDetailFragment detail = push(main, NewsDetailFragment.class, () -> Utils.INSTANCE.startNewsFragment(main, news));
        assertEquals(news.getTitle(), textIn(restored(main, detail).requireView(), R.id.title_main));
        main.onBackPressed();
        // Two backs, because both the original detail and its restored copy are on the stack.
        main.onBackPressed();
        idleUntil("home", () -> !(screenIn(main) instanceof NewsDetailFragment));
        // An equal count means each detail removed the scroll listener it had added.
        assertEquals(listeners, scrollListeners(window));

        // Once its row is deleted, opening the news item only shows the error toast.
        db.getNewsDao().delete(news);
        Utils.INSTANCE.startNewsFragment(main, news);
        idleUntil("the toast", () -> main.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    static int scrollListeners(View v) throws Exception {
        // ViewTreeObserver keeps its scroll listeners in a private field, read here by reflection.
        Field f = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        f.setAccessible(true);
        Object l = f.get(v.getViewTreeObserver());
        // A null field means no scroll listener was ever added.
        if (l == null) return 0;
        // The list's type is not public, so size is called by reflection.
        Method size = l.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(l);
    }

    @Test
    public void galleryImageOpensFullScreenWithDescriptionAndRefreshReloads() throws Exception {
        ImageGrid grid = more(main, "Galeria", ImageGrid.class);
        GridView images = grid.requireView().findViewById(R.id.gridview);
        // The gallery items filtered on categoryName Galeria and ordered by orderValue; the grid
        // must hold as many images.
        List<InfoItem> gallery = db.getInfoItemsFiltered("categoryName", "Galeria", -1, "orderValue", true);
        assertEquals(gallery.size(), images.getAdapter().getCount());
        assertEquals(gallery.get(0).getTitle(), fullScreenDescription(images));

        control("{\"touch\":" + gallery.get(0).getId() + ",\"set\":{\"title\":\"Castelo ao luar\"}}");
        SwipeRefreshLayout swipe = grid.requireView().findViewById(R.id.swipe_container);
        refresh(swipe);
        idleUntil("refresh", () -> !swipe.isRefreshing());
        assertEquals("Castelo ao luar", fullScreenDescription(images));

        // the same fragment's view built again lists each image once
        main.getSupportFragmentManager().beginTransaction().detach(grid).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(grid).commitNow();
        assertEquals(gallery.size(), ((GridView) grid.requireView().findViewById(R.id.gridview)).getAdapter().getCount());
    }

    String fullScreenDescription(GridView images) {
        // Clicks the first image and reads the description shown by the full-screen activity it
        // starts.
        shadowOf(images).performItemClick(0);
        FullScreenImage full = started(FullScreenImage.class);
        TextView d = full.findViewById(R.id.image_description);
        assertEquals(View.VISIBLE, d.getVisibility());
        return d.getText().toString();
    }

    @Test
    public void contactsAndContestsListSliderHtmlAndTitlePerItem() throws Exception {
        for (String theme : new String[]{"Contactos", "Passatempos"}) {
            ListView list = more(main, theme, DetailedList.class).getListView();
            List<InfoItem> items = db.getInfoItemsFiltered("categoryName", theme, -1, "orderValue", true);
            ListAdapter adapter = list.getAdapter();
            assertEquals(items.size(), adapter.getCount());
            for (int i = 0; i < items.size(); i++) {
                // A null convertView each time, so every row is built fresh.
                View row = adapter.getView(i, null, list);
                assertEquals(items.get(i).getTitle(), textIn(row, R.id.title));
                assertEquals(db.lookupImagesFor(items.get(i)).size(), ((pt.aldalor.imageslider.SliderLayout) row.findViewById(R.id.image_slider)).getSliderCount());
                assertTrue(shadowOf((WebView) row.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data.contains(items.get(i).getDescription()));
            }
            // Back returns to More before the next theme is opened.
            main.onBackPressed();
        }
    }

    @Test
    public void recycledRowShowsTheDotsOrCounterOfItsOwnImages() throws Exception {
        InfoItem castle = item(2101);
        // Moving the castle into Contactos gives that list a row whose image count differs from
        // the others.
        castle.setCategoryName("Contactos");
        db.getInfoDao().update(castle);
        ListView list = more(main, "Contactos", DetailedList.class).getListView();
        List<InfoItem> items = db.getInfoItemsFiltered("categoryName", "Contactos", -1, "orderValue", true);
        View row = null;
        // The same row view is reused at every step: 2101, then 1301, 1302 and 1301 again. Each
        // binding must show only the state of its own item's images.
        for (int id : new int[]{2101, 1301, 1302, 1301}) {
            int at = 0, images = db.lookupImagesFor(item(id)).size();
            while (items.get(at).getId() != id) at++;
            row = list.getAdapter().getView(at, row, list);
            // Dots show exactly when the item has 2 images, and the counter only above 5: with 6
            // images the counter is visible, with 2 it is hidden and the dots show.
            assertEquals(id + "", images == 2, ((pt.aldalor.imageslider.SliderLayout) row.findViewById(R.id.image_slider)).getIndicatorVisibility()
                    == pt.aldalor.imageslider.Indicators.PagerIndicator.IndicatorVisibility.Visible);
            assertEquals(id + "", images > 5 ? View.VISIBLE : View.GONE, row.findViewById(R.id.customPageIndicator).getVisibility());
        }
    }

    @Test
    public void articlesKeepTheBottomNavigationAndOpenTheDetail() throws Exception {
        View v = more(main, "Artigos", ViewPagerWithListTabLayout.class).requireView();
        // The bottom navigation stays visible while the article list is open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        RecyclerView list = v.findViewById(R.id.list_items);
        List<InfoItem> articles = db.getInfoItemsFiltered("categoryName", "Artigos", -1, "orderValue", true);
        assertEquals(articles.size(), list.getAdapter().getItemCount());
        // The first row opens the detail of the first article in orderValue order.
        InfoDetailFragment detail = push(main, InfoDetailFragment.class, row(list, 0)::performClick);
        assertEquals(articles.get(0).getTitle(), textIn(detail.requireView(), R.id.title_main));
    }
}
