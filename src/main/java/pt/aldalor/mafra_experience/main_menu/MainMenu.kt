/*
 * Builds the app's main screen as a fragment: a random highlights image slider on top, then
 * horizontal lists for mood tags, the first five "Essencial" info items and the news, all read
 * from the local database. Pull-to-refresh asks the back office for new "Essencial" data and then
 * news, and only after that rebuilds the slider, mood list and news list. A search button opens a
 * dialog that filters every info item by title as the user types. The slider is rebuilt and its
 * auto-cycling restarted on each resume and stopped on each stop. The shared recyclerView field
 * always points at whichever list was set up last.
 */
package pt.aldalor.mafra_experience.main_menu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.utils.HandlerUtils

import java.sql.SQLException

import kotlinx.android.synthetic.main.main_menu.*
import kotlinx.android.synthetic.main.main_menu.view.*
import kotlinx.android.synthetic.main.search_alert_layout.view.*

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.MainActivity
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.MagicViewPager
import pt.aldalor.mafra_experience._libraries.TouchyWebView
import pt.aldalor.mafra_experience._libraries.augmented_reality.ARActivity
import pt.aldalor.mafra_experience.lists.EssencialAdapter
import pt.aldalor.mafra_experience.lists.MoodAdapter
import pt.aldalor.mafra_experience.lists.NewsAdapter
import pt.aldalor.mafra_experience.lists.SearchAdapter
import pt.aldalor.mafra_experience.lists.small_rows_list.CardViewUtils
import pt.aldalor.mafra_experience.main_menu.top_five.News
import pt.aldalor.mafra_experience.main_menu.top_five.Spotify

class MainMenu : Fragment() {

    private lateinit var viewAdapterMood: RecyclerView.Adapter<*>
    private lateinit var viewAdapterNews: RecyclerView.Adapter<*>
    private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var recyclerView: RecyclerView
    /**
     * Time in milliseconds of the last pull-to-refresh that was let through to the back office. It
     * starts at 0, so the first pull is always accepted.
     */
    public var mRefresh: Long = 0
    private lateinit var searchAdapter: SearchAdapter

    private var currentPagerPosition: Int = 0
    /**
     * Page listener currently attached to the main slider. It is kept so the next rebuild can
     * detach it before adding one bound to the new items.
     */
    private var sliderPageListener: ViewPagerEx.OnPageChangeListener? = null

    var viewPager: MagicViewPager? = null
    private var adapter: PagerAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.main_menu, container, false)

        // Logged with "Enter" here and with "Exit" in onDestroyView, so each view lifetime is
        // paired in analytics.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))

        view.search_btn.setOnClickListener {
            searchSetUp()
        }
        view.RA_button.setOnClickListener {
            // AR button
            if (Utils.checkCameraAndLocationPermissions(this)) {
                // The AR screen only opens when Utils.checkCameraAndLocationPermissions returns
                // true for this fragment.
                startActivity(Intent(activity, ARActivity::class.java))
            }
        }
        return view
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()

    }

    /**
     * Builds the mood, essencial and news sections and the pull-to-refresh handling once the view exists
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        viewManager = LinearLayoutManager(context)
        Log.d("Refresh", "----> Created")


        //mood section
        val moodTags = App.instance.database.getTagsHighlights(DBHelper.NO_LIMIT)
        // The adapter is only created here. setMood below attaches it to its list, so that call
        // must come after this line.
        viewAdapterMood = MoodAdapter(moodTags)


        //Essencial section
        var essencialInfoItems: MutableList<InfoItem> =
            App.instance.database.getInfoCategory("Essencial", DBHelper.NO_LIMIT)


        // Sorting descending and then reversing leaves the list in ascending orderVal. For
        // example, values 3, 1, 2 sort to 3, 2, 1 and reverse to 1, 2, 3.
        if (essencialInfoItems.size > 1) {
            essencialInfoItems.sortByDescending { it.orderVal }
        }
        essencialInfoItems.reverse()

        // Only the first five items after that ordering are shown. With fewer than five, all of
        // them are shown.
        var mainList = essencialInfoItems.take(5)

        val category = App.instance.mainActivity.getString(R.string.essencial)

        viewAdapterEssencial = EssencialAdapter(mainList, category)

        //news section

        var news: MutableList<pt.aldalor.backend.database.tables.NewsItem> =
            App.instance.database.getNews()
        // With no news the section header and subheader are hidden. They are shown again only by
        // refresh, once news exists.
        if (news.isEmpty()) {
            view.findViewById<TextView>(R.id.news_title).visibility = View.GONE
            view.findViewById<TextView>(R.id.news_subtitle).visibility = View.GONE
        }
        if (news.size > 1) {
            news.sortByDescending { it.orderValue }
        }
        // Same sort-then-reverse as above, so news ends up in ascending orderValue.
        news.reverse()
        viewAdapterNews =
            NewsAdapter(news, App.instance.getString(R.string.news))


        //set of all main topics sections
        setMood(view)
        // The three setters run only after all three adapters have been built above, because each
        // one reads its adapter field.
        setEssencial(view)
        setNews(view)

        swipe_refresh.setOnRefreshListener {
            // Limits refreshes to one every 5000 ms. A pull 3 s after an accepted one only stops
            // the spinner and makes no request.
            if (System.currentTimeMillis() - mRefresh > 5000) {
                Log.d("Refresh", "Going to refresh")
                if (Utils.isOnline(activity!!)) {
                    // The timestamp is stored only when the device is online, so an offline
                    // attempt does not block a retry.
                    mRefresh = System.currentTimeMillis()
                    // The back-office calls are chained: news is requested only after the
                    // "Essencial" requests answer. The isAdded checks drop a reply that arrives
                    // after the fragment has been detached.
                    Utils.performBackOfficeRequests(object : Listener<Any> {
                        override fun onResponse(response: Any?) {

                            if (isAdded) {
                                App.instance.backOffice.getNews(object : Listener<Any> {
                                    override fun onResponse(response: Any?) {

                                        if (isAdded) {

                                            // The reply may come off the main thread, so spinner
                                            // and view changes are posted to the UI thread.
                                            HandlerUtils.runOnUiThread {

                                                swipe_refresh.setRefreshing(false)
                                                Log.d("Resposta", "Refresh")
                                                // A null response means success and the screen is
                                                // rebuilt from the database. The string "error"
                                                // shows a toast. Any other response only stops the
                                                // spinner.
                                                if (response == null) {
                                                    refresh(view)
                                                } else if (response == "error") {
                                                    Toast.makeText(
                                                        activity,
                                                        getString(R.string.error_message),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                    }

                                }, "News", 0, 100)
                            }
                        }

                    }, "Essencial")
                } else {
                    Toast.makeText(
                        activity!!,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    swipe_refresh.setRefreshing(false)
                }
            } else {
                Log.d("Refresh", "NOT going to refresh")
                swipe_refresh.setRefreshing(false)
            }
        }
    }

    /**
     * Rebuilds the slider and mood list and swaps the news data in place from the database. It
     * needs a view that already went through onViewCreated, because it casts the existing news
     * adapter to NewsAdapter.
     */
    fun refresh(view: View) {

        configMainImageSlider(context!!)

        val moodTags = App.instance.database.getTagsHighlights(DBHelper.NO_LIMIT)
        viewAdapterMood = MoodAdapter(moodTags)
        // Set before setMood so the card decoration is not added a second time to a list that
        // already has one.
        refreshRecicler = true
        setMood(view)


        Log.d("Refresh", "----> refresh")

        val news: MutableList<pt.aldalor.backend.database.tables.NewsItem> =
            App.instance.database.getNews()
        if (news.isEmpty()) {
            view.findViewById<TextView>(R.id.news_title).visibility = View.GONE
            view.findViewById<TextView>(R.id.news_subtitle).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.news_title).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.news_subtitle).visibility = View.VISIBLE
        }

        (viewAdapterNews as NewsAdapter).updateList(news)
        (viewAdapterNews as NewsAdapter).notifyDataSetChanged()


    }


    override fun onStop() {
        // Stops auto-cycling while the screen is hidden. onResume starts it again.
        view!!.image_slider_main.stopAutoCycle()
        // Cleared so the next setMood call on a rebuilt view adds its decoration again.
        refreshRecicler = false
        Log.d("Refresh", "----> stop")

        super.onStop()
    }


    override fun onResume() {


        super.onResume()

        Log.d("Refresh", "----> resume")

        // Distances are recalculated before the slider is rebuilt on every resume.
        Utils.calculateDistances()

        configMainImageSlider(context!!)

        if (view!!.image_slider_main != null) {
            // Auto-cycling starts only when there is more than one slide. A single slide is also
            // stopped inside configMainImageSlider.
            if (view!!.image_slider_main.sliderCount > 1) {
                view!!.image_slider_main.startAutoCycle()
            }
        }
    }

    //Creates main slider with up to five random highlight items, each with an image and text
    private fun configMainImageSlider(context: Context) {

        // Every call clears the old slides before adding new ones, so repeated resumes and
        // refreshes do not pile up slides.
        Utils.resizeSliderPageIndicators(view!!.image_slider_main)
        view!!.image_slider_main.removeAllSliders()
        view!!.image_slider_main.findViewById<View>(R.id.gradient).setBackgroundResource(R.drawable.detailview_gradient)
        view!!.image_slider_main.findViewById<View>(R.id.gradient).visibility = View.VISIBLE
        try {
            // The list is emptied by the loop below, one random element removed per pass.
            var necessaryHighlights = App.instance.database.getHighlights(DBHelper.NO_LIMIT)
            var items = ArrayList<InfoItem>()
            if (necessaryHighlights.size > 0) {
                //pegar no necessary e escolher 5
                for (i in 1..necessaryHighlights.size) {
                    var current = necessaryHighlights.random()
                    if (i < 6) {
                        items.add(current)
                    }
                    necessaryHighlights.remove(current)
                }
            }
            if (items.size > 0) {
                view!!.image_slider_main.visibility = View.VISIBLE
                for (item: InfoItem in items) {
                    var image = App.instance.database.lookupFirstImageFor(item)

                    val textSliderView =
                            Utils.newSlider(context, image, true)
                    // Each slide's click opens the detail screen of the item captured in that loop
                    // pass.
                    textSliderView.setOnSliderClickListener {
                            Utils.startDetailFragment(
                                activity!! as MainActivity,
                                item,
                                getString(R.string.highlights_label)
                        )
                    }
                    view!!.image_slider_main.addSlider(textSliderView)
                }
                //First time set default
                updateMainSliderValues(items[view!!.image_slider_main.currentPosition])
                // One listener at a time: the previous one holds the previous items
                sliderPageListener?.let { view!!.image_slider_main.removeOnPageChangeListener(it) }
                // With exactly one item there are no page changes to follow. Indicators are
                // hidden, swiping and cycling are turned off, and a click on the parent view opens
                // that item instead.
                if (items.size == 1) {
                    view!!.image_slider_main.indicatorVisibility =
                            PagerIndicator.IndicatorVisibility.Invisible
                    //Disable swipe
                    view!!.image_slider_main.disableInteractions()
                    view!!.image_slider_main.stopAutoCycle()
                    //Make slider clickable
                    (view!!.image_slider_main.parent as View).setOnClickListener {
                            Utils.startDetailFragment(
                                activity!! as MainActivity,
                                items[0],
                                getString(R.string.highlights_label)
                        )
                    }
                } else {

                    // The listener closes over this call's items list, which is why the earlier
                    // listener has to be removed first. Otherwise it would index an older list.
                    sliderPageListener = object :
                            ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {

                        }

                        override fun onPageSelected(position: Int) {
                            // Show the texts of the selected item
                            if (position <= items.size - 1) {
                                updateMainSliderValues(items[position])
                            }


                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }
                    }
                    view!!.image_slider_main.addOnPageChangeListener(sliderPageListener!!)
                }
            } else {
                // With no highlights, or an empty highlights table, the whole slider is hidden.
                view!!.image_slider_main.visibility = View.GONE
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    /**
     * Writes the item's title, its category name with underscores shown as spaces, and its
     * subtitle into the text views laid over the slider. For example, "Sitios_Historicos" is shown
     * as "Sitios Historicos".
     */
    private fun updateMainSliderValues(item: InfoItem) {
        if (view!!.image_slider_main != null) {
            view!!.image_slider_main.findViewById<TextView>(R.id.title_main).text =
                item.title
            view!!.image_slider_main.findViewById<TextView>(R.id.category_main).text =
                item.categoryName.replace("_", " ")
            if (item.categoryName == "Agenda") {

                view!!.image_slider_main.findViewById<TextView>(R.id.location_main).text =
                    item.subtitle
            } else {
                view!!.image_slider_main.findViewById<TextView>(R.id.location_main).text =
                    item.subtitle
            }
        }
    }

    //recycle setup
    private fun setMood(view: View) {

        // This horizontal manager replaces viewManager a few lines below, so the list ends up
        // horizontal.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_mood).apply {

            setHasFixedSize(true)
            this.layoutManager = viewManager
            adapter = viewAdapterMood

        }


        recyclerView.apply {
            isNestedScrollingEnabled = false
            setLayoutManager(layoutManager)
            // The left/right card spacing is added only on the first setup. refresh sets the flag
            // first so the same decoration is not added twice.
            if (refreshRecicler == false) {
                Log.d("refresh", "-----  recycler")
                recyclerView.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
            }
        }

    }

    //recycle setup
    private fun setEssencial(view: View) {

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        // Same two-step setup as setMood. The final layout manager is the horizontal one created
        // above, and setEssencial runs only from onViewCreated.
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_essencial).apply {

            setHasFixedSize(true)
            this.layoutManager = viewManager
            adapter = viewAdapterEssencial

        }

        recyclerView.apply {
            isNestedScrollingEnabled = false
            setLayoutManager(layoutManager)
            recyclerView.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

    }

    //recycle setup
    private fun setNews(view: View) {

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        // Same setup pattern. refresh does not call this again and only pushes new data into the
        // existing adapter.
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_news).apply {

            setHasFixedSize(true)
            this.layoutManager = viewManager
            adapter = viewAdapterNews

        }

        recyclerView.apply {
            isNestedScrollingEnabled = false
            setLayoutManager(layoutManager)
            recyclerView.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

    }


    /**
     * Loads every info item once when the dialog opens. Typing then filters that in-memory list
     * and does not query the database again.
     */
    private fun searchSetUp() {
        val searchList = App.instance.database.infoDao.queryForAll()
        val layoutManager: LinearLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        //Alert view initial set up (always same)
        val alertView = layoutInflater.inflate(R.layout.search_alert_layout, null)
        val dialogBuilder = AlertDialog.Builder(App.instance.mainActivity)
        dialogBuilder.setView(alertView)
        val alertDialog = dialogBuilder.create()
        //Close btn on search bar
        alertView.close_btn.setOnClickListener {
            alertDialog.dismiss()
        }
        // The adapter starts empty, so no results show until the user types.
        searchAdapter = SearchAdapter(ArrayList(), alertDialog)

        //Recycler view initial set up
        alertView.search_list.apply {
            setHasFixedSize(true)
            adapter = searchAdapter
            this.layoutManager = viewManager

        }

        // The vertical manager set here replaces viewManager, and the top/bottom card spacing goes
        // between results.
        alertView.search_list.apply {
            isNestedScrollingEnabled = false
            setLayoutManager(layoutManager)
            alertView.search_list.addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        }

        //Search bar initial setting and text processing
        alertView.search_bar.setIconifiedByDefault(false)
        alertView.search_bar.requestFocus()
        alertView.search_bar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting hides the keyboard and then runs the same filtering as a text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                val imm =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(alertView.windowToken, 0)
                return onQueryTextChange(query)
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Keeps items whose title contains the text, ignoring case. For example, "pal"
                // matches "Palácio". Empty or null text clears the results, and the separator is
                // shown only when there is at least one match.
                if (newText != null && !newText.isNullOrEmpty()) {
                    val filteredItems = ArrayList<InfoItem>()
                    for (item in searchList) {
                        if (item.title!!.contains(newText, ignoreCase = true)) {
                            filteredItems.add(item)
                        }
                    }
                    if (!filteredItems.isNullOrEmpty()) {
                        alertView.findViewById<View>(R.id.search_separator).visibility = View.VISIBLE
                    } else {
                        alertView.findViewById<View>(R.id.search_separator).visibility = View.GONE
                    }
                    refreshItemList(filteredItems)

                } else {
                    alertView.findViewById<View>(R.id.search_separator).visibility = View.GONE
                    refreshItemList(ArrayList())
                }
                return true
            }

        })

        //Alert view window setup (size)
        val metrics = DisplayMetrics()
        App.instance.mainActivity.windowManager.defaultDisplay.getMetrics(metrics)
        // The dialog covers 90% of the screen in each direction. For example, 1080 x 1920 pixels
        // gives a 972 x 1728 dialog.
        val width = (metrics.widthPixels * 0.9).toInt()
        val height = (metrics.heightPixels * 0.9).toInt()
        alertDialog.window!!.setLayout(width, height);
        // Focus is asked for again once the dialog is showing, because the earlier request runs
        // before the window exists.
        alertDialog.setOnShowListener {
            alertView.search_bar.requestFocus()
        };

        alertDialog.show()
    }

    /**
     * Replaces the adapter's data and redraws the whole results list.
     */
    private fun refreshItemList(filteredItems: List<InfoItem>) {
        searchAdapter.updateList(filteredItems)
        searchAdapter.notifyDataSetChanged()
    }

    /**
     * Fragment pager whose page count is fixed by the constructor. It tells a MagicViewPager
     * container to measure the page that becomes current.
     */
    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int) :
        FragmentStatePagerAdapter(fm) {
        /**
         * Starts at -1 so the first setPrimaryItem call always measures, whatever the position.
         */
        private var mCurrentPosition = -1

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            // Measuring happens only when the primary page changes and its fragment has a view. If
            // the view is still null, the position is not stored, so the next call tries again.
            if (position != mCurrentPosition) {
                val fragment = `object` as Fragment
                val pager = container as MagicViewPager
                if (fragment != null && fragment.view != null) {
                    mCurrentPosition = position
                    pager.measureCurrentView(fragment.view)
                }
            }
        }

        override fun getItem(position: Int): Fragment {
            var frag: Fragment? = null
            // Page 0 is News and page 2 is Spotify. Every other position gets an empty Fragment.
            when (position) {
                0 -> frag = News()
                2 -> frag =
                    Spotify.newInstance(object : TouchyWebView.ViewPagerListener {
                        // Moves the pager back one page. From item 2 it goes to 1. When the
                        // current item is 0, currentPosition stays 1, so the target is page 0.
                        override fun turnPage() {
                            try {
                                var currentPosition = 1
                                if (viewPager != null) {
                                    if (viewPager!!.currentItem > 0) {
                                        currentPosition = viewPager!!.currentItem
                                    }
                                }
                                if (viewPager != null) {
                                    viewPager!!.setCurrentItem(currentPosition - 1)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    })

            }
            if (frag == null) {
                frag = Fragment()
            }
            return frag
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }

        override fun getItemPosition(`object`: Any): Int {
            // Returning POSITION_NONE makes FragmentStatePagerAdapter treat every page as changed,
            // so notifyDataSetChanged rebuilds all pages.
            return POSITION_NONE
        }

    }
}
