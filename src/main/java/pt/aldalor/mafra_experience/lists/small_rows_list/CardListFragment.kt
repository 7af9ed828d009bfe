/*
 * Shows a vertical card list for one theme: InfoItem rows taken from the arguments or saved state,
 * or, for the theme "image360", every Image360Item from the database. onCreateView resolves the
 * theme and items, hides the empty view when there is something to show, picks the adapter and
 * wires pull-to-refresh. A refresh, when online, runs the back-office requests for the theme, and
 * a null response reloads the items from the database and hands them to the adapter on the main
 * thread. onSaveInstanceState stores what a recreated fragment needs to rebuild without its
 * arguments.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import pt.aldalor.mafra_experience.lists.Adapter360
import pt.aldalor.mafra_experience.lists.EssencialAdapter

class CardListFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    internal lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    internal lateinit var theme: String
    private var subcategory: String? = null
    internal lateinit var items: ArrayList<InfoItem>
    private lateinit var itemsImage360: MutableList<Image360Item>

    override fun onSaveInstanceState(outState: Bundle) {
        // Items are skipped for image360 because the lateinit items field is never set in that
        // case, and reading it would throw.
        if (theme != "image360") {
            outState.putParcelableArrayList("ITEMS", items)
        }
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With no container the fragment gets no view and none of the setup below runs.
        if (container == null) {
            return null
        }

        val v = inflater.inflate(R.layout.cardlist, container, false)
        val args = this.requireArguments()
        // A recreated fragment finds its arguments cleared below and reads the saved state instead.
        theme = savedInstanceState?.getString("THEME") ?: args.getString("theme", "")

        if (theme != "image360") {
            // The list must come from saved state or the "itemList" argument; if neither is
            // present, the assertion throws.
            items = (savedInstanceState?.getParcelableArrayList("ITEMS") ?: args.getParcelableArrayList<InfoItem>("itemList"))!!
            if (items.size != 0) {
                v.findViewById<View>(R.id.empty)
                    .visibility = View.GONE
            }
        } else {
            // Image360 items are not saved and are always queried fresh, so this list reflects the
            // database each time the view is created.
            itemsImage360 = App.instance.database.image360Dao.queryForAll()
            if (itemsImage360.size != 0) {
                v.findViewById<View>(R.id.empty)
                    .visibility = View.GONE
            }
        }

        requireArguments().clear()

        // Subcategory is only ever read from saved state, so in a fresh fragment it stays null.
        // THEME is asserted present here as well.
        if (savedInstanceState != null) {
            theme = savedInstanceState.getString("THEME")!!
            subcategory =  savedInstanceState.getString("SUBCATEGORY")
        }

        Utils.navigationBar(v, theme, App.instance.mainActivity)

        val toolbar = v.findViewById<View>(R.id.toolbar)
        toolbar.isClickable = true

        viewManager = LinearLayoutManager(context)

        if (theme != "image360")
            // A theme other than "image360" uses EssencialAdapter. The refresh handler below casts
            // to that type.
            viewAdapterEssencial = EssencialAdapter(items, null, true)
        else
            viewAdapterEssencial = Adapter360(itemsImage360)

        val listLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        recyclerView = v.findViewById<RecyclerView>(R.id.card_list).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapterEssencial
        }
        // Nested scrolling is turned off, and the list is instead handed to the refresh layout
        // explicitly below.
        recyclerView.isNestedScrollingEnabled = false

        recyclerView.layoutManager = listLayoutManager
        // Adds vertical spacing below each card and an end margin below the last one.
        recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())

        val customSwipe = v.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh)
        customSwipe.setMyScrollableView(recyclerView)

        customSwipe.setOnRefreshListener {
            Log.d("Refresh", "Going to refresh")
            // Offline, no request runs to end the refresh, so the spinner is stopped right here
            // after the toast.
            if (Utils.isOnline(requireActivity())) {
                Utils.performBackOfficeRequests(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        // A detached fragment stops here, because requireView and getString below
                        // would throw once it is no longer added.
                        if (!isAdded) return
                        // The spinner, the views, the adapter and the toast are touched through the
                        // main thread, since this callback may run on another thread.
                        Handler(Looper.getMainLooper())
                            .post {
                                // The spinner stops for every response, whether it is null,
                                // "error" or anything else.
                                customSwipe.isRefreshing =
                                    false
                            }
                        if (response == null) {
                            // Items are reloaded from the database where categoryName equals the
                            // current theme. The list shows them when any are found; a mood list,
                            // whose theme is a tag name, finds none and keeps its items.
                            items = ArrayList(
                                App.instance.database.infoDao.queryForEq(
                                    "categoryName",
                                    theme
                                )
                            )
                            // The adapter is notified even when nothing was found, so it redraws
                            // with its current items.
                            HandlerUtils.runOnUiThread {
                                if (items.size != 0) {
                                    requireView().findViewById<View>(R.id.empty).visibility =
                                        View.GONE
                                    (viewAdapterEssencial as EssencialAdapter).updateList(items)
                                }
                                viewAdapterEssencial.notifyDataSetChanged()
                            }
                        } else if (response == "error") HandlerUtils.runOnUiThread {
                            Toast.makeText(
                                activity,
                                getString(R.string.error_message),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                }, theme)
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
                customSwipe.isRefreshing = false
            }
        }

        return v
    }
}
