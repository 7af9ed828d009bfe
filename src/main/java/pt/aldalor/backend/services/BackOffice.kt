package pt.aldalor.backend.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import needle.Needle
import okhttp3.OkHttpClient
import okhttp3.Request
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.options.Image
import pt.aldalor.backend.database.tables.options.ImageInfo
import pt.aldalor.backend.database.tables.options.ImageTag
import pt.aldalor.backend.database.tables.options.PointsInfo
import pt.aldalor.backend.database.tables.options.SocialInfo
import pt.aldalor.backend.database.tables.options.TagInfo
import pt.aldalor.mafra_experience.BuildConfig
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Requests to the back office. Sync requests store what they receive and answer their listener
 * with null on success and "error" on failure; requests that fetch data for a screen answer with
 * that data, and with null (or "error" where told) on failure.
 */
class BackOffice(private val context: Context, val preferences: SharedPreferences, val database: DBHelper) {

    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val token = preferences.getString("MY_TOKEN", null)
        chain.proceed(if (token == null) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }.build()

    // Answers arrive on the main thread, as Retrofit delivers them on a device.
    private val api: APIInterface = Retrofit.Builder().baseUrl(BuildConfig.BACKOFFICE_URL).client(client)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }.addConverterFactory(GsonConverterFactory.create()).build().create(APIInterface::class.java)

    private val language: String
        get() = preferences.getString("Language", "pt")!!

    private val userId: Int
        get() = preferences.getInt("UserId", -1)

    /**
     * The store link last received. Each read also asks the back office for it again and stores
     * the answer under "StoreLink".
     */
    val storeLink: String?
        get() {
            api.getStoreLink("android").send(null) { body ->
                body?.get("link")?.asString?.let { preferences.edit().putString("StoreLink", it).apply() }
            }
            return preferences.getString("StoreLink", null)
        }

    /**
     * The dynamic menus stored by the last getDynamicMenus.
     */
    val dynamicMenus: List<APIInterface.DynamicMenus>
        get() = Gson().fromJson(preferences.getString("DynamicMenus", "[]"),
            object : TypeToken<List<APIInterface.DynamicMenus>>() {}.type)

    // Date of the last complete sync of a theme; a first run or a language change syncs all.
    private fun lastInfo(theme: String): String =
        if (preferences.getBoolean("FIRST_TIME", true) || preferences.contains("ChangingLanguage")) DEFAULT_DATE
        else preferences.getString("LastInfo$theme", DEFAULT_DATE)!!

    /**
     * Gets a token (or keeps a valid stored one), then the update priority, then syncs publicity.
     * The listener gets the priority (Int), or "error".
     */
    fun getToken(listener: Listener<*>?) {
        if (preferences.getString("MY_TOKEN", null) != null && preferences.getLong("MY_TOKEN_DATE", 0) > System.currentTimeMillis()) {
            getUpdatePriority(listener)
            return
        }
        api.getToken(BuildConfig.APPLICATION_ID, "", "password").send(listener) { body ->
            preferences.edit().putString("MY_TOKEN", body?.access_token)
                .putLong("MY_TOKEN_DATE", System.currentTimeMillis() + (body?.expires_in ?: 0) * 1000L).apply()
            getUpdatePriority(listener)
        }
    }

    private fun getUpdatePriority(listener: Listener<*>?) {
        api.getUpdatePriority(BuildConfig.VERSION_CODE, "android", userId.toString()).send(listener) { priority ->
            getPublicity(object : Listener<Any?> {
                override fun onResponse(response: Any?) = listener.answer(priority)
            })
        }
    }

    fun getTags(listener: Listener<*>?) {
        api.getTags(lastInfo("Tags"), language).send(listener) { body ->
            for (tag in body!!.updates) {
                database.tagDao.createOrUpdate(tag)
                tag.images?.forEach { writeImageToDB(it); database.imageTagDao.createOrUpdate(ImageTag(tag, it)) }
            }
            for (deleted in body.deletes) database.tagDao.deleteById(deleted.id)
            preferences.edit().putString("LastInfoTags", body.date).apply()
            listener.answer(null)
        }
    }

    fun getFirst5Highlights(listener: Listener<*>?) {
        api.getFirst5Highlights(language).send(listener) { body ->
            (body!!.updates + body.highlights + body.depedencies).forEach { writeItemToDatabase(it) }
            listener.answer(null)
        }
    }

    fun getNews(listener: Listener<*>?, theme: String, page: Int, nRows: Int) {
        api.getNews(lastInfo(theme), theme, page, nRows, language).enqueue(NewsCallback(this, nRows, listener.typed(), theme, page))
    }

    fun getInfos(listener: Listener<*>?, theme: String, page: Int, nRows: Int) {
        api.getInfos(lastInfo(theme), theme, page, nRows, language).enqueue(InfoCallback(this, theme, nRows, listener.typed(), theme, page))
    }

    /**
     * Syncs a theme's items page by page. With allPages false only this page is fetched, and the
     * theme's date is kept unless the page was the last one.
     */
    @JvmOverloads
    fun getUpdatesAndDeletesPOI(listener: Listener<*>?, theme: String, page: Int, nRows: Int, allPages: Boolean = true) {
        api.getUpdatesAndDeletesPOI(lastInfo(theme), theme, page, nRows, language).send(listener) { body ->
            body!!.updates.forEach { writeItemToDatabase(it) }
            for (deleted in body.deletes) database.infoDao.deleteById(deleted.id)
            if (body.updates.size >= nRows && allPages)
                getUpdatesAndDeletesPOI(listener, theme, page + 1, nRows, allPages)
            else {
                if (body.updates.size < nRows) preferences.edit().putString("LastInfo$theme", body.date).apply()
                listener.answer(null)
            }
        }
    }

    /**
     * Stores the like count and average rating of every item of a theme.
     */
    fun getReports(listener: Listener<*>?, theme: String) {
        api.getReports(theme).send(listener) { reports ->
            for (report in reports!!) {
                val item = database.infoDao.queryForId(report.itemId) ?: continue
                item.n_likes = report.totalLikes
                item.averageRating = report.averageRating
                database.infoDao.update(item)
            }
            listener.answer(null)
        }
    }

    /**
     * Answers the item's APIInterface.Report, or null on failure.
     */
    fun getInfoReport(listener: Listener<*>?, id: Int) {
        api.getInfoReport(id).send(listener, null) { listener.answer(it) }
    }

    /**
     * Replaces the stored files of a category (the 360 images).
     */
    fun getFiles(listener: Listener<*>?, category: String) {
        api.getFiles(category).send(listener) { files ->
            database.image360Dao.deleteBuilder().delete()
            files!!.forEach { database.image360Dao.create(it) }
            listener.answer(null)
        }
    }

    fun getDynamicMenus(listener: Listener<*>?) {
        api.getDynamicMenus(language).send(listener) { menus ->
            preferences.edit().putString("DynamicMenus", Gson().toJson(menus)).apply()
            listener.answer(null)
        }
    }

    /**
     * Reports the prints and clicks counted since the last report, then syncs the publicity.
     */
    fun getPublicity(listener: Listener<*>?) {
        postPublicityClicksAndImpressions(object : Listener<Any?> {
            override fun onResponse(response: Any?) = getPublicity(listener, 0)
        })
    }

    private fun getPublicity(listener: Listener<*>?, page: Int) {
        api.getPublicity(lastInfo("Publicity"), preferences.getInt("SCREEN_WIDTH", 0), page, PAGE_ROWS).send(listener) { body ->
            for (p in body!!.updates) {
                database.publicityDao.queryForId(p.id)?.let {
                    p.numberOfPrints = it.numberOfPrints
                    p.numberOfClicks = it.numberOfClicks
                }
                database.publicityDao.createOrUpdate(p)
            }
            for (deleted in body.deletes) database.publicityDao.deleteById(deleted.id)
            if (body.updates.size >= PAGE_ROWS) getPublicity(listener, page + 1)
            else {
                preferences.edit().putString("LastInfoPublicity", body.date).apply()
                listener.answer(null)
            }
        }
    }

    /**
     * Sends the counted prints and clicks; on success they are taken off the stored counts.
     */
    fun postPublicityClicksAndImpressions(listener: Listener<*>?) {
        val counted = database.publicityDao.queryForAll().filter { it.numberOfPrints > 0 || it.numberOfClicks > 0 }
        if (counted.isEmpty()) {
            listener.answer(null)
            return
        }
        val ads = JsonArray()
        counted.forEach {
            ads.add(JsonObject().apply { addProperty("id", it.id); addProperty("prints", it.numberOfPrints); addProperty("clicks", it.numberOfClicks) })
        }
        api.postPublicityClicksAndImpressions(JsonObject().apply { add("ads", ads) }).send(listener) {
            for (sent in counted) {
                val p = database.publicityDao.queryForId(sent.id) ?: continue
                p.numberOfPrints -= sent.numberOfPrints
                p.numberOfClicks -= sent.numberOfClicks
                database.publicityDao.update(p)
            }
            listener.answer(null)
        }
    }

    fun postNotificationToken(token: String, versionCode: Int, device: String?) {
        val json = JsonObject().apply {
            addProperty("token", token); addProperty("platform", "android"); addProperty("version", versionCode)
            addProperty("device", device); addProperty("language", language); addProperty("userId", userId)
        }
        api.postNotificationToken(json).send(null) {}
    }

    /**
     * Replaces the stored likes of the user with the back office's.
     */
    fun getExperienceUserLikes(userId: Int) {
        api.experienceGetLikesByUser(userId).send(null) { likes ->
            database.userLikesDao.deleteBuilder().apply { where().eq("userId", userId) }.delete()
            for (like in likes!!) {
                val item = InfoItem().also { it.id = like.asJsonObject.get("ITEM_ID").asInt }
                database.userLikesDao.createOrUpdate(UserLike(item, userId))
            }
        }
    }

    /**
     * The listener gets the item's new like count (Int), or "error".
     */
    fun postItemLike(listener: Listener<*>?, itemId: Int, userId: Int) {
        api.postItemLike(likeJson(itemId, userId)).send(listener) { listener.answer(it) }
    }

    fun postItemDislike(listener: Listener<*>?, itemId: Int, userId: Int) {
        api.postItemDislike(likeJson(itemId, userId)).send(listener) { listener.answer(it) }
    }

    private fun likeJson(itemId: Int, userId: Int) =
        JsonObject().apply { addProperty("USER_ID", userId); addProperty("ITEM_ID", itemId) }

    /**
     * Answers the list of APIInterface.Comment, or "error".
     */
    fun getExperienceComments(itemId: Int, userId: Int, listener: Listener<*>?) {
        api.getExperienceComments(itemId, userId).send(listener) { listener.answer(it ?: emptyList<Any>()) }
    }

    fun getCalendarComments(listener: Listener<*>?, itemId: Int) {
        api.getCalendarComments(itemId, userId.toString()).send(listener) { listener.answer(it ?: emptyList<Any>()) }
    }

    fun experiencePostInfoComment(userId: Int, itemId: Int, text: String, listener: Listener<*>?) {
        val json = likeJson(itemId, userId).apply { addProperty("COMMENT", text) }
        api.postExperienceInfoComment(json).send(listener) { listener.answer(null) }
    }

    fun postCalendarComment(listener: Listener<*>?, userId: Int, itemId: Int, text: String) {
        val comment = APIInterface.Comment().also { it.user_id = userId; it.itemId = itemId; it.text = text }
        api.postCalendarComment(comment).send(listener) { listener.answer(null) }
    }

    fun deleteExperienceComment(commentId: Int, userId: Int, listener: Listener<*>?) {
        val json = JsonObject().apply { addProperty("ID", commentId); addProperty("USER_ID", userId) }
        api.deleteExperienceInfoComment(json).send(listener) { listener.answer(null) }
    }

    fun deleteCalendarComment(listener: Listener<*>?, commentId: Int, userId: Int) {
        api.deleteCalendarComment(commentId, userId).send(listener) { listener.answer(null) }
    }

    /**
     * Answers the list of APIInterface.Rating, or null.
     */
    fun getExperienceReviewsInfo(itemId: Int, listener: Listener<*>?) {
        api.getExperienceReviewsInfo(itemId).send(listener, null) { listener.answer(it ?: emptyList<Any>()) }
    }

    /**
     * Rating 0 clears the user's rating. Answers the back office's Int, or null on failure.
     */
    fun postItemRatingInfo(listener: Listener<*>?, userId: Int, itemId: Int, rating: Int) {
        val json = likeJson(itemId, userId).apply { addProperty("RATING", rating) }
        api.postExperienceReview(json).send(listener, null) { listener.answer(it ?: rating) }
    }

    fun postItemRatingAgenda(listener: Listener<*>?, userId: Int, itemId: Int, rating: Int) {
        val body = APIInterface.Rating().also { it.user_id = userId; it.itemId = itemId; it.rating = rating }
        api.postRatingAgenda(body).send(listener, null) { listener.answer(it ?: rating) }
    }

    /**
     * Signs in and stores UserId, Username and ProfilePicture, then the user's likes. Answers the
     * APIInterface.User, or null.
     */
    fun loginUser(email: String, password: String, listener: Listener<*>?) {
        val json = JsonObject().apply { addProperty("Email", email); addProperty("Password", password) }
        api.loginUser(json).send(listener, null) { user ->
            preferences.edit().putInt("UserId", user!!.user_id).putString("Username", user.name)
                .putString("ProfilePicture", user.picture).apply()
            getExperienceUserLikes(user.user_id)
            listener.answer(user)
        }
    }

    /**
     * Renames the signed-in user and stores the new Username. Answers the APIInterface.User, or
     * null.
     */
    fun updateUser(name: String, listener: Listener<*>?) {
        api.updateUser(userId, JsonObject().apply { addProperty("Name", name) }).send(listener, null) { user ->
            preferences.edit().putString("Username", user!!.name).apply()
            listener.answer(user)
        }
    }

    /**
     * Signs out on the device at once (UserId -1), then tells the back office. Answers null, or
     * "error".
     */
    fun logoutUser(listener: Listener<*>?) {
        val id = userId
        preferences.edit().putInt("UserId", -1).remove("Username").remove("ProfilePicture").apply()
        api.logoutUser(id.toString(), preferences.getString("NotificationCode", "")!!).send(listener) { listener.answer(null) }
    }

    /**
     * Downloads the route's GPX file into the app's files folder, waiting for it, and returns its
     * name there ("gpx_<id>.gpx"). A failed download keeps any earlier copy.
     */
    fun fetchGpx(route: InfoItem): String {
        val name = "gpx_" + route.id + ".gpx"
        val url = route.gpx ?: return name
        val download = Thread {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) File(context.filesDir, name).writeBytes(response.body!!.bytes())
                }
            } catch (e: Exception) {
                Log.e("BackOffice", "GPX $url", e)
            }
        }
        download.start()
        download.join()
        return name
    }

    /**
     * Stores an item with its images, tags, social links and route points, dropping the links the
     * item no longer has. With inBackground the work runs on a Needle background thread.
     */
    @JvmOverloads
    fun writeItemToDatabase(item: InfoItem, inBackground: Boolean = false) {
        if (inBackground) {
            Needle.onBackgroundThread().execute { writeItemToDatabase(item) }
            return
        }
        item.categoryName = stripAccents(item.categoryName)
        database.infoDao.queryForId(item.id)?.let {
            item.distance = it.distance
            item.n_likes = it.n_likes
            item.averageRating = it.averageRating
        }
        database.infoDao.createOrUpdate(item)
        val images = ArrayList(item.images ?: emptyList())
        images.forEach { writeImageToDB(it); database.imageInfoDao.createOrUpdate(ImageInfo(item, it)) }
        database.clearItemImages(item, images)
        val tags = ArrayList(item.tags ?: emptyList())
        tags.forEach { database.tagInfoDao.createOrUpdate(TagInfo(it, item)) }
        database.clearItemTags(item, tags)
        val socials = ArrayList(item.social ?: emptyList())
        socials.forEach {
            it.setInfoItem(item)
            database.socialOptionDao.createOrUpdate(it)
            database.socialInfoDao.createOrUpdate(SocialInfo(item, it))
        }
        database.clearItemSocial(item, socials)
        val points = ArrayList(item.points ?: emptyList())
        points.forEach {
            it.infoItem = item
            database.pointsDao.createOrUpdate(it)
            database.pointsInfoDao.createOrUpdate(PointsInfo(item, it))
        }
        database.clearItemPoints(item, points)
    }

    fun writeImageToDB(image: Image) {
        database.imageDao.createOrUpdate(image)
    }

    fun serverError(call: Call<*>, response: Response<*>, listener: Listener<*>?) {
        Log.e("BackOffice", "${call.request().url} answered ${response.code()}")
        listener.answer(ERROR)
    }

    fun clientError(t: Throwable, listener: Listener<*>?) {
        Log.e("BackOffice", "Request failed", t)
        listener.answer(ERROR)
    }

    // On a failure the listener gets error; exceptions while storing count as failures.
    private fun <T> Call<T>.send(listener: Listener<*>?, error: Any? = ERROR, success: (T?) -> Unit) {
        enqueue(object : Callback<T>() {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (!response.isSuccessful) {
                    Log.e("BackOffice", "${call.request().url} answered ${response.code()}")
                    listener.answer(error)
                    return
                }
                try {
                    success(response.body())
                } catch (e: Exception) {
                    Log.e("BackOffice", "${call.request().url} not stored", e)
                    listener.answer(error)
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.e("BackOffice", "${call.request().url} failed", t)
                listener.answer(error)
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun Listener<*>?.typed() = this as Listener<Any?>?

    private fun Listener<*>?.answer(response: Any?) {
        typed()?.onResponse(response)
    }

    companion object {
        private const val ERROR = "error"
        private const val DEFAULT_DATE = "2004-02-11T00:00:00.000Z"
        private const val PAGE_ROWS = 100

        /** The back office's date format. */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        /** Date and time as shown to the user. */
        val dateAndTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        private val accents = Regex("\\p{InCombiningDiacriticalMarks}+")

        /** The text without diacritics, e.g. "Informações" gives "Informacoes". */
        fun stripAccents(text: String?): String? =
            text?.let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(accents, "") }
    }
}
