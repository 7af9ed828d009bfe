/*
 * Shows the reviews of one item and lets the logged-in user set their own five-star rating for it.
 * onCreateView reads the item id, theme and info/agenda flag from the arguments, wires
 * pull-to-refresh and calls performUpdates. performUpdates fetches all reviews, puts the current
 * user's own rating into the top bar and the rest into OrderAdapter. The active flag and
 * ratingStars are shared state: loads and posts set active to false, and the stars only get
 * listeners if active is true when the top bar is tapped. A star tap updates ratingStars, recolors
 * the top stars and sends the value through updateRating.
 */
package pt.aldalor.mafra_experience.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import java.sql.SQLException
import java.text.Normalizer
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.MainActivity
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import androidx.fragment.app.ListFragment

class ItemRatings : ListFragment() {
    /**
     * Item whose reviews are loaded and rated, taken from the InfoId argument, which Bundle.getInt
     * gives as 0 if absent.
     */
    private var itemID: Int? = null
    /**
     * Chooses between the info and agenda rating endpoints in updateRating.
     */
    private var is_info: Boolean? = null
    var mainActivity: MainActivity? = null
    var progressLoad: ProgressDialog? = null
    private var theme:String? = null
    /**
     * Gate for star taps. It is false from the start of each load or post, and set true by a
     * successful load and by either outcome of a post. It is only read when the top bar is tapped.
     */
    var active: Boolean? = null
    /**
     * Current user's rating, where 0 means none. It starts at 0 in onCreateView, then comes from
     * the server's row for this user or from star taps.
     */
    var ratingStars: Int? = null

    private lateinit var swipe: SwipeRefreshCustom

    /**
     * Reviews by users other than the current one, rebuilt as a new list on each load.
     */
    var items: MutableList<APIInterface.Rating>? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is built, so none of the setup below, including the first
        // load, runs.
        if (container == null) {
            return null
        }
        val view: View = inflater.inflate(R.layout.listview_default_rating, container, false)
        val topview = view.findViewById<LinearLayout>(R.id.toplist)

        val title = topview.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.avaliacao)

        ratingStars=0
        try {
            Utils.fillImageViewRatting(
                this,
                view.findViewById<ImageView>(R.id.image),
                App.getInstance().preferences.getString("ProfilePicture",""),
                false,
                false,
                true
            )
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // Star listeners are attached or removed only when a logged-in user taps this bar,
        // depending on active at that moment. A stored UserId of -1 means nobody is logged in.
        topview.setOnClickListener(){
            if (App.getInstance().preferences.getInt("UserId", -1) == -1) {
                Utils.showLoginNeededDialog(this)
            } else {
                setStarsClickListener(topview)
            }
        }

        mainActivity = activity as MainActivity
        swipe = view.findViewById(R.id.swipe_container)

        // requireArguments throws if no arguments were passed, and theme!! below throws if
        // INFO_THEME is missing.
        theme=requireArguments().getString("INFO_THEME")
        itemID = requireArguments().getInt("InfoId")
        is_info = requireArguments().getBoolean("Is_Info")

        Utils.navigationBar(view,theme!!,requireActivity())
        progressLoad = ProgressDialog(mainActivity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(true)
        // Cancelling the spinner leaves the screen rather than showing an empty list.
        progressLoad!!.setOnCancelListener { requireActivity().onBackPressed() }

        swipe.setOnRefreshListener {
            if (Utils.isOnline(requireActivity())) {
                // An Int result goes to showUpdateDialog. When it reports that an update is
                // needed, the reload waits for the dialog's button and the refresh spinner is
                // stopped here.
                App.getInstance().backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(result: Any?) {
                        // The reply may arrive after the fragment is detached, and without this
                        // check requireView and getString would throw.
                        if (!isAdded) return
                        if (result is Int) {
                            val needUpdate = Utils.showUpdateDialog(
                                result,
                                mainActivity!!,
                                { dialog, which -> performUpdates(view) },
                                requireView().findViewById(R.id.update_available)
                            )
                            if (!needUpdate) {
                                performUpdates(view)
                            }
                            else{
                                swipe.isRefreshing=false
                            }
                        } else {
                            // Any non-Int result, including null, still reloads.
                            performUpdates(view)
                        }
                    }
                })
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
                swipe.isRefreshing = false
            }
        }
        // This first load sets active to false before the user can tap the bar, so active is
        // non-null whenever setStarsClickListener reads it.
        performUpdates(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // swipe is handed the ListFragment's listView here, after onCreateView, because the list
        // view does not exist before then.
        swipe.setMyScrollableView(listView)
    }

    /**
     * Fetches all reviews of itemID and splits them: the row whose user_id matches the stored
     * UserId fills the top bar's stars and date, and every other Rating goes to the list. Example:
     * rows for users 7, 12 and 30 with UserId 12 give a list of two and set ratingStars from user
     * 12's row. Non-Rating elements are skipped.
     */
    fun performUpdates(v: View){
        active = false
        progressLoad?.show()
        progressLoad?.setContentView(R.layout.wait)
        App.getInstance().backOffice.getExperienceReviewsInfo(itemID!!, object : Listener<Any> {
            override fun onResponse(result: Any?) {
                if (!isAdded) return
                // The callback thread is not assumed to be the main one, so all view updates are
                // posted to the UI thread.
                HandlerUtils.runOnUiThread(Runnable {
                    swipe.isRefreshing = false
                    items = ArrayList()
                    if (result != null && result is List<*>) {
                        active = true
                        for (item in result) {
                            if (item is APIInterface.Rating) {
                                if (App.getInstance().preferences.getInt("UserId", -1) != item.user_id) {
                                    items?.add(item)
                                } else {
                                    ratingStars = item.rating
                                    val topview = v.findViewById<LinearLayout>(R.id.toplist)
                                    colorStars(topview)
                                    val lastTime = item?.lastUpdt
                                    if (lastTime != null) {
                                        val dateView =
                                            v.findViewById<TextView>(R.id.date)
                                        dateView.text = lastTime
                                    }
                                }
                            }
                        }
                        // The adapter is set even when no other user has rated, which gives an
                        // empty list.
                        val adapter: ListAdapter = OrderAdapter(mainActivity!!, items!!)
                        setListAdapter(adapter)
                        if (progressLoad?.isShowing == true) {
                            progressLoad?.dismiss()
                        }
                    } else {
                        // On a null or non-list reply active stays false, so star taps get no
                        // listeners until a later load succeeds.
                        progressLoad?.dismiss()
                        Toast.makeText(mainActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        })
    }

    /**
     * Adapter over the other users' ratings. getView binds the picture, name, date and stars of
     * each row, and DirectoryFilter can narrow the shown list.
     */
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor:
    List<APIInterface.Rating>) : BaseAdapter(), Filterable {
        /**
         * Starts as the full list, and publishResults replaces it.
         */
        private var itemsAdaptorFiltered: List<*>? =  itemsAdaptor
        private var directoryFilter: DirectoryFilter? = null

        init {
            // Calls getFilter so the DirectoryFilter is created up front.
            filter
        }

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position] else null
        }

        /**
         * The row position serves as the id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter as DirectoryFilter
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            // Rows are recycled, and a new row is inflated only when there is none to reuse, so
            // every field below must be set on each call.
            if (row == null) {
                val inflater = LayoutInflater.from(context)
                row = inflater.inflate(R.layout.listview_rating, parent, false)
            }
            val entry = itemsAdaptorFiltered!![position] as APIInterface.Rating

            try {
                Utils.fillImageViewRatting(
                    this@ItemRatings,
                    row!!.findViewById<ImageView>(R.id.image),
                    entry.picture,
                    false,
                    false,
                    true
                )
            } catch (e: SQLException) {
                e.printStackTrace();
            }
            val title = row!!.findViewById<TextView>(R.id.title)
            title.text = entry.name
            val date = row.findViewById<TextView>(R.id.date)
            date.text = entry?.lastUpdt

            // Uses this row's own rating, not ratingStars.
            colorStars(row,entry.rating)
            return row
        }

        private inner class DirectoryFilter: Filter(){
            /**
             * Matches runs of combining accent marks, which NFD normalization splits off from
             * their base letters.
             */
            private val ACCENTS_PATTERN= Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            /**
             * Both strings lose their accents and are lowercased with the default locale before
             * the substring test, so "CAFÉ" contains "cafe".
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle:String):Boolean{
                val pureHaystack=removeAccents(haystack).lowercase(Locale.getDefault())
                val pureNeedle=removeAccents(needle).lowercase(Locale.getDefault())
                return pureHaystack.contains(pureNeedle)
            }

            internal fun removeAccents(string:String): String{
                // Example: "São" normalizes to "Sao" plus a combining tilde, which the pattern
                // removes, giving "Sao".
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string,Normalizer.Form.NFD)).replaceAll("")
            }

            override fun performFiltering(constraint:CharSequence?):FilterResults{
                val filterResults= FilterResults()
                // A null or empty constraint returns the whole unfiltered list. Otherwise matches
                // are collected in the list's order.
                if(constraint!=null && constraint.isNotEmpty()){
                    val filteredItems=java.util.ArrayList<APIInterface.Rating>()
                    for(item in itemsAdaptor){
                        item as InfoItem
                        if(containsIgnoreCaseAndAccents(item.title!!,constraint.toString())){
                            filteredItems.add(item)
                        }
                    }

                    filterResults.count=filteredItems.size
                    filterResults.values=filteredItems
                }else{
                    filterResults.count=itemsAdaptor.size
                    filterResults.values=itemsAdaptor
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Swaps the shown list and redraws the rows.
                itemsAdaptorFiltered = filterResults.values as java.util.ArrayList<*>
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Posts the user's rating to the info or agenda endpoint, chosen by is_info. A rating of 0 is
     * sent when the user clears it. Taps stay disabled until the server answers; a null result
     * shows the error and lets the user tap again.
     */
    private fun updateRating(rating:Int){
        // is_info!! relies on onCreateView having read Is_Info. The user id sent is the stored
        // UserId, which the tap path only reaches when it is not -1.
        active = false
        progressLoad?.show()
        progressLoad?.setContentView(R.layout.wait)
        if(is_info!!){
            App.getInstance().backOffice.postItemRatingInfo(object : Listener<Any> {
                override fun onResponse(result: Any?) {
                    if (!isAdded) return
                    HandlerUtils.runOnUiThread(Runnable {
                        if (result != null) {
                            active = true
                            if (progressLoad?.isShowing == true) {
                                progressLoad?.dismiss()
                            }
                        } else {
                            active = true
                            progressLoad?.dismiss()
                            Toast.makeText(mainActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                                .show()
                        }
                    })
                }
            }, App.getInstance().preferences.getInt("UserId",-1),itemID!!,rating)
        }
        else{
            App.getInstance().backOffice.postItemRatingAgenda(object : Listener<Any> {
                override fun onResponse(result: Any?) {
                    if (!isAdded) return
                    HandlerUtils.runOnUiThread(Runnable {
                        if (result != null) {
                            active = true
                            if (progressLoad?.isShowing == true) {
                                progressLoad?.dismiss()
                            }
                        } else {
                            active = true
                            progressLoad?.dismiss()
                            Toast.makeText(mainActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                                .show()
                        }
                    })
                }
            }, App.getInstance().preferences.getInt("UserId",-1),itemID!!,rating)
        }
    }

    /**
     * Fills icons ratingIcon1 up to ratingIcon<rating> with the full star and the rest up to five
     * with the empty one, looking up each id by name. Example: rating 3 fills icons 1–3 and
     * empties 4–5, while 0 or less empties all five. The view must contain icons named ratingIcon1
     * to ratingIcon5.
     */
    private fun colorStars(view: View,rating:Int) {
        var a=1
        while (a<=rating){
            val image = view.findViewById<ImageView>(resources.getIdentifier("ratingIcon"+a, "id",requireActivity().packageName))
            image.setImageResource(R.drawable.star_full);
            a+=1
        }
        while (a<=5){
            val image = view.findViewById<ImageView>(resources.getIdentifier("ratingIcon"+a, "id",requireActivity().packageName))
            image.setImageResource(R.drawable.star);
            a+=1
        }
    }

    /**
     * Same as the two-argument form, but uses ratingStars, which must not be null.
     */
    fun colorStars(topview: View) {
        var a=1
        while (a<=ratingStars!!){
            val image = topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon"+a, "id",requireActivity().packageName))
            image.setImageResource(R.drawable.star_full);
            a+=1
        }
        while (a<=5){
            val image = topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon"+a, "id",requireActivity().packageName))
            image.setImageResource(R.drawable.star);
            a+=1
        }
    }

    /**
     * Both loops set the empty star, so all five icons end up empty whatever ratingStars is.
     * ratingStars must still be non-null.
     */
    private fun clearStars(topview: View) {
        var a=1
        while (a<=ratingStars!!){
            val image = topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon"+a, "id",requireActivity().packageName))
            image.setImageResource(R.drawable.star);
            a+=1
        }
        while (a<=5){
            val image = topview.findViewById<ImageView>(resources.getIdentifier("ratingIcon"+a, "id",requireActivity().packageName))
            image.setImageResource(R.drawable.star);
            a+=1
        }
    }

    private fun setStarsClickListener(topview: LinearLayout) {
        // Example: with ratingStars 3, tapping the star tagged 3 sets 0, empties all stars and
        // posts 0. Tapping the star tagged 4 sets 4, fills four stars and posts 4. A tag that does
        // not parse as an Int throws.
        val starClickListener = View.OnClickListener { view ->
            // tapping the star that is already selected clears the rating
            if((ratingStars==null || ratingStars!=0) &&
                ratingStars==view.tag.toString().toInt()){
                ratingStars=0
                clearStars(topview)
                updateRating(ratingStars!!)
            }else{
                ratingStars=view.tag.toString().toInt()
                colorStars(topview)
                updateRating(ratingStars!!)
            }
        }
        // active!! throws if no load has started. The listeners set here stay until the bar is
        // tapped again while active is false.
        if (active!!){
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(starClickListener)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(starClickListener)
        }
        else{
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(null)
        }
    }
}
