/*
 * Shows info items as essencial_card cards in a RecyclerView. Each card is inflated once and, in
 * vertical mode, sized to the screen. Each bind fills the title, subtitle, rating, likes and
 * distance from the item, and loads the item's first image from the database through Glide. The
 * theme string decides whether the likes row is hidden and is passed to the detail screen on a
 * tap. updateList swaps the backing list, after which the caller has to notify the adapter.
 */
package pt.aldalor.mafra_experience.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.options.Image
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

/**
 * theme defaults to the essencial string resource. When vertical is true, each card is resized to
 * fit a vertical list.
 */
class EssencialAdapter(private var myDataset: List<InfoItem>, private val theme: String? = App.instance.resources.getString(R.string.essencial), private val vertical: Boolean = false) :
    RecyclerView.Adapter<EssencialAdapter.MyViewHolder>() {

    /**
     * Finds each card's views once when the holder is built, so binds only set their contents.
     */
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val essencial_title = view.findViewById<TextView>(R.id.essencial_title)
        val essencial_subtitle = view.findViewById<TextView>(R.id.essencial_subtitle)
        val name = view.findViewById<TextView>(R.id.tag_name)
        val image = view.findViewById<ImageView>(R.id.tag_image)
        val distance = view.findViewById<TextView>(R.id.distance)
        val rating = view.findViewById<TextView>(R.id.rating)
        val likes = view.findViewById<TextView>(R.id.likes_main)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): MyViewHolder {
        val cv = LayoutInflater.from(parent.context).inflate(R.layout.essencial_card, parent, false) as CardView
        if (vertical) {
            val metrics = App.instance.mainActivity.resources.displayMetrics

            val params = cv.layoutParams
            // Three cards fill the screen height less 100 px, and each card leaves 100 px of the
            // width free. On a 1080×1920 screen a card is 980 wide and (1920 − 100) / 3 = 606
            // high, because integer division drops the remainder.
            params.height = (metrics.heightPixels - 100) / 3
            params.width = metrics.widthPixels - 100
            cv.layoutParams = params
        }
        return MyViewHolder(cv)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (itemCount > 0) {
            holder.image.visibility = View.VISIBLE

            // Without an image row nothing is requested and the card's earlier request is cleared,
            // leaving image_not_found. While the request is pending the card shows image_not_found,
            // and ALL keeps the source and resized copies on disk for later binds.
            val image: Image? = App.instance.database.lookupFirstImageFor(myDataset[position])
            if (image != null) {
                val url = image.imageUrl

                Glide.with(holder.image.context)
                    .load(url)
                    .apply(
                        RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.image_not_found)
                    )
                    .into(holder.image)
            } else {
                Glide.with(holder.image.context).clear(holder.image)
            }

            holder.essencial_title.text = myDataset[position].title?.toString() ?: ""
            holder.essencial_subtitle.text = myDataset[position].subtitle?.toString() ?: ""
            holder.rating.text = Utils.format(myDataset[position].averageRating)

            // The likes row is hidden for the freguesias and infos themes, compared as resource
            // strings. Other themes show n_likes, or 0 when it is null.
            if (theme == App.instance.mainActivity.resources.getString(R.string.freguesias_label) || theme == App.instance.mainActivity.resources.getString(
                    R.string.infos_label
                )
            ) {
                holder.view.findViewById<LinearLayout>(R.id.likes_layout).visibility = View.GONE
            } else {
                holder.likes.text = myDataset[position].n_likes?.toString() ?: "0"
            }


            val distanceString = Utils.getDistanceString(myDataset[position].id)
            // An empty string or the text nullkm both count as no distance, and the distance view
            // is hidden.
            if (distanceString != "" && distanceString != "nullkm") {
                holder.distance.text = distanceString
                holder.distance.visibility = View.VISIBLE
            } else {
                holder.view.findViewById<TextView>(R.id.distance).visibility = View.GONE
            }

            // The listener captures this bind's position and reads the item from the dataset when
            // tapped.
            holder.itemView.setOnClickListener{
                Utils.startDetailFragment(App.instance.mainActivity, myDataset[position], theme)
            }
        }
    }

    override fun getItemCount() = myDataset.size

    /**
     * Stores a mutable copy of newList. No notify call is made here, so rows on screen keep their
     * old contents until the caller notifies the adapter.
     */
    fun updateList(newList: List<InfoItem>){
        myDataset = newList.toMutableList()
    }
}
