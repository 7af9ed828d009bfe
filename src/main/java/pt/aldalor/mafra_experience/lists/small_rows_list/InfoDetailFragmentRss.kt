/*
 * Shows the detail screen for one InfoItem passed in through the fragment arguments. onCreateView
 * reads the theme and item into inherited fields and then hands the inflated layout to the
 * inherited setLayout. setContent reads those same fields, so the arguments must be parsed before
 * it runs. It fills the title, the address or route label, the agenda date, a distance link that
 * opens Maps, the price, the duration and the web body, and it hides the social-networks label.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.options.Social
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience.map.Maps

class InfoDetailFragmentRss : DetailFragment() {

    private var social_links: List<Social>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no parent container there is nothing to attach to, so no view is built.
        if(container == null)
            return null
        val rootView = inflater.inflate(R.layout.detail_view, container, false)
        try {
            // Without arguments there is no item to show, so the fragment returns no view at all.
            val args = arguments?: return null
            args.getInt("id")
            theme = args.getString("theme", "")
            // The non-null assertion and the cast both throw if the "item" extra is missing or of
            // another type, and only SQLException is caught here.
            item = args.getParcelable<Parcelable>("item")!! as InfoItem
            // Items opened from the notifications list take their category name as the theme, so
            // the Agenda check in setContent treats them like items from their own list.
            if(theme == getString(R.string.notifications))
                theme = item.getCategoryName()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)
        return rootView

    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        rootView.findViewById<TextView>(R.id.title_main).apply {
            text = item.getTitle()
            visibility = View.VISIBLE
        }

        val address: String
        val subtitle: String

        // Routes have no street address, so the location row shows a "see route" label instead.
        if (item.getCategoryName() == "Route") {
            address = getString(R.string.details_see_route)
            subtitle = getString(R.string.details_route)
        } else {
            address = item.getAddress() ?: ""
            subtitle = getString(R.string.details_address)
        }

        val toolbarTitle = rootView.findViewById<LinearLayout>(R.id.toolbar).findViewById<TextView>(R.id.title)
        // The category label copies whatever text the toolbar title holds when setContent runs.
        rootView.findViewById<TextView>(R.id.category).apply { text =toolbarTitle.text }
        rootView.findViewById<TextView>(R.id.title_main).apply { text = item.title }
        rootView.findViewById<TextView>(R.id.subtitle_main).apply { text = item.subtitle }

        rootView.findViewById<TextView>(R.id.subtitle).apply{ text = subtitle }
        rootView.findViewById<TextView>(R.id.location).apply { text = address }


        // Only the Agenda theme shows a date, and any other theme hides the whole agenda row.
        if (theme == "Agenda") {
            rootView.findViewById<TextView>(R.id.agenda_label).apply { text = Utils.getDataDetail(item) }
        } else {
            rootView.findViewById<LinearLayout>(R.id.agenda_container).apply { visibility = View.GONE }
        }

        // A distance of exactly 0.0 hides the distance link, and any other value shows it with a
        // trailing arrow.
        if (Utils.distances[item.id] != 0.0) {
            rootView.findViewById<TextView>(R.id.distance).apply { text = Utils.getDistanceString(item.id) + " >" }
            rootView.findViewById<TextView>(R.id.distance).setOnClickListener {
                val fragment = Maps()
                val b = Bundle()
                b.putBoolean("mapa", false)
                // A route opens Maps by route id, while any other item opens Maps by its
                // coordinates and id.
                if (item.getCategoryName() == "Route") {
                    b.putInt("idRoute", item.id)
                } else {
                    // Drop the last two characters and use a dot as decimal separator
                    b.putDouble(
                        "latitude",
                        item.getLatitude().substring(0, item.getLatitude().length - 2)
                            .replace(",", ".").toDouble()
                    )
                    b.putDouble(
                        "longitude",
                        item.getLongitude().substring(0, item.getLongitude().length - 2)
                            .replace(",", ".").toDouble()
                    )
                    b.putInt("infoId", item.id)
                }
                fragment.arguments = b
                App.instance.mainActivity.performTransaction(fragment)
            }
        } else {
            rootView.findViewById<TextView>(R.id.distance).apply { visibility = View.GONE }
        }

        val price = rootView.findViewById<TextView>(R.id.average_price)

        val avgPrice = item.avgPrice
        // A null price and a zero or negative price both hide the price row.
        if (avgPrice != null && avgPrice > 0) {
            price.apply {
                text = "$avgPrice€"
                visibility = View.VISIBLE
            }
        } else {
            rootView.findViewById<LinearLayout>(R.id.average_price_container).apply {
                visibility = View.GONE
            }
        }

        val duration = rootView.findViewById<TextView>(R.id.duration)
        // The duration is in minutes, so 135 is shown as 2h15m, and a duration of 0 hides the row.
        if (item.getDuration() > 0) {
            val durationHours = item.getDuration() / 60
            val durationMinutes = item.getDuration() % 60
            duration.text = String.format("%dh%02dm", durationHours, durationMinutes)
        } else {
            rootView.findViewById<LinearLayout>(R.id.duration_container).apply {
                visibility = View.GONE
            }
        }

        val webView = rootView.findViewById<WebView>(R.id.web)
        Utils.setWebview(webView, item)


        checkAndHideSocialNetworks(rootView)
        App.instance.database.lookupFirstImageFor(item)
    }

    private fun checkAndHideSocialNetworks(rootView : View) {
        val social_label = rootView.findViewById<TextView>(R.id.social_networks_label)

        // The label is hidden unconditionally, whatever the item holds.
        social_label.visibility = View.GONE
    }

    /**
     * A null link leaves the icon untouched and unclickable, while a non-null link makes it
     * visible and opens the link in a browser when tapped.
     */
    private fun attachLinkToSocialIcon(socialIcon: CardView, link: String?){
        if (link!= null) {
            socialIcon.setOnClickListener {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(link))
                startActivity(browserIntent)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }

    /**
     * The link is used as the phone parameter of a WhatsApp send URL, and the icon is shown only
     * when that link is non-null.
     */
    private fun whatsApp(socialIcon: CardView, link: String?) {
        if (link!= null) {
            socialIcon.setOnClickListener {
                val url = "https://api.whatsapp.com/send?phone=$link"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }
}
