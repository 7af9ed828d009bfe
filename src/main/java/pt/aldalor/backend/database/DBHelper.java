/*
 * Local SQLite store for the app's content, opened through a single shared helper that creates the
 * tables and hands out lazily built ORMLite DAOs. Query methods build QueryBuilder or
 * DeleteBuilder objects on those DAOs and return info items, news, tags, 360 images, publicity and
 * images, usually giving an empty list when a SQLException is caught and printed. Images reach
 * items only through link tables (ImageInfo, NewsImageInfo, ImageTag), so image lookups join
 * Image.id to the link's image_id. The clearItem methods prune link rows that are no longer
 * wanted, and clearUnusedImages then removes images that no link row references.
 */
package pt.aldalor.backend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.Image360Item;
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
import pt.aldalor.backend.services.BackOffice;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Sentinel meaning "no row limit" for methods that test limit != NO_LIMIT; the publicity and
     * POI queries instead treat any limit of 0 or below as unlimited.
     */
    public static final long NO_LIMIT = -1l;
    private static final String DB_NAME = "azapp.db";
    /**
     * Changing this number makes the platform call onUpgrade on existing installs, which here only
     * creates tables that are still missing.
     */
    private static final int DB_VERSION = 5;
    private static DBHelper instance;
    /**
     * Raw ORDER BY term that puts rows in three groups: non-negative orderValue first (1), NULL
     * second (2), negative third (3). For the values 4, NULL and -2 the ranks are 1, 2 and 3, so 4
     * comes before NULL, and NULL comes before -2, whatever the direction of the column sort that
     * follows.
     */
    private static String caseOrderBy = "CASE WHEN orderValue >= 0 " +
            "THEN 1 " +
            "WHEN orderValue IS NULL " +
            "THEN 2 " +
            "ELSE 3 " +
            "end";
    private static String ORDERVALUE = "orderValue";
    private static String HIGHLIGHTED = "highlighted";
    private static String CATEGORYNAME = "categoryName";
    private SharedPreferences preferences;
    private Dao<NewsItem, Integer> newsDao;
    private Dao<NewsImageInfo, String> newsImageInfoDao;
    private Dao<InfoItem, Integer> infoDao;
    private Dao<Beacon, Integer> beaconDao;
    private Dao<Image360Item, Integer> image360Dao;
    private Dao<UserLike, String> userLikesDao;
    private Dao<Image, Integer> imageDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<ImageTag, String> imageTagDao;
    private Dao<Social, String> socialOptionDao;
    private Dao<Tag, String> tagsOptionDao;
    private Dao<Points, String> pointsDao;
    private Dao<SocialInfo, String> socialInfoDao;
    private Dao<Tag, Integer> tagDao;
    private Dao<TagInfo, String> tagInfoDao;
    private Dao<PointsInfo, String> pointsInfoDao;
    private Dao<Publicity, Integer> publicityDao;
    private DBHelper(Context context, SharedPreferences preferences) {
        super(context, DB_NAME, null, DB_VERSION);

        this.preferences = preferences;
    }

    /**
     * Synchronized lazy singleton: only the first call's context and preferences are used, and
     * later arguments are ignored once the instance exists.
     */
    public synchronized static DBHelper getHelper(Context context, SharedPreferences preferences) {
        if (instance == null)
            instance = new DBHelper(context, preferences);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(DBHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.NewsItem.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.NewsImageInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.Beacon.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.Image360Item.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.UserLike.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.Publicity.class);

            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.TagInfo.class);


            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.Image.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.ImageInfo.class);

            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.Points.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.PointsInfo.class);

            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.Social.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.SocialInfo.class);

            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.ImageTag.class);
            TableUtils.createTableIfNotExists(connectionSource, pt.aldalor.backend.database.tables.options.TagInfo.class);



        } catch (SQLException e) {
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            // Wrapped in RuntimeException so that a failed schema creation stops the open instead
            // of leaving a half-built database in use.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int olderVersion, int newVersion) {
        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: " + olderVersion + " newVersion: " + newVersion);
            onCreate(sqLiteDatabase, connectionSource);

        } catch (Exception e) {
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each DAO getter builds its DAO on first use and caches it in its field; the getters are not
     * synchronized.
     */
    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        if (publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        if (infoDao == null) {
            infoDao = getDao(InfoItem.class);
        }
        return infoDao;
    }

    public Dao<NewsItem, Integer> getNewsDao() throws SQLException {
        if (newsDao == null) {
            newsDao = getDao(NewsItem.class);
        }
        return newsDao;
    }

    public Dao<NewsImageInfo, String> getNewsImageInfoDao() throws SQLException {
        if (newsImageInfoDao == null) {
            newsImageInfoDao = getDao(NewsImageInfo.class);
        }
        return newsImageInfoDao;
    }

    public Dao<Social, String> getSocialOptionDao() throws SQLException {
        if (socialOptionDao == null)
            socialOptionDao = getDao(Social.class);

        return socialOptionDao;
    }

    public Dao<Tag, String> getTagsOptionDao() throws SQLException {
        if (tagsOptionDao == null)
            tagsOptionDao = getDao(Tag.class);

        return tagsOptionDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        if (beaconDao == null)
            beaconDao = getDao(Beacon.class);

        return beaconDao;
    }

    public Dao<Image360Item, Integer> getImage360Dao() throws SQLException {
        if (image360Dao == null)
            image360Dao = getDao(Image360Item.class);

        return image360Dao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        if (userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }

    public Dao<Image, Integer> getImageDao() throws SQLException {
        if (imageDao == null)
            imageDao = getDao(Image.class);

        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        if (imageInfoDao == null)
            imageInfoDao = getDao(ImageInfo.class);

        return imageInfoDao;
    }

    public Dao<ImageTag, String> getImageTagDao() throws SQLException {
        if (imageTagDao == null)
            imageTagDao = getDao(ImageTag.class);

        return imageTagDao;
    }

    public Dao<Points, String> getPointsDao() throws SQLException {
        if (pointsDao == null)
            pointsDao = getDao(Points.class);

        return pointsDao;
    }

    public Dao<PointsInfo, String> getPointsInfoDao() throws SQLException {
        if (pointsInfoDao == null)
            pointsInfoDao = getDao(PointsInfo.class);

        return pointsInfoDao;
    }


    public Dao<SocialInfo, String> getSocialInfoDao() throws SQLException {
        if (socialInfoDao == null)
            socialInfoDao = getDao(SocialInfo.class);

        return socialInfoDao;
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        if (tagDao == null)
            tagDao = getDao(Tag.class);

        return tagDao;
    }
    public Dao<TagInfo, String> getTagInfoDao() throws SQLException {
        if (tagInfoDao == null)
            tagInfoDao = getDao(TagInfo.class);

        return tagInfoDao;
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // enable foreign key constraints
        if (!db.isReadOnly()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }


    /**
     * Returns an item's images through its link table: an InfoItem goes through ImageInfo and a
     * NewsItem through NewsImageInfo, each filtered by the item's id and ordered by the link's
     * "order" column. Any other type, or null, leaves queryBuilder null and gives an empty list.
     */
    public List<Image> lookupImagesFor(Object item) throws SQLException {
        QueryBuilder<Image, Integer> baseQueryBuilder =
                getImageDao().queryBuilder();
        QueryBuilder queryBuilder = null;

        if (item instanceof InfoItem) {
            queryBuilder = getImageInfoDao().queryBuilder();
            queryBuilder.where().eq("infoItem_id", ((InfoItem) item).getId());
            queryBuilder.orderBy("order",true);
        }


        if (item instanceof NewsItem) {
            queryBuilder = getNewsImageInfoDao().queryBuilder();
            queryBuilder.where().eq("newsItem_id", ((NewsItem) item).getId());
            queryBuilder.orderBy("order",true);
        }


        if(queryBuilder != null)
            return baseQueryBuilder.join("id", "image_id", queryBuilder).query();

        return new ArrayList<>();
    }

    /**
     * Like lookupImagesFor, but also accepts a Tag (through ImageTag) and returns only the first
     * image, or null when the item is null, of another type, or has no linked images.
     */
    public Image lookupFirstImageFor(Object item) throws SQLException {
        QueryBuilder<Image, Integer> baseQueryBuilder =
                getImageDao().queryBuilder();
        // The limit is set on the outer Image query, so the database returns at most one row and
        // images.get(0) below is that row.
        baseQueryBuilder.limit(1l);

        QueryBuilder<ImageInfo, String> imageInfoQueryBuilder = null;
        QueryBuilder<ImageTag, String> imageTagQueryBuilder = null;
        QueryBuilder<NewsImageInfo, String> newsImageInfoQueryBuilder = null;
        List<Image> images = null;
        if (item != null) {
            if (item instanceof InfoItem) {
                imageInfoQueryBuilder = getImageInfoDao().queryBuilder();
                imageInfoQueryBuilder.where().eq("infoItem_id", ((InfoItem) item).getId());
                imageInfoQueryBuilder.orderBy("order", true);
            }


            if (item instanceof Tag) {
                imageTagQueryBuilder = getImageTagDao().queryBuilder();
                imageTagQueryBuilder.where().eq("tag_id", ((Tag) item).getId());
                imageTagQueryBuilder.orderBy("order", true);
            }


            if (item instanceof NewsItem) {
                newsImageInfoQueryBuilder = getNewsImageInfoDao().queryBuilder();
                newsImageInfoQueryBuilder.where().eq("newsItem_id", ((NewsItem) item).getId());
                newsImageInfoQueryBuilder.orderBy("order", true);
            }


        }
        if (imageInfoQueryBuilder != null) {
            images = baseQueryBuilder.join("id", "image_id", imageInfoQueryBuilder).query();
        }

        if (imageTagQueryBuilder != null) {
            images = baseQueryBuilder.join("id", "image_id", imageTagQueryBuilder).query();
        }

        if (newsImageInfoQueryBuilder != null) {
            images = baseQueryBuilder.join("id", "image_id", newsImageInfoQueryBuilder).query();
        }

        if (images != null && !images.isEmpty()) {
            return images.get(0);
        }

        return null;
    }

    /**
     * Deletes this InfoItem's ImageInfo link rows whose image is not in imagesList, so the images
     * passed in are the ones kept. Items of other types are ignored, and the Image rows themselves
     * stay until clearUnusedImages runs.
     */
    public void clearItemImages(Object item, ArrayList<Image> imagesList) {
        try {

            if (item instanceof InfoItem) {
                if (getImageInfoDao() == null) {
                    return;
                }
                DeleteBuilder<ImageInfo, String> deleteBuilder =
                        getImageInfoDao().deleteBuilder();

                deleteBuilder.where().eq("infoItem_id", ((InfoItem) item).getId()).and().notIn("image_id", imagesList);
                int deleted = deleteBuilder.delete();

                Log.d("Info", "Deleted ids: "+deleted);

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pruning as clearItemImages, applied to PointsInfo rows: links to points outside
     * pointsList are removed for this InfoItem.
     */
    public void clearItemPoints(Object item, ArrayList<Points> pointsList) {
        try {

            if (item instanceof InfoItem) {
                if (getPointsInfoDao() == null) {
                    return;
                }
                DeleteBuilder<PointsInfo, String> deleteBuilder =
                        getPointsInfoDao().deleteBuilder();

                deleteBuilder.where().eq("infoItem_id", ((InfoItem) item).getId()).and().notIn("points_id", pointsList);
                int deleted = deleteBuilder.delete();

                Log.d("Info", "Deleted points ids: "+deleted);

            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pruning as clearItemImages, applied to SocialInfo rows: links to socials outside the
     * given list are removed for this InfoItem.
     */
    public void clearItemSocial(Object item, ArrayList<Social> socials) {
        try {

            if (item instanceof InfoItem) {
                if (getSocialInfoDao() == null) {
                    return;
                }
                DeleteBuilder<SocialInfo, String> deleteBuilder =
                        getSocialInfoDao().deleteBuilder();

                deleteBuilder.where().eq("infoItem_id", ((InfoItem) item).getId()).and().notIn("social_id", socials);
                int deleted = deleteBuilder.delete();
                Log.d("Info", "Deleted social ids: "+deleted);

            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearItemTags(Object item, ArrayList<Tag> tagsList) {
        try {

            // Unlike the other clearItem methods, a null tagsList skips the delete, so every
            // existing tag link is kept.
            if (item instanceof InfoItem && getTagInfoDao() != null && tagsList != null ) {

                DeleteBuilder<TagInfo, String> deleteBuilder =
                        getTagInfoDao().deleteBuilder();

                deleteBuilder.where().eq("infoItem_id", ((InfoItem) item).getId()).and().notIn("tag_id", tagsList);
                int deleted = deleteBuilder.delete();

                Log.d("Info", "Deleted tags ids: "+deleted);

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*
                Method to clear every image that is not used in any ImageInfo, NewsImageInfo or ImageTag
                 */
    public void clearUnusedImages(){
        List<Integer> usedImageIds = new ArrayList<>();
        // Any exception, including one thrown while reading a link row, is only printed; if it
        // happens before the delete, no image is removed.
        try {

            // ImageInfo, NewsImageInfo and ImageTag links all count as "used" here.
            List<ImageInfo> infos = getImageInfoDao().queryForAll();

            for (ImageInfo info : infos) {
                usedImageIds.add(info.getImage().getId());
            }
            for (NewsImageInfo info : getNewsImageInfoDao().queryForAll()) usedImageIds.add(info.getImage().getId());
            for (ImageTag info : getImageTagDao().queryForAll()) usedImageIds.add(info.getImage().getId());

            DeleteBuilder<Image, Integer> unusedImages = getImageDao().deleteBuilder();
            // An image id may appear in more than one link table, and repeated ids in the NOT IN
            // list make no difference to the result.
            unusedImages.where().notIn("id", usedImageIds);
            unusedImages.prepare();
            int deleted = unusedImages.delete();
            Log.i("Deleted ", deleted + " unused imaged");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Returns the 360 images in ascending order_value, or null rather than an empty list when the
     * query throws.
     */
    public List<Image360Item> getImages360() {

        try {
            QueryBuilder<Image360Item, Integer> queryBuilder = getImage360Dao().queryBuilder();
            queryBuilder.orderBy("order_value", true);
            return getImage360Dao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns info items, optionally filtered by column = columnArgs. Both values must be non-null
     * for the filter to apply. orderVariable must be non-null because equals is called on it.
     * limit is NO_LIMIT or a positive row count, and an empty list comes back on a SQLException.
     */
    public List<InfoItem> getInfoItemsFiltered(String column, String columnArgs, long limit, String orderVariable, boolean ascending) {

        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();
            //Allow for another search: normal or filtered by a term
            if (column != null && columnArgs != null) {

                if (column.equals(CATEGORYNAME)){
                    // Category filters compare against the argument after
                    // BackOffice.Companion.stripAccents, so the stored category names are expected
                    // in that form.
                    queryBuilder.where().eq(column, BackOffice.Companion.stripAccents(columnArgs));
                }
                else {
                    queryBuilder.where().eq(column, columnArgs);
                }
            }

            if (orderVariable.equals(ORDERVALUE)) {
                // When sorting by orderValue, the CASE rank is added first, so the column sort
                // below only orders rows within each group. For example, ascending over 3, NULL, 0
                // and -1 gives 0, 3, NULL, -1.
                queryBuilder.orderByRaw(caseOrderBy);
            }

            queryBuilder.orderBy(orderVariable, ascending);

            if (limit != NO_LIMIT) {
                queryBuilder.limit(limit);
            }
            return getInfoDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    //First, check for items in Highlights, by Date
    public List<InfoItem> getHighlights(long limit) {
        List<InfoItem> itemsSent = new ArrayList<>();

        try {
            QueryBuilder<InfoItem, Integer> queryBuilderHighlights = getInfoDao().queryBuilder();

            queryBuilderHighlights.where().eq(HIGHLIGHTED, true);
            queryBuilderHighlights.orderBy("startDate", false);

            if (limit != NO_LIMIT) {
                queryBuilderHighlights.limit(limit);
            }
            itemsSent.addAll(getInfoDao().query(queryBuilderHighlights.prepare()));

            // When limited, never more than 5 Highlights sent
            if (limit != NO_LIMIT && itemsSent.size() > 5) {
                // subList returns a view of the list built above, which is what the caller
                // receives. For example, limit 10 with eight matches returns the first five.
                itemsSent = itemsSent.subList(0, 5);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return itemsSent;
    }

    /**
     * Items of one category by descending orderValue, with no accent stripping of the category
     * here, unlike getInfoItemsFiltered. When limited, no more than five rows are returned.
     */
    public List<InfoItem> getInfoCategory(String category, long limit) {
        List<InfoItem> results = new ArrayList<>();

        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            queryBuilder.where().eq(CATEGORYNAME, category);
            queryBuilder.orderBy("orderValue", false);

            if (limit != NO_LIMIT) {
                queryBuilder.limit(limit);
            }

            results.addAll(getInfoDao().query(queryBuilder.prepare()));

            //When limited, limit to 5 results. No more
            if (limit != NO_LIMIT && results.size() > 5) {
                results = results.subList(0, 5);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return results;
    }


    /**
     * Every news item with the highest orderValue first, and no limit; an empty list on failure.
     */
    public List<NewsItem> getNews() {
        List<NewsItem> results = new ArrayList<>();

        try {
            QueryBuilder<NewsItem, Integer> queryBuilder = getNewsDao().queryBuilder();
            queryBuilder.orderBy("orderValue", false);
            results.addAll(getNewsDao().query(queryBuilder.prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return results;
    }


    /**
     * Items of a category in ascending startDate order, with earliest first. When limited, the
     * result is capped at five, as in getInfoCategory.
     */
    public List<InfoItem> getInfoAgendasAll(String category, long limit) {
        List<InfoItem> results = new ArrayList<>();

        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            queryBuilder.where().eq(CATEGORYNAME, category);

            queryBuilder.orderBy("startDate", true);

            if (limit != NO_LIMIT) {
                queryBuilder.limit(limit);
            }

            results.addAll(getInfoDao().query(queryBuilder.prepare()));

            //When limited, limit to 5 results. No more
            if (limit != NO_LIMIT && results.size() > 5) {
                results = results.subList(0, 5);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Highlighted tags: the SQL sort by descending orderValue together with the limit and the cap
     * of five decides which tags are kept, and the result is then re-sorted ascending by
     * getOrderV.
     */
    public List<Tag> getTagsHighlights(long limit) {
        List<Tag> tagsSent = new ArrayList<>();

        try {
            QueryBuilder<Tag, Integer> queryBuilderHighlights = getTagDao().queryBuilder();

            queryBuilderHighlights.where().eq(HIGHLIGHTED, true);
            queryBuilderHighlights.orderBy(ORDERVALUE, false);

            if (limit != NO_LIMIT) {
                queryBuilderHighlights.limit(limit);
            }

            tagsSent.addAll(getTagDao().query(queryBuilderHighlights.prepare()));

            // When limited, never more than 5 Highlights sent
            if (limit != NO_LIMIT && tagsSent.size() > 5) {
                tagsSent = tagsSent.subList(0, 5);
            }

            // The sort is applied to the subList view, which allows element replacement. For
            // example, orderValues 8, 7, 6, 5 and 4 from the query come back as 4, 5, 6, 7, 8.
            Collections.sort(tagsSent, new Comparator<Tag>() {
                @Override
                public int compare(Tag o1, Tag o2) {
                    return Integer.compare(o1.getOrderV(), o2.getOrderV());
                }
            });
        }

        catch (SQLException e) {
            e.printStackTrace();
        }

        return tagsSent;
    }

    /**
     * Empties the InfoItem and Tag tables, so they can be filled again with content in another
     * language; the other tables are left untouched.
     */
    public void deleteLanguageDependentContent() {
        try {
            TableUtils.clearTable(getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(getConnectionSource(), Tag.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one UserLike row has this item's id and this user id. Unlike dislikeItem,
     * the itemType column is not checked here.
     */
    public boolean userLikesItem(InfoItem item, int userId) {
        try {
            QueryBuilder<UserLike, String> queryBuilder = getUserLikesDao().queryBuilder();
            queryBuilder.where().eq("itemId", item.getId()).and().eq("userId", userId);

            List<UserLike> results = getUserLikesDao().query(queryBuilder.prepare());

            return results.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null item skips the update, because instanceof is false for null; any other InfoItem is
     * written by its id.
     */
    public void updateItem(InfoItem item) {
        try {
            if (item instanceof InfoItem)
                getInfoDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate uses the UserLike's own id, so liking the same item twice updates one row
     * instead of adding a second, provided the constructor derives that id from item and user.
     */
    public void likeItem(InfoItem item, int userId) {
        try {
            getUserLikesDao().createOrUpdate(new UserLike(item, userId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void dislikeItem(InfoItem item, int userId) {
        try {
            DeleteBuilder<UserLike, String> deleteBuilder = getUserLikesDao().deleteBuilder();
            // Only rows with itemType "Info" are removed, so likes of the same id and user under
            // another itemType remain.
            deleteBuilder.where().eq("itemId", item.getId()).and().eq("userId", userId).and().eq("itemType", "Info");

            getUserLikesDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Active publicity of one type in ascending "order". A row matches when active is true and
     * today lies within startDate..endDate, where a null bound is open. A limit of 0 or below
     * returns every match.
     */
    public List<Publicity> queryForActivePublicityWithType(Integer type, Long limit) {
        // Formatted on each call from the current day, so the active window is evaluated at query
        // time, the end date's whole day included.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        try {
            QueryBuilder<Publicity, Integer> queryBuilder = getPublicityDao().queryBuilder();

            // The date is a yyyy-MM-dd string and SQLite's date() gives the same form, so string
            // comparison follows calendar order. A startDate or endDate equal to today both still
            // match.
            queryBuilder.orderBy("order", true).where().eq("type", type).and().eq("active", true).and().raw("( startDate is null OR  '" + date + "' >= date(startDate)) and ( endDate is null OR  '" + date + "' <= date(endDate))");
            if (limit > 0) {
                queryBuilder.limit(limit);
            }

            return getPublicityDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Route_Point items ordered by distance ascending, then by the CASE rank, then by orderValue
     * ascending, so rank and orderValue only separate items at equal distance. A limit of 0 or
     * below means no limit, and any exception yields the rows gathered so far, which is an empty
     * list.
     */
    public List<InfoItem> getPOIs(long limit){
        List<InfoItem> results = new ArrayList<>();

        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            queryBuilder.orderBy("distance", true);
            queryBuilder.orderByRaw(caseOrderBy);
            queryBuilder.orderBy("orderValue", true);
            queryBuilder.where().eq("categoryName", "Route_Point");

            if (limit > 0) {
                queryBuilder.limit(limit);
            }

            results.addAll(getInfoDao().query(queryBuilder.prepare()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Builds the same query as getPOIs: Route_Point items by distance, CASE rank and orderValue,
     * with the same limit rule and the same empty list on failure.
     */
    public List<InfoItem> getRoutePOIs(long limit){
        List<InfoItem> results = new ArrayList<>();

        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            queryBuilder.orderBy("distance", true);
            queryBuilder.orderByRaw(caseOrderBy);
            queryBuilder.orderBy("orderValue", true);
            queryBuilder.where().eq("categoryName", "Route_Point");

            if (limit > 0) {
                queryBuilder.limit(limit);
            }

            results.addAll(getInfoDao().query(queryBuilder.prepare()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Items of any category with distance <= the given value, nearest first. For example, distance
     * 500 keeps an item at 500 and drops one at 501, and a limit of 0 or below returns every
     * match.
     */
    public List<InfoItem> getNearestPOIs(long distance, long limit) {
        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            queryBuilder.where().le("distance", distance);

            queryBuilder.orderBy("distance", true);

            if (limit > 0) {
                queryBuilder.limit(limit);
            }

            return getInfoDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }
}
