/*
 * Shows mood tags as cards, each with the tag's name, gradient backgrounds and its first image
 * from the database. Tapping a card gathers the info items linked to that tag through the tag-info
 * table and opens them in a filtered list titled with the tag name. The tag list is fixed at
 * construction.
 */
package pt.aldalor.mafra_experience.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.options.Image
import pt.aldalor.backend.database.tables.options.Tag
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

class MoodAdapter(private val myDataset: List<Tag>) :
    RecyclerView.Adapter<MoodAdapter.MyViewHolder>() {

    /**
     * Holds the card's name, image and gradient views, looked up once per card.
     */
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.tag_name)
        val image = view.findViewById<ImageView>(R.id.tag_image)
        val gradient = view.findViewById<View>(R.id.gradient)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): MyViewHolder {
        val cv = LayoutInflater.from(parent.context).inflate(R.layout.mood_card, parent, false) as CardView
        return MyViewHolder(cv)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.name.text = myDataset[position].name

        // The image view's background gradient stays behind the loaded image and is all that shows
        // when no image loads.
        holder.image.setBackgroundResource(R.drawable.gradient)
        holder.gradient.setBackgroundResource(R.drawable.detailview_gradient)

        // The image is looked up per tag. With no image row, no load starts and the card's earlier
        // image is cleared.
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
            // Removes any drawable left from an earlier bind, so a recycled card does not show
            // another tag's picture.
            holder.image.setImageDrawable(null)
        }

        // Collect every info item tagged with this mood and open them as a filtered list
        holder.itemView.setOnClickListener{
            // Each link holds only the info item's id, so every item is fetched again by id. [0]
            // takes the first match and throws if no row has that id.
            val tagLinks = App.instance.database.tagInfoDao.queryForEq("tag_id", myDataset[position].id)
            val infos = mutableListOf<InfoItem>()
            for(link in tagLinks){
                infos.add(App.instance.database.infoDao.queryForEq("id", link.infoItem.id)[0])
            }
            // The list title comes from the name TextView, which holds this tag's name.
            Utils.startFilteredListFragment(App.instance.mainActivity, infos, holder.name.text.toString())
        }

    }

    override fun getItemCount() = myDataset.size
}
