/*
 * Shows the info items of one category in a vertical list, with a seek bar that filters them by
 * duration and a swipe gesture that refreshes them from the back office. onCreateView loads the
 * items from the database and hands them to an EssencialAdapter. The seek bar listener filters the
 * in-memory items into that adapter. The refresh runs two back-office requests in turn, then
 * reloads the category and filters it with getFilteredItemList. The items and progress fields are
 * the state shared between the seek bar and the refresh.
 */
package pt.aldalor.mafra_experience.main_menu

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.BuildConfig
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import pt.aldalor.mafra_experience.lists.EssencialAdapter
import pt.aldalor.mafra_experience.lists.small_rows_list.CardViewUtils

class Roteiro : Fragment() {

    /**
     * Category name used for the database queries, and the parameter of the first back-office
     * request on refresh.
     */
    lateinit var theme: String
    /**
     * Parameter of the second back-office request, which is sent only after the first one returns
     * null.
     */
    lateinit var route_point_theme: String
    /**
     * Unfiltered rows of the category; the seek bar filter always starts from this list, never
     * from what the adapter currently shows.
     */
    lateinit var items: List<InfoItem>

    lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var preferences: SharedPreferences
    /**
     * Last seek bar value, written by the listener and read by getFilteredItemList, so a refresh
     * keeps the filter the user chose.
     */
    private var progress: Int = 0
    private lateinit var subcategory: String

    /**
     * Runs at construction, so both values are set before onCreateView queries with them and
     * before any refresh sends them.
     */
    init {
        theme = BuildConfig.THEMES_ARRAY_NOT_PARSED[8]
        route_point_theme = BuildConfig.THEMES_ARRAY_NOT_PARSED[9]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preferences = App.instance.preferences
        // The adapter below is built from this list, so it must be loaded before setupRecyclerView
        // runs.
        items = App.instance.database.infoDao.queryForEq("categoryName", theme).toMutableList()

        val rootView: View = inflater.inflate(R.layout.fragment_roteiro, container, false)

        // A denied request is reported in onRequestPermissionsResult.
        Utils.checkLocationPermissions(this)
        setupNavigationBar(rootView)
        setupRecyclerView(rootView)
        setupSeekerBar(rootView)
        setupSwipeRefresh(rootView)

        return rootView
    }

    private fun setupNavigationBar(v: View) {
        val navigation = v.findViewById<View>(R.id.toolbar)
        navigation.isClickable = true

        navigation.findViewById<ImageView>(R.id.topbar_arrow).visibility = View.GONE
        navigation.findViewById<TextView>(R.id.title).text = resources.getString(R.string.roteiro_label)
    }

    private fun setupRecyclerView(v: View) {
        viewManager = LinearLayoutManager(context)
        viewAdapterEssencial = EssencialAdapter(myDataset = items, vertical = true)
        recyclerView = v.findViewById<RecyclerView>(R.id.roteiro_list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapterEssencial
        }
        // Turns off nested scrolling and replaces the layout manager set just above with an
        // explicit vertical, non-reversed one.
        with(recyclerView) {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@Roteiro.context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        }
    }

    private fun setupSeekerBar(v: View) {
        val imgSeeker = v.findViewById<ImageView>(R.id.roteiro_filter_btn)
        val textDuration = v.findViewById<TextView>(R.id.roteiro_duration)
        val seekBar = v.findViewById<SeekBar>(R.id.roteiro_seekbar)
        // The bar starts at its layout's position (no limit), and the refresh filters by this.
        progress = seekBar.progress

        // The filter button only shows or hides the bar; the filter itself is applied only by the
        // change listener below.
        imgSeeker.setOnClickListener {
            progress = seekBar.progress
            if (seekBar.visibility == View.GONE) {
                seekBar.visibility = View.VISIBLE
                seekBar.progress = progress
            } else {
                seekBar.visibility = View.GONE
            }
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, prog: Int, fromUser: Boolean) {
                val itemsFiltered: MutableList<InfoItem> = ArrayList()
                progress = prog

                // Values 0 to 5 act as a limit and anything above means no limit; for example a
                // duration of 120 gives 120 / 60 = 2, so that item shows once prog is 2 or more.
                if (progress > 5) {
                    textDuration.text = resources.getString(R.string.roteiro_sem_limites)
                    itemsFiltered.addAll(items)
                } else {
                    textDuration.text = prog.toString()
                    itemsFiltered.addAll(items.filter { it.duration / 60 <= prog })
                }

                // The list and the empty message are toggled so that exactly one of them is
                // visible after each change.
                if(itemsFiltered.isEmpty()){
                    v.findViewById<RecyclerView>(R.id.roteiro_list).visibility = View.GONE
                    v.findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
                } else {
                    v.findViewById<RecyclerView>(R.id.roteiro_list).visibility = View.VISIBLE
                    v.findViewById<TextView>(R.id.empty).visibility = View.GONE
                }

                (viewAdapterEssencial as EssencialAdapter).updateList(itemsFiltered)
                // updateList only swaps the data, so the full notify is what redraws the rows.
                viewAdapterEssencial.notifyDataSetChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Setup SwipeRefreshLayout
     */
    private fun setupSwipeRefresh(v: View) {
        // The custom refresh layout is given the list as its scrollable view.
        val mSwipeRefreshLayout = v.findViewById<SwipeRefreshCustom>(R.id.see_all_refresh)
        mSwipeRefreshLayout.myScrollableView = v.findViewById(R.id.roteiro_list)
        mSwipeRefreshLayout.setOnRefreshListener {
            Log.d("Refresh", "Going to refresh")
            // Fails if the fragment has lost its activity by the time the gesture fires.
            val activity = activity!!
            if (Utils.isOnline(activity)) {
                // A null response counts as success and an "error" string as failure; any other
                // value changes nothing, and the indicator keeps spinning.
                Utils.performBackOfficeRequests(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        if (isAdded) {
                            if (response == null) {
                                // The second request is chained inside the first callback, so it
                                // is sent only after the first one succeeds.
                                Utils.performBackOfficeRequests(object : Listener<Any> {
                                    override fun onResponse(response: Any?) {
                                        // The indicator is stopped before the isAdded check, so it
                                        // stops on every response, even once the fragment is
                                        // detached.
                                        HandlerUtils.runOnUiThread { mSwipeRefreshLayout.isRefreshing = false }
                                        // As above, nothing else runs once the fragment is detached.
                                        if (isAdded) when (response) {
                                            null -> {
                                                // The full list is kept for the seek bar; the
                                                // adapter gets it filtered by the current progress.
                                                items = App.instance.database.infoDao.queryForEq("categoryName", theme)
                                                // The list is reloaded on a background callback, but
                                                // the adapter is touched only on the UI thread.
                                                HandlerUtils.runOnUiThread {
                                                    (viewAdapterEssencial as EssencialAdapter).updateList(getFilteredItemList())
                                                    viewAdapterEssencial.notifyDataSetChanged()
                                                }
                                            }
                                            "error" -> {
                                                // The full list is not reloaded after an error, so
                                                // the adapter keeps its previous rows.
                                                Toast.makeText(
                                                    this@Roteiro.activity,
                                                    getString(R.string.error_message),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                }, route_point_theme)
                            } else if (response == "error") {
                                mSwipeRefreshLayout.isRefreshing = false
                                Toast.makeText(
                                    this@Roteiro.activity,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }, theme)
            } else {
                // When offline, no request is sent, and the indicator is stopped at once.
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                mSwipeRefreshLayout.isRefreshing = false
            }
        }
    }


    /** Get filtered list using progress level */
    internal fun getFilteredItemList(): MutableList<InfoItem> {
        // Reads the database again, so it includes rows saved by the refresh, and filters by the
        // last progress stored by the seek bar listener; above 5 there is no limit, as there.
        return App.instance.database.infoDao.queryForEq("categoryName", theme)
            .filter { progress > 5 || it.duration  / 60 <= progress }
            .toMutableList()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the location request code is handled; other codes are ignored.
            Utils.LOCATION_PERMISSIONS -> {
                // Only a denial gives feedback; a grant needs no further action here.
                if (!Utils.checkGrantedPermissions(grantResults)) {
                    Toast.makeText(activity, getString(R.string.acess_denied), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
