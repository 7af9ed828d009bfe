/*
 * Runs the launch screen that refreshes local content from the back office before opening
 * MainActivity. onCreate normalizes the language and version flags, then either starts the
 * requests at once or first asks the user to choose between a full download and a minimum set. A
 * getToken callback reads the update priority, which can put an update dialog in front of the
 * requests. Every counted request reports to one shared listener, where a null response counts as
 * a finished service and any other value as an error; success and receivedResponses hold that
 * shared state and are reset on retry. When the count is reached, checkPublicity may first
 * download every stored image with Glide, then shows a rotating interstitial banner or goes
 * straight to MainActivity.
 */
package pt.aldalor.mafra_experience

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import needle.Needle

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience._libraries.ContextWrapper

class LoadingScreen : Activity() {

    private lateinit var preferences: SharedPreferences
    /**
     * Mirrors the FIRST_TIME preference once onCreate has read it; it decides whether an error
     * stops with a dialog, whether images are downloaded in advance and whether LastHighlights is
     * seeded.
     */
    private var firstTime = true

    /**
     * Set when the user declines the full download; it switches performBackOfficeRequests to
     * performMinimumUpdates with a total of 14 and makes checkPublicity skip the image download.
     */
    private var minimumServices = false
    /**
     * Set by a banner click, so that onResume, which runs when the user comes back from the opened
     * link, moves on to MainActivity.
     */
    private var bannerClick = false
    private val countImages = AtomicInteger(0)
    /**
     * Created in downloadAllImages with one count per stored image; the Glide callbacks count it
     * down and the background task waits on it.
     */
    private lateinit var countDownLatch: CountDownLatch
    /**
     * Turns false on the first error response; after that the shared listener ignores every
     * further response until the retry button sets it back to true.
     */
    val success = AtomicBoolean(true)
    /**
     * Counts null, that is successful, responses from the shared listener; the retry path resets
     * it to zero before requesting again.
     */
    val receivedResponses = AtomicInteger(0)

    /**
     * True whenever the ChangingLanguage key exists, whatever its value; startMainActivity removes
     * the key.
     */
    private val changingLanguage: Boolean
        get() = preferences.contains("ChangingLanguage")

    /**
     * Asks ConnectivityManager for the Wi-Fi network's info and reports whether it is connected; a
     * mobile data connection does not make this true.
     */
    private val isWifiConnected: Boolean
        get() {
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!
            return mWifi.isConnected
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Get Shared Preferences object containing information about the app settings
        preferences = App.getInstance().preferences
        // firstTime is read from preferences only further down, so checkLanguageSettings reads
        // the stored flag itself.
        checkLanguageSettings()

        //Ask Permission for FINE_LOCATION and COARSE_LOCATION
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            1
        )

        //Check if user has last version of the app
        val editor = preferences.edit()
        // A missing VERSION_CODE reads as 1, so a fresh install at version 1 does not set
        // FIRST_TIME here, but the read further down also defaults to true, so that install still
        // counts as a first run.
        val oldVersionCode = preferences.getInt("VERSION_CODE", 1)
        val currentVersionCode = Utils.getVersionCode(this)

        //If versions are different, set FIRST_TIME to true, so we can
        //download all data needed from the backoffice
        if (oldVersionCode != currentVersionCode) {
            editor.putBoolean("FIRST_TIME", true)
        }
        // The stored token and its date are dropped on every launch, whatever the version
        // comparison gave.
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.putInt("VERSION_CODE", currentVersionCode)
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values, so the FIRST_TIME read below sees them.
        editor.apply()

        //Check if this is the first time the user logs on the app
        firstTime = preferences.getBoolean("FIRST_TIME", true)
        // Only logs the package's signing key hashes; nothing below depends on it.
        printKeyHash(this)
        setContentView(R.layout.splashscreen)

        findViewById<ProgressBar>(R.id.loading).indeterminateDrawable.setTint(Color.BLACK)
        // Picks the prompt: a first run or language change without Wi-Fi gets the Wi-Fi warning,
        // one with Wi-Fi gets the download notice, and a normal launch gets no dialog, so the full
        // request set starts at once.
        val textLabel = if (!isWifiConnected && (firstTime || changingLanguage)) {
            getString(R.string.wifi_is_recommended)
        } else if (firstTime || changingLanguage) {
            getString(R.string.content_will_be_downloaded)
        } else {
            null
        }

        if (textLabel != null) {
            showDialogBeforeContinuing(textLabel)
        } else {
            performBackOfficeRequests(true)
        }
    }

    /**
     * Runs before onCreate, so the preferences field is not yet set and the language is read from
     * App directly; the wrapped context makes this screen's strings, dialogs included, use that
     * locale, with pt as the default.
     */
    override fun attachBaseContext(newBase: Context) {
        val wrappedContext = ContextWrapper.wrap(newBase,
                Locale(App.getInstance().preferences.getString("Language", "pt")))
        super.attachBaseContext(wrappedContext)
    }

    override fun onResume() {
        super.onResume()
        if (bannerClick) {
            startMainActivity()
        }
    }

    /**
     * Runs on every launch. On a first run it saves the language as found, before any
     * normalization, under LanguageOriginal and stores the screen size; then it forces the stored
     * language into pt, en or es. Example: a stored fr is saved as LanguageOriginal fr on a first
     * run and then replaced by en.
     */
    private fun checkLanguageSettings() {
        var currentLanguage = preferences.getString("Language", "pt")

        if (preferences.getBoolean("FIRST_TIME", true)) {
            preferences.edit().putString("LanguageOriginal", currentLanguage).apply()

            //Get the Screen Metrics
            getScreenMetrics()
        }

        //If current language does not belong to the language list, the app uses English by
        //default
        if (currentLanguage != "pt" && currentLanguage != "en" && currentLanguage != "es") {
            currentLanguage = "en"
        }
        preferences.edit().putString("Language", currentLanguage).apply()
    }

    /**
     * Stores the default display's size in pixels under SCREEN_HEIGHT and SCREEN_WIDTH; it is only
     * called on a first run.
     */
    private fun getScreenMetrics() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }

    /**
     * Starts the whole download. It shows the progress views, builds the shared counting listener,
     * then asks the back office for a token; the token callback reads the update priority and
     * fires the chosen request set. withUpdateDialog is false only after the user chose to
     * continue past a normal update, so that dialog is not shown a second time.
     */
    private fun performBackOfficeRequests(withUpdateDialog: Boolean) {

        // THEMES_ARRAY_NOT_PARSED comes from the build config; its size sets the total for the
        // full path.
        val listOfThemes = BuildConfig.THEMES_ARRAY_NOT_PARSED
        // The total must match how many null responses the listener will see before it calls
        // checkPublicity. The minimum path expects 14 (3 fixed, 10 themes' reports, the 360
        // images); the full path expects one per theme plus 5, so 14 themes give 19.
        val numServices = if (minimumServices) 14 else listOfThemes.size + 5
        Log.d("Loading", "Num of services needed: $numServices")

        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.downloading_progress).visibility = View.VISIBLE

        val listener = object : Listener<Any> {
            // May be called from the background tasks that start the requests, so the counter is
            // atomic and view changes go through runOnUiThread.
            override fun onResponse(response: Any?) {
                if (success.get()) {
                    if (response == null) {
                        Log.d("Loading", "Num of anwsers: $receivedResponses")
                        val received = receivedResponses.incrementAndGet()
                        // Example: with 19 services, the 7th null response gives 7 / 19 * 100 =
                        // 36.8, truncated to 36%; the clamp keeps extra responses from showing
                        // more than 100%.
                        var percentage = ((received.toFloat() / numServices.toFloat()) * 100).toInt()
                        if (percentage > 100) {
                            percentage = 100
                        }

                        runOnUiThread {
                            val progress = findViewById<TextView>(R.id.downloading_progress)
                            progress.text = "$percentage" + "%"
                        }

                        //If no errors happened and full downloading ended, go on to the publicity check
                        if (received == numServices) {
                            // Reached once, when received equals numServices exactly; later
                            // responses push received past it and do not call checkPublicity
                            // again.
                            checkPublicity()
                        }
                    } else {
                        //If it's the first time or the language is changing, show a dialog showing the error
                        if (!firstTime && !preferences.contains("ChangingLanguage")) {
                            // On a normal launch an error does not stop loading: success turns
                            // false so later responses are ignored, and checkPublicity runs at
                            // once with whatever is stored.
                            success.set(false)
                            checkPublicity()
                        } else {
                            // On a first run or language change the error stops loading and shows
                            // the retry-or-exit dialog; isFinishing keeps it from being shown on a
                            // closing activity.
                            success.set(false)
                            runOnUiThread {
                                if (!isFinishing)
                                    showErrorLoadingDialog()
                            }
                        }
                    }
                    Log.d("Loading", "Num of services received: $receivedResponses")
                }
            }
        }

        App.getInstance().backOffice.storeLink
        App.getInstance().backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (!isFinishing) {
                    // The priority defaults to the last stored value, or to UPDATE_DISABLED if
                    // none was stored; an Int response replaces and persists it, and any other
                    // response keeps the stored one.
                    var updatePriority = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
                    if (response != null && response is Int) {
                        updatePriority = response
                        preferences.edit().putInt("UPDATE_PRIORITY", updatePriority).apply()
                    }

                    if (updatePriority != UPDATE_DISABLED && withUpdateDialog) {
                        // showUpdateDialog returns true when it showed a dialog; then no request
                        // starts here and the dialog's buttons decide whether to continue or
                        // leave.
                        if (!showUpdateDialog(updatePriority)) {
                            if (minimumServices) {
                                performMinimumUpdates(listener)
                            } else {
                                performUpdates(listOfThemes, listener)
                            }
                        }
                    } else {
                        if (minimumServices) {
                            performMinimumUpdates(listener)
                        } else {
                            performUpdates(listOfThemes, listener)
                        }
                    }
                }
            }
        })
    }

    /**
     * Requests the reduced set: tags, highlights, news, reports for ten fixed themes and the 360
     * images, which gives the 14 null responses performBackOfficeRequests waits for. The
     * notification token post and the user likes call get no listener, so they do not count toward
     * that total.
     */
    fun performMinimumUpdates(listener: Listener<Any>) {
        App.getInstance().backOffice.getTags(listener)
        App.getInstance().backOffice.getFirst5Highlights(listener)

        App.getInstance().backOffice.getNews(listener, "News", 0, 100)

        val minimumThemes = arrayOf("Essencial", "Agenda", "Route_Point", "Route")
        // getReports for a theme is requested only after that theme's updates call answers with
        // null; an error goes on to the listener.
        Needle.onBackgroundThread().execute {

            for (theme in minimumThemes) {
                App.getInstance().backOffice.getUpdatesAndDeletesPOI(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        if (response == null) {
                            App.getInstance().backOffice.getReports(listener, theme)
                        } else {
                            listener.onResponse(response)
                        }
                    }
                }, theme, 0, 100, false)
            }
        }

        // The token is fetched asynchronously; the listener is tied to this activity, so the
        // library removes it when the activity stops, and a null token is not posted.
        if (FirebaseMessaging.getInstance() != null) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener(this, object : OnSuccessListener<String> {
                override fun onSuccess(result: String?) {
                    if (result != null) {
                        Log.d("NOTIFICATIONS", result)
                        // The token is stored under NotificationCode and sent with the version
                        // code and device; this does not touch the progress count.
                        App.getInstance().preferences.edit().putString("NotificationCode", result).apply()
                        App.getInstance().backOffice.postNotificationToken(result, Utils.getVersionCode(this@LoadingScreen), Utils.device)
                    }
                }
            })
        }

        //Experience
        val userId = preferences.getInt("UserId", -1)
        // -1 means no UserId is stored, so user likes are fetched only when one exists.
        if(userId != -1){
            App.getInstance().backOffice.getExperienceUserLikes(userId)
        }

        // The six remaining themes and the 360 images run on a second background task, so they can
        // overlap with the first four.
        Needle.onBackgroundThread().execute {

            for (theme in arrayOf("Onde_Comer", "Onde_Dormir", "Onde_Comprar",
                "O_que_Visitar", "Freguesias", "Informacoes")) {
                App.getInstance().backOffice.getUpdatesAndDeletesPOI(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        if (response == null) {
                            App.getInstance().backOffice.getReports(listener, theme)
                        } else {
                            listener.onResponse(response)
                        }
                    }
                }, theme, 0, 100)
            }
            App.getInstance().backOffice.getFiles(listener, "Images360")
        }
    }

    /**
     * Requests the full set: four fixed calls, one reports call per theme and the dynamic menus,
     * which matches the themes' count plus 5 in performBackOfficeRequests. Adding or removing a
     * counted call here needs the same change to that total, or checkPublicity is never reached or
     * is reached early.
     */
    fun performUpdates(listOfThemes: Array<String>, listener: Listener<Any>) {
        App.getInstance().backOffice.getTags(listener)
        App.getInstance().backOffice.getFirst5Highlights(listener)

        App.getInstance().backOffice.getNews(listener, "News", 0, 100)
        //Get 360 images from backoffice
        App.getInstance().backOffice.getFiles(listener, "Images360")

        //Get all POIs (points of interest) for all categories
        for (theme in listOfThemes) {
            // Each theme gets its own background task; a theme's reports are requested only after
            // its updates answer null, and any non-null answer goes to the shared listener as an
            // error.
            Needle.onBackgroundThread().execute {
                App.getInstance().backOffice.getUpdatesAndDeletesPOI(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        if (response == null) {
                            App.getInstance().backOffice.getReports(listener, theme)
                        } else {
                            listener.onResponse(response)
                        }
                    }
                }, theme, 0, 100)
            }
        }

        //Get Dynamic Menus from backoffice
        App.getInstance().backOffice.getDynamicMenus(listener)

        if (FirebaseMessaging.getInstance() != null) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener(this, object : OnSuccessListener<String> {
                override fun onSuccess(result: String?) {
                    if (result != null) {
                        Log.d("NOTIFICATIONS", result)
                        App.getInstance().preferences.edit().putString("NotificationCode", result).apply()
                        App.getInstance().backOffice.postNotificationToken(result, Utils.getVersionCode(this@LoadingScreen), Utils.device)
                    }
                }
            })
        }

        //Set date for last verification of Highlights info
        if (firstTime) {
            // On a first run LastHighlights is seeded from LastInfoNoticias, or from a fixed
            // default when that key is missing.
            val editor = preferences.edit()
            editor.putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z"))
                    .apply()
        }

        //Experience
        val userId = preferences.getInt("UserId", -1)
        if(userId != -1){
            App.getInstance().backOffice.getExperienceUserLikes(userId)
        }
    }

    /**
     * Runs once all counted responses arrive, or at once after an error on a normal launch. A full
     * first-run download fetches images first; otherwise the interstitial at index INTER_ORDER is
     * shown. Example: with 3 active interstitials and INTER_ORDER 3, the index resets to 0, ad 0
     * is shown and showFullScreenBanner raises INTER_ORDER to 1.
     */
    internal fun checkPublicity() {
        if (!minimumServices && firstTime) {
            downloadAllImages()
        } else {
            //Show Advertisement
            val full_screen_publicity = App.getInstance().database
                    .queryForActivePublicityWithType(PUB_INTERSTITIAL, DBHelper.NO_LIMIT)
            // With no active interstitial the banner step is skipped entirely.
            if (full_screen_publicity.isEmpty()) {
                startMainActivity()
            } else {
                if (preferences.getInt("INTER_ORDER", 0) >= full_screen_publicity.size) {
                    preferences.edit().putInt("INTER_ORDER", 0).apply()
                }
                val p = full_screen_publicity[preferences.getInt("INTER_ORDER", 0)]
                runOnUiThread {
                    showFullScreenBanner(p)
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and, once it is visible, downloads every image in the
     * local image table through Glide on a background task, then goes on to the interstitial step
     * as checkPublicity does. It is reached from the listener's thread, so the dialog is built on
     * the UI thread while this thread waits on a one-count latch until it exists.
     */
    private fun downloadAllImages() {
        //Inflate View for Dialog
        val v = layoutInflater.inflate(R.layout.loading_view, null)

        //AlertDialog
        var builder = AlertDialog.Builder(this)
        var loadingLabel = v.findViewById<TextView>(R.id.loading_label)
        loadingLabel.text = resources.getString(R.string.carregar_images)
        var percentageLabel = v.findViewById<TextView>(R.id.percentage_label)
        percentageLabel.visibility = View.VISIBLE
        builder.setView(v).setCancelable(false)
        var loadingScreenDialog: AlertDialog? = null
        // Without the wait, loadingScreenDialog could still be null at the !! below; if this
        // already runs on the UI thread, runOnUiThread runs the block at once and the latch is
        // already zero.
        var latch = CountDownLatch(1)
        runOnUiThread {
            loadingScreenDialog = builder.create()
            latch.countDown()
        }
        latch.await()

        // Downloading starts in onShow, so the dialog is on screen before the first progress
        // update.
        loadingScreenDialog!!.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface) {
                Needle.onBackgroundThread().execute {
                    val downloadImages = App.getInstance().database.imageDao.queryForAll()
                    // With no stored images the latch starts at zero, the label shows 0/0 and
                    // await returns at once.
                    countDownLatch = CountDownLatch(downloadImages.size)
                    var perc = "" + (downloadImages.size - countDownLatch.count) + "/" + downloadImages.size
                    runOnUiThread {
                        percentageLabel.text = perc
                    }
                    for (image in downloadImages) {
                        // downloadOnly fetches each URL as a file into Glide's cache; each of the
                        // two callbacks counts down once for its image, so failed images do not
                        // block the wait.
                        Glide.with(this@LoadingScreen).downloadOnly().load(image.imageUrl).addListener(object : RequestListener<File> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                                //Got error
                                countDownLatch.countDown()
                                // Example: with 40 images, after 15 callbacks the latch count is
                                // 25, so the label reads 15/40.
                                perc = "${downloadImages.size - countDownLatch.count.toInt()}/${downloadImages.size}"
                                runOnUiThread {
                                    percentageLabel.text = perc
                                }
                                // Returning true marks the failure as handled by this listener;
                                // returning false in onResourceReady lets Glide finish the request
                                // normally.
                                return true
                            }

                            override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                //Got answer
                                countDownLatch.countDown()
                                perc = "${downloadImages.size - countDownLatch.count.toInt()}/${downloadImages.size}"
                                runOnUiThread {
                                    percentageLabel.text = perc
                                }
                                return false
                            }

                        }).submit()
                    }
                    // Blocks this background task until every image has reported success or
                    // failure.
                    countDownLatch.await()
                    runOnUiThread { loadingScreenDialog?.dismiss() }

                    //Show Advertisement
                    val full_screen_publicity = App.getInstance().database
                            .queryForActivePublicityWithType(PUB_INTERSTITIAL, DBHelper.NO_LIMIT)
                    if (full_screen_publicity.isEmpty()) {
                        startMainActivity()
                    } else {
                        if (preferences.getInt("INTER_ORDER", 0) >= full_screen_publicity.size) {
                            preferences.edit().putInt("INTER_ORDER", 0).apply()
                        }
                        val p = full_screen_publicity[preferences.getInt("INTER_ORDER", 0)]
                        runOnUiThread {
                            showFullScreenBanner(p)
                        }
                    }
                }
            }
        })
        runOnUiThread { loadingScreenDialog?.show() }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; it clears ChangingLanguage,
     * passes this activity's extras on to MainActivity and closes the loading screen.
     */
    internal fun startMainActivity() {
        runOnUiThread {
            preferences.edit().remove("ChangingLanguage").apply()
            val mainIntent = Intent(this@LoadingScreen, MainActivity::class.java)
            if (intent != null && intent.extras != null) {
                mainIntent.putExtras(intent.extras!!)
            }
            startActivity(mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            finish()
        }
    }

    /**
     * Retry resets success and the counter before requesting again, because the listener ignores
     * everything while success is false and counts toward numServices from zero; Exit closes the
     * activity.
     */
    internal fun showErrorLoadingDialog() {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    //Set again the flag success variable to true (used on Response comparison)
                    success.set(true)
                    //Reset received responses counter (used for backoffice query)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
                DialogInterface.BUTTON_NEGATIVE -> finish() //Exit app
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this@LoadingScreen).setMessage(getString(R.string.failed_to_download))
                .setNegativeButton(getString(R.string.exit), listener).setPositiveButton(getString(R.string.try_again), listener)
                .setCancelable(false).create().show()
    }

    /**
     * Returns false only for UPDATE_DISABLED. UPDATE_NORMAL offers a continue button, which
     * restarts the requests without the update dialog; any other value offers only Exit. Update
     * opens the store and closes this screen in both cases.
     */
    private fun showUpdateDialog(updateValue: Int): Boolean {
        if (updateValue == UPDATE_DISABLED) {
            return false
        }

        val builder = AlertDialog.Builder(this@LoadingScreen)
        builder.setTitle(getString(R.string.updates_dialog))
                .setPositiveButton(getString(R.string.update)) { dialog, which ->
                    Utils.goToGoogleStore(this@LoadingScreen)
                    finish()
                }

        if (updateValue == UPDATE_NORMAL) {
            builder.setMessage(getString(R.string.updates_normal))
            builder.setNegativeButton(getString(R.string.continue_string)) { dialog, which -> performBackOfficeRequests(false) }
        } else {
            builder.setMessage(getString(R.string.updates_forced))
            builder.setNegativeButton(getString(R.string.exit)) { dialog, which -> finish() }
        }

        builder.setCancelable(false).create().show()
        return true
    }

    /**
     * Yes starts the full request set; No sets minimumServices first, so the smaller set with its
     * total of 14 is used and the image download is skipped.
     */
    private fun showDialogBeforeContinuing(textLabel: String) {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    performBackOfficeRequests(true)
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    minimumServices = true
                    performBackOfficeRequests(true)
                }
            }
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(this).setMessage(textLabel)
                .setNegativeButton(getString(R.string.nao), listener)
                .setPositiveButton(getString(R.string.sim), listener)
                .setCancelable(false)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Builds the full-screen interstitial, records one print for it and advances INTER_ORDER, so
     * the next call picks the next ad.
     */
    internal fun showFullScreenBanner(p: Publicity) {
        val fullScreenDialog = android.app.Dialog(this, R.style.AppTheme)
        fullScreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        fullScreenDialog.setContentView(R.layout.fullscreenbanner)
        fullScreenDialog.setCancelable(false)
        fullScreenDialog.setCanceledOnTouchOutside(false)
        if (!isFinishing) {
            fullScreenDialog.show()
        }
        val bannerButton = fullScreenDialog.findViewById<ImageButton>(R.id.fullScreenBanner)
        val closeButton = fullScreenDialog.findViewById<ImageView>(R.id.closeFullScreenBanner)

        Utils.fillPublicity(this, bannerButton, p, false)
        // The print count is saved to the database before the user does anything with the banner.
        p.numberOfPrints = p.numberOfPrints + 1
        App.getInstance().database.publicityDao.createOrUpdate(p)
        val editor = preferences.edit()
        editor.putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()

        bannerButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A click is counted and saved first; the dialog closes and the link opens only
                // when Utils.canOpenLink accepts the URL. bannerClick lets onResume move on when
                // the user returns, and any exception goes straight to MainActivity.
                try {
                    p.numberOfClicks = p.numberOfClicks + 1
                    App.getInstance().database.publicityDao.createOrUpdate(p)
                    if (Utils.canOpenLink(p.url)) {
                        fullScreenDialog.dismiss()
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(p.url)
                        startActivity(intent)
                    }
                    bannerClick = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    startMainActivity()
                }

            }
        })

        // Auto-close ads hide the close button and leave after isAutoCloseTime seconds, so 5 gives
        // 5000 ms; Handler() binds to the calling thread's looper, which is the UI thread here
        // because checkPublicity posts this call through runOnUiThread.
        if (p.isAutoClose) {
            closeButton.visibility = View.GONE
            Handler().postDelayed({
                if (fullScreenDialog.isShowing) {
                    fullScreenDialog.dismiss()
                }
                startMainActivity()
            }, p.isAutoCloseTime * 1000L)
        } else {
            // Otherwise the user has to tap close, which dismisses the dialog and opens
            // MainActivity.
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (fullScreenDialog.isShowing) {
                        fullScreenDialog.dismiss()
                    }
                    startMainActivity()
                }
            })
        }
    }

    /**
     * Back is ignored so the user cannot leave before loading finishes or a dialog is answered.
     */
    override fun onBackPressed() {
        //DO NOTHING
    }

    //Method to get the devices signing key
    fun printKeyHash(context: Activity) {
        // Logs the package name and a Base64 SHA-1 hash of each signing certificate returned for
        // GET_SIGNATURES; any failure is logged and ignored, so onCreate carries on.
        val packageInfo: PackageInfo
        try {
            //getting application package name, as defined in manifest
            val packageName = context.applicationContext.packageName

            //Retriving package info
            packageInfo = context.packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES)

            Log.e("Package Name=", context.applicationContext.packageName)

            for (signature in packageInfo.signatures) {
                // "SHA" selects SHA-1. Base64.DEFAULT ends the logged string with
                // a newline.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val key = String(Base64.encode(md.digest(), Base64.DEFAULT))

                Log.e("Key Hash=", key)
            }
        } catch (e1: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e1.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }
}
