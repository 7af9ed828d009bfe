/*
 * Shows the items of one category, named by the "theme" argument, as three horizontal card rows:
 * the ten most liked, the five nearest and the five best rated. onCreateView loads the category's
 * items from the database and restores any saved theme. It then calls setRecyclerView once per
 * row. Each call sorts and trims its own copy of the items, and hides a row that ends up empty.
 * The "see more" labels open the full list for the theme, and onResume refreshes backend data for
 * that theme on a background thread.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import needle.Needle
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience.lists.EssencialAdapter

class CategoryListFragment : Fragment() {
    /**
     * Category name used both to query the database and to filter items; also shown in the
     * navigation bar with underscores turned into spaces.
     */
    private lateinit var theme: String
    private lateinit var items: ArrayList<InfoItem>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var subcategory: String? = null

    /**
     * Filled by setRecyclerView through also; each call appends to these lists and does not
     * replace them.
     */
    private var highlight_items: ArrayList<InfoItem> = ArrayList()
    private var voted_items: ArrayList<InfoItem> = ArrayList()
    private var nearby_items: ArrayList<InfoItem>  = ArrayList()

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without a parent container no view is inflated, and none of the rows or listeners below
        // are set up.
        if(container == null) {
            return  null
        }

        val extras = requireArguments()
        theme = extras.getString("theme","")
        // The query uses the theme from the arguments, before any saved theme is restored below.
        items = App.instance.database.infoDao.queryForEq("categoryName", theme).toCollection(ArrayList())
        val fragmentView = inflater.inflate(R.layout.categorycardlist, container, false)
        if (savedInstanceState != null) {
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        Utils.navigationBar(fragmentView, theme.replace("_", " "), App.instance.mainActivity)
        val toolbar = fragmentView.findViewById<View>(R.id.toolbar)
        toolbar.isClickable = true
        viewManager = LinearLayoutManager(context)
        // Keeps only items whose categoryName equals the theme as it stands after restoring saved
        // state.
        items = items.filter { it.categoryName == theme }.toCollection(ArrayList())

        /* HIGHLIGHTS */
        val recyclerHighlights = fragmentView.findViewById<RecyclerView>(R.id.highlights_list)
        val highlightScrollLabel = fragmentView.findViewById<TextView>(R.id.highlights_label)
        val seeMoreHighlight = fragmentView.findViewById<TextView>(R.id.seeMore_hightlight_label)
        setRecyclerView(recyclerHighlights, highlightScrollLabel, seeMoreHighlight, theme, "highlights" )

        /* NEARBY */
        val recyclerNearby = fragmentView.findViewById<RecyclerView>(R.id.nearby_list)
        val nearbyScrollLabel = fragmentView.findViewById<TextView>(R.id.nearby_label)
        val seeMoreNearby = fragmentView.findViewById<TextView>(R.id.seeMore_nearby_label)
        setRecyclerView(recyclerNearby, nearbyScrollLabel, seeMoreNearby, theme, "nearby" )

        /* MOST VOTED */
        val recyclerVoted = fragmentView.findViewById<RecyclerView>(R.id.most_voted_list)
        val mostVotedScrollLabel = fragmentView.findViewById<TextView>(R.id.most_voted_label)
        val seeMoreVoted = fragmentView.findViewById<TextView>(R.id.seeMore_voted_label)
        // The key here is "most_voted", while the see-all listener for this row passes "voted".
        setRecyclerView(recyclerVoted, mostVotedScrollLabel, seeMoreVoted, theme, "most_voted" )

        // "See more" OnClick Listeners
        fragmentView.findViewById<View>(R.id.see_more).setOnClickListener {

            Utils.startSeeAllFragment(App.instance.mainActivity, theme)
        }
        fragmentView.findViewById<View>(R.id.seeMore_hightlight_label).setOnClickListener {

            Utils.startSeeAllFragment(App.instance.mainActivity, theme, "highlights")
        }
        fragmentView.findViewById<View>(R.id.seeMore_nearby_label).setOnClickListener {

            Utils.startSeeAllFragment(App.instance.mainActivity, theme, "nearby")
        }
        fragmentView.findViewById<View>(R.id.seeMore_voted_label).setOnClickListener {

            Utils.startSeeAllFragment(App.instance.mainActivity, theme, "voted")
        }

        return fragmentView
    }

    private fun setRecyclerView(
        recyclerView: RecyclerView,
        scrollLabel: TextView,
        seeMore: TextView,
        theme: String,
        filter: String
    ) {
        // Works on a filtered copy, so sorting for one row never reorders the shared items list;
        // the nearby branch sorts this copy in place.
        var itemsList = items.filter { it.categoryName == theme } as MutableList<InfoItem>

        // Any filter other than these three keys leaves the list unsorted and untrimmed.
        when(filter){
            "highlights" -> {
                itemsList = itemsList.sortedByDescending { it.n_likes }.take(10).also {
                        highlightList -> highlight_items.addAll(highlightList)
                }.run {
                    if(isNotEmpty()) this as MutableList<InfoItem> else mutableListOf()
                }
            }
            "nearby" -> {
                // Sorting farthest first and then reversing gives nearest first. For example,
                // distances 3, 1, 7 become 7, 3, 1, then 1, 3, 7, and take(5) keeps all three.
                if(itemsList.size > 1) {
                    itemsList.sortByDescending { it.distance }
                }
                itemsList = itemsList.reversed().take(5).also {
                        nearbyItems -> nearby_items.addAll(nearbyItems)
                }.run {
                    if(isNotEmpty()) this as MutableList<InfoItem> else mutableListOf()
                }

            }
            "most_voted" -> {
                itemsList = itemsList.sortedByDescending { it.averageRating }.take(5).also {
                        votedItems -> voted_items.addAll(votedItems)
                }.run {
                    if(isNotEmpty()) this as MutableList<InfoItem> else mutableListOf()
                }
            }
        }

        // Only visibility changes here; the adapter and layout are still attached to the hidden
        // row.
        if(itemsList.isEmpty()) {
            disappearRecyclerVandLabel(recyclerView, scrollLabel, seeMore)
        }
        val horizontalLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.setHasFixedSize(true)
        // The horizontal manager assigned a few lines below replaces this one, so each row ends up
        // scrolling sideways.
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = EssencialAdapter(itemsList)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = horizontalLayoutManager
        // Adds a new decoration on every call, so a recycler that goes through this method twice
        // gets spacing twice.
        recyclerView.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden row takes no space in the layout.
     */
    private fun disappearRecyclerVandLabel(
        recyclerView: RecyclerView,
        scrollLabel: TextView,
        seeMoreLabel: TextView
    ) {
        recyclerView.visibility = View.GONE
        scrollLabel.visibility = View.GONE
        seeMoreLabel.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        // Runs the backend requests off the main thread. Once they report a response, reports for
        // the current theme are fetched with a null first argument.
        Needle.onBackgroundThread().execute{
            Utils.performBackOfficeRequests( object : Listener<Any?>{
                override fun onResponse(response: Any?) {
                    App.instance.backOffice.getReports(null, theme)
                }
            }, theme, true)

        }
    }
}
