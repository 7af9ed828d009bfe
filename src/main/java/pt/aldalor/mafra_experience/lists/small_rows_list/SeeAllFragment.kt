package pt.aldalor.mafra_experience.lists.small_rows_list

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.options.Tag
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import pt.aldalor.mafra_experience.lists.EssencialAdapter

class SeeAllFragment : Fragment(){

    private lateinit var item_list: RecyclerView
    private lateinit var empty_view: View
    private lateinit var items : List<InfoItem>

    private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var theme : String
    private lateinit var viewAdapterMood: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    val tagFilters = mutableListOf<Int>()

    private lateinit var filter : String

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", items as ArrayList<InfoItem>)
        outState.putString("THEME", theme)
        outState.putString("FILTER", filter)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Runs before getFilteredItemList, whose "nearby" and "" orders sort by getDistance().
        Utils.calculateDistances()

        // Returning before the arguments are read leaves every lateinit field unset.
        if (container == null) {return null}

        this.theme = savedInstanceState?.getString("THEME") ?: this.requireArguments().getString("theme", "")
        filter = savedInstanceState?.getString("FILTER") ?: this.requireArguments().getString("filter", "")
        // Arguments are cleared once read, so a recreated fragment reads theme and filter from its
        // saved state.
        this.requireArguments().clear()

        val tags: List<Tag> = App.instance.database.tagDao.queryForAll()
        items = getFilteredItemList(theme)

        val myView = inflater.inflate(R.layout.see_all_list, container, false)

        item_list = myView.findViewById<RecyclerView>(R.id.item_list)
        empty_view = myView.findViewById(R.id.empty)

        Utils.navigationBar(myView, theme.replace("_"," "), App.instance.mainActivity)

        viewManager = LinearLayoutManager(context)
        viewAdapterEssencial = EssencialAdapter(items, theme.replace("_"," "), true)
        viewAdapterMood = TagFilterAdapter(tags, this)

        // Attaching the adapter to the recyclerview to populate items
        val tag_list = myView.findViewById<RecyclerView>(R.id.tag_list)
        setRecyclerView(tag_list, viewAdapterMood, true)
        setRecyclerView(item_list, viewAdapterEssencial, false)

        val mSwipeRefreshLayout = myView.findViewById<SwipeRefreshCustom>(R.id.see_all_refresh)
        mSwipeRefreshLayout.setMyScrollableView(this.item_list)
        mSwipeRefreshLayout.setOnRefreshListener {
            Log.d("Refresh","Going to refresh")

            if (Utils.isOnline(activity!!)) {
                Utils.performBackOfficeRequests(object : Listener<Any?> {
                    override fun onResponse(result: Any?) {
                        // The callback can arrive after the fragment is detached, when activity
                        // and getString() are no longer usable, so the result is dropped then.
                        if (isAdded) {
                            // UI changes are posted to the main thread because the listener gives
                            // no promise of which thread it runs on.
                            HandlerUtils.runOnUiThread(Runnable {
                                mSwipeRefreshLayout.isRefreshing = false


                                // A null result means success: items are reloaded and tag filters
                                // reapplied. "error" shows a toast, and any other result only
                                // stops the spinner.
                                if (result == null) {
                                    items = getFilteredItemList(theme)
                                    Utils.calculateDistances()
                                    refreshItemList()
                                    viewAdapterEssencial.notifyDataSetChanged()
                                } else if (result == "error")
                                    Toast.makeText(
                                        activity,
                                        getString(R.string.error_message),
                                        Toast.LENGTH_SHORT
                                    ).show()
                            })
                        }
                    }
                }, theme)
            } else {
                Toast.makeText(
                    activity!!, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
                // No request is made offline, so the spinner has to be stopped here.
                mSwipeRefreshLayout.isRefreshing = false
            }



        }

        return myView
    }


    /**
     * Custom Adapter to deal with the mood_card card manipulations
     */
    class TagFilterAdapter(private val myDataset: List<Tag>, private val instance: SeeAllFragment) :
        RecyclerView.Adapter<TagFilterAdapter.MyViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
            val name : TextView = view.findViewById(R.id.tag_name)
            val image: ImageView = view.findViewById(R.id.tag_image)
            val gradient : View = view.findViewById(R.id.gradient)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): TagFilterAdapter.MyViewHolder {
            // create a new view
            val cv = LayoutInflater.from(parent.context)
                .inflate(R.layout.mood_card, parent, false) as CardView
            return MyViewHolder(cv)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.name.text = myDataset[position].name

            holder.image.setBackgroundResource(R.drawable.gradient)
            holder.gradient.setBackgroundResource(R.drawable.detailview_gradient)
            // A recycled card shows the marker of the tag it is bound to now.
            holder.view.findViewById<View>(R.id.selected_tag).visibility =
                if (instance.tagFilters.contains(myDataset[position].id)) View.VISIBLE else View.GONE

            // With no image found, the card keeps only the gradient background.
            val data = App.instance.database.lookupFirstImageFor(myDataset[position])

            if (data != null) {
                val uri: String? = data.imageUrl

                Glide.with(holder.image.context)
                    .load(uri)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found))
                    .into(holder.image)
            }

            // Toggles the tag as a filter and refreshes the item list
            holder.itemView.setOnClickListener {

                // The selected_tag marker's visibility is the toggle state, and tagFilters holds
                // the selected ids in step with it.
                if (holder.view.findViewById<View>(R.id.selected_tag).visibility == View.GONE) {
                    instance.tagFilters.add(myDataset[position].id)
                    holder.view.findViewById<View>(R.id.selected_tag).visibility = View.VISIBLE
                }
                else {
                    // On a MutableList<Int>, remove() takes the id as an element, not an index.
                    // removeAt is the index form.
                    instance.tagFilters.remove(myDataset[position].id)
                    holder.view.findViewById<View>(R.id.selected_tag).visibility = View.GONE
                }


                instance.refreshItemList()

            }

        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }



    /**
     * Returns the items of the given category, ordered and limited
     * according to the current filter
     */
    fun getFilteredItemList(theme: String): List<InfoItem> {

        val itemList = App.instance.database.infoDao.queryForEq("categoryName", theme)

        return when (filter) {
            "highlights" -> {
                // Top 10 by likes. "voted" keeps the top 5 by averageRating.
                itemList.sortedByDescending { it.n_likes }.take(10).toMutableList()

            }

            "voted" -> {

                itemList.sortedByDescending { it.averageRating }.take(5).toMutableList()
            }

            "nearby" -> {

                if (itemList.size > 1) {
                    // Sorted in place farthest first, then reversed, so the result is nearest
                    // first. For distances 4, 1, 9 the order is 9, 4, 1, reversed to 1, 4, 9, and
                    // take(5) keeps all three.
                    itemList.sortByDescending { item -> item.getDistance() }
                }

                itemList.reversed().take(5).toMutableList()

            }
            "" -> {
                if (itemList.size > 1) {
                    itemList.sortByDescending { item -> item.getDistance() }
                }

                itemList.reversed().toMutableList()
            }
            else -> {
                // Any other filter value gives the category unsorted, in query order.
                App.instance.database.infoDao.queryForEq("categoryName", theme)
            }
        }
    }

    /**
     * Due to the reuse of the same layout in both mood cards and essential cards
     * we will need a method to set them up on each generation
     */
    private fun setRecyclerView(rec: RecyclerView, recAdapter: RecyclerView.Adapter<*>, isMoods : Boolean) {
        //if it's for the mood cards then its layout is horizontal and not vertical
        val orientation = if (isMoods) {
            RecyclerView.HORIZONTAL
        } else {
            RecyclerView.VERTICAL
        }
        val manager = LinearLayoutManager(context, orientation, false)

        rec.setHasFixedSize(true)
        rec.layoutManager = viewManager
        rec.adapter = recAdapter
        rec.isNestedScrollingEnabled = false
        // This manager replaces the one set above, so the orientation chosen here is what the list
        // uses.
        rec.layoutManager = manager
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,  // set the width to wrap_content
            ViewGroup.LayoutParams.WRAP_CONTENT)   // set the height to wrap_content
        // Center the RecyclerView within its parent layout
        layoutParams.gravity = Gravity.CENTER

        rec.layoutParams = layoutParams

        // extra configurations for the Mood cards
        if (isMoods) {
            // Decorations stack, so this must run once per RecyclerView. onCreateView calls it
            // once for each list.
            rec.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        } else {
            rec.addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        }
    }

    fun refreshItemList() {
        // The list is rebuilt from the theme and filter each time, so removing a tag brings back
        // items that an earlier filter had dropped.
        items = getFilteredItemList(theme)

        var filteredItems = mutableListOf<InfoItem>()



        // Tags combine as OR: an item with any selected tag is kept. An item with tags 3 and 7,
        // with both selected, is added twice, and distinct() keeps one copy.
        if (tagFilters.isNotEmpty()) {

            for (tag_id in tagFilters) {
                val tagsinfos = App.instance.database.tagInfoDao
                    .queryForEq("tag_id", tag_id)

                for (tinfo in tagsinfos) {
                    filteredItems.addAll(items.filter { item -> item.id == tinfo.infoItem.id })
                }
            }

            items = filteredItems.distinct().toMutableList()
        }

        // With no matches, the empty view replaces the list.
        if (items.isEmpty()) {
            item_list.visibility = View.GONE
            empty_view.visibility = View.VISIBLE
        } else {
            item_list.visibility = View.VISIBLE
            empty_view.visibility = View.GONE
        }

        (viewAdapterEssencial as EssencialAdapter).updateList(items)
        viewAdapterEssencial.notifyDataSetChanged()

    }

}
