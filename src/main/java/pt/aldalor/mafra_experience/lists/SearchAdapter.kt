/*
 * Shows InfoItem rows, each with a title and, when the database holds one, an image loaded through
 * Glide, and opens an item's detail screen when its row is clicked. onCreateViewHolder inflates
 * the row, and onBindViewHolder fills it and sets a click handler that dismisses the given dialog
 * first. updateList only swaps the backing list and does not notify, so the caller must call a
 * notify method for the rows to change.
 */
package pt.aldalor.mafra_experience.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.options.Image
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

class SearchAdapter(
    private var myDataset: MutableList<InfoItem>,
    private val alert: AlertDialog?
) :
    RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val search_item_title = view.findViewById<TextView>(R.id.search_item_title)
        /**
         * Nullable here, but onBindViewHolder asserts it non-null, so the search_item layout must
         * contain this view or binding throws.
         */
        val search_item_img: ImageView? = view.findViewById(R.id.search_item_img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val row = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_item, parent, false)
        return MyViewHolder(row)
    }

    /**
     * The image is looked up in the database on every bind. When no image is found, no Glide load
     * is started for the row and its earlier image is cleared.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Set on every bind, so a recycled row always shows its image view.
        holder.search_item_img!!.visibility = View.VISIBLE //make the image visible
        //Fill the data
        val image: Image?
        image = App.instance.database.lookupFirstImageFor(myDataset[position])
        if (image != null) {
            Glide.with(holder.search_item_img.context)
                .load(image.imageUrl)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.search_item_img)
        } else {
            // Clearing also cancels a load still pending on a recycled row, so an image meant for
            // an earlier item cannot arrive later.
            Glide.with(holder.search_item_img.context).clear(holder.search_item_img)
            holder.search_item_img.setImageDrawable(null)
        }
        holder.search_item_title.text = myDataset[position].title

        holder.itemView.setOnClickListener {
            // A click needs the adapter to have been built with a dialog, since alert is asserted
            // non-null here.
            alert!!.dismiss()
            // The category label swaps underscores for spaces, e.g. "a_b" becomes "a b";
            // categoryName must be non-null or the click throws.
            Utils.startDetailFragment(
                App.instance.mainActivity, myDataset[position],
                myDataset[position].categoryName!!.replace("_", " ")
            )
        }
    }

    override fun getItemCount() = myDataset.size

    fun updateList(newList: List<InfoItem>) {
        // The backing list is a fresh copy, so the list given at construction is never changed and
        // later changes to newList are not seen.
        myDataset = mutableListOf()
        myDataset.addAll(newList)
    }
}
