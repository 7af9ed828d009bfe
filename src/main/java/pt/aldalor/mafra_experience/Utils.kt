package pt.aldalor.mafra_experience

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.microsoft.appcenter.utils.HandlerUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.NewsItem
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.options.Image
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.mafra_experience.lists.DetailedList
import pt.aldalor.mafra_experience.lists.small_rows_list.CardListFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.CategoryListFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.DetailFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragmentRss
import pt.aldalor.mafra_experience.lists.small_rows_list.NewsDetailFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.SeeAllFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.mafra_experience.photos.gallery.ImageGrid

object Utils {

    const val LOCATION_PERMISSIONS = 125
    const val CAMERA_AND_LOCATION_PERMISSIONS = 122
    const val METRES_TO_MILES = 0.00062137
    private val PT = Locale("pt", "PT")

    /** Events sent to App Center, by screen. */
    enum class AnalyticsAppCenter { MainScreen }

    /**
     * Distance of each stored item, by id, in the unit of the "Measure" preference: metres, or
     * miles when it is "m"; 0.0 when unknown. calculateDistances fills it.
     */
    val distances: MutableMap<Int, Double> = object : HashMap<Int, Double>() {
        override fun get(key: Int): Double = super.get(key) ?: 0.0
    }

    /** Device name sent with the notification token. */
    val device: String
        get() = Build.MANUFACTURER + " " + Build.MODEL

    fun getAnalyticsMap(action: String): Map<String, String> = mapOf("Action" to action)

    fun isOnline(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun getVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /** A link can be opened when it is a web address, with or without its scheme. */
    fun canOpenLink(url: String?): Boolean =
        !url.isNullOrBlank() && Patterns.WEB_URL.matcher(url.trim()).matches()

    /** Opens the app's page in the store: the link the back office gave, else the Play Store. */
    fun goToGoogleStore(activity: Activity) {
        val stored = App.instance.preferences.getString("StoreLink", null)
        val link = if (canOpenLink(stored)) stored!! else "https://play.google.com/store/apps/details?id=" + activity.packageName
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Sets the screen's toolbar: the title in the app font and the arrow going back.
     */
    fun navigationBar(view: View, title: String?, activity: Activity) {
        val toolbar = view.findViewById<View>(R.id.toolbar) ?: return
        toolbar.findViewById<TextView>(R.id.title)?.apply {
            text = title
            typeface = ResourcesCompat.getFont(activity, R.font.mavenpro_bold)
        }
        toolbar.findViewById<View>(R.id.topbar_arrow)?.setOnClickListener { activity.onBackPressed() }
    }

    /** alpha 0 leaves the toolbar transparent over the slider, 1 makes it opaque. */
    fun changeTopBarBgAlpha(view: View, alpha: Float) {
        val color = ContextCompat.getColor(view.context, R.color.colorPrimary)
        view.findViewById<View>(R.id.toolbar)
            ?.setBackgroundColor(ColorUtils.setAlphaComponent(color, (alpha * 255).toInt()))
    }

    fun dpToPx(dp: Int, context: Context?): Int =
        Math.round(dp * (context?.resources ?: Resources.getSystem()).displayMetrics.density)

    fun getBundleSizeInBytes(bundle: Bundle?): Long {
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        val size = parcel.dataSize().toLong()
        parcel.recycle()
        return size
    }

    fun format(value: Double?): String = String.format("%.1f", value ?: 0.0)

    // ---------------------------------------------------------------- screens

    fun createFragment(current: Fragment, fragment: Fragment) {
        (current.activity as MainActivity).performTransaction(fragment)
    }

    /**
     * Opens an item's detail. A stored item is read again by its id; an item the database does
     * not hold (an agenda feed entry) travels whole in the arguments.
     */
    fun startDetailFragment(activity: MainActivity, item: InfoItem, theme: String?) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        val fragment: Fragment = if (App.instance.database.infoDao.idExists(item.id)) {
            InfoDetailFragment()
        } else {
            bundle.putParcelable("item", item)
            InfoDetailFragmentRss()
        }
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    fun startNewsFragment(activity: MainActivity, item: NewsItem) {
        val fragment = NewsDetailFragment()
        fragment.arguments = Bundle().apply { putInt("id", item.id) }
        activity.performTransaction(fragment)
    }

    /** A card list titled title holding items. */
    fun startFilteredListFragment(activity: MainActivity, items: List<InfoItem>, title: String) {
        val fragment = CardListFragment()
        fragment.arguments = Bundle().apply {
            putString("theme", title)
            putParcelableArrayList("itemList", ArrayList(items))
        }
        activity.performTransaction(fragment)
    }

    /** filter: "highlights", "nearby", "voted", or "" for every item of the theme. */
    fun startSeeAllFragment(activity: MainActivity, theme: String, filter: String = "") {
        val fragment = SeeAllFragment()
        fragment.arguments = Bundle().apply {
            putString("theme", theme)
            putString("filter", filter)
        }
        activity.performTransaction(fragment)
    }

    /**
     * Opens the detail of the stored item whose column equals id; a null theme is the agenda's.
     * Returns whether the item exists.
     */
    fun checkIfNotifIDExistsInBD(activity: MainActivity, column: String, id: Int, theme: String?): Boolean {
        val found = App.instance.database.infoDao.queryForEq(column, id)
        if (found.isEmpty()) return false
        startDetailFragment(activity, found[0], theme ?: activity.getString(R.string.calendar_label))
        return true
    }

    /** Content screens pushed over a section show the house banners. */
    fun isFragmentWithBanner(fragment: Fragment): Boolean =
        fragment is DetailFragment || fragment is NewsDetailFragment || fragment is CardListFragment ||
                fragment is CategoryListFragment || fragment is SeeAllFragment || fragment is DetailedList ||
                fragment is ImageGrid || fragment is ViewPagerWithList

    fun startInstalledAppDetailsActivity(activity: Activity?) {
        if (activity == null) return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * Shows the update dialog unless priority is UPDATE_DISABLED, and returns whether it did.
     * A normal update offers "continue", which runs onContinue; a forced one only update or
     * exit. The label tells an update is available.
     */
    fun showUpdateDialog(priority: Int, activity: Activity, onContinue: DialogInterface.OnClickListener, label: TextView?): Boolean {
        if (priority == UPDATE_DISABLED) {
            label?.visibility = View.GONE
            return false
        }
        HandlerUtils.runOnUiThread {
            label?.visibility = View.VISIBLE
            label?.setOnClickListener { goToGoogleStore(activity) }
            val builder = AlertDialog.Builder(activity).setTitle(R.string.updates_dialog)
                .setPositiveButton(R.string.update) { _, _ -> goToGoogleStore(activity) }
                .setCancelable(false)
            if (priority == UPDATE_NORMAL) {
                builder.setMessage(R.string.updates_normal).setNegativeButton(R.string.continue_string, onContinue)
            } else {
                builder.setMessage(R.string.updates_forced).setNegativeButton(R.string.exit) { _, _ -> activity.finish() }
            }
            builder.show()
        }
        return true
    }

    /** Signing in leads to the profile screen. */
    fun showLoginNeededDialog(fragment: Fragment) {
        AlertDialog.Builder(fragment.requireActivity())
            .setMessage(R.string.utils_login_needed)
            .setPositiveButton(R.string.utils_login) { _, _ -> App.instance.mainActivity.startUserProfileFrag() }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    // ---------------------------------------------------------------- permissions

    fun checkGrantedPermissions(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** Storage access needs no permission from Android 10 on. */
    fun checkStoragePermissions(fragment: Fragment): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                checkPermissions(fragment, STORAGE_PERMISSIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkLocationPermissions(fragment: Fragment): Boolean = checkPermissions(
        fragment, LOCATION_PERMISSIONS,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean = checkPermissions(
        fragment, CAMERA_AND_LOCATION_PERMISSIONS,
        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION
    )

    /** True when every permission is granted; otherwise the missing ones are requested. */
    private fun checkPermissions(fragment: Fragment, requestCode: Int, vararg permissions: String): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(fragment.requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        fragment.requestPermissions(missing.toTypedArray(), requestCode)
        return false
    }

    // ---------------------------------------------------------------- images and content

    /** A slide of a stored image, its local file first. */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val file: File? = image?.imageFile
        return if (file != null && file.exists()) slider(context, centerCrop).image(file)
        else newSlider(context, image?.imageUrl, centerCrop)
    }

    fun newSlider(context: Context, url: String?, centerCrop: Boolean): BaseSliderView =
        if (url.isNullOrEmpty()) slider(context, centerCrop).image(R.drawable.image_not_found)
        else slider(context, centerCrop).image(url)

    private fun slider(context: Context, centerCrop: Boolean): BaseSliderView =
        DefaultSliderView(context).error(R.drawable.image_not_found)
            .setScaleType(if (centerCrop) BaseSliderView.ScaleType.CenterCrop else BaseSliderView.ScaleType.Fit)

    fun resizeSliderPageIndicators(slider: SliderLayout) {
        slider.pagerIndicator.setDefaultIndicatorSize(7f, 7f, PagerIndicator.Unit.DP)
    }

    /** The item's HTML description in the app font; no description hides the view. */
    fun setWebview(webView: WebView, item: InfoItem) {
        val body = item.description
        if (body.isNullOrEmpty()) {
            webView.visibility = View.GONE
            return
        }
        val html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;" +
                "src: url(\"file:///android_res/" + FONT_PATH + "\")}body {font-family: MyFont;font-size: small;}" +
                " img{display: inline;height: auto;max-width: 100%;}</style></head><body>" + body + "</body></html>"
        webView.visibility = View.VISIBLE
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        webView.isScrollContainer = false
    }

    /** Loads a picture (a profile photo) into imageView. */
    fun fillImageViewRatting(fragment: Fragment, imageView: ImageView, url: String?, fromFile: Boolean, centerCrop: Boolean, circleCrop: Boolean) {
        var options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.login_template).error(R.drawable.login_template)
        if (centerCrop) options = options.centerCrop()
        if (circleCrop) options = options.circleCrop()
        val model: Any? = if (fromFile && url != null) File(url) else url?.ifEmpty { null }
        Glide.with(fragment).load(model).apply(options).into(imageView)
    }

    /** Shows the publicity's image on button, its local file first when fromFile. */
    fun fillPublicity(activity: Activity, button: ImageButton, publicity: Publicity, fromFile: Boolean) {
        val model: Any? = if (fromFile && publicity.imageFile != null) publicity.imageFile else publicity.imageUrl
        Glide.with(activity).load(model).apply(RequestOptions().fitCenter()).into(button)
    }

    // ---------------------------------------------------------------- likes

    fun userLikesItem(item: InfoItem): Boolean =
        App.instance.database.userLikesItem(item, App.instance.preferences.getInt("UserId", -1))

    /**
     * Likes the item, or takes the like back when the user already likes it; the heart and the
     * count follow the server's answer. Signed out, the login-needed dialog shows instead.
     */
    fun likeItem(fragment: Fragment, likesIcon: ImageView, likesNum: TextView, item: InfoItem) {
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) {
            showLoginNeededDialog(fragment)
            return
        }
        val context = fragment.requireContext()
        if (!isOnline(context)) {
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show()
            return
        }
        val liked = userLikesItem(item)
        val listener = object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                HandlerUtils.runOnUiThread {
                    if (response !is Int) {
                        if (fragment.isAdded) Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    if (liked) App.instance.database.dislikeItem(item, userId) else App.instance.database.likeItem(item, userId)
                    item.n_likes = response
                    App.instance.database.updateItem(item)
                    likesNum.text = response.toString()
                    likesIcon.setImageResource(if (liked) R.drawable.heart else R.drawable.heart_full)
                }
            }
        }
        if (liked) App.instance.backOffice.postItemDislike(listener, item.id, userId)
        else App.instance.backOffice.postItemLike(listener, item.id, userId)
    }

    // ---------------------------------------------------------------- back office

    /**
     * Syncs one theme's items from the back office, every page unless allPages is false. The
     * listener gets null on success and "error" on failure.
     */
    fun performBackOfficeRequests(listener: Listener<*>, theme: String, allPages: Boolean = true) {
        App.instance.backOffice.getUpdatesAndDeletesPOI(listener, theme, 0, 100, allPages)
    }

    // ---------------------------------------------------------------- distances

    private val isMiles: Boolean
        get() = App.instance.preferences.getString("Measure", "") == "m"

    /**
     * Fills distances from every stored item. With a known device location the items'
     * distances are computed again and stored.
     */
    fun calculateDistances() {
        val location = lastLocation()
        val dao = App.instance.database.infoDao
        for (item in dao.queryForAll()) {
            if (location != null && itemHasValidCoordinates(item)) {
                val destination = Location(item.title)
                destination.latitude = item.latitude.toDouble()
                destination.longitude = item.longitude.toDouble()
                val metres = destination.distanceTo(location).toDouble()
                item.distance = if (isMiles) metres * METRES_TO_MILES else metres
                dao.update(item)
            }
            val distance = item.distance
            if (distance == null) distances.remove(item.id) else distances[item.id] = distance
        }
    }

    private fun lastLocation(): Location? {
        val context = App.instance
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    /** Such as "1,25km" or "0,78mi"; "" when the distance is unknown. */
    fun getDistanceString(id: Int): String {
        val distance = distances[id] ?: 0.0
        if (distance == 0.0) return ""
        return if (isMiles) String.format(PT, "%.2fmi", distance) else String.format(PT, "%.2fkm", distance / 1000)
    }

    fun itemHasValidCoordinates(item: InfoItem): Boolean {
        val latitude = item.latitude?.toDoubleOrNull() ?: return false
        val longitude = item.longitude?.toDoubleOrNull() ?: return false
        return latitude in -90.0..90.0 && longitude in -180.0..180.0
    }

    // ---------------------------------------------------------------- dates

    private val officeFormats = arrayOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
    private val feedFormats = arrayOf("EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z")

    /** Reads back-office dates (yyyy-MM-ddTHH:mm:ss) and agenda feed dates (RFC 822). */
    private fun parseDate(date: String?, patterns: Array<String> = officeFormats + feedFormats): Date? {
        if (date.isNullOrBlank()) return null
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.ENGLISH).parse(date.trim())
            } catch (e: java.text.ParseException) {
            }
        }
        return null
    }

    /** Milliseconds of a date; 0 when it cannot be read. */
    fun dateToMiliseconds(date: String?): Long = parseDate(date)?.time ?: 0L

    /** The agenda tab of an item: its start month, such as "Mar 24". */
    fun getDataTab(item: InfoItem): String =
        parseDate(item.startDate)?.let { SimpleDateFormat("MMM yy").format(it) } ?: ""

    /** The start hour, "HH:mm"; rss tells the date comes from the agenda feed. */
    fun getHora(date: String?, rss: Boolean): String {
        return parseDate(date, if (rss) feedFormats else officeFormats)?.let { SimpleDateFormat("HH:mm").format(it) } ?: ""
    }

    /** "dd/MM/yyyy HH:mm" for one day, "dd/MM/yyyy - dd/MM/yyyy" for a span of days. */
    fun getDataDetail(item: InfoItem): String {
        val start = parseDate(item.startDate) ?: return ""
        val day = SimpleDateFormat("dd/MM/yyyy")
        val end = parseDate(item.endDate)
        return if (end == null || day.format(end) == day.format(start)) {
            day.format(start) + " " + SimpleDateFormat("HH:mm").format(start)
        } else {
            day.format(start) + " - " + day.format(end)
        }
    }

    /** The first image address in a feed entry's HTML description, or null. */
    fun getImagemRss(description: String?): String? {
        if (description == null) return null
        return Regex("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(description)?.groupValues?.get(1)
    }
}
