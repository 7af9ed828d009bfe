/*
 * Shows the info items of one category, named by the "INFO_THEME" fragment argument, as a list
 * whose rows each hold a title, a web view filled by Utils.setWebview and an image slider. Items
 * come from the local database and are held in the shared items field, which the inner
 * OrderAdapter renders. A pull to refresh checks for a connection, asks the back office for a
 * token, may show an update dialog, then fetches that theme's infos and queries the database again
 * into the same adapter. Rows are recycled, so configImageSlider resets each slider before
 * refilling it. onCreateView must run first because it sets the lateinit swipe that
 * onActivityCreated reads.
 */
package pt.aldalor.mafra_experience.lists

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.microsoft.appcenter.utils.HandlerUtils
import java.sql.SQLException
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.FullScreenImage
import pt.aldalor.mafra_experience.MAX_DOTS_SLIDER
import pt.aldalor.mafra_experience.MainActivity
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import androidx.fragment.app.ListFragment

class DetailedList : ListFragment() {

    /**
     * Set by casting the host activity in onCreateView; the refresh callbacks and slide views use
     * it with !!, so it must be set by then.
     */
    private var mainActivity: MainActivity? = null

    private lateinit var swipe: SwipeRefreshCustom
    /**
     * Used both as the categoryName filter value and as the category passed to getInfos.
     */
    private var theme: String? = null
    /**
     * Holds the latest query result; each completed refresh replaces it and passes it to the
     * adapter.
     */
    private var items: List<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container nothing is inflated, and the method returns null before any listener
        // or adapter is set up.
        val rootView = container?.let { inflater.inflate(R.layout.listview_default, it, false) }
                ?: return null

        // Hosting this fragment in any other activity type throws ClassCastException here.
        this.mainActivity = activity as MainActivity

        swipe = rootView.findViewById(R.id.swipe_container)

        // A missing argument gives null, and the theme!! on the next line then throws.
        theme = requireArguments().getString("INFO_THEME")

        Utils.navigationBar(rootView, theme!!, requireActivity())

        // Reads every item whose categoryName equals the theme, with no row limit, sorted by
        // orderValue with the flag passed as true.
        items = App.instance.database.getInfoItemsFiltered("categoryName", theme, DBHelper.NO_LIMIT, "orderValue", true)

        listAdapter = OrderAdapter(requireActivity(), items!!)

        // Offline, the refresh stops at once with a toast; online, it waits for the token reply
        // before updating.
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(requireActivity())) {
                    App.instance.backOffice.getToken(object : Listener<Any> {
                        override fun onResponse(reply: Any?) {
                            // The reply can arrive after the fragment is detached; without this
                            // check, requireActivity and view!! would throw there.
                            if(isAdded) HandlerUtils.runOnUiThread {
                                // An Int reply is the available update count; the dialog may take over the refresh
                                if (reply is Int) {
                                    // When showUpdateDialog returns false the update runs at once;
                                    // when true the spinner stops and performUpdates runs only
                                    // from the callback passed to the dialog.
                                    if (!Utils.showUpdateDialog(reply,
                                                    mainActivity!!,
                                                    { _, _ -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))) {
                                        performUpdates()
                                    } else
                                        swipe.isRefreshing = false
                                } else
                                    performUpdates()
                            }
                        }
                    })
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.isRefreshing = false
                }
            }
        })

        return rootView
    }

    private fun performUpdates() {
        // The reply itself is ignored: once it arrives the list is rebuilt from the database,
        // which holds the fetched infos.
        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(reply: Any?) {
                if (isAdded) HandlerUtils.runOnUiThread {
                    // Stops the spinner for any reply, whether or not new data came in.
                    swipe.isRefreshing = false

                    items = App.instance.database.getInfoItemsFiltered("categoryName", theme, DBHelper.NO_LIMIT, "orderValue", true)

                    // Reuses the existing adapter so the list keeps its rows and scroll state, and
                    // only builds a new one if none is set.
                    if (listAdapter != null)
                        (listAdapter as OrderAdapter).setData(items!!)
                    else
                        listAdapter = OrderAdapter(mainActivity!!, items!!)
                }
            }
        }, theme!!, 0, 100)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so swipe is set by now; the list view is handed to it only
        // while the swipe is enabled.
        if (swipe.isEnabled) swipe.myScrollableView = listView
    }

    /**
     * An inner class so its rows can use the fragment's mainActivity and startActivity.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<*>) : BaseAdapter() {

        private var items: List<*>? = itemsAdaptor

        /**
         * A null list counts as empty, so the list shows no rows.
         */
        override fun getCount(): Int {
            return if (items != null)
                items!!.size
            else
                0
        }

        override fun getItem(position: Int): Any? {
            return items!![position]
        }

        /**
         * The position doubles as the row id, so ids follow list order, not item identity.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Swaps the list and asks the view to redraw, without building a new adapter.
         */
        fun setData(itemsAdaptor: List<*>) {
            this.items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row keeps its old slider and title, which is why the whole row is reset
            // below.
            var rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.detailed_list_item, parent, false)

            // Every element must be an InfoItem; any other type throws ClassCastException here.
            val item = getItem(position) as InfoItem

            configImageSlider(rootView, item)
            Utils.setWebview(rootView.findViewById(R.id.web), item)

            val title = rootView.findViewById<TextView>(R.id.title)

            title.text = item.title
            title.visibility = View.VISIBLE

            return rootView
        }

        /**
         * Rebuilds the row's slider from the item's stored images and chooses how clicks and the
         * page counter work.
         */
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val sliderLayout = rootView.findViewById<SliderLayout>(R.id.image_slider)
            // Clears slides left over from a recycled row before new ones are added, and shows its
            // dots and hides its text counter again.
            sliderLayout.removeAllSliders()
            sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible)
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE

            val gradient = sliderLayout.findViewById<View>(R.id.gradient)
            gradient.visibility = View.GONE

            // Sizing is done through Utils before any slides are added.
            Utils.resizeSliderPageIndicators(sliderLayout)

            sliderLayout.stopAutoCycle()

            try {
                // An SQLException is caught below; the stack trace is printed and the slider stays
                // as cleared above.
                val images = App.instance.database.lookupImagesFor(item)

                if (images.size > 0) {
                    val imageSliderParent = rootView.findViewById<View>(R.id.image_slider_parent)
                    imageSliderParent.visibility = View.VISIBLE

                    for (image in images) {
                        val view = Utils.newSlider(mainActivity!!, image, true)

                        // The full-screen button is shared by the whole row, so each pass through
                        // the loop sets it up again.
                        val sliderFsButton = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                        // With several images each slide handles its own click and the button
                        // stops taking clicks; with a single image the button takes them instead.
                        if (images.size > 1) {
                            sliderFsButton.isClickable = false
                            view.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                                override fun onSliderClick(slider: BaseSliderView) {

                                    // A website that Utils.canOpenLink accepts wins over the
                                    // full-screen image; with neither, the click does nothing.
                                    if (item.website != null && Utils.canOpenLink(item.website)) {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.website))
                                        startActivity(intent)
                                    } else {
                                        if (image.imageUrl != null) {
                                            val intent = Intent(activity, FullScreenImage::class.java)
                                            intent.putExtra("ImagePath", image.imageUrl)
                                            startActivity(intent)
                                        }
                                    }
                                }
                            })
                        } else {
                            sliderFsButton.isClickable = true
                            sliderFsButton.setOnClickListener {
                                if (item.website != null && Utils.canOpenLink(item.website)) {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.website))
                                    startActivity(intent)
                                } else {
                                    if (image.imageUrl != null) {
                                        val intent = Intent(activity, FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", image.imageUrl)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }

                        sliderLayout.addSlider(view)
                    }

                    // One image hides the dots and disables interactions; more than
                    // MAX_DOTS_SLIDER images swap the dots for a text counter; any count in
                    // between keeps the dots shown by the reset.
                    if (images.size == 1) {
                        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        sliderLayout.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val customPageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        customPageIndicator.visibility = View.VISIBLE
                        customPageIndicator.text = "1/" + sliderLayout.sliderCount
                        // The listener reads the count on each page, so a recycled row keeps the
                        // one it was given first (marked in the counter's tag).
                        if (customPageIndicator.tag == null) sliderLayout.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                            override fun onPageSelected(position: Int) {
                                // The page index starts at 0, so page 0 of N images shows "1/N"
                                // and the last page shows "N/N".
                                customPageIndicator.text = (position + 1).toString() + "/" + sliderLayout.sliderCount
                            }

                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                        // Marks the counter so a recycled row never adds a second page listener.
                        customPageIndicator.tag = true
                    }
                } else {
                    // With no images the whole slider area is hidden rather than left empty.
                    val imageSliderParent = rootView.findViewById<View>(R.id.image_slider_parent)
                    imageSliderParent.visibility = View.GONE
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }
}
