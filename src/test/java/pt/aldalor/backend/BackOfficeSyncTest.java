/*
 * Runs the app's BackOffice sync calls end to end under Robolectric against a local test HTTP
 * server, storing into the app's SQLite database. The server is started and reset once per class.
 * Changes made through control in one test therefore stay visible to later tests, while the
 * database is emptied before each test. Each request goes through call, which waits on the main
 * looper for the listener's single answer. The tests treat a null answer as success and "error" as
 * a failure reported to the listener. control posts JSON commands that delete, alter or fail
 * server rows and answers the server's state.
 */
package pt.aldalor.backend;

import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.NewsItem;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.options.Image;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.backend.services.BackOffice;
import pt.aldalor.backend.services.Listener;
import pt.aldalor.mafra_experience.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.aldalor.backend.DBHelperRulesTest.empty;
import static pt.aldalor.backend.DBHelperRulesTest.ids;
import static org.robolectric.Shadows.shadowOf;

/** The start sync through the app's own BackOffice into SQLite, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeSyncTest {

    @BeforeClass
    public static void server() throws Exception {
        // The server must be up before reset is posted, or control's connection would be refused.
        BackOfficeServer.ensureRunning();
        control("{\"reset\":true}");
    }

    @Before
    public void firstRun() throws Exception {
        // The database is shared by the whole process, so without this a test would start from the
        // rows an earlier test stored.
        empty(App.Companion.getInstance().getDatabase());
    }

    @Test
    public void themeSyncPagesAppliesDeletesAndResumesFromLastInfo() throws Exception {
        // Database and preferences are taken from the same BackOffice that syncs, so the
        // assertions read what the sync wrote.
        BackOffice office = App.Companion.getInstance().getBackOffice();
        DBHelper db = office.getDatabase();
        SharedPreferences prefs = office.getPreferences();

        // seed: 25 Essencial items, so pages of 10 end with a short third page
        assertNull(call(l -> office.getUpdatesAndDeletesPOI(l, "Essencial", 0, 10)));
        List<InfoItem> stored = db.getInfoDao().queryForEq("categoryName", "Essencial");
        assertEquals(25, stored.size());
        // The first sync's timestamp is kept so the second sync's value can be compared with it.
        String lastInfo = prefs.getString("LastInfoEssencial", null);
        assertNotNull(BackOffice.Companion.getDateFormat().parse(lastInfo));

        // untouched gets a title that exists only locally; if the second sync rewrote that row,
        // the title would no longer read "local".
        InfoItem gone = stored.get(0), renamed = stored.get(1), untouched = stored.get(2);
        untouched.setTitle("local");
        db.getInfoDao().update(untouched);
        control("{\"delete\":" + gone.getId() + "}");
        control("{\"touch\":" + renamed.getId() + ",\"set\":{\"title\":\"Renamed\"}}");
        // commit writes synchronously, so the flag is stored before the next request starts.
        prefs.edit().putBoolean("FIRST_TIME", false).commit();

        assertNull(call(l -> office.getUpdatesAndDeletesPOI(l, "Essencial", 0, 10)));
        assertNull(db.getInfoDao().queryForId(gone.getId()));
        assertEquals("Renamed", db.getInfoDao().queryForId(renamed.getId()).getTitle());
        // only changes since LastInfo came back, so the local row was not rewritten
        assertEquals("local", db.getInfoDao().queryForId(untouched.getId()).getTitle());
        // This is a string comparison of the two formatted timestamps: the new one must not sort
        // before the first.
        assertTrue(prefs.getString("LastInfoEssencial", "").compareTo(lastInfo) >= 0);
    }

    @Test
    public void syncStoresTagsNewsImagesFilesReportsAndPublicity() throws Exception {
        BackOffice office = App.Companion.getInstance().getBackOffice();
        DBHelper db = office.getDatabase();

        assertNull(call(office::getTags));
        // The three tags come from the server's seed data, and their order is the one
        // getTagsHighlights produces.
        assertEquals(List.of(2, 1, 3), ids(db.getTagsHighlights(DBHelper.NO_LIMIT)));
        Tag tag = db.getTagDao().queryForId(1);
        assertNotNull(db.lookupFirstImageFor(tag));

        assertNull(call(l -> office.getNews(l, "News", 0, 3)));
        // A page size of 3 with 4 stored news means the sync went on past the first page.
        assertEquals(4, db.getNewsDao().countOf());
        NewsItem news = db.getNewsDao().queryForId(201);
        List<Image> images = db.lookupImagesFor(news);
        assertEquals(List.of(10083, 10084), ids(images));
        assertTrue(images.get(0).getImageUrl().endsWith("/files/img/news201.png"));
        assertNotNull(office.getPreferences().getString("LastInfoNews", null));

        assertNull(call(l -> office.getFiles(l, "Images360")));
        assertEquals(List.of(1, 2, 3), ids(db.getImages360()));

        // The POIs are synced first so row 1601 exists when its like count and rating are read
        // after the reports sync.
        assertNull(call(l -> office.getUpdatesAndDeletesPOI(l, "Onde_Comer", 0, 100)));
        assertNull(call(l -> office.getReports(l, "Onde_Comer")));
        InfoItem reported = db.getInfoDao().queryForId(1601);
        assertEquals(1, reported.getN_likes());
        assertEquals(4.0, reported.getAverageRating(), 0.001);

        // the token request answers the update priority after storing the publicity
        control("{\"priority\":2}");
        // The priority set on the server just before is what the listener receives.
        assertEquals(2, call(office::getToken));
        // -1 returns every active row of the type, as DBHelperRulesTest shows; here each type has
        // one.
        assertEquals(List.of(1), ids(db.queryForActivePublicityWithType(1, -1L)));
        assertEquals(List.of(2), ids(db.queryForActivePublicityWithType(2, -1L)));
        // prints and clicks counted on the device are reported on the next sync and taken off
        Publicity banner = db.getPublicityDao().queryForId(1);
        banner.setNumberOfPrints(3);
        banner.setNumberOfClicks(1);
        db.getPublicityDao().update(banner);
        assertNull(call(office::getPublicity));
        // An empty command changes nothing and only answers the state, where counts are kept per
        // publicity id as a string key.
        JsonObject counts = control("{}").getAsJsonObject("publicity").getAsJsonObject("1");
        assertEquals(3, counts.get("prints").getAsInt());
        assertEquals(1, counts.get("clicks").getAsInt());
        assertEquals(0, db.getPublicityDao().queryForId(1).getNumberOfPrints());
    }

    @Test
    public void serverAndClientErrorsReachTheListener() throws Exception {
        BackOffice office = App.Companion.getInstance().getBackOffice();
        DBHelper db = office.getDatabase();
        SharedPreferences prefs = office.getPreferences();

        control("{\"fail\":1,\"status\":500}");
        assertEquals("error", call(l -> office.getNews(l, "News", 0, 100)));
        control("{\"fail\":1,\"status\":503}");
        assertEquals("error", call(l -> office.getUpdatesAndDeletesPOI(l, "Agenda", 0, 100)));
        // A failed sync records no LastInfo timestamp for its category.
        assertNull(prefs.getString("LastInfoAgenda", null));

        // A successful run first stores three rows, so the failure below can be seen to leave them
        // in place.
        assertNull(call(l -> office.getFiles(l, "Images360")));
        // a body that cannot be read as the expected list fails on the client side
        control("{\"fail\":1,\"status\":200}");
        assertEquals("error", call(l -> office.getFiles(l, "Images360")));
        assertEquals(3, db.getImage360Dao().countOf());
    }

    /**
     * Hands the request a listener that appends to a thread-safe list, since the answer may come
     * from another thread. It then runs the main looper and sleeps 10 ms per round, for at most
     * 2000 rounds (about 20 s plus looper time). The loop stops at the first answer. The assertion
     * fails when none arrived in time, or when more than one arrived by then.
     */
    private static Object call(Consumer<Listener<Object>> request) throws InterruptedException {
        List<Object> answers = new CopyOnWriteArrayList<>();
        request.accept(answers::add);
        for (int i = 0; i < 2000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("one answer", 1, answers.size());
        return answers.get(0);
    }

    /**
     * HttpURLConnection's getInputStream throws on an error status, so a rejected command fails
     * the test. The "\\A" delimiter reads the whole body as one token before it is parsed.
     */
    private static JsonObject control(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackOfficeServer.PORT + "/api/_control").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(in.next()).getAsJsonObject();
        }
    }
}
