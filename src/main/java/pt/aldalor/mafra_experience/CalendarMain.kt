/*
 * Shows agenda events from an RSS feed as one pager page per tab label, with tabs, pull-to-refresh
 * and a button that switches between past and current events. Each parse, whether started at view
 * creation, by a refresh or by the button, goes through the single cached callback. The callback
 * clears the shared collections, maps the feed entries to InfoItem and hands them to getAgenda.
 * getAgenda groups the items by tab label into agendas and dates, builds one Calendario per label
 * into fragments, and installs a new adapter that reads those fragments.
 */
package pt.aldalor.mafra_experience

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import at.theengine.android.simple_rss2_android.RSSItem
import at.theengine.android.simple_rss2_android.SimpleRss2Parser
import at.theengine.android.simple_rss2_android.SimpleRss2ParserCallback

import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom

 class CalendarMain : Fragment() {

    /**
     * Label pattern for the current month; a page is preselected only when its tab label equals
     * this month formatted with it.
     */
    private val sdf = SimpleDateFormat("MMM yy")
    /**
     * Items per tab label. Page order follows dates, not the TreeMap key order.
     */
    private var agendas: MutableMap<String, ArrayList<InfoItem>>? = null
    private var activity: Activity? = null
    private var theme: String? = null
    private var v: View? = null
    /**
     * Pages shown by the adapter; index i holds the page for dates[i], or one empty page when
     * nothing was grouped.
     */
    private var fragments: ArrayList<Calendario>? = null
    /**
     * Tab labels in first-seen order, so they follow the order of the items being grouped.
     */
    private var dates: ArrayList<String>? = null
    private var swipeLayout: SwipeRefreshCustom? = null
    private  var colorTab = ""
    private var mCallback: SimpleRss2ParserCallback? = null
     /**
      * False shows current events and true shows past ones; the feed filter compares against it.
      */
     private var passados = false
     /**
      * Page to reselect after a rebuild; -1 means no page has been chosen yet.
      */
     private var currentPagerPosition = 0
    private var items: MutableList<InfoItem>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.calendar_main, container, false)
        activity = getActivity()
        fragments = ArrayList()
        agendas = TreeMap()
        items = ArrayList()
        dates = ArrayList()
        swipeLayout = v!!.findViewById(R.id.swipe_container_calendar)
        // Needs a connection; offline it only toasts and stops the spinner, so the shown pages
        // stay as they are.
        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(requireActivity())) {
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    items!!.clear()
                    // Emptying the lists and then notifying makes the adapter report zero pages
                    // until the new parse rebuilds them.
                    pageAdapter?.notifyDataSetChanged()

                    val parser = SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback())
                    parser.parseAsync()
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipeLayout!!.isRefreshing = false
                }
            }
        })
         // Each press flips past mode, relabels the button with the mode a next press would switch
         // to, empties the pages and parses the feed again.
         v!!.findViewById<Button>(R.id.buttonPast).setOnClickListener {
             if (!passados){
                 val button = v!!.findViewById<Button>(R.id.buttonPast)
                 button.text  = resources.getText(R.string.current_events)
                 passados = true
                 fragments!!.clear()
                 agendas!!.clear()
                 dates!!.clear()
                 pageAdapter?.notifyDataSetChanged()

                 val parser = SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback())
                 parser.parseAsync()
             }else{
                 val button = v!!.findViewById<Button>(R.id.buttonPast)
                 button.text  = resources.getText(R.string.past_events)
                 passados = false
                 fragments!!.clear()
                 agendas!!.clear()
                 dates!!.clear()
                 pageAdapter?.notifyDataSetChanged()
                 val parser = SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback())
                 parser.parseAsync()
             }
         }
         theme = getString(R.string.calendar_label)

        // An INFO_THEME argument replaces the default title; a missing key inside present
        // arguments gives a null title.
        if (arguments != null) {
            theme = requireArguments().getString("INFO_THEME")
        }

        currentPagerPosition = -1

        // Offline, nothing is parsed here and the pager stays without an adapter until a refresh
        // succeeds.
        if (Utils.isOnline(requireActivity())){
            val parser = SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback())
            parser.parseAsync()
        }

        val font = ResourcesCompat.getFont(requireContext(), R.font.mavenpro_bold)
        val textView = v!!.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        textView.text = theme
        textView.typeface = font

        val goBackImage = v!!.findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.topbar_arrow)
        goBackImage.visibility = View.GONE


        return v
    }

    /**
     * Builds the pages from database records in the Agenda category. With isRss true it keeps
     * every record; otherwise it keeps only those whose end time is now or later, so an event that
     * is still running stays listed.
     */
    private fun getAgenda(isRss: Boolean) {

        items!!.clear()

        if (isRss){
            // Replaces the list object instead of filling it, so items afterwards refers to the
            // database result.
            items = App.instance.database.getInfoAgendasAll("Agenda", DBHelper.NO_LIMIT)
        }else{
            val listItem = App.instance.database.getInfoAgendasAll("Agenda", DBHelper.NO_LIMIT)

            for (item in listItem){

                val dataString = item.endDate
                val millis = Utils.dateToMiliseconds(dataString)
                val  timeInMillis = System.currentTimeMillis()

                if (millis >= timeInMillis){
                    items!!.add(item)
                }
            }
        }

        if (!items.isNullOrEmpty()) {

            for (item in items!!) {

                // Items with equal labels share one list. For example, labels X, Y, X give agendas
                // {X: [1, 3], Y: [2]} and dates [X, Y].
                val dataTab = Utils.getDataTab(item)

                if (agendas!!.containsKey(dataTab)) {
                    agendas!![dataTab]!!.add(item)
                } else {
                    val list: ArrayList<InfoItem> = ArrayList()
                    list.add(item)

                    agendas!![dataTab!!] = list
                    dates!!.add(dataTab)
                }
            }
        }

        for (i in 0 until agendas!!.size) {
            val c = Calendario.newInstance(agendas!![dates!![i]]!!, dates!![i], theme, colorTab)
            fragments!!.add(c)
        }
        // An empty page with a null date keeps the pager from having zero pages when no item
        // matched.
        if (agendas!!.keys.size == 0) {
            fragments!!.add(Calendario.newInstance(ArrayList(), null))
        }

        val pager = v!!.findViewById<ViewPager>(R.id.viewpager)

        // A fresh adapter on each build makes the pager read the rebuilt fragments list.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)

        pager.adapter = pageAdapter

        // A SelectedDay argument jumps to the page whose label equals it. If several pages match,
        // the last match wins; if none does, the no-content view replaces the swipe container.
        if (arguments != null) {
            if (requireArguments().containsKey("SelectedDay")) {

                val scrollToData = requireArguments().getString("SelectedDay")

                var isEvent = false

                for (index in 0 until fragments!!.size) {
                    if (fragments!![index].date == scrollToData) {
                        pager.currentItem = index
                        isEvent = true
                    }
                }

                if (!isEvent){
                    v!!.findViewById<View>(R.id.no_content_available).visibility = View.VISIBLE
                    swipeLayout!!.visibility = View.GONE
                }
            }
        }

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                try {
                    // Points the refresh gesture at the list of the page being scrolled, so
                    // pull-to-refresh follows that page's scroll position. Any exception, such as
                    // a position outside the list, is ignored.
                    if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null
                        && fragments!![position].listView != null
                    )
                        swipeLayout!!.setMyScrollableView(fragments!![position].listView)
                    currentPagerPosition = position
                } catch (ex: Exception) {
                }
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh only works while the pager is idle, so a horizontal swipe cannot
                // start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val tabLayout = v!!.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(pager)

        // Posted so the width is read after layout. If the tabs are narrower than the stored
        // screen width (default 1080), say 720, they fill the width; otherwise they scroll.
        tabLayout.post {
            if (tabLayout.width < App.instance.preferences.getInt("SCREEN_WIDTH", 1080)) {
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            }else{
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }

        // With dates [A, B, C] and C matching the current month, page 2 is selected and
        // remembered.
        if (dates!!.size >= 1) {
            val currentDate = Date()
            val currentMonth = sdf.format(currentDate)
            if (dates!!.contains(currentMonth)) {
                for (i in dates!!.indices) {
                    if (dates!![i] == currentMonth) {
                        pager.currentItem = i
                        currentPagerPosition = i
                        break
                    }
                }
            }
        }

        // A position already stored from an earlier scroll is reselected when the current month is
        // not among the labels.
        if (currentPagerPosition != -1) {
            pager.currentItem = currentPagerPosition
        }
    }

     /**
      * Builds the pages from freshly parsed feed items. The callback empties dates and fragments
      * first; this method does not.
      */
     private fun getAgenda(isRss : Boolean, listRss : MutableList<InfoItem>) {

         // Past mode keeps the events that started before now, current mode the others. Feed dates
         // are parsed with the commas stripped so they sort chronologically
         val list = listRss.filter { (Utils.dateToMiliseconds(it.startDate) < System.currentTimeMillis()) == passados }
             .sortedBy { Date(it.startDate.replace(",","")) }


         // The list is already sorted by start time, so dates and the page order run
         // chronologically.
         if (list.isNotEmpty()) {
             for (item in list) {

                 val dataTab = Utils.getDataTab(item)

                 if (agendas!!.containsKey(dataTab)) {
                     agendas!![dataTab]!!.add(item)
                 } else {
                     val tabList: ArrayList<InfoItem> = ArrayList()
                     tabList.add(item)

                     agendas!![dataTab!!] = tabList
                     dates!!.add(dataTab)
                 }
             }
         }

         // Pages are appended in dates order; fragments stays index-aligned with dates only
         // because the callback cleared both before this call.
         for (i in 0 until agendas!!.size) {
             val c = Calendario.newInstance(agendas!![dates!![i]]!!, dates!![i], theme, colorTab)
             fragments!!.add(c)
         }
         // Same single empty page as the database path, so the adapter never reports zero pages
         // after a parse.
         if (agendas!!.keys.size == 0) {
             fragments!!.add(Calendario.newInstance(ArrayList(), null))
         }

         val pager = v!!.findViewById<ViewPager>(R.id.viewpager)

         pageAdapter = MyPageFragmentAdapter(childFragmentManager)

         pager.adapter = pageAdapter

         if (arguments != null) {
             if (requireArguments().containsKey("SelectedDay")) {

                 val scrollToData = requireArguments().getString("SelectedDay")

                 var isEvent = false

                 for (index in 0 until fragments!!.size) {
                     if (fragments!![index].date == scrollToData) {
                         pager.currentItem = index
                         isEvent = true
                     }
                 }

                 if (!isEvent){
                     v!!.findViewById<View>(R.id.no_content_available).visibility = View.VISIBLE
                     swipeLayout!!.visibility = View.GONE
                 }
             }
         }

         // Each feed parse rebuilds the pager, so older listeners are dropped before the new one
         // is added.
         pager.clearOnPageChangeListeners()
         pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
             override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                 try {
                     if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null
                         && fragments!![position].listView != null
                     )
                         swipeLayout!!.setMyScrollableView(fragments!![position].listView)
                     currentPagerPosition = position
                 } catch (ex: Exception) {
                 }
             }

             override fun onPageSelected(position: Int) {

             }

             override fun onPageScrollStateChanged(state: Int) {
                 swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
             }
         })

         val tabLayout = v!!.findViewById<TabLayout>(R.id.tab_layout)
         tabLayout.setupWithViewPager(pager)
         // Tab mode is chosen again because setupWithViewPager rebuilt the tabs for the new
         // adapter.
         tabLayout.post {
             if (tabLayout.width < App.instance.preferences.getInt("SCREEN_WIDTH", 1080)) {
                 tabLayout.tabMode = TabLayout.MODE_FIXED
                 tabLayout.tabGravity = TabLayout.GRAVITY_FILL
             }else{
                 tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
             }
         }


         // Current month beats a stored position, because the stored one is applied only when the
         // month has no label.
         if (dates!!.size >= 1) {
             val currentDate = Date()
             val currentMonth = sdf.format(currentDate)
             if (dates!!.contains(currentMonth)) {
                 for (i in dates!!.indices) {
                     if (dates!![i] == currentMonth) {
                         pager.currentItem = i
                         currentPagerPosition = i
                         break
                     }
                 }
             }
         }

         // When neither applies, the pager keeps the page that the SelectedDay lookup or the
         // adapter chose.
         if (currentPagerPosition != -1) {
             pager.currentItem = currentPagerPosition
         }
     }


     /**
      * Created once and reused by every parser in this fragment, so all parses share the same
      * handling and clear the same collections.
      */
     private fun getCallback(): SimpleRss2ParserCallback {
        if (mCallback == null) {
            mCallback = object : SimpleRss2ParserCallback {
                // Stops the spinner first so it ends even when grouping finds no items.
                override fun onFeedParsed(mItems: List<RSSItem>) {
                    swipeLayout!!.isRefreshing = false
                    // Cleared here too, so that two parses that overlap do not stack their pages.
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    val tempItems = ArrayList<InfoItem>()
                    for (i in mItems.indices) {
                        Log.d("SimpleRss2ParserDemo", mItems[i].title)

                        val item = InfoItem()

                        item.title = mItems[i].title
                        item.description = mItems[i].description
                        item.startDate = mItems[i].date
                        // Every entry is tagged as Agenda, with no duration and not highlighted,
                        // matching the category the database path reads.
                        item.categoryName = "Agenda"
                        item.website = mItems[i].link.toString()
                        item.duration = 0
                        item.highlighted = false

                        // The value Utils.getImagemRss extracts from the entry description is kept
                        // in the city field.
                        item.city = Utils.getImagemRss(mItems[i].description)

                        tempItems.add(item)
                    }
                    // isRss is passed as true, and the feed items go through the past/current
                    // filter in getAgenda.
                    getAgenda(true, tempItems)
                }

                // A failed parse only stops the spinner and toasts the message; the pages built
                // before stay shown.
                override fun onError(ex: Exception) {
                    swipeLayout!!.isRefreshing = false
                    Toast.makeText(activity!!, ex.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        return mCallback!!
    }

    /**
     * Reads pages straight from the shared fragments list, so it shows whatever that list held
     * when the pager last asked; changes need notifyDataSetChanged or a new adapter.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Tab titles come from each page's date, so a page built with a null date gets a null
         * title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return if (fragments!!.size > 0) {
                fragments!![position].date
            } else {
                ""
            }
        }

        /**
         * Count tracks fragments at call time; after the lists are emptied and notified it returns
         * zero.
         */
        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }
    }
}
