/*
 * Binds a list of 360-image items to cards in a RecyclerView. onCreateViewHolder inflates a card,
 * and the holder looks up its image and title views once. onBindViewHolder fills those views for
 * one position, and Glide loads the picture asynchronously with disk caching.
 */
package pt.aldalor.mafra_experience.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.mafra_experience.R

/**
 * Cards of the 360 images: the preview (or the panorama when there is no preview) and the title.
 */
class Adapter360(private val myDataset: List<Image360Item>) : RecyclerView.Adapter<Adapter360.MyViewHolder>() {

    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image360)
        val title: TextView = view.findViewById(R.id.image360_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder =
        MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_360_item, parent, false) as CardView)

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = myDataset[position]
        // A null title becomes empty text, so a recycled card never keeps the previous item's
        // title.
        holder.title.text = item.title ?: ""
        // Glide is bound to the image's context, so the request follows that screen's lifecycle.
        // Loading into a recycled view replaces that view's earlier request.
        Glide.with(holder.image.context)
            .load(item.imageUrl ?: item.url)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found))
            .into(holder.image)
    }

    override fun getItemCount() = myDataset.size
}
