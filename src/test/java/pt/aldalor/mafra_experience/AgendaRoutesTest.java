package pt.aldalor.mafra_experience;

import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.aldalor.backend.BackOfficeServer;
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragmentRss;
import pt.aldalor.mafra_experience.main_menu.Roteiro;

import static org.junit.Assert.*;
import static pt.aldalor.mafra_experience.AppTestSupport.*;
import static pt.aldalor.mafra_experience.ListsTest.*;

/** The agenda from the Calendar tab and the routes from the Roteiro tab. */
@RunWith(RobolectricTestRunner.class)
public class AgendaRoutesTest extends StartedAppTest {
    /** The feed's past (started before now) or other event titles by start month ("MMM yy"), months in date order. */
    static Map<String, List<String>> feedByMonth(boolean past) throws Exception {
        String rss;
        try (Scanner s = new Scanner(new URL("http://localhost:" + BackOfficeServer.PORT + "/rss/agenda").openStream(), "UTF-8").useDelimiter("\\A")) {
            rss = s.next();
        }
        Matcher m = Pattern.compile("<item><title>(.*?)</title>.*?<pubDate>(.*?)</pubDate>").matcher(rss);
        SimpleDateFormat in = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        List<Object[]> events = new ArrayList<>();
        while (m.find()) events.add(new Object[]{in.parse(m.group(2)), m.group(1).replace("&quot;", "\"").replace("&amp;", "&")});
        events.sort((a, b) -> ((Date) a[0]).compareTo((Date) b[0]));
        Map<String, List<String>> months = new LinkedHashMap<>();
        Date now = new Date();
        for (Object[] e : events)
            if (((Date) e[0]).before(now) == past) months.computeIfAbsent(new SimpleDateFormat("MMM yy").format((Date) e[0]), k -> new ArrayList<>()).add((String) e[1]);
        return months;
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(textIn(a.getView(i, null, list), R.id.title_text_view));
        return out;
    }

    /** One page per month of want, in its order, each listing that month's events; page 0 shown last. */
    static void assertPages(Map<String, List<String>> want, ViewPager pager) throws Exception {
        List<String> months = new ArrayList<>(want.keySet());
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        assertEquals(months.size(), pages.getCount());
        for (int i = months.size() - 1; i >= 0; i--) {
            assertEquals(months.get(i), pages.getPageTitle(i));
            pager.setCurrentItem(i, false);
            Calendario page = (Calendario) pages.getItem(i);
            idleUntil("page " + i, () -> page.getView() != null);
            assertEquals(want.get(months.get(i)), titles(page.getListView()));
        }
    }

    @Test
    public void agendaMonthTabsInDateOrderCurrentMonthSelectedToggleRefreshAndOffline() throws Exception {
        Map<String, List<String>> expected = feedByMonth(false);
        List<String> months = new ArrayList<>(expected.keySet());
        assertTrue(months.size() > 1 && !feedByMonth(true).isEmpty());
        View v = tab(main, R.id.action_calendar, CalendarMainRss.class).requireView();
        ViewPager pager = v.findViewById(R.id.viewpager);
        idleUntil("pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == months.size());
        // the current month's page, or the first when the current month has no event to come
        int current = months.indexOf(new SimpleDateFormat("MMM yy").format(new Date()));
        assertEquals(Math.max(current, 0), pager.getCurrentItem());

        // current mode: one page per month of the events to come
        assertPages(expected, pager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();

        // a card opens the event
        ListView first = ((Calendario) pages.getItem(0)).getListView();
        InfoDetailFragmentRss detail = push(main, InfoDetailFragmentRss.class,
                first.getAdapter().getView(0, null, first).findViewById(R.id.card)::performClick);
        assertEquals(expected.get(months.get(0)).get(0), textIn(detail.requireView(), R.id.title_main));
        main.onBackPressed();

        // past / current: the button names the other mode and the feed is read again for that mode's events
        Button mode = v.findViewById(R.id.buttonPast);
        for (boolean past : new boolean[]{true, false}) {
            PagerAdapter before = pager.getAdapter();
            mode.performClick();
            assertEquals(main.getString(past ? R.string.current_events : R.string.past_events), mode.getText().toString());
            idleUntil("reload", () -> pager.getAdapter() != before);
            assertPages(feedByMonth(past), pager);
        }

        SwipeRefreshLayout swipe = v.findViewById(R.id.swipe_container_calendar);
        PagerAdapter before = pager.getAdapter();
        refresh(swipe);
        idleUntil("refresh", () -> !swipe.isRefreshing() && pager.getAdapter() != before && pager.getAdapter().getCount() == months.size());
        network("off");
        refresh(swipe);
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void agendaStartedOfflineThenOverlappingLoadsAndAFailedRefresh() throws Exception {
        network("off");
        View v = tab(main, R.id.action_calendar, CalendarMainRss.class).requireView();
        ViewPager pager = v.findViewById(R.id.viewpager);
        Button mode = v.findViewById(R.id.buttonPast);
        SwipeRefreshLayout swipe = v.findViewById(R.id.swipe_container_calendar);
        network("wifi");
        // no page loaded yet: the button still reads the feed, for the past events
        mode.performClick();
        idleUntil("past", () -> pager.getAdapter() != null);
        assertPages(feedByMonth(true), pager);

        // a refresh and a toggle overlapping: both loads arrive, the pages are the last mode's once
        int[] loads = {0};
        pager.addOnAdapterChangeListener((p, from, to) -> loads[0]++);
        refresh(swipe);
        mode.performClick();
        idleUntil("two loads", () -> loads[0] == 2);
        assertPages(feedByMonth(false), pager);

        // a failed refresh: the spinner stops and the emptied pager lays out
        control("{\"fail\":1}");
        refresh(swipe);
        idleUntil("error", () -> !swipe.isRefreshing());
        pager.requestLayout();
        idleUntil("layout", () -> !pager.isLayoutRequested());
        assertEquals(0, pager.getAdapter().getCount());
    }

    String title(int id) throws Exception {
        return db.getInfoDao().queryForId(id).getTitle();
    }

    @Test
    public void routesFilterByWholeHoursAboveFiveNoLimitEmptyTextAndRefreshChainsRoutePoints() throws Exception {
        pt.aldalor.backend.database.tables.InfoItem longer = db.getInfoDao().queryForId(1801);
        longer.setDuration(600);
        db.getInfoDao().update(longer);
        Roteiro routes = tab(main, R.id.action_roteiro, Roteiro.class);
        View v = routes.requireView();
        RecyclerView list = v.findViewById(R.id.roteiro_list);
        SeekBar bar = v.findViewById(R.id.roteiro_seekbar);
        TextView hours = v.findViewById(R.id.roteiro_duration), empty = v.findViewById(R.id.empty);
        String mills = title(1801), river = title(1802), fountain = title(1902);
        v.findViewById(R.id.roteiro_filter_btn).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // 10 h and 1 h: a route is listed from its whole hours up; above 5 there is no limit
        Object[][] steps = {{0, "0"}, {1, "1", river}, {5, "5", river}, {6, main.getString(R.string.roteiro_sem_limites), mills, river}};
        for (Object[] s : steps) {
            bar.setProgress((Integer) s[0]);
            assertEquals(s[1], hours.getText().toString());
            List<String> want = new ArrayList<>();
            for (int i = 2; i < s.length; i++) want.add((String) s[i]);
            List<String> got = ListsTest.titles(list);
            Collections.sort(want);
            Collections.sort(got);
            assertEquals(want, got);
            assertEquals(want.isEmpty() ? View.VISIBLE : View.GONE, empty.getVisibility());
            assertEquals(want.isEmpty() ? View.GONE : View.VISIBLE, list.getVisibility());
        }

        // refresh: a failed route request stops before the route points; then both are synced
        control("{\"touch\":1802,\"set\":{\"title\":\"Caminho Novo\"}}");
        control("{\"touch\":1902,\"set\":{\"title\":\"Fonte Nova\"}}");
        control("{\"fail\":1}");
        SwipeRefreshLayout swipe = v.findViewById(R.id.see_all_refresh);
        refresh(swipe);
        idleUntil("error", () -> main.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        assertEquals(Arrays.asList(river, fountain), Arrays.asList(title(1802), title(1902)));
        refresh(swipe);
        idleUntil("refresh", () -> !swipe.isRefreshing());
        assertEquals(Arrays.asList("Caminho Novo", "Fonte Nova"), Arrays.asList(title(1802), title(1902)));
        // the list shows the synced routes, with no limit at 6, and the bar still filters them all
        assertEquals(set(mills, "Caminho Novo"), new java.util.HashSet<>(ListsTest.titles(list)));
        bar.setProgress(5);
        bar.setProgress(6);
        assertEquals(set(mills, "Caminho Novo"), new java.util.HashSet<>(ListsTest.titles(list)));

        // the tab is left once the routes are stored, while the route points (unreadable) are requested
        control("{\"touch\":1802,\"set\":{\"title\":\"Caminho Outro\"}}");
        control("{\"touch\":1902,\"set\":{\"title\":{}}}");
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        refresh(swipe);
        for (long end = System.currentTimeMillis() + 30000; !title(1802).equals("Caminho Outro") && System.currentTimeMillis() < end; )
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        main.findViewById(R.id.action_more).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        idleUntil("route points answered", () -> !swipe.isRefreshing());
        control("{\"touch\":1902,\"set\":{\"title\":\"Fonte Nova\"}}");

        // a new Roteiro (bar at no limit) refreshes: every route listed, and 5 h lists the short one
        View fresh = tab(main, R.id.action_roteiro, Roteiro.class).requireView();
        SwipeRefreshLayout freshSwipe = fresh.findViewById(R.id.see_all_refresh);
        refresh(freshSwipe);
        idleUntil("refresh", () -> !freshSwipe.isRefreshing());
        RecyclerView freshList = fresh.findViewById(R.id.roteiro_list);
        assertEquals(set(mills, "Caminho Outro"), new java.util.HashSet<>(ListsTest.titles(freshList)));
        fresh.findViewById(R.id.roteiro_filter_btn).performClick();
        ((SeekBar) fresh.findViewById(R.id.roteiro_seekbar)).setProgress(5);
        assertEquals(Arrays.asList("Caminho Outro"), ListsTest.titles(freshList));
    }
}
