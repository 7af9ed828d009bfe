/*
 * Shows news items as news_card cards in a RecyclerView, optionally sizing each card for a
 * vertical list. Each bind loads the item's first image through Glide and sets the title and a
 * plain-text subtitle made from the item's HTML. A tap opens the news screen for that item.
 * updateList replaces the backing list, after which the caller has to notify the adapter.
 */
package pt.aldalor.mafra_experience.lists

import android.text.Html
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

import pt.aldalor.backend.database.tables.NewsItem
import pt.aldalor.backend.database.tables.options.Image
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

/**
 * theme defaults to the news string resource. vertical switches on the resize in
 * onCreateViewHolder.
 */
class NewsAdapter(private var myDataset: List<NewsItem>, private val theme: String? = App.instance.resources.getString(R.string.news),private val vertical: Boolean = false) :
    RecyclerView.Adapter<NewsAdapter.MyViewHolder>() {

    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val essencial_title = view.findViewById<TextView>(R.id.essencial_title)
        val essencial_subtitle = view.findViewById<TextView>(R.id.essencial_subtitle)
        val name = view.findViewById<TextView>(R.id.tag_name)
        val image = view.findViewById<ImageView>(R.id.tag_image)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): MyViewHolder {
        val cv = LayoutInflater.from(parent.context).inflate(R.layout.news_card, parent, false) as CardView
        if (vertical) {
            val metrics = App.instance.mainActivity.resources.displayMetrics

            val params = cv.layoutParams
            // On a 720×1280 screen a card is 620 wide and (1280 − 100) / 3 = 393 high, because
            // integer division drops the remainder.
            params.height = (metrics.heightPixels - 100) / 3
            params.width = metrics.widthPixels - 100
            cv.layoutParams = params
        }
        return MyViewHolder(cv)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (itemCount > 0) {
            holder.image.visibility = View.VISIBLE

            // The placeholder shows only while a found image loads. No image row means no request,
            // and the card's earlier request is cleared, leaving the placeholder.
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
            holder.essencial_subtitle.text =
                Html.fromHtml(myDataset[position].htmlEditor).toString()

            holder.itemView.setOnClickListener{
                // Uses the position captured at this bind to pick the news item that is opened.
                Utils.startNewsFragment(App.instance.mainActivity, myDataset[position])
            }
        }
    }

    override fun getItemCount() = myDataset.size

    /**
     * Keeps a mutable copy of newList without notifying RecyclerView.
     */
    fun updateList(newList: List<NewsItem>){
        myDataset = newList.toMutableList()
    }
}
