/*
 * Checks DBHelper's ordering, filtering, limit and link rules on rows written straight through its
 * DAOs, with no server. Rows are built from short JSON snippets by entity, stored by store or
 * publicity, and results are compared as id lists through ids. ids and empty are also used by
 * BackOfficeSyncTest. The tables are emptied before each test.
 */
package pt.aldalor.backend;

import com.google.gson.Gson;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.NewsItem;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.options.Image;
import pt.aldalor.backend.database.tables.options.ImageInfo;
import pt.aldalor.backend.database.tables.options.ImageTag;
import pt.aldalor.backend.database.tables.options.NewsImageInfo;
import pt.aldalor.backend.database.tables.options.Points;
import pt.aldalor.backend.database.tables.options.PointsInfo;
import pt.aldalor.backend.database.tables.options.Social;
import pt.aldalor.backend.database.tables.options.SocialInfo;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.backend.database.tables.options.TagInfo;
import pt.aldalor.mafra_experience.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The DBHelper rules the screens rest on, on rows stored directly (no server). */
@RunWith(RobolectricTestRunner.class)
public class DBHelperRulesTest {
    /**
     * The snippets use unquoted names and single quotes, which Gson's fromJson accepts.
     */
    private static final Gson GSON = new Gson();
    private DBHelper db;

    @Before
    public void emptyTables() throws Exception {
        db = App.Companion.getInstance().getDatabase();
        empty(db);
    }

    /** The database outlives a test (DBHelper is a process-wide singleton): each test starts empty. */
    static void empty(DBHelper db) throws Exception {
        // Image360Item and Beacon rows are not in this list, so they survive between tests that
        // rely on it.
        for (Class<?> table : Arrays.asList(ImageInfo.class, ImageTag.class, NewsImageInfo.class, TagInfo.class, SocialInfo.class,
                PointsInfo.class, Points.class, Social.class, UserLike.class, Image.class, Tag.class, NewsItem.class, Publicity.class, InfoItem.class))
            TableUtils.clearTable(db.getConnectionSource(), table);
    }

    @Test
    public void highlightsAreCappedAtFiveNewestFirstAndTagHighlightsReturnAscending() throws Exception {
        // Ids 1–7 are highlighted with start dates of May 1–7. Id 8 is newer but not highlighted,
        // so it never appears.
        for (int i = 1; i <= 7; i++) store("{id:" + i + ",highlighted:true,startDate:'2024-05-0" + i + "T10:00:00'}");
        store("{id:8,highlighted:false,startDate:'2024-06-01T10:00:00'}");
        // Even with a limit of 10 only five come back, newest first. NO_LIMIT returns all seven
        // highlighted rows.
        assertEquals(List.of(7, 6, 5, 4, 3), ids(db.getHighlights(10)));
        assertEquals(List.of(7, 6, 5, 4, 3, 2, 1), ids(db.getHighlights(DBHelper.NO_LIMIT)));

        int id = 1;
        // Ids 1–6 get orders 5, 0, 9, 1, 7, 3. The five highest are 9, 7, 5, 3, 1 (ids 3, 5, 1, 6,
        // 4), which ascending gives 4, 6, 1, 5, 3. Id 9 is excluded despite order 20, because it
        // is not highlighted.
        for (int order : new int[]{5, 0, 9, 1, 7, 3}) db.getTagDao().create(entity("{id:" + id++ + ",highlighted:true,orderValue:" + order + "}", Tag.class));
        db.getTagDao().create(entity("{id:9,highlighted:false,orderValue:20}", Tag.class));
        // the five highest are taken, then shown lowest first
        assertEquals(List.of(4, 6, 1, 5, 3), ids(db.getTagsHighlights(10)));
        // Without the cap, id 2 at order 0 comes first.
        assertEquals(List.of(2, 4, 6, 1, 5, 3), ids(db.getTagsHighlights(DBHelper.NO_LIMIT)));
    }

    @Test
    public void categoryQueriesFilterOnCategoryAndSortOrderValueInBuckets() throws Exception {
        store("{id:1,categoryName:'Informacoes',orderValue:4}");
        store("{id:2,categoryName:'Informacoes'}");
        store("{id:3,categoryName:'Informacoes',orderValue:-2}");
        store("{id:4,categoryName:'Informacoes',orderValue:0}");
        store("{id:5,categoryName:'Essencial',orderValue:1}");
        // non-negative ascending, then no order, then negative; the accented name matches the stored one
        assertEquals(List.of(4, 1, 2, 3), ids(db.getInfoItemsFiltered("categoryName", "Informações", DBHelper.NO_LIMIT, "orderValue", true)));
        // A limit of 2 keeps the first two of the same bucketed order.
        assertEquals(List.of(4, 1), ids(db.getInfoItemsFiltered("categoryName", "Informacoes", 2, "orderValue", true)));

        // Ids 10–16 get orderValue 10–16 and start on May 20 down to May 14 (30 − i). Id 16 is
        // both highest in order and earliest in date, so this data does not tell those two sort
        // keys apart.
        for (int i = 10; i < 17; i++) store("{id:" + i + ",categoryName:'Agenda',orderValue:" + i + ",startDate:'2024-05-" + (30 - i) + "T10:00:00'}");
        assertEquals(List.of(16, 15, 14, 13, 12, 11, 10), ids(db.getInfoCategory("Agenda", DBHelper.NO_LIMIT)));
        // A limit of 10 still yields only five rows.
        assertEquals(List.of(16, 15, 14, 13, 12), ids(db.getInfoCategory("Agenda", 10)));
        assertEquals(List.of(16, 15, 14, 13, 12), ids(db.getInfoAgendasAll("Agenda", 10)));

        store("{id:20,categoryName:'Route_Point',distance:200.0,orderValue:1}");
        store("{id:21,categoryName:'Route_Point',distance:100.0}");
        store("{id:22,categoryName:'Route_Point',distance:100.0,orderValue:3}");
        store("{id:23,categoryName:'Route',distance:50.0}");
        // Route row 23 is left out, and 20 at 200 comes last. Of the two at 100, the one with an
        // orderValue (22) precedes the one without (21). An argument of 0 returns every row, while
        // 2 keeps two.
        assertEquals(List.of(22, 21, 20), ids(db.getPOIs(0)));
        assertEquals(List.of(22, 21), ids(db.getRoutePOIs(2)));
    }

    @Test
    public void activePublicityIsOfTheTypeActiveAndInsideItsWindowByOrder() throws Exception {
        // Dates are formatted in the local time zone, exactly 24 h either side of now.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L)),
                tomorrow = day.format(new Date(System.currentTimeMillis() + 86400000L));
        publicity(1, 1, true, 2, yesterday, tomorrow);
        publicity(2, 1, true, 1, yesterday, null);
        publicity(3, 1, true, 3, null, null);
        publicity(4, 1, false, 0, yesterday, tomorrow);
        publicity(5, 1, true, 0, "2020-01-01T00:00:00", yesterday);
        publicity(6, 1, true, 0, tomorrow, null);
        publicity(7, 2, true, 0, yesterday, tomorrow);
        publicity(8, 1, true, 4, yesterday, new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US).format(new Date()));
        // Inactive 4, ended 5, not yet started 6 and type-2 7 are excluded. The rest sort by order
        // 1, 2, 3, 4. Row 8 ends at midnight today yet still counts as active.
        assertEquals(List.of(2, 1, 3, 8), ids(db.queryForActivePublicityWithType(1, -1L)));
        // A limit of 1 keeps only the lowest order.
        assertEquals(List.of(2), ids(db.queryForActivePublicityWithType(1, 1L)));
        assertEquals(List.of(7), ids(db.queryForActivePublicityWithType(2, 0L)));
    }

    @Test
    public void likesAreKeptPerUser() throws Exception {
        InfoItem item = store("{id:1}"), other = store("{id:2}");
        db.likeItem(item, 1);
        db.likeItem(item, 1);
        db.likeItem(item, 2);
        // Liking twice as user 1 leaves one row, so the count is two: one for user 1 and one for
        // user 2.
        assertEquals(2, db.getUserLikesDao().countOf());
        assertTrue(db.userLikesItem(item, 1));
        assertFalse(db.userLikesItem(other, 1));
        assertFalse(db.userLikesItem(item, 3));
        // Disliking removes only user 1's like; user 2's is kept.
        db.dislikeItem(item, 1);
        assertFalse(db.userLikesItem(item, 1));
        assertTrue(db.userLikesItem(item, 2));
    }

    @Test
    public void rewritingAnItemDropsOnlyItsStaleLinksAndUnusedImages() throws Exception {
        // Item 1 is written twice, the second time keeping only image 12, tag 2, social 32 and
        // point 42. Item 2 shares tag 1 and must keep it.
        App.Companion.getInstance().getBackOffice().writeItemToDatabase(entity("{id:1,categoryName:'Essencial',"
                + "images:[{id:11,order:1},{id:12,order:2}],tags:[{id:1},{id:2}],social:[{id:31},{id:32}],points:[{id:41},{id:42}]}", InfoItem.class));
        App.Companion.getInstance().getBackOffice().writeItemToDatabase(entity("{id:2,categoryName:'Essencial',"
                + "images:[{id:13,order:1}],tags:[{id:1}],social:[{id:33}],points:[{id:43}]}", InfoItem.class));
        App.Companion.getInstance().getBackOffice().writeItemToDatabase(entity("{id:1,categoryName:'Essencial',"
                + "images:[{id:12,order:1}],tags:[{id:2}],social:[{id:32}],points:[{id:42}]}", InfoItem.class));

        assertEquals(List.of(12), ids(db.lookupImagesFor(db.getInfoDao().queryForId(1))));
        assertEquals(List.of(13), ids(db.lookupImagesFor(db.getInfoDao().queryForId(2))));
        // Link ids read as item id, underscore, other id: "1_2" is item 1 with tag 2.
        assertEquals(List.of("1_2", "2_1"), linkIds(db.getTagInfoDao().queryForAll()));
        assertEquals(List.of("1_32", "2_33"), linkIds(db.getSocialInfoDao().queryForAll()));
        assertEquals(List.of("1_42", "2_43"), linkIds(db.getPointsInfoDao().queryForAll()));

        Image newsImage = entity("{id:14}", Image.class), tagImage = entity("{id:15}", Image.class);
        db.getImageDao().create(newsImage);
        db.getImageDao().create(tagImage);
        db.getNewsImageInfoDao().create(new NewsImageInfo(entity("{id:5}", NewsItem.class), newsImage));
        db.getImageTagDao().create(new ImageTag(entity("{id:6}", Tag.class), tagImage));
        // Images 14 and 15 are linked only from a news item and a tag. Afterwards 11, linked by
        // nothing, is gone and four remain: 12, 13, 14 and 15.
        db.clearUnusedImages();
        assertNull(db.getImageDao().queryForId(11));
        assertEquals(4, db.getImageDao().countOf());
    }

    @Test
    public void firstImageIsTheLowestOrderForInfoTagAndNews() throws Exception {
        InfoItem info = store("{id:1}"), bare = store("{id:2}");
        Tag tag = entity("{id:1}", Tag.class);
        db.getTagDao().create(tag);
        NewsItem news = entity("{id:1}", NewsItem.class);
        db.getNewsDao().create(news);
        // Images 1, 2 and 3 get orders 3, 1 and 2, each linked to the info, the tag and the news.
        // Ascending order is therefore 2, 3, 1, and image 2 comes first.
        for (int[] io : new int[][]{{1, 3}, {2, 1}, {3, 2}}) {
            Image image = entity("{id:" + io[0] + ",order:" + io[1] + "}", Image.class);
            db.getImageDao().create(image);
            db.getImageInfoDao().create(new ImageInfo(info, image));
            db.getImageTagDao().create(new ImageTag(tag, image));
            db.getNewsImageInfoDao().create(new NewsImageInfo(news, image));
        }
        assertEquals(List.of(2, 3, 1), ids(db.lookupImagesFor(info)));
        assertEquals(List.of(2, 3, 1), ids(db.lookupImagesFor(news)));
        assertEquals(2, db.lookupFirstImageFor(info).getId());
        assertEquals(2, db.lookupFirstImageFor(tag).getId());
        assertEquals(2, db.lookupFirstImageFor(news).getId());
        // A row with no linked image has no first image.
        assertNull(db.lookupFirstImageFor(bare));
    }

    @Test
    public void nearestPoisAreWithinTheDistanceNearestFirst() throws Exception {
        store("{id:1,distance:500.0}");
        store("{id:2,distance:100.0}");
        store("{id:3,distance:1000.0}");
        store("{id:4,distance:1500.0}");
        store("{id:5}");
        // The bound is inclusive: 1000 is kept, while 1500 and the row with no distance are
        // dropped. A limit of 0 returns all rows, and 2 keeps the nearest two.
        assertEquals(List.of(2, 1, 3), ids(db.getNearestPOIs(1000, 0)));
        assertEquals(List.of(2, 1), ids(db.getNearestPOIs(1000, 2)));
    }

    private InfoItem store(String json) throws Exception {
        InfoItem item = entity(json, InfoItem.class);
        db.getInfoDao().create(item);
        return item;
    }

    private void publicity(int id, int type, boolean active, int order, String start, String end) throws Exception {
        // A null start or end leaves that field out of the JSON, so Publicity keeps its unset
        // value.
        db.getPublicityDao().create(entity("{id:" + id + ",type:" + type + ",active:" + active + ",order:" + order
                + (start == null ? "" : ",startDate:'" + start + "'") + (end == null ? "" : ",endDate:'" + end + "'") + "}", Publicity.class));
    }

    private static <T> T entity(String json, Class<T> type) {
        // The object is only built, not stored; callers create it through a DAO when needed.
        return GSON.fromJson(json, type);
    }

    static List<Integer> ids(List<?> rows) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // getId is found by reflection, so any row type with a public getId works. invoke boxes
        // the int result to Integer.
        for (Object row : rows) ids.add((Integer) row.getClass().getMethod("getId").invoke(row));
        return ids;
    }

    private static List<String> linkIds(List<?> links) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Object link : links) {
            // getDeclaredField looks only at the link class itself, not at its superclasses.
            java.lang.reflect.Field f = link.getClass().getDeclaredField("id");
            f.setAccessible(true);
            ids.add((String) f.get(link));
        }
        // Sorting makes the comparison independent of the order queryForAll returns.
        ids.sort(null);
        return ids;
    }
}
