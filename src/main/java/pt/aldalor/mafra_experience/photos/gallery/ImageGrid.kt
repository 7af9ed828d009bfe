/*
 * Shows a grid of image thumbnails and opens a tapped image full screen with its description. When
 * the view is created, it reads an optional theme argument and fills two parallel lists of image
 * URLs and descriptions from the local database. An inner adapter binds those lists to the grid
 * and loads each URL with Glide. Swipe-to-refresh asks the back office for a token and may show an
 * update dialog. It then fetches infos for the theme and, on a null response, rebuilds both lists
 * and notifies the adapter.
 */
package pt.aldalor.mafra_experience.photos.gallery

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.FullScreenImage
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import pt.aldalor.mafra_experience.main_menu.GALERIA_THEME

class ImageGrid : Fragment() {

    private lateinit var listView: GridView
    private lateinit var adapter : ImageAdapter
    /**
     * Image URLs, one per grid cell. itemsDescription holds the text for the same index, so the
     * two lists must always change together.
     */
    private var itemsAdaptor : MutableList<String> = ArrayList()
    private  var itemsDescription : MutableList<String> = ArrayList()

    private var hostActivity: Activity? = null
    private lateinit var swipe : SwipeRefreshCustom

    private var theme : String? = null
    /**
     * True when no INFO_THEME argument was given. In that case fetchData reads every image row
     * instead of filtering infos by category.
     */
    private var getFromDatabase : Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.photos_gallery, container, false)
        hostActivity = activity

        theme= arguments?.getString("INFO_THEME")
        getFromDatabase=(theme==null)
        if(theme==null) theme= GALERIA_THEME
        Utils.navigationBar(rootView, theme!!, hostActivity!!)

        listView = rootView.findViewById(R.id.gridview)
        listView.emptyView = rootView.findViewById(R.id.no_content_available)

        // position indexes both lists directly, which works only because fetchData always adds to
        // them in pairs.
        listView.onItemClickListener = AdapterView.OnItemClickListener{ _, _, position, _ ->
            val intent = Intent(activity, FullScreenImage::class.java)
            intent.putExtra("ImagePath", itemsAdaptor[position])
            intent.putExtra("Description", itemsDescription[position])
            startActivity(intent)
        }

        // The lists are filled before the adapter is attached, so the first layout already has the
        // items. They are emptied first, as a rebuilt view of this fragment refills them.
        itemsAdaptor.clear()
        itemsDescription.clear()
        fetchData()

        adapter = ImageAdapter()
        listView.adapter = adapter

        swipe=rootView.findViewById(R.id.swipe_container)
        swipe.setMyScrollableView(listView)
        swipe.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if (Utils.isOnline(hostActivity!!))
                update()
            else {
                Toast.makeText(hostActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing=false}
        })

        return rootView
    }

    /**
     * Appends to the lists but never clears them, so callers clear first. In theme mode each info
     * adds its first image and title, and infos without an image are skipped. For example, three
     * infos with one imageless give two cells.
     */
    private fun fetchData() {
        if (getFromDatabase){
            val items = App.instance.database.imageDao.queryForAll()
            // The empty description keeps the two lists the same length.
            items.forEach { itemsAdaptor.add(it.imageUrl); itemsDescription.add("") }
        } else {
            val items = App.instance.database.getInfoItemsFiltered("categoryName",theme,DBHelper.NO_LIMIT,"orderValue",true)
            items.forEach {
                val image = App.instance.database.lookupFirstImageFor(it)
                if (image!=null) { itemsAdaptor.add(image.imageUrl); itemsDescription.add(it.title) }
            }
        }
    }

    /**
     * A null or non-Int token response goes straight to performUpdates. An Int goes to
     * Utils.showUpdateDialog. A false result also means fetching now, while true stops the spinner
     * and leaves fetching to the dialog callback.
     */
    private fun update(){
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Responses can arrive after the fragment is detached, and then view!! and
                // hostActivity!! would fail without this check.
                if (isAdded)
                if(response!=null && response is Int){
                    if (!Utils.showUpdateDialog(response, hostActivity!!, { _: DialogInterface, _: Int -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))) performUpdates()
                    else swipe.isRefreshing=false
                } else performUpdates()
            }
        })
    }

    /**
     * Every response stops the spinner, but only a null response reloads the grid from the
     * database.
     */
    fun performUpdates(){
        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipe.isRefreshing = false
                    if (response == null) {
                        itemsAdaptor.clear()
                        itemsDescription.clear()
                        fetchData()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }, theme!!, 0, 100)
    }

    inner class ImageAdapter : BaseAdapter() {
        override fun getCount(): Int { return itemsAdaptor.size }
        override fun getItem(position: Int): String { return itemsAdaptor[position] }
        override fun getItemId(position: Int): Long { return position.toLong() }
        override fun getView(position: Int, inView: View?, parent: ViewGroup): View {
            // Reuses the recycled cell view when the grid supplies one and inflates a new one
            // otherwise.
            val view = inView ?: hostActivity!!.layoutInflater.inflate(R.layout.photos_gallery_item, parent, false)

            val holder = view.findViewById<ImageView>(R.id.itemgallery)
            val requestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.image_not_found)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()

            // Glide bound to the fragment ties loads to its lifecycle. Loading into a reused
            // ImageView replaces that view's earlier request, so recycled cells do not show stale
            // images.
            Glide.with(this@ImageGrid).load(getItem(position)).apply(requestOptions).into(holder)
            return view
        }
    }
}
