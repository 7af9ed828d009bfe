/*
 * Shows an event feed read from an RSS URL as a swipeable pager of Calendario pages, one page per
 * key that Utils.getDataTab gives an event. onCreateView sets up the collections and the buttons
 * and starts an async parse. The shared callback turns each RSSItem into an InfoItem and hands the
 * list to getAgenda. getAgenda filters, groups and pages the events, then installs a fresh
 * adapter. The fields fragments, agendas and dates are cleared and rebuilt on every parse, and the
 * inner adapter reads fragments directly, so they must stay in step.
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

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TreeMap

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom

class CalendarMainRss : Fragment() {
    private var fragments //tem os fragmentos com as paginas para cada dia
            : ArrayList<Calendario>? = null
    private var agendas //tem as agendas para cada dia (chave = dia)
            : MutableMap<String, ArrayList<InfoItem>>? = null
    private var items //todos os itens recebidos
            : MutableList<InfoItem>? = null
    private var dates //ordena em array
            : ArrayList<String>? = null
    private var activity: Activity? = null
    private var theme: String? = null
    private var v: View? = null
    /**
     * Used only to build the key for today's month from the current time with the "MMM yy"
     * pattern. The auto jump in getAgenda works only when getDataTab keys are written in this same
     * pattern.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("MMM yy")
    private var pageAdapter: MyPageFragmentAdapter? = null
    /**
     * onCreateView resets this to -1, meaning no page to restore. After any page scroll it holds
     * the last scrolled index, and getAgenda reapplies that index after a reload.
     */
    private var currentPagerPosition = 0 //valor da primeira tab (hoje)
    private var colorTab = ""
    /**
     * Chooses which side of the current time getAgenda keeps. It is flipped only by the
     * past/current button.
     */
    private var passados // se estiver passados true, senao false
            : Boolean = false
    private var swipeLayout: SwipeRefreshCustom? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.calendar_main_rss, container, false)
        activity = getActivity()
        fragments = ArrayList()
        agendas = TreeMap()
        items = ArrayList()
        dates = ArrayList()
        swipeLayout = v!!.findViewById(R.id.swipe_container_calendar)
        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The refresh runs only when online; otherwise the spinner is stopped here, since
                // no callback will stop it.
                if (Utils.isOnline(requireActivity())) {
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    items!!.clear()
                    // The adapter is told that fragments is now empty before the new parse, so the
                    // pager does not keep pages whose backing list has been cleared.
                    pageAdapter?.notifyDataSetChanged()
                    SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback()).parseAsync()
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipeLayout!!.setRefreshing(false)
                }
            }
        })
        val past = v!!.findViewById<Button>(R.id.buttonPast)
        past.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The button label always names the other mode, the one a tap will switch to.
                // Toggling re-downloads and re-parses the whole feed instead of refiltering the
                // events already held.
                if (!passados) {
                    val pastCurrent: Button = v!!.findViewById(R.id.buttonPast)
                    pastCurrent.text = resources.getText(R.string.current_events)
                    passados = true
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    pageAdapter?.notifyDataSetChanged()
                    SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback()).parseAsync()
                } else {
                    val pastCurrent: Button = v!!.findViewById(R.id.buttonPast)
                    pastCurrent.text = resources.getText(R.string.past_events)
                    passados = false
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    pageAdapter?.notifyDataSetChanged()
                    SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback()).parseAsync()
                }
            }
        })
        theme = getString(R.string.calendar_label)
        if (arguments != null) {
            // Bundle.getString returns null when INFO_THEME is missing, so the title is then
            // blank, not the default label.
            theme = requireArguments().getString("INFO_THEME")
        }
        currentPagerPosition = -1
        // When offline at start, no parse runs and the pager gets no adapter until a refresh or
        // the past/current button loads the feed.
        if (Utils.isOnline(requireActivity())) {
            SimpleRss2Parser(BuildConfig.AGENDA_RSS_URL, getCallback()).parseAsync()
        }
        val typeface = ResourcesCompat.getFont(requireContext(), R.font.mavenpro_bold)
        val title = v!!.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        title.text = theme
        title.typeface = typeface
        val back = v!!.findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.topbar_arrow)
        // The back arrow is hidden, so this screen offers no back navigation from its toolbar.
        back.visibility = View.GONE
        return v
    }

    private fun getAgenda(passados: Boolean, items: List<InfoItem>) {
        // Past mode keeps the events that started before now, current mode the others; earliest
        // first, commas are stripped before Date(String) parses the text, and an unparseable
        // startDate throws and stops the whole build.
        val myItens = items.filter { (Utils.dateToMiliseconds(it.startDate) < System.currentTimeMillis()) == passados }
            .sortedBy { Date(it.startDate.replace(",", "")) }
        var currentData = ""
        if (myItens.size > 0) {
            for (item in myItens) {
                // Events that give the same getDataTab key share one page.
                currentData = Utils.getDataTab(item)
                if (agendas!!.containsKey(currentData)) {
                    val values = agendas!![currentData]
                    values!!.add(item)
                    agendas!![currentData] = values
                } else {
                    val values = ArrayList<InfoItem>()
                    values.add(item)
                    agendas!![currentData] = values
                    // dates gets a key only the first time it is seen. Because myItens is sorted
                    // earliest first, dates ends up in order of each key's first event, not in the
                    // TreeMap's string order.
                    dates!!.add(currentData)
                }
            }
        }
        for (i in 0 until agendas!!.size) {
            // One page per key, in the order the keys were first added to dates.
            fragments!!.add(Calendario.newInstance(agendas!![dates!![i]]!!, dates!![i], theme, colorTab, true))
        }
        // When no event passes the filter, a single empty page with a null date is added, so the
        // pager still has one item to show.
        if (agendas!!.keys.size == 0) {
            fragments!!.add(Calendario.newInstance(ArrayList(), null))
        }
        val pager = v!!.findViewById<ViewPager>(R.id.viewpager)
        // The parse finishes asynchronously, so the fragment may already be detached.
        // childFragmentManager is not touched in that case.
        if (!isAdded) return
        // A new adapter is created on every parse, because the old adapter's fragments would be
        // out of date.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        pager.adapter = pageAdapter
        // Keys are unique, so at most one page matches SelectedDay. The later jump to the current
        // month can still override this selection.
        if (arguments != null && requireArguments().containsKey("SelectedDay")) {
            val day = requireArguments().getString("SelectedDay")
            var isFound = false
            var i = 0
            val len = fragments!!.size
            while (i < len) {
                if (fragments!![i].date == day) {
                    pager.currentItem = i
                    isFound = true
                }
                i++
            }
            // When the requested day has no page, the pager area is replaced by the no-content
            // view.
            if (!isFound) {
                v!!.findViewById<View>(R.id.no_content_available).visibility = View.VISIBLE
                swipeLayout!!.visibility = View.GONE
            }
        }
        // getAgenda runs on the same pager after every parse, so older listeners are removed to
        // keep exactly one active.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                try {
                    // The swipe layout is pointed at the visible page's list, which is only
                    // possible once that page has created its view and list.
                    if (fragments != null && fragments!!.isNotEmpty() && fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null) {
                        swipeLayout!!.setMyScrollableView(fragments!![position].listView!!)
                    }
                    currentPagerPosition = position
                } catch (e: Exception) {
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is allowed only while the pager is idle, so a horizontal swipe
                // between pages does not start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        //FIX AUTO GO TO CURRENT DAY
        if (dates!!.size >= 1) {
            // For example, if dates is [A, B, C] and B equals today formatted as "MMM yy", the
            // pager moves to page 1 and currentPagerPosition becomes 1.
            val currentMonth = sdf.format(Date())
            if (dates!!.contains(currentMonth)) {
                for (d in 0 until dates!!.size) {
                    if (dates!![d] == currentMonth) {
                        pager.currentItem = d
                        currentPagerPosition = d
                        break
                    }
                }
            }
        }
        //FIX AUTO GO TO CURRENT DAY

        //FIX POSITION PAGE
        if (currentPagerPosition != -1) {
            // When no page matches today, this restores the index remembered from the last page
            // scroll. After a toggle, that index may point to a page that no longer exists.
            pager.currentItem = currentPagerPosition
        }
        //FIX POSITION PAGE
    }

    /**
     * A single callback is built lazily and reused by every parse. It reads the fragment's current
     * fields, including passados, at the moment the feed arrives.
     */
    private var mCallback: SimpleRss2ParserCallback? = null
    private fun getCallback(): SimpleRss2ParserCallback {
        if (mCallback == null) {
            mCallback = object : SimpleRss2ParserCallback {
                override fun onFeedParsed(items: List<RSSItem>) {
                    // The spinner is stopped on success as well as on error, whichever way the
                    // parse was started.
                    swipeLayout!!.setRefreshing(false)
                    // Cleared here too, so that two parses that overlap do not stack their pages.
                    fragments!!.clear()
                    agendas!!.clear()
                    dates!!.clear()
                    val feedItems = ArrayList<InfoItem>()
                    // Each RSSItem becomes an InfoItem in feed order. Its date is kept as raw text
                    // for the filter and sort in getAgenda, and city receives Utils.getImagemRss
                    // of the description.
                    for (i in items.indices) {
                        Log.d("SimpleRss2ParserDemo", items[i].title)
                        val infoItem = InfoItem()
                        infoItem.title = items[i].title
                        infoItem.description = items[i].description
                        infoItem.startDate = items[i].date
                        infoItem.categoryName = "Agenda"
                        infoItem.website = items[i].link.toString()
                        infoItem.duration = 0
                        infoItem.setHighlighted(false)
                        infoItem.city = Utils.getImagemRss(items[i].description)
                        feedItems.add(infoItem)
                    }
                    getAgenda(passados, feedItems)
                }

                override fun onError(ex: Exception) {
                    swipeLayout!!.setRefreshing(false)
                    // activity was captured in onCreateView. The toast shows the exception's
                    // message as it is.
                    Toast.makeText(activity!!, ex.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        return mCallback!!
    }

    //Adapter para os fragments de view pager
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm
    ) {
        override fun getItem(position: Int): Fragment {
            // Returns the instance already held in fragments, so each page's date and list are the
            // ones getAgenda built.
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The title is the page's date key. The empty placeholder page has a null date, so its
            // title is null.
            return if (fragments!!.size > 0) fragments!![position].date
            else ""
        }
    }
}
