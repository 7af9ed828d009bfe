/*
 * Drives the app's map and augmented reality screens under Robolectric, with server data synced
 * into an emptied local database before each test. Setup syncs the tags and four themes, grants
 * location and camera permissions, simulates a GPS fix and opens MainActivity. Each test then
 * clicks views and waits with idleUntil until the expected fragment or map state appears. The push
 * helper waits for a new fragment on top of MainActivity, map waits for the GoogleMap of a child
 * SupportMapFragment, and filter answers the tag dialog. Expected titles, tags and distances are
 * read back through the database DAOs.
 */
package pt.aldalor.mafra_experience;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.backend.database.tables.options.TagInfo;
import pt.aldalor.backend.services.BackOffice;
import pt.aldalor.mafra_experience._libraries.augmented_reality.ARActivity;
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment;
import pt.aldalor.mafra_experience.main_menu.More;
import pt.aldalor.mafra_experience.main_menu.Roteiro;
import pt.aldalor.mafra_experience.map.GetGPXFileAsync;
import pt.aldalor.mafra_experience.map.IMap;
import pt.aldalor.mafra_experience.map.Maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.mafra_experience.AppTestSupport.*;

/** The map and the augmented reality view from the app's own screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapArTest {
    /**
     * Opened fresh in start; push and the tests read the current screen from it.
     */
    MainActivity main;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the whole class through @BeforeClass, so every test shares the same server
        // state, while the local database is emptied per test.
        resetServer();
    }

    /** Tags and four themes synced as the start sync does, camera and location granted, a GPS fix, MainActivity. */
    @Before
    public void start() throws Exception {
        // Emptied before the sync so that the marker and list counts below come only from this
        // sync.
        emptyDatabase();
        BackOffice office = App.Companion.getInstance().getBackOffice();
        // Gets one entry per completed request. The list is copy-on-write so the size can be
        // polled while callbacks add to it.
        List<Object> done = new CopyOnWriteArrayList<>();
        office.getTags(done::add);
        for (String theme : new String[]{"O_que_Visitar", "Onde_Comer", "Route", "Route_Point"})
            office.getUpdatesAndDeletesPOI(done::add, theme, 0, 100, true);
        // Five callbacks are expected: one for getTags plus one for each of the four themes.
        idleUntil("sync", () -> done.size() == 5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The fix is simulated before MainActivity opens, so the screens start with a location
        // already reported.
        locate(38.93, -9.32);
        main = open(MainActivity.class, null);
    }

    @After
    public void end() {
        // Runs after every test, including failed ones.
        closeAll();
    }

    @Test
    public void allPointsMapFromMore() throws Exception {
        // Switches to the More tab through the bottom bar item and waits for its view.
        View more = push(More.class, () -> main.findViewById(R.id.action_more).performClick()).requireView();
        // tapText walks the More view tree and clicks the row whose text equals the "all points"
        // label.
        Maps maps = push(Maps.class, () -> tapText(more, main.getString(R.string.more_all_points)));
        GoogleMap map = map(maps);
        List<String> all = new ArrayList<>();
        // Expected markers are every stored item except the Route_Point category, by title.
        for (InfoItem i : App.Companion.getInstance().getDatabase().getInfoDao().queryForAll())
            if (!i.getCategoryName().equals("Route_Point")) all.add(i.getTitle());
        idleUntil("markers", () -> map.getMarkers().size() == all.size());
        ListView list = maps.requireView().findViewById(R.id.listViewMap);
        assertEquals(sorted(all), sorted(titles(list)));
        // Checks the list is ordered by distance with a tolerance of ten distance units. For
        // example, 1234 before 1229 passes because both round to 123, but 1250 before 1229 fails
        // (125 > 123).
        for (int i = 1; i < list.getCount(); i++)
            assertTrue(Math.round(item(list, i - 1).getDistance() / 10) <= Math.round(item(list, i).getDistance() / 10));

        // target: camera to the point, its marker dropped from above onto it
        InfoItem third = item(list, 2);
        // Matches the marker by title. get() throws if no marker carries that title.
        Marker marker = map.getMarkers().stream().filter(m -> m.getTitle().equals(third.getTitle())).findFirst().get();
        LatLng at = marker.getPosition();
        // Builds the row view for position 2 straight from the adapter and clicks its target
        // button.
        list.getAdapter().getView(2, null, list).findViewById(R.id.target).performClick();
        // The camera is already centred on the item's latitude right after the click, before any
        // idling.
        assertEquals(Double.parseDouble(third.getLatitude()), map.getCameraPosition().target.latitude, 1e-9);
        // After 300 ms the marker is still above (north of) its final position, because the drop
        // animation starts higher up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(marker.getPosition().latitude > at.latitude);
        // After a further 2000 ms the marker has landed back within 5e-5 degrees of its original
        // latitude.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(at.latitude, marker.getPosition().latitude, 5e-5);

        // tag filter: points carrying a chosen tag, each once; "done" with none chosen brings all back
        filter(maps, "Família", "Gastronomia");
        // A point is expected once if it carries either tag. Filtering the title list itself means
        // no point appears twice.
        List<String> tagged = all.stream().filter(t -> tagNames(t).contains("Família") || tagNames(t).contains("Gastronomia")).collect(Collectors.toList());
        idleUntil("filtered markers", () -> map.getMarkers().size() == tagged.size());
        assertEquals(sorted(tagged), sorted(titles(list)));
        // Toggling the same two tags again deselects them. Done with nothing chosen restores every
        // point.
        filter(maps, "Família", "Gastronomia");
        idleUntil("all markers", () -> map.getMarkers().size() == all.size());
        assertEquals(all.size(), list.getCount());

        // a new fix: stored distances, the list and one marker per point
        InfoItem far = stored(2103);
        // The new fix lies on item 2103. Its stored distance therefore drops below 1 and its row
        // reads 0,00km with a comma decimal.
        locate(38.95712, -9.34341);
        idleUntil("distances", () -> stored(2103).getDistance() < 1 && distanceText(list, far.getTitle()).equals("0,00km"));
        // The copy read before the move still holds the old distance, over 1000.
        assertTrue(far.getDistance() > 1000);
        // During the redraw the count can briefly reach or pass the point count. The sleep and
        // idle let it settle before asserting exactly one marker per point.
        idleUntil("markers again", () -> map.getMarkers().size() >= all.size());
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(all.size(), map.getMarkers().size());

        // Clicking the first row opens the detail screen for that same item.
        View detail = push(InfoDetailFragment.class, () -> shadowOf(list).performItemClick(0)).requireView();
        assertEquals(item(list, 0).getTitle(), textIn(detail, R.id.title_main));
    }

    @Test
    public void routeAndSingleItemMapsFromTheirDetails() throws Exception {
        // Opens the Roteiro tab and takes its list of routes.
        RecyclerView routes = push(Roteiro.class, () -> main.findViewById(R.id.action_roteiro).performClick()).requireView().findViewById(R.id.roteiro_list);
        idleUntil("routes", () -> routes.getChildCount() == 2);
        // The order of the two routes is not assumed: the route is picked by its title.
        int i = textIn(routes.getChildAt(0), R.id.essencial_title).equals("Rota dos Moinhos") ? 0 : 1;
        View detail = push(InfoDetailFragment.class, routes.getChildAt(i)::performClick).requireView();
        // On a route's detail screen, the distance view opens the route map.
        Maps maps = push(Maps.class, () -> detail.findViewById(R.id.distance).performClick());
        GoogleMap map = map(maps);
        // A drawn route shows two polylines and three markers, one per route point.
        idleUntil("route drawn", () -> map.getPolylines().size() == 2 && map.getMarkers().size() == 3);
        // The tag filter button is hidden on a route map.
        assertEquals(View.GONE, maps.requireView().findViewById(R.id.filter_bt).getVisibility());
        List<LatLng> track = new ArrayList<>();
        // Items 1901 to 1903 are the route's points in track order. Each must have a marker, and
        // both polylines must hold exactly this ordered track.
        for (int id : new int[]{1901, 1902, 1903}) {
            InfoItem p = stored(id);
            track.add(new LatLng(Double.parseDouble(p.getLatitude()), Double.parseDouble(p.getLongitude())));
            assertTrue(map.getMarkers().stream().anyMatch(m -> m.getTitle().equals(p.getTitle())));
        }
        for (Polyline line : map.getPolylines()) assertEquals(track, line.getPoints());
        // The camera is centred near the midpoint of the route's southernmost and northernmost
        // latitudes, within 1e-3.
        assertEquals((38.93712 + 38.94512) / 2, map.getCameraPosition().target.latitude, 1e-3);

        // Opens the item's detail directly through Utils, with the category label passed as the
        // third argument.
        View castle = push(InfoDetailFragment.class, () -> Utils.INSTANCE.startDetailFragment(main, stored(2101), "O que Visitar")).requireView();
        Maps single = push(Maps.class, () -> castle.findViewById(R.id.distance).performClick());
        GoogleMap one = map(single);
        idleUntil("marker", () -> !one.getMarkers().isEmpty());
        // The sleep and idle give any late markers time to be added, so the single-marker
        // assertion is meaningful.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, one.getMarkers().size());
        assertEquals("Castelo de Vila Serrana", one.getMarkers().get(0).getTitle());
        assertEquals(1, ((ListView) single.requireView().findViewById(R.id.listViewMap)).getCount());
        // The camera is centred on the item itself.
        assertEquals(38.937, one.getCameraPosition().target.latitude, 1e-3);
    }

    @Test
    public void arButtonListsNearestPointsAndTheirDetailReturnsToIt() throws Exception {
        // Waits until the home fragment exists and has its view.
        idleUntil("home", () -> screenIn(main) != null && screenIn(main).getView() != null);
        screenIn(main).requireView().findViewById(R.id.RA_button).performClick();
        // Robolectric does not launch started activities, so ARActivity is built from the intent
        // MainActivity recorded.
        ActivityController<ARActivity> ar = Robolectric.buildActivity(ARActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // ARActivity exposes a static instance while alive. It is cleared again at the end of this
        // test.
        assertSame(ar.get(), ARActivity.getInstance());
        ViewGroup labels = ar.get().findViewById(R.id.ar_labels);
        // The expected labels are the ten nearest points within 10000, as returned by the
        // database.
        List<InfoItem> nearest = App.Companion.getInstance().getDatabase().getNearestPOIs(10000, 10);
        assertEquals(10, labels.getChildCount());
        for (int i = 0; i < 10; i++) {
            // Each label is the ar_label string filled with the title and distance text, and
            // labels run in ascending distance.
            assertEquals(ar.get().getString(R.string.ar_label, nearest.get(i).getTitle(), nearest.get(i).getDistance("")),
                    ((TextView) labels.getChildAt(i)).getText().toString());
            if (i > 0) assertTrue(nearest.get(i - 1).getDistance() <= nearest.get(i).getDistance());
        }

        // Clicking the fourth label starts an intent with REORDER_TO_FRONT. The test delivers it
        // to MainActivity itself through onNewIntent.
        labels.getChildAt(3).performClick();
        Intent open = shadowOf(ar.get()).getNextStartedActivity();
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        View detail = push(InfoDetailFragment.class, () -> main.onNewIntent(open)).requireView();
        assertEquals(nearest.get(3).getTitle(), textIn(detail, R.id.title_main));

        // Going back from a detail reached from AR starts ARActivity again, reordered to the front
        // rather than recreated.
        main.onBackPressed();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(ARActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Destroying the activity clears the static instance.
        ar.pause().stop().destroy();
        assertNull(ARActivity.getInstance());
    }

    @Test
    public void gpxTrackPointsInFileOrderWithBoundsAndNothingFromABrokenOrMissingFile() throws Exception {
        // Records each call of the drawing callback as a points and bounds pair.
        List<Object[]> drawn = new CopyOnWriteArrayList<>();
        IMap target = new IMap() {
            // Only this two-argument form is expected to be called, once, by the valid file.
            public void putGPXPointsinMap(List<LatLng> points, LatLngBounds bounds) {
                drawn.add(new Object[]{points, bounds});
            }

            // Fails the test if the three-argument overload is ever used.
            public void putGPXPointsinMap(Boolean move, LatLngBounds bounds, List<LatLng> points) {
                fail();
            }
        };
        // gpx_1 holds one waypoint, two track points and one route point. Only the track and route
        // points, in file order, are expected.
        Files.write(new File(main.getFilesDir(), "gpx_1.gpx").toPath(), ("<gpx><wpt lat=\"1\" lon=\"1\"/><trk><trkseg>"
                + "<trkpt lat=\"38.95\" lon=\"-9.30\"/><trkpt lat=\"38.90\" lon=\"-9.35\"/></trkseg></trk>"
                + "<rte><rtept lat=\"38.92\" lon=\"-9.31\"/></rte></gpx>").getBytes());
        // gpx_2 is cut off in the middle of an attribute, so it cannot be parsed.
        Files.write(new File(main.getFilesDir(), "gpx_2.gpx").toPath(), "<gpx><trk><trkpt lat=\"38.95\" lon=\"-9.30\"/><trkpt lat=".getBytes());
        // Starts the broken, missing and valid files in that order. Only the valid one may draw.
        for (String name : new String[]{"gpx_2.gpx", "gpx_missing.gpx", "gpx_1.gpx"}) new GetGPXFileAsync(target, main, name).execute();
        idleUntil("track", () -> !drawn.isEmpty());
        // The extra wait lets the other two tasks finish, so a size of 1 proves they drew nothing.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, drawn.size());
        assertEquals(Arrays.asList(new LatLng(38.95, -9.30), new LatLng(38.90, -9.35), new LatLng(38.92, -9.31)), drawn.get(0)[0]);
        LatLngBounds bounds = (LatLngBounds) drawn.get(0)[1];
        // The bounds cover all three points: the southwest corner takes the smallest latitude and
        // longitude (38.90, -9.35), the northeast the largest (38.95, -9.30), and 38.92, -9.31
        // lies inside.
        assertEquals(new LatLng(38.90, -9.35), bounds.southwest);
        assertEquals(new LatLng(38.95, -9.30), bounds.northeast);
    }

    // ------------------------------------------------------------------ helpers

    static InfoItem stored(int id) {
        // Wraps the DAO's checked exception so the helper can be called inside idleUntil lambdas.
        try {
            return App.Companion.getInstance().getDatabase().getInfoDao().queryForId(id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's GPS reports this fix. */
    static void locate(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider before simulateLocation delivers the fix through the shadow
        // LocationManager.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** Runs action and waits for a new screen of type on top of MainActivity. */
    <T extends Fragment> T push(Class<T> type, Runnable action) throws Exception {
        // Remembers the current screen, so that a screen of the same type already on top is not
        // taken as the new one.
        Fragment before = screenIn(main);
        action.run();
        // Waits for a different fragment of the requested type whose view has been created.
        idleUntil(type.getSimpleName(), () -> type.isInstance(screenIn(main)) && screenIn(main) != before && screenIn(main).getView() != null);
        return type.cast(screenIn(main));
    }

    static GoogleMap map(Fragment maps) throws Exception {
        // Collects the map delivered by getMapAsync.
        List<GoogleMap> got = new CopyOnWriteArrayList<>();
        idleUntil("map", () -> {
            for (Fragment f : maps.getChildFragmentManager().getFragments())
                if (f instanceof SupportMapFragment && got.isEmpty()) ((SupportMapFragment) f).getMapAsync(got::add);
            return !got.isEmpty();
        });
        // The first map delivered is returned.
        return got.get(0);
    }

    /** Opens the tag filter, toggles the named tags, presses done. */
    static void filter(Maps maps, String... names) {
        maps.requireView().findViewById(R.id.filter_bt).performClick();
        // Idles the main looper so the filter dialog is shown before it is read.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView tags = dialog.findViewById(R.id.list);
        // Clicking a row toggles its tag. Tags not named are left as they were.
        for (int i = 0; i < tags.getCount(); i++)
            if (Arrays.asList(names).contains(((Tag) tags.getItemAtPosition(i)).getName())) shadowOf(tags).performItemClick(i);
        dialog.findViewById(R.id.done).performClick();
    }

    static InfoItem item(ListView list, int i) {
        return (InfoItem) list.getItemAtPosition(i);
    }

    static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) t.add(item(list, i).getTitle());
        return t;
    }

    static List<String> sorted(List<String> l) {
        return l.stream().sorted().collect(Collectors.toList());
    }

    static String distanceText(ListView list, String title) {
        // indexOf gives -1 if the title is not listed. The row view is built from the adapter to
        // read its distance text.
        int i = titles(list).indexOf(title);
        return textIn(list.getAdapter().getView(i, null, list), R.id.distance);
    }

    static List<String> tagNames(String title) {
        try {
            List<String> names = new ArrayList<>();
            // Takes the first item with that title, so titles are assumed unique.
            InfoItem item = App.Companion.getInstance().getDatabase().getInfoDao().queryForEq("title", title).get(0);
            // Joins the item to its tag names through TagInfo rows, loading each Tag by id.
            for (TagInfo ti : App.Companion.getInstance().getDatabase().getTagInfoDao().queryForEq("infoItem_id", item.getId()))
                names.add(App.Companion.getInstance().getDatabase().getTagDao().queryForId(ti.getTag().getId()).getName());
            return names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void tapText(View v, String text) {
        // Depth-first search that clicks every TextView with exactly this text, not just the first
        // one.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tapText(((ViewGroup) v).getChildAt(i), text);
    }
}
