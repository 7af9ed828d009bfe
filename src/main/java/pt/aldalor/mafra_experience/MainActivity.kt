/*
 * Hosts the app's screens as fragments in main_container: the bottom navigation replaces the
 * top-level section, and performTransaction stacks detail fragments over it with back stack
 * entries. Launch and new intents are routed by startDetailViewWithIntent to at most one detail
 * screen or external link. onBackPressed decides between returning to ARActivity, popping a
 * stacked fragment, handing back to an editing UserProfile, or exiting on a double press. Banner
 * display follows the fragment on top: showBanners rotates local publicity on a 5 s Timer, with
 * the index and weight counter kept in shared preferences, or falls back to an AdMob view, and
 * stopBanners cancels it.
 */
package pt.aldalor.mafra_experience

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.mafra_experience._libraries.ContextWrapper
import pt.aldalor.mafra_experience._libraries.augmented_reality.ARActivity
import pt.aldalor.mafra_experience.lists.small_rows_list.DetailFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.mafra_experience.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.mafra_experience.main_menu.ARTIGOS_THEME
import pt.aldalor.mafra_experience.main_menu.MainMenu
import pt.aldalor.mafra_experience.main_menu.More
import pt.aldalor.mafra_experience.main_menu.NEWS_THEME
import pt.aldalor.mafra_experience.main_menu.Roteiro
import pt.aldalor.mafra_experience.photos.selfie.PhotoGallery
import pt.aldalor.mafra_experience.photos.selfie.TakeAPhoto
import pt.aldalor.mafra_experience.social_feed.SocialFeed
import pt.aldalor.mafra_experience.user_profile.UserProfile

/**
 * Registers itself on App.instance in onCreate; the banner timer and ad view live on this instance
 * and are only released through stopBanners and showBanners.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Exit check: with mBackPressed at 1000 a press at 2500 exits, since 1000 + 2000 > 2500, while
     * a press at 3100 shows the toast again and restarts the window.
     */
    private val TIME_INTERVAL =
        2000 // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last toast-showing back press; 0 means none yet, so the first press at the root
     * always shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Created lazily by showBanners when local banners are not started; removed from its parent
     * and destroyed when local rotation takes over.
     */
    private var mAdView: AdView? = null


    /**
     * Non-null only while local rotation runs; stopBanners cancels and clears it so a later
     * showBanners can schedule a fresh one.
     */
    private var bannerTimer: Timer? = null
    /**
     * Same object as App.instance.preferences, assigned in onCreate; showBanners and its timer
     * task read it, so they need onCreate to have run first.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Wraps the base context with the locale stored under Language, defaulting to pt, so resources
     * resolve in that language; this runs before onCreate, which is why it reads App.instance
     * instead of the preferences field.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ContextWrapper.wrap(
                newBase,
                Locale(App.instance.preferences.getString("Language", "pt"))
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // commitAllowingStateLoss lets the commit proceed after state is saved instead of
        // throwing; every commit in this class uses this form.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, MainMenu())
            .commitAllowingStateLoss()

        App.instance.mainActivity = this
        preferences = App.instance.preferences
        //Receives intent from notification or AR

        startDetailViewWithIntent(intent)

        // Set on every creation of this activity, so code reading FIRST_TIME afterwards sees
        // false.
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // The click happens before the listener below is attached, so that listener does not
        // handle it.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.action_home)
            .performClick()
        // Re-selecting the current item does nothing; any other item shows the divider and
        // replaces the container content with that section, adding no back stack entry.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    if (bottomNavigation.selectedItemId != item.itemId) {
                        val bottomDivider = findViewById<View>(R.id.bottom_navigation_divider)
                        bottomDivider.visibility = View.VISIBLE
                        when (item.itemId) {
                            R.id.action_calendar -> supportFragmentManager.beginTransaction()
                                .replace(R.id.main_container, CalendarMainRss())
                                .commitAllowingStateLoss()
                            R.id.action_home -> supportFragmentManager.beginTransaction()
                                .replace(R.id.main_container, MainMenu())
                                .commitAllowingStateLoss()
                            R.id.action_more -> supportFragmentManager.beginTransaction()
                                .replace(R.id.main_container, More()).commitAllowingStateLoss()
                            R.id.action_roteiro -> supportFragmentManager.beginTransaction()
                                .replace(R.id.main_container, Roteiro()).commitAllowingStateLoss()
                            else -> {}
                        }
                }
                // True for every item, including re-selection and ids not listed, so the view
                // always marks the tapped item as selected.
                return true
            }
        })

        // Only asks when the permission is missing; before Android 13 the check always passes and
        // nothing is requested.
        if(!checkNotificationPermission()){
            requestNotificationPermission()
        }

    }

    /**
     * Forwards onResume by hand to the container's top fragment, only when it is MainMenu or
     * WebviewSimple.
     */
    override fun onResume() {
        super.onResume()
        val frag = supportFragmentManager.findFragmentById(R.id.main_container)
        if (frag is MainMenu) {
            frag.onResume()
        }
        if (frag is WebviewSimple) {
            frag.onResume()
        }

    }

    /**
     * Pauses the fragment before super.onPause, the reverse of onResume, which calls the fragment
     * after super.
     */
    override fun onPause() {
        val frag = supportFragmentManager.findFragmentById(R.id.main_container)
        if (frag is MainMenu) {
            frag.onPause()
        }
        if (frag is WebviewSimple) {
            frag.onPause()
        }
        super.onPause()
    }

    /**
     * Reads push fields type, contentID and url, which may arrive as strings or ints, plus app-set
     * notification and AR extras, then opens at most one target; the first matching branch wins
     * even if it then does nothing, e.g. type 5 with a contentID opens nothing and the later
     * branches are never tried.
     */
    private fun startDetailViewWithIntent(intent: Intent) {
        // Empty means no usable link; it changes only when Utils.canOpenLink accepts the url
        // extra.
        var linkUrl: String? = ""
        var type = -1
        var contentId = -1
        val extras = intent.extras
        if (extras != null) {
            // Every extra is logged; unparsable numbers fall back to -1, so type "abc" counts as
            // absent while "2" becomes 2, and values of other types, such as a Long, are ignored.
            for (key in extras.keySet()) {
                val value = extras[key]
                Log.d("intentExtra", "$key: $value")
                if (key == "type") {
                    if (value is String) {
                        type = try {
                            value.toInt()
                        } catch (e: NumberFormatException) {
                            Log.e("intentExtra", "Error converting 'type' to Int: $value")
                            -1 // Handle the error gracefully
                        }
                    } else if (value is Int) {
                        type = value
                    }
                }
                if (key == "contentID") {
                    if (value is String) {
                        contentId = try {
                            value.toInt()
                        } catch (e: NumberFormatException) {
                            Log.e("intentExtra", "Error converting 'contentId' to Int: $value")
                            -1 // Handle the error gracefully
                        }
                    } else if (value is Int) {
                        contentId = value
                    }
                }
                // Check for URL link separately
                if (key == "url" && value is String) {
                    if(Utils.canOpenLink(value)){
                        linkUrl = value
                    }
                }

            }
        }

        // Used as the theme for the opened detail, falling back to the notifications string when
        // absent.
        val notificationCategory = intent.getStringExtra("Notification_Category")
        val notifInfoId = intent.getIntExtra("Notification_InfoId", -1)
        val notifCalenId = intent.getIntExtra("Notification_CalendarId", -1)

        val arId = intent.getIntExtra("AR_InfoId", -1)

        // Type 2 opens the info item only if infoDao holds that id; otherwise nothing opens and no
        // later branch is tried.
        if (type != -1 && contentId != -1) {
            if (type == 2) {
                val info = App.instance.database.infoDao.queryForId(contentId)
                if (info != null) {
                    val themeFrag = notificationCategory?:getString(R.string.notifications)
                    Utils.checkIfNotifIDExistsInBD(this@MainActivity,"id",contentId,themeFrag)
                }
            }
        } else if(type != -1 && linkUrl != "") {
            if (type == 3) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(linkUrl)
                startActivity(browserIntent)
            }
        }
        else if (notifInfoId != -1 && App.instance.database.infoDao.queryForId(notifInfoId) != null) {
            val themeFrag = notificationCategory?:getString(R.string.notifications)
            Utils.checkIfNotifIDExistsInBD(this@MainActivity,"id",notifInfoId,themeFrag)
        } else if (notifCalenId != -1 && App.instance.database.infoDao.queryForId(notifCalenId) != null) {
            Utils.checkIfNotifIDExistsInBD(this@MainActivity,"id",notifCalenId,null)
        }else if (arId != -1 && App.instance.database.infoDao.queryForId(arId) != null) {
            val f = InfoDetailFragment()
            val b = Bundle()
            b.putString("theme", this@MainActivity.getString(R.string.map))
            b.putInt("id", arId)
            f.arguments = b
            performTransaction(f)
        }
    }

    /**
     * Stacks a ViewPagerWithList with INFO_THEME set to NEWS_THEME through performTransaction, so
     * it gets a back stack entry and the navigation and banner handling.
     */
    fun goToNews(){
        val b = Bundle()
        b.putString("INFO_THEME", NEWS_THEME)
        val frag = ViewPagerWithList()
        frag.arguments = b
        performTransaction(frag)
    }

    /**
     * Starts the given activity class with no extras or flags.
     */
    fun startNewIntent(classe: Class<*>) {
        startActivity(Intent(this, classe))
    }

    /**
     * Routes intents delivered to this existing instance the same way as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startDetailViewWithIntent(intent)
    }

    /**
     * While ARActivity has an instance, back returns there; with one stacked entry it pops and
     * restores navigation; at the root it exits on a double press; an editing UserProfile handles
     * back itself; otherwise it pops by default and refreshes the revealed fragment and banners.
     */
    override fun onBackPressed() {

        if (ARActivity.getInstance() != null) {
            // The pop is posted 500 ms later, after startActivity below has been called;
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ARActivity forward instead of
            // starting a new one.
            Handler().postDelayed({ supportFragmentManager.popBackStackImmediate() }, 500)
            val arIntent = Intent(this, ARActivity::class.java)
            arIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(arIntent)
        } else {
            val count = supportFragmentManager.backStackEntryCount

            // One entry means popping reveals a top-level section, so navigation returns and
            // banners stop; a UserProfile in edit mode is excluded and reaches the goBack branch
            // below.
            if (count == 1 && !(supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE", false))) {

                val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                bottomNavigation.visibility = View.VISIBLE

                val bottomDivider = findViewById<View>(R.id.bottom_navigation_divider)
                bottomDivider.visibility = View.VISIBLE

                // Popped immediately so findFragmentById below sees the revealed fragment.
                supportFragmentManager.popBackStackImmediate()

                // A revealed More or DetailFragment gets onResume called directly.
                val f = supportFragmentManager.findFragmentById(R.id.main_container)
                if (f is More) {
                    f.onResume()
                }

                if (f is DetailFragment) {
                    f.onResume()
                }

                stopBanners()
            } else {
                // Zero entries means a section is showing, so back exits only on a second press
                // within TIME_INTERVAL.
                if (supportFragmentManager.backStackEntryCount == 0) {
                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                        super.onBackPressed()
                    } else {
                        Toast.makeText(
                            this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT
                        ).show()

                        mBackPressed = System.currentTimeMillis()
                    }
                } else if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean(
                        "EDITING_PROFILE", false
                    )
                ) {
                    // UserProfile handles back itself while editing; nothing is popped here.
                    val f = supportFragmentManager.findFragmentById(R.id.main_container)
                    (f as UserProfile?)!!.goBack()
                } else {
                    // Default handling pops the top entry; the revealed fragment is refreshed and
                    // banners follow whether it carries a banner.
                    super.onBackPressed()

                    val f: Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

                    if (f is DetailFragment) {
                        f.onResume()
                    }
                    if (f is TakeAPhoto) {
                        f.onResume()
                    }
                    if (f is More) {
                        f.onResume()
                    }
                    if (f is SocialFeed) {
                        f.onResume()
                    }
                    // Banners show only if Utils.isFragmentWithBanner accepts the revealed
                    // fragment; otherwise rotation stops and the layout goes INVISIBLE.
                    if (!Utils.isFragmentWithBanner(f!!)){
                        stopBanners()
                    }else{
                        showBanners()
                    }
                }
            }
        }
    }

    /**
     * Every fragment is added over the container with a back stack entry. TakeAPhoto and
     * UserProfile get tags and named entries, so they can be found or popped by name. The
     * transaction and the view visibility changes run on the UI thread, in call order.
     */
    fun performTransaction(frag: Fragment) {

        // runOnUiThread runs at once on the UI thread and posts otherwise, so this can be called
        // from any thread.
        runOnUiThread {
            val transaction = supportFragmentManager.beginTransaction()

            // add, not replace: the previous fragment stays under the new one, so popping reveals
            // it as it was, and findFragmentById returns the newest.
            if (frag is TakeAPhoto) {
                transaction.add(R.id.main_container, frag, "TakeAPhoto")
                transaction.addToBackStack("TakeAPhoto")
            } else {
                if (frag is PhotoGallery) {
                    transaction.add(R.id.main_container, frag, "PhotoGallery")
                    transaction.addToBackStack(null)
                } else {
                    if (frag is UserProfile) {
                        transaction.add(R.id.main_container, frag, "UserProfile")
                        transaction.addToBackStack("UserProfile")
                    } else {
                        transaction.add(R.id.main_container, frag)
                        transaction.addToBackStack(null)
                    }
                }
            }
            transaction.commitAllowingStateLoss()

            // Already on the UI thread, so this runs at once, before the committed transaction
            // executes.
            this@MainActivity.runOnUiThread {
                // Main sections, the articles list and More keep the bottom navigation visible
                var keepsBottomNavigation = frag is MainMenu || frag is CalendarMainRss || frag is Roteiro
                // A tab layout counts as a section only when its INFO_THEME equals ARTIGOS_THEME;
                // a missing bundle gives null, which never matches.
                if (!keepsBottomNavigation && frag is ViewPagerWithListTabLayout) {
                    val arguments = frag.arguments
                    if (arguments?.getString("INFO_THEME", "") == ARTIGOS_THEME) {
                        keepsBottomNavigation = true
                    }
                }
                // Stacked details hide navigation and divider; their banner area shows only if
                // Utils.isFragmentWithBanner accepts them, otherwise rotation stops and the layout
                // is set GONE rather than the INVISIBLE that stopBanners leaves.
                if (!keepsBottomNavigation && frag !is More) {
                    val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    bottomNavigation.visibility = View.GONE
                    val bottomDivider = findViewById<View>(R.id.bottom_navigation_divider)
                    bottomDivider.visibility = View.GONE
                    if (Utils.isFragmentWithBanner(frag)){
                        showBanners()
                    }else{
                        stopBanners()
                        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                    }
                }else{
                    // Sections keep navigation visible and never show banners.
                    val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    bottomNavigation.visibility = View.VISIBLE
                    val bottomDivider = findViewById<View>(R.id.bottom_navigation_divider)
                    bottomDivider.visibility = View.VISIBLE
                    stopBanners()
                }
            }
        }
    }

    /**
     * POP_BACK_STACK_INCLUSIVE pops the UserProfile entry and everything above it, so the one
     * added next is the only UserProfile on the stack; with no such entry nothing is popped.
     */
    fun startUserProfileFrag() {
        // If the UserProfile was already on the stack, pop back to it.
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // Add the fragment
        performTransaction(UserProfile())
    }

    /**
     * Forwards onDestroy by hand to MainMenu or WebviewSimple, then removes MY_TOKEN and
     * MY_TOKEN_DATE from preferences.
     */
    override fun onDestroy() {
        super.onDestroy()
        val frag = supportFragmentManager.findFragmentById(R.id.main_container)
        if (frag is MainMenu) {
            frag.onDestroy()
        }
        if (frag is WebviewSimple) {
            frag.onDestroy()
        }

        val editor = App.instance.preferences.edit()
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.apply()
    }

    override fun onStart() {
        super.onStart()
        // With any stacked entry, banners restart if the top fragment carries them; at count 0 a
        // section shows no banners here. The !! expects an entry to mean a fragment in the
        // container.
        if (supportFragmentManager.backStackEntryCount >= 1) {
            val fragInitial = supportFragmentManager.findFragmentById(R.id.main_container)!!

            if(Utils.isFragmentWithBanner(fragInitial)) {
                showBanners()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels the timer so no rotation ticks run while stopped; onStart restarts banners when
        // needed.
        stopBanners()
    }

    internal
    /**
     * Local rotation starts only when there is active banner publicity and the layout is INVISIBLE
     * or GONE; every other case reaches the AdMob branch, which does nothing when HAS_ADMOB is
     * false.
     */
    fun showBanners() {
        try {
            val list = App.instance.database
                .queryForActivePublicityWithType(PUB_BANNER, DBHelper.NO_LIMIT)
            val imageBanner = findViewById<ImageButton>(R.id.mainActivityBanner)

            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")
            // Clamps the stored index: ID_LISTA 4 with 3 banners restarts at 0, and an empty list
            // also resets it since 0 >= 0.
            if (preferences.getInt("ID_LISTA", 0) >= list.size) {
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }
            if (list.size != 0 && (findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<View>(
                    R.id.mainActivityBannerLayout
                ).visibility == View.GONE)
            ) {
                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                // Removes any AdMob view so only the local image occupies the banner layout.
                if (BuildConfig.HAS_ADMOB) {
                    if (mAdView != null) {
                        val parent = mAdView!!.parent as LinearLayout
                        parent.removeView(mAdView)
                        mAdView!!.destroy()
                        mAdView = null
                    }
                }
                findViewById<View>(R.id.mainActivityBanner).visibility = View.VISIBLE
                // Only one timer exists at a time; a running one keeps using the list captured
                // when it was created.
                if (bannerTimer == null) {

                    //set a new Timer
                    bannerTimer = Timer()

                    //schedule the timer, after the first 0ms the TimerTask will run every 5000ms
                    bannerTimer!!.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on a background thread, so view updates, preference
                            // reads and DAO writes move to the UI thread, and are skipped once the
                            // activity is finishing.
                            this@MainActivity.runOnUiThread {
                                if (!this@MainActivity.isFinishing) {
                                    val id = preferences.getInt("ID_LISTA", 0)
                                    val publicity = list[id]
                                    Utils.fillPublicity(
                                        this@MainActivity,
                                        imageBanner,
                                        publicity,
                                        false
                                    )
                                    // Each shown tick adds one print and saves it.
                                    publicity.numberOfPrints += 1
                                    App.instance.database.publicityDao.createOrUpdate(
                                        publicity
                                    )
                                    var editor = preferences.edit()
                                    editor.putInt(
                                        "WEIGHT_CONTROL",
                                        preferences.getInt("WEIGHT_CONTROL", 0) + 1
                                    )
                                    editor.apply()
                                    // WEIGHT_CONTROL counts ticks since the last switch: with
                                    // weight 3 the banner shows for three 5 s ticks and the index
                                    // advances on the third, since 3 >= 3, while weight 0 or 1
                                    // advances every tick; apply updates the in-memory value, so
                                    // this read sees the increment.
                                    if (publicity.weight <= 1 || preferences.getInt(
                                            "WEIGHT_CONTROL",
                                            0
                                        ) >= publicity.weight
                                    ) {
                                        val nextId = id + 1
                                        // Past the last banner the index wraps to 0, and the
                                        // counter resets in both cases.
                                        if (nextId < list.size) {
                                            editor = preferences.edit()
                                            editor.putInt("ID_LISTA", nextId)
                                            editor.putInt("WEIGHT_CONTROL", 0)
                                            editor.apply()
                                        } else {
                                            editor = preferences.edit()
                                            editor.putInt("ID_LISTA", 0)
                                            editor.putInt("WEIGHT_CONTROL", 0)
                                            editor.apply()
                                        }
                                    }
                                    // The listener is replaced each tick, so a click counts and
                                    // opens the publicity shown on that tick.
                                    imageBanner.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            try {
                                                publicity.numberOfClicks += 1
                                                App.instance.database.publicityDao
                                                    .createOrUpdate(publicity)
                                                if (Utils.canOpenLink(publicity.url)) {
                                                    var linkUrl = publicity.url

                                                    if (!linkUrl!!.startsWith("http://") && !linkUrl.startsWith("https://"))
                                                        linkUrl = "http://$linkUrl"
                                                    val browserIntent =
                                                        Intent(Intent.ACTION_VIEW)
                                                    browserIntent.data = Uri.parse(linkUrl)
                                                    this@MainActivity.startActivity(
                                                        browserIntent
                                                    )
                                                }
                                            } catch (e: Exception) {
                                                // Any failure, such as no activity able to handle
                                                // the intent, is only printed, so a click does not
                                                // crash the activity.
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }, 0, 5000)
                }
            } else {
                // Hides the local banner image and keeps an existing AdView; a new one is created,
                // attached to the banner layout and loaded only when none exists.
                if (BuildConfig.HAS_ADMOB) {
                    findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                    findViewById<View>(R.id.mainActivityBanner).visibility = View.GONE
                    if (mAdView == null) {
                        // Create the ad view and add it to the banner layout

                        mAdView = AdView(this)
                        mAdView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                        val adRequest = AdRequest.Builder().build()
                        val bannerLayout: LinearLayout =
                            this.findViewById(R.id.mainActivityBannerLayout)
                        bannerLayout.addView(mAdView)

                        // The ad becomes visible on load and is hidden on failure, leaving the
                        // banner layout visible but empty.
                        mAdView!!.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                mAdView!!.visibility = View.VISIBLE
                                Log.e("ADS", "onAdLoaded")
                            }

                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                Log.e("ADS", "onAdFailedToLoad errorCode " + loadAdError.code)
                                mAdView!!.visibility = View.GONE
                            }

                            override fun onAdOpened() {
                                Log.e("ADS", "onAdOpened")
                            }

                            override fun onAdClosed() {
                                Log.e("ADS", "onAdClosed")
                            }
                        }

                        mAdView!!.loadAd(adRequest)
                    }
                }
            }
        } catch (e: SQLException) {
            // Only SQLException is caught here; other exceptions propagate to the caller.
            e.printStackTrace()
        }
    }

    internal
    /**
     * Leaves the layout INVISIBLE, which showBanners treats as hidden, so the next call can
     * restart rotation; ID_LISTA and WEIGHT_CONTROL are kept, so rotation resumes at the same
     * banner.
     */
    fun stopBanners() {
        Log.d("PUB", "----- VOU PARAR BANNERS ----")
        if (bannerTimer != null) {
            bannerTimer!!.cancel()
            bannerTimer = null
        }
        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.INVISIBLE

        if (BuildConfig.HAS_ADMOB) {
            if(mAdView != null) {
                mAdView!!.visibility = View.GONE
            }
        }
    }

    /**
     * True before Android 13, where posting notifications needs no runtime grant.
     */
    private fun checkNotificationPermission(): Boolean {
        // Verify application has permission to post notifications
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Does nothing before Android 13.
     */
    private fun requestNotificationPermission() {
        // Request android.permission.POST_NOTIFICATIONS run-time permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }
}
