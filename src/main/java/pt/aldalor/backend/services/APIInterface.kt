/*
 * Declares the Retrofit contract for the app's backend, where each annotated method maps to one
 * HTTP endpoint and returns a Call that Gson fills into the holder classes nested here. The sync
 * endpoints for news, highlights, POIs, tags and publicity take a date plus paging arguments.
 * Their responses share the deletes and date fields declared in UpdatesAndDeletes, or repeat them
 * in NewsUpdates. Comments, ratings, reports, users, feed posts and notifications come back as
 * plain holder classes, and CommentRatingCommon carries the user and item keys that comments and
 * ratings share. Several holders reformat the server's timestamp text when it is read and return
 * the stored text unchanged when parsing fails.
 */
package pt.aldalor.backend.services

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.NewsItem
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.options.Tag
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interface to connect to the API by Retrofit.
 */
interface APIInterface {

    /**
     * GetInfoById method.
     */
    @GET("Info/GetInfoById/31?emp_id=72")
    fun getInfoByID(
            @Query("info_id") info_id: Int,
            @Query("lang") language: String
            ): retrofit2.Call<InfoItem>

    /**
     * GetInfoByOption method.
     */
    @GET("Info/GetInfoByOption/31?emp_id=72")
    fun getInfoByOption(
            @Query("theme") theme: String,
            @Query("name") name: String,
            @Query("value") value: String,
            @Query("lang") language: String
    ): retrofit2.Call<MutableList<InfoItem>>

    /**
     * DeleteInfoConfirmed method.
     */
    @DELETE("Info/DeleteInfoConfirmed/31?emp_id=72")
    fun deleteInfoConfirmed(@Query("info_id") info_id: Int): retrofit2.Call<Void>

    /**
     * PostInfo method.
     */
    @POST("Info/PostInfo/31?emp_id=72")
    fun postInfo(@Query("theme") theme: String, @Body jsonObject: JsonObject): retrofit2.Call<Void>

    /**
     * Response body for the highlight, first-highlight and info sync calls. It inherits deletes
     * and date from UpdatesAndDeletes. Gson sets fields reflectively and leaves absent keys
     * untouched, so reading a list the JSON did not contain throws
     * UninitializedPropertyAccessException.
     */
    class InfoUpdates : UpdatesAndDeletes() {
        // Changed or new rows since the date sent in the request.
        lateinit var updates: List<InfoItem>
        // No @SerializedName is given here, so the JSON key follows Gson's naming for this field.
        lateinit var highlights: List<InfoItem>
        // Keep this spelling: with no @SerializedName, the field name is the JSON key that Gson
        // matches.
        lateinit var depedencies: List<InfoItem>
    }

    /**
     * Does not extend UpdatesAndDeletes, but declares the same deletes and date fields, so it
     * reads the same response shape with NewsItem rows.
     */
    class NewsUpdates {
        /**
         * News rows returned for the requested theme, page and language.
         */
        lateinit var updates: List<NewsItem>
        /**
         * Ids of removed rows, each wrapped in a Delete object.
         */
        lateinit var deletes: List<Delete>
        /**
         * Date string returned by the server alongside the changes.
         */
        lateinit var date: String
    }

    /**
     * GetUpdatesAndDeletes method.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletes/31")
    fun getNews(
            @Query("date") date: String,
            @Query("theme") theme: String,
            @Query("page") page: Int,
            @Query("records") rows: Int,
            @Query("lang") lang: String
    ): retrofit2.Call<NewsUpdates>

    /**
     * GetFirst5Highlights method.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetFirst5Highlights/31")
    fun getFirst5Highlights(@Query("lang") language: String): retrofit2.Call<InfoUpdates>

    /**
     * GetUpdatesAndDeletesHighlights method.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletesHighlights/31")
    fun getHighlights(
            @Query("date") date: String,
            @Query("tag") tag: String,
            @Query("page") page: Int,
            @Query("records") rows: Int,
            @Query("lang") lang: String
    ): retrofit2.Call<InfoUpdates>

    /**
     * GetUpdatesAndDeletesPOI method. This uses the same path and query names as
     * getUpdatesAndDeletesPOI, but the response is typed as InfoUpdates, so the body is read into
     * a holder that also has highlights and depedencies lists.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetUpdatesAndDeletesPOI/31")
    fun getInfos(
            @Query("date") date: String,
            @Query("category") theme: String,
            @Query("page") page: Int,
            @Query("records") rows: Int,
            @Query("lang") lang: String
    ): retrofit2.Call<InfoUpdates>

    /**
     * GetComments method.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetComments/31")
    fun getInfoComments(
            @Query("info_id") info_id: Int,
            @Query("user_id") user_id: String
    ): retrofit2.Call<MutableList<Comment>>

    /**
     * GetReviews method. Unlike the other rating getters, itemId is substituted into the path
     * instead of being sent as a query parameter.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetReviews/{itemId}")
    fun getExperienceReviewsInfo(@Path("itemId") itemId: Int): retrofit2.Call<MutableList<Rating>>

    /**
     * PostReview method.
     */
    @Headers("Content-Type: application/json")
    @POST("Experience/PostReview")
    fun postExperienceReview(@Body jsonObject: JsonObject): retrofit2.Call<Int>

    /**
     * PostComment method.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostComment")
    fun postInfoComment(@Body comment: Comment): retrofit2.Call<Int>

    /**
     * PostRating method.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostRating")
    fun postRatingInfo(@Body rating: APIInterface.Rating): retrofit2.Call<Int>

    /**
     * One rating row. The user and item keys come from CommentRatingCommon. The same type is the
     * list element of the rating getters and the request body of postRatingInfo and
     * postRatingAgenda.
     */
    class Rating : APIInterface.CommentRatingCommon() {
        // Score from the RATING key. It stays 0 when the key is missing, because the no-argument
        // constructor runs before Gson fills fields.
        @SerializedName("RATING")
        var rating: Int = 0

        // Gson reads and writes the backing field directly, not this getter, so a posted Rating
        // sends the stored text while Kotlin callers see the short form.
        @SerializedName("LAST_UPDATED")
        var lastUpdt: String? = null
            get() {
                // Any failure falls to the catch, including a null field or text that does not
                // match BackOffice.dateFormat.
                try {
                    // BackOffice.dateFormat must match the server's timestamp text, or every read
                    // takes the fallback path.
                    val date = BackOffice.dateFormat.parse(field)
                    // Keeps only day and month. A value parsed as the 7th of March is returned as
                    // "07/03", and a new formatter is built on each read.
                    return SimpleDateFormat("dd/MM", Locale.getDefault()).format(date)
                } catch (ex: Exception) {
                    // Returns the unparsed text, or null when the key was missing.
                    return field
                }

            }
    }


    /**
     * Open base class for Rating and Comment. These four keys are serialised into request bodies
     * and filled from responses for both subclasses.
     */
    open class CommentRatingCommon {
        /**
         * Stays -1 when the JSON has no USER_ID, which keeps a missing id apart from a real one.
         */
        @SerializedName("USER_ID")
        var user_id = -1

        /**
         * Id of the rated or commented item, also -1 when absent.
         */
        @SerializedName("ITEM_ID")
        var itemId = -1

        /**
         * Display name of the author, null when absent.
         */
        @SerializedName("USER_NAME")
        var name: String? = null

        /**
         * Picture value of the author, null when absent.
         */
        @SerializedName("USER_IMAGE")
        var picture: String? = null
    }

    /**
     * Aggregate figures for one item. getInfoReport and getCalendarReport return a single Report,
     * and getReports returns a list of them.
     */
    class Report {
        /**
         * Count of comments. Missing keys leave every counter at its initial value.
         */
        @SerializedName("TOTAL_COMMENTS")
        var totalComments = 0

        @SerializedName("TOTAL_LIKES")
        var totalLikes = 0

        /**
         * Stored as Double so fractional averages such as 4.5 are kept.
         */
        @SerializedName("AVERAGE_RATING")
        var averageRating = 0.0

        /**
         * Item these totals belong to. It is -1 when the key is absent, so list entries can be
         * told apart from a real item.
         */
        @SerializedName("ITEM_ID")
        var itemId = -1
    }

    /**
     * GetRatings method.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetRatings/31")
    fun getRatingsInfo(@Query("id") info_id: Int): retrofit2.Call<MutableList<Rating>>

    /**
     * GetPoiReport method.
     */
    @GET("Experience/GetPoiReport/31")
    @Headers("Content-Type: application/json")
    fun getInfoReport(@Query("id") info_id: Int): retrofit2.Call<Report>

    /**
     * GetReports method.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetReports/31")
    fun getReports(@Query("category") category: String): retrofit2.Call<MutableList<Report>>

    /**
     * GetUpdatesAndDeletesTags method.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetUpdatesAndDeletesTags/31")
    fun getTags(
            @Query("date") date: String,

            @Query("lang") language: String
    ): retrofit2.Call<TagUpdates>

    /**
     * Sync response for getTags. Deletes and date are inherited.
     */
    class TagUpdates : UpdatesAndDeletes() {
        // Tag rows changed since the requested date.
        lateinit var updates: List<Tag>
    }

    /**
     * Sync response for getUpdatesAndDeletesPOI. It carries only updates, with no highlight lists.
     */
    class POIUpdates : UpdatesAndDeletes() {
        /**
         * POI rows of the requested category and page.
         */
        lateinit var updates: List<InfoItem>

    }

    /**
     * GetUpdatesAndDeletesPOI method.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetUpdatesAndDeletesPOI/31")
    fun getUpdatesAndDeletesPOI(
            @Query("date") date: String,
            @Query("category") theme: String,
            @Query("page") page: Int,
            @Query("records") rows: Int,
            @Query("lang") lang: String
    ): retrofit2.Call<POIUpdates>


    /**
     * DeleteComment method.
     */
    @HTTP(method = "DELETE", path = "Experience/DeleteComment", hasBody = true)
    @Headers("Content-Type: application/json")
    fun deleteExperienceInfoComment(@Body jsonObject: JsonObject): retrofit2.Call<Int>

    /**
     * GetFiles method.
     */
    @Headers("Content-Type: application/json")
    @GET("File/GetFilesByCategory/31")
    fun getFiles(@Query("category") category: String): retrofit2.Call<MutableList<Image360Item>>

    /**
     * GetComments method.
     */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetComments/31")
    fun getExperienceComments(@Query("info_id") info_id: Int, @Query("user_id") user_id: Int?): retrofit2.Call<MutableList<Comment>>

    /**
     * PostComment method.
     */
    @Headers("Content-Type: application/json")
    @POST("Experience/PostComment")
    fun postExperienceInfoComment(@Body jsonObject: JsonObject): retrofit2.Call<Void>

    /**
     * PostLike method.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body like: JsonObject): retrofit2.Call<Int>

    /**
     * PostDislike method.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body dislike: JsonObject): retrofit2.Call<Int>

    /**
     * Like method.
     */
    @POST("Experience/PostLike")
    @Headers("Content-Type: application/json")
    fun experienceLike(@Body jsonObject: JsonObject): retrofit2.Call<JsonObject>

    /**
     * GetLikesByUser method.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Experience/GetLikesByUser/31")
    fun experienceGetLikesByUser(@Query("user_id") user_id: Int): retrofit2.Call<JsonArray>

    /**
     * GetParamsByEvent method.
     */
    @GET("Parameter/GetParamsByEvent/31")
    @Headers("Content-Type: application/json")
    fun getParamsItem(): retrofit2.Call<JsonArray>

    /** POST COMMENT CALENDAR*/
    /**
     * PostComment method.
     */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostComment")
    fun postCalendarComment(@Body comment: Comment): retrofit2.Call<Int>

    /**
     * PostLike method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostLike")
    fun postAgendaLike(@Body like: JsonObject): retrofit2.Call<Int>

    /**
     * PostDislike method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostDislike")
    fun postAgendaDislike(@Body dislike: JsonObject): retrofit2.Call<Int>

    /**
     * DeleteComment method.
     * */
    @DELETE("Agenda/DeleteComment/31")
    fun deleteCalendarComment(@Query("comment_id") comment_id: Int, @Query("user_id") user_id: Int): retrofit2.Call<Int>

    /**
     * DeleteComment method.
     * */
    @DELETE("Info/DeleteComment/31")
    fun deleteInfoComment(@Query("comment_id") comment_id: Int, @Query("user_id") user_id: Int): retrofit2.Call<Int>

    /**
     * GetReport method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Agenda/GetReport/31")
    fun getCalendarReport(@Query("id") id: Int): retrofit2.Call<Report>

    /**
     * GetRatings method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Agenda/GetRatings/31")
    fun getRatingsAgenda(@Query("id") id: Int): retrofit2.Call<MutableList<Rating>>

    /**
     * GetComments method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Agenda/GetComments/31")
    fun getCalendarComments(@Query("agenda_id") agenda_id: Int,
                            @Query("user_id") user_id: String): retrofit2.Call<MutableList<Comment>>

    /**
     * PostRating method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Agenda/PostRating")
    fun postRatingAgenda(@Body rating: APIInterface.Rating): retrofit2.Call<Int>

    /**
     * GetLikesByUser method.
     * */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Agenda/GetLikesByUser/31")
    fun getUserAgendaLikes(@Query("user_id") user_id: Int): retrofit2.Call<JsonArray>

    /**
     * GetNotificationHistory method.
     * */
    @GET("Notifications/NotificationHistory/31")
    fun getNotificationHistory(@Query("device_token") device_token: String): retrofit2.Call<List<NotificationObj>>

    /**
     * PostNotificationToken method.
     * */
    @POST("Token/PostTokenV2")
    fun postNotificationToken(@Body jsonObject: JsonObject): retrofit2.Call<Void>

    /**
     * PostNotificationDeliveryReport method.
     * */
    @POST("Notifications/DeliveryReport/31")
    fun postNotificationDeliveryReport(@Body json: JsonObject): retrofit2.Call<Void>

    /**
     * PostNotificationReadReport method.
     * */
    @POST("Notifications/ReadReport/31")
    fun postNotificationReadReport(@Body json: JsonObject): retrofit2.Call<Void>

    /**
     * GetToken method.
     * */
    @FormUrlEncoded
    @POST("security/token?31")
    fun getToken(
            @Field("username") username: String,
            @Field("password") password: String,
            @Field("grant_type") grant_type: String,
    ): retrofit2.Call<AccessToken>

    /**
     * Body returned by getToken. Gson binds by backing field name, so the internal modifier does
     * not change which JSON keys are read.
     */
    class AccessToken {
        // Token text, null if the response lacked it.
        internal var access_token: String? = null
        // Lifetime value from the response, left at 0 when absent.
        internal var expires_in = 0
    }

    /**
     * GetUser method.
     * */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("User/GetUser/31")
    fun getUser(@Header("user_hash") hash: String,
                @Query("user_id") user_id: Int): retrofit2.Call<User>

    /**
     * GetUpdatePriority method.
     * */
    @GET("User/GetUpdatePriority/31")
    fun getUpdatePriority(@Query("version") version: Int,
                          @Query("platform") platform: String,
                          @Query("user_id") user_id: String): retrofit2.Call<Int>

    /**
     * User record shared by login, registration, update and lookup calls. Alternate names let one
     * class read responses that spell keys differently.
     */
    class User {
        // Accepts User_ID or ID. When an object holds more than one of these names, Gson keeps the
        // value it reads last.
        @SerializedName(value = "User_ID", alternate = ["ID", ""])
        var user_id = 0

        // Display name, null when absent.
        @SerializedName("Name")
        var name: String? = null

        // Email address, null when absent.
        @SerializedName("Email")
        var email: String? = null

        // Reads either Picture or PICTURE.
        @SerializedName(value = "Picture", alternate = ["PICTURE"])
        var picture: String? = null

        // Reads either Trace or TRACED and is kept as text.
        @SerializedName(value = "Trace", alternate = ["TRACED"])
        var trace: String? = null

        // GUID text from the server, null when absent.
        @SerializedName("GUID")
        var guid: String? = null

        // Phone text, null when absent.
        @SerializedName("PHONE")
        var phone: String? = null

        // False unless the response sets IS_PUBLIC.
        @SerializedName("IS_PUBLIC")
        var isPublic = false

        // Kept as a raw JsonArray, so callers must read the option entries themselves.
        @SerializedName("OPTIONS")
        var options: JsonArray? = null
    }

    /**
     * GetAllUsers method.
     * */
    @Headers("Content-Type: application/json")
    @GET("User/GetAllUsers/31")
    fun getAllUsers(): retrofit2.Call<List<User>>

    /**
     * DeleteUser method.
     * */
    @DELETE("User/DeleteUser/31?emp_id=72")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun deleteUser(@Query("user_id") user_id: Int): retrofit2.Call<Void>

    /**
     * LoginUser method.
     * */
    @Headers("Content-Type: application/json")
    @POST("User/Login")
    fun loginUser(@Body user: JsonObject): retrofit2.Call<User>

    /**
     * RegisterUser method.
     * */
    @Headers("Content-Type: application/json")
    @POST("User/Register2")
    fun registerUser(@Body user: JsonObject): retrofit2.Call<User>

    /**
     * UpdateUser method.
     * */
    @Headers("Content-Type: application/json")
    @POST("User/UpdateUser/31")
    fun updateUser(@Query("user_id") user_id: Int, @Body user: JsonObject): retrofit2.Call<User>

    /**
     * UpdatePhoto method.
     * */
    @Headers("Content-Type: application/json")
    @POST("User/UpdateUserPicture")
    fun updateUserPhoto(@Body user: JsonObject): retrofit2.Call<String>

    /**
     * GetLikesByUser method.
     * */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("User/GetLikesByUser/31")
    fun getUserLikes(@Query("user_id") user_id: Int): retrofit2.Call<JsonObject>

    /**
     * GetLikesByUser method.
     * */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Info/GetLikesByUser/31")
    fun getUserInfoLikes(@Query("user_id") user_id: Int): retrofit2.Call<JsonArray>

    /**
     * RecoverPassword method.
     * */
    @POST("User/RecoverPassword/31")
    fun recoverPassword(@Query("email") email: String): retrofit2.Call<Void>

    /**
     * Logout method.
     * */
    @PUT("User/Logout/31")
    fun logoutUser(@Query("user_id") user_id: String, @Query("token") token: String): retrofit2.Call<Void>

    /**
     * UpdateUserCoords method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/31")
    fun postUserCoords(@Query("id") id: Int,
                       @Query("user_id") user_id: Int,
                       @Query("latitude") latitude: String,
                       @Query("longitude") longitude: String,
                       @Query("created_by") created_by: Int
    ): retrofit2.Call<Void>

    /**
     * GetUserCoords method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Trace/GetUsersCoords/31")
    fun getUserCoords(): retrofit2.Call<JsonArray>

    /**
     * CommentPosts method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedComment")
    fun commentPosts(@Query("post_id") post_id: Int,
                     @Body comment: JsonObject): Call<Void>

    /**
     * DeleteFeedPost method.
     * */
    @GET("Feed/DeleteFeedPost?event_id=31")
    fun deleteFeedPost(@Query("post_id") post_id: Int,
                       @Query("user_id") user_id: Int): Call<Void>

    /**
     * PostEdit method.
     * */
    @POST("Feed/EditFeedPost/31")
    fun postEdit(@Body jsonObject: JsonObject, @Query("post_id") post_id: Int, @Query("user_id") user_id: Int): Call<Void>

    /**
     * PostNewPublish method.
     * */
    @POST("Feed/PostFeedPost/31")
    fun postNewPublish(@Body comment: JsonObject): Call<JsonObject>

    /**
     * LikePosts method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedLike")
    fun likePosts(@Query("post_id") post_id: Int,
                  @Query("user_id") user_id: Int): retrofit2.Call<Void>

    /**
     * DislikePosts method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedDislike")
    fun dislikePosts(@Query("post_id") post_id: Int,
                     @Query("user_id") user_id: Int): retrofit2.Call<Void>

    /**
     * One comment row. It is the list element of the comment getters and the request body of
     * postInfoComment and postCalendarComment.
     */
    class Comment : APIInterface.CommentRatingCommon() {
        // Comment id, -1 when absent.
        @SerializedName("ID")
        var commentId = -1

        // Gson stores and sends the raw server text, while Kotlin reads get the reformatted
        // version.
        @SerializedName("CREATED_ON")
        var createdOn: String? = null
            get() {
                // Parses with BackOffice.dateFormat and re-renders with
                // BackOffice.dateAndTimeFormat. Any failure, including a null value, goes to the
                // catch.
                try {
                    return BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field))
                } catch (ex: Exception) {
                    // Falls back to the stored text unchanged.
                    return field
                }

            }

        // Comment body text.
        @SerializedName("COMMENT")
        var text: String? = null

        // Treated as approved when the response omits APPROVED.
        @SerializedName("APPROVED")
        var approved = true
    }

    /**
     * One deleted row id inside a sync response's deletes list.
     */
    class Delete {
        /**
         * Accepts the key in upper or lower case. A missing key leaves 0.
         */
        @SerializedName(value = "DELETED_ID", alternate = ["deleted_id"])
        var id: Int = 0
    }

    /**
     * Open base for the sync responses: subclasses add an updates list of their own row type.
     */
    open class UpdatesAndDeletes {
        /**
         * Ids to remove locally. It throws on read if the response had no deletes key.
         */
        lateinit var deletes: List<Delete>
        /**
         * Date string sent back by the server with each sync page.
         */
        lateinit var date: String
    }

    /**
     * Wrapper that reads a JSON object holding a list key of Image360Item entries.
     */
    class Image360 {
        lateinit var list: List<Image360Item>
    }

    /**
     * Sync response for getPublicity. Deletes and date are inherited.
     */
    class PublicityUpdates : UpdatesAndDeletes() {
        /**
         * Publicity rows returned for the requested width and page.
         */
        lateinit var updates: List<Publicity>
    }

    /**
     * GetUpdatesAndDeletes method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Publicity/GetUpdatesAndDeletes/31")
    fun getPublicity(@Query("date") date: String,
                     @Query("width") width: Int,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): retrofit2.Call<PublicityUpdates>

    /**
     * PostClicksAndImpressions method.
     * */
    @Headers("Content-Type: application/json")
    @POST("Publicity/PostClicksAndImpressions")
    fun postPublicityClicksAndImpressions(@Body ads: JsonObject): retrofit2.Call<Void>

    /**
     * GetStoreLink method.
     * */
    @GET("User/GetStoreLink/31")
    fun getStoreLink(@Query("platform") platform: String): retrofit2.Call<JsonObject>

    /**
     * GetUserPosts method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Feed/GetFeedPosts/31")
    fun getUserPosts(@Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * GetUserPosts method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Feed/GetFeedPosts/31")
    fun getUserPosts(@Query("user_id") user_id: String,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * GetUserPostsFromUser method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Feed/GetFeedPostsFromUser/31")
    fun getUserPostsFromUser(@Query("user_id") user_id: String,
                             @Query("page") page: Int,
                             @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * One feed post from the feed getters. The no-argument constructor runs the property
     * initializers and the init block first, so keys missing from the JSON keep those starting
     * values.
     */
    class FeedElement {
        // Starts as an empty string. Reading it then fails to parse and returns the empty string.
        @SerializedName("CREATED_ON")
        var date: String? = ""
            get() {
                // Uses this class's own dateFormat, not BackOffice.dateFormat.
                // SimpleDateFormat.parse ignores text after the matched pattern, so a trailing
                // fraction or zone suffix does not stop the parse.
                try {
                    return BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (ex: Exception) {
                    // Returns the stored text when parsing fails.
                    return field
                }

            }
        // Post id used by the edit, delete, like and comment calls.
        @SerializedName("ID")
        var post_id: Int
        // Post text, null when absent.
        @SerializedName("TEXT")
        var text: String? = null
        // Photo value of the post, null when absent.
        @SerializedName("PHOTO")
        var photo: String? = null
        // Author id.
        @SerializedName("USER_ID")
        var user_id: Int
        // Author display name.
        @SerializedName("USER_NAME")
        var user_name: String? = null
        // Author picture, read from USER_PICTURE. FeedComment reads its picture from USER_PHOTO
        // instead.
        @SerializedName("USER_PICTURE")
        var user_photo: String? = null
        // Whether the current user has liked the post, false when absent.
        @SerializedName("LIKED")
        var liked: Boolean
        // Like count, 0 when absent.
        @SerializedName("LIKES")
        var likes: Int
        // State code from the server, 0 when absent.
        @SerializedName("STATE")
        var state: Int

        // Comments embedded in the post, parsed as FeedComment objects.
        @SerializedName("Comments")
        var comments: MutableList<FeedComment>

        // Declared before init, so it is already built when the date getter first runs.
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        // Gives starting values to the properties declared without initializers. Kotlin requires
        // them before construction ends, and Gson only overwrites keys present in the JSON.
        init {
            post_id = 0
            liked = false
            state = 0
            likes = 0
            user_id = 0

            // Starts as an empty mutable list, so a post without a Comments key still returns an
            // empty list that callers can add to.
            comments = ArrayList<FeedComment>()
        }
    }

    /**
     * One comment inside a FeedElement, created either by Gson or locally through setComment.
     */
    class FeedComment : Parcelable {
        /**
         * Its getter uses this class's own pattern, the same as FeedElement.date, and returns the
         * stored text when parsing fails.
         */
        @SerializedName("CREATED_ON")
        var created: String = ""
            get() {
                try {
                    return BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (ex: Exception) {
                    return field
                }

            }

        /**
         * No initializer is given, so the init block below sets it.
         */
        @SerializedName("USER_ID")
        var user_id: Int

        /**
         * Author display name, null when absent.
         */
        @SerializedName("USER_NAME")
        var user_name: String? = null

        /**
         * Author picture, read from USER_PHOTO.
         */
        @SerializedName("USER_PHOTO")
        var user_photo: String? = null

        /**
         * Comment text, null when absent.
         */
        @SerializedName("TEXT")
        var text: String? = null

        /**
         * Must stay above the getter's first use during construction. It is declared here, before
         * init.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        override fun describeContents(): Int {
            TODO("not implemented")
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            TODO("not implemented")
        }

        /**
         * Overwrites every field on this instance and returns the same object, so
         * FeedComment().setComment(...) builds and fills a comment in one expression. The created
         * argument is stored raw and reformatted only when it is read.
         */
        fun setComment(user_id: Int, user_photo: String?, text: String, user_name:String?, created:String): FeedComment {
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created

            return this
        }

        /**
         * Runs after the property initializers and sets the one property that has none. It stays 0
         * when the JSON has no USER_ID.
         */
        init {
            user_id = 0
        }
    }

    /**
     * GetDynamicMenus method.
     * */
    @Headers("Content-Type: application/json")
    @GET("Experience/GetDynamicMenus/31")
    fun getDynamicMenus(@Query("lang") lang: String): retrofit2.Call<List<DynamicMenus>>

    /**
     * One entry returned by getDynamicMenus. Keys are PascalCase.
     */
    class DynamicMenus {
        // Menu label, null when absent.
        @SerializedName("Name")
        var name: String? = null
        // Menu id, -1 when absent.
        @SerializedName("Id")
        var id = -1
        // Image address text for the menu entry.
        @SerializedName("ImageUrl")
        var image_url: String? = null
        // Target address text for the menu entry.
        @SerializedName("Url")
        var url: String? = null
    }

    /**
     * One entry of getNotificationHistory. Its two methods derive sortable and displayable values
     * from the date text.
     */
    class NotificationObj {
        /**
         * Notification id, -1 when absent.
         */
        @SerializedName("ID")
        var notificationId = -1

        @SerializedName("Theme")
        var theme: String? = null

        /**
         * Nullable, so a missing Type stays null instead of looking like 0.
         */
        @SerializedName("Type")
        var type: Int? = null

        /**
         * Raw timestamp text, parsed by the two methods below.
         */
        @SerializedName("Date")
        var date: String? = null

        @SerializedName("Title")
        var title: String? = null

        @SerializedName("Subtitle")
        var subtitle: String? = null

        @SerializedName("Body")
        var body: String? = null

        /**
         * Nullable id of the related content. It stays null when absent.
         */
        @SerializedName("ContentID")
        var contentID: Int? = null

        @SerializedName("Url")
        var url: String? = null

        /**
         * Parses date with BackOffice.dateFormat and returns epoch milliseconds. A null or
         * non-matching date returns 0 instead of throwing.
         */
        fun getTimeInMillis(): Long {
            try {
                return BackOffice.dateFormat.parse(date).time
            } catch (ex: Exception) {
                return 0
            }

        }

        /**
         * Reformats date from BackOffice.dateFormat into BackOffice.dateAndTimeFormat. When
         * parsing fails it returns the raw date text, which may be null.
         */
        fun getDateFormatted():String? {
            try {
                return BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(date))
            } catch (ex: Exception) {
                return date
            }

        }
    }
}
