/*
 * Shows the detail screen for one info item loaded from the local database by its id. onCreateView
 * reads the id and theme from saved state or the arguments, loads the item and its social link
 * rows, and then hands the inflated view to the parent's setLayout. setContent reads item, theme
 * and social_links, so it depends on onCreateView having set them first. It fills the title,
 * address or route, agenda dates, distance, tags, price, duration and a web view, and makes the
 * distance and route rows open a map fragment. A social icon appears only when a link exists for
 * it.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.j256.ormlite.stmt.PreparedQuery

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.options.Social
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience.map.Maps

class InfoDetailFragment : DetailFragment() {

    /**
     * Set only in onCreateView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var social_links: List<Social>

    /**
     * Keeps the id and theme that onCreateView clears from the arguments. Without a view the item
     * was never loaded, so there is nothing to keep.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (view != null) {
            outState.putInt("ID", item.id)
            outState.putString("THEME", theme)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no container nothing is inflated or loaded, and no view is returned.
        if (container == null) {
            return null
        }
        val v = inflater.inflate(R.layout.detail_view, container, false)
        try {
            val arguments = arguments
            // Logs the argument bundle's size as readable text before the null check below.
            Log.d("TAMANHO info", Formatter.formatFileSize(context, Utils.getBundleSizeInBytes(arguments)))
            if (arguments == null) return null
            // Saved state wins over the arguments because the arguments are cleared after the
            // first read. A recreated fragment therefore finds the id only in the saved state. On
            // a first creation there is no saved state, so an argument id of 42 is used as is.
            val id = savedInstanceState?.getInt("ID") ?: arguments.getInt("id")
            theme = savedInstanceState?.getString("THEME") ?: arguments.getString("theme", "")
            // The id and theme have been read, so the bundle is emptied to keep it out of saved
            // state. A recreated fragment reads them from the state onSaveInstanceState kept.
            requireArguments().clear()
            // Loads the item row by primary key through the ORMLite DAO.
            item = App.instance.database.infoDao.queryForId(id)
            // Selects the social option rows whose infoItem_id column equals this item's id.
            val query: PreparedQuery<Social> = App.instance.database.socialOptionDao.queryBuilder()
                .where()
                .eq("infoItem_id", id)
                .prepare()
            social_links = App.instance.database.socialOptionDao.query(query)

            // For items opened from notifications, the theme becomes the item's own category.
            if (theme == getString(R.string.notifications)){
                theme = item.categoryName
            }
        } catch (e : Exception) {
            // Every failure during loading, whether a database error or any other exception, shows
            // the same short error toast on the main activity and prints the stack trace.
            if (e is SQLException) {
                Toast.makeText(
                    App.instance.mainActivity,
                    resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()

            } else if (e is IllegalStateException) {
                Toast.makeText(
                    App.instance.mainActivity,
                    resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()

            } else {
                Toast.makeText(
                    App.instance.mainActivity,
                    resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            }
            // Without the item there is nothing to lay out, so no view is returned.
            return null
        }
        // The non-null assertion throws if the fragment is no longer attached to an activity.
        setLayout(v, activity!!)
        return v
    }

    override fun setContent(v: View) {
        super.setContent(v)

        // A local copy that the click listeners below capture.
        val i = item

        val mainView = v.findViewById<TextView>(R.id.title_main)

        mainView.text = i.title
        mainView.visibility = View.VISIBLE


        var ad_or_route = ""
        var ad_or_route_label = ""
        // For the Route category the location row shows a fixed see-route text. Other items show
        // their address, or an empty text when the address is null.
        if (i.categoryName == "Route") {
            ad_or_route = getString(R.string.details_see_route)
            ad_or_route_label = getString(R.string.details_route)
        } else {
            ad_or_route = i.address ?: ""
            ad_or_route_label = getString(R.string.details_address)
        }

        // The category label copies whatever text the toolbar title holds at this point.
        v.findViewById<TextView>(R.id.category).text = v.findViewById<LinearLayout>(R.id.toolbar).findViewById<TextView>(R.id.title).text
        v.findViewById<TextView>(R.id.title_main).text = i.title
        v.findViewById<TextView>(R.id.subtitle_main).text = i.subtitle
        v.findViewById<TextView>(R.id.subtitle).text = ad_or_route_label
        v.findViewById<TextView>(R.id.location).text = ad_or_route

        // Agenda dates appear only under the Agenda theme. For any other theme the whole agenda
        // container is hidden.
        if(theme=="Agenda"){
            val data = Utils.getDataDetail(i)
            v.findViewById<TextView>(R.id.agenda_label).text = data
        }else{
            v.findViewById<LinearLayout>(R.id.agenda_container).visibility=View.GONE
        }

        // A stored distance of exactly 0.0 hides the row. A distance string that reads null before
        // its km or mi unit is also treated as unknown and hidden.
        if (Utils.distances[i.id] != 0.0)
            if (Utils.getDistanceString(i.id).equals("nullkm") || Utils.getDistanceString(i.id).equals("nullmi")){
                v.findViewById<TextView>(R.id.distance).visibility = View.GONE
            } else{
                // The trailing " >" marks the distance as tappable.
                v.findViewById<TextView>(R.id.distance).text = Utils.getDistanceString(i.id)+" >"


                // Opens the map fragment with mapa set to false. A route passes its id as idRoute.
                // Any other item passes its coordinates and its id as infoId.
                v.findViewById<TextView>(R.id.distance).setOnClickListener{
                    val maps = Maps()
                    val bundle = Bundle()
                    bundle.putBoolean("mapa", false)

                    if (i.categoryName == "Route") {
                        bundle.putInt("idRoute", i.id)
                    } else {
                        bundle.putDouble(
                            "latitude",
                            i.latitude.substring(0, i.latitude.length - 2).replace(",", ".").toDouble()
                        )
                        bundle.putDouble(
                            "longitude",
                            i.longitude.substring(0, i.longitude.length - 2).replace(",", ".").toDouble()
                        )
                        bundle.putInt("infoId", i.id)
                    }

                    maps.arguments = bundle
                    App.instance.mainActivity.performTransaction(maps)
                }
            }
        else{
            v.findViewById<TextView>(R.id.distance).visibility = View.GONE
        }


        // Builds the same map arguments as the distance row, but this row is clickable whether or
        // not a distance is shown.
        v.findViewById<LinearLayout>(R.id.see_route_layout).setOnClickListener {
            val maps = Maps()
            val bundle = Bundle()
            bundle.putBoolean("mapa", false)

            if (i.categoryName == "Route") {
                bundle.putInt("idRoute", i.id)
            } else {
                bundle.putDouble(
                    "latitude",
                    i.latitude.substring(0, i.latitude.length - 2).replace(",", ".").toDouble()
                )
                bundle.putDouble(
                    "longitude",
                    i.longitude.substring(0, i.longitude.length - 2).replace(",", ".").toDouble()
                )
                bundle.putInt("infoId", i.id)
            }

            maps.arguments = bundle
            App.instance.mainActivity.performTransaction(maps)
        }



        // get tag links
        val tagLinks = App.instance.database.tagInfoDao.queryForEq("infoItem_id", i.id)
        val tagContainer = v.findViewById<LinearLayout>(R.id.tag_container)
        val tagTitleContainer = v.findViewById<TextView>(R.id.tags_label)

        // conditional: are there any tags?
        if (tagLinks.isEmpty()) {
            tagTitleContainer.visibility = View.GONE
        } else {
            // for all of the tags in the relational table
            for (link in tagLinks) {

                // find tag items with correct id and then build each view
                val tags = App.instance.database.tagDao.queryForEq("id", link.tag.id)
                for (tag in tags) {

                    // append this layout to parent container
                    val tagView = layoutInflater.inflate(R.layout.tag_layout, null)

                    // set the text
                    val tagText = tagView.findViewById<TextView>(R.id.tag_text)
                    tagText.text = tag.name

                    // handle background image color
                    val backgroundLayout = tagView.findViewById<LinearLayout>(R.id.tag_layout)
                    // Color.parseColor throws IllegalArgumentException when the stored colour text
                    // isn't a recognised format.
                    backgroundLayout.backgroundTintList = ColorStateList.valueOf(Color.parseColor(tag.color))

                    val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    // The right margin is 15 raw pixels, not dp, and spaces the tags in the row.
                    layoutParams.setMargins(0,0, 15,0)
                    tagView.layoutParams = layoutParams
                    tagContainer.addView(tagView)
                }
            }
        }


        val averagePrice = v.findViewById<TextView>(R.id.average_price)
        // The price shows only when it is present and above zero, with a euro sign appended.
        // Otherwise the whole price container is hidden.
        if (i.avgPrice != null && i.avgPrice!! > 0) {
            averagePrice.text = i.avgPrice.toString() + "€"
            averagePrice.visibility = View.VISIBLE
        } else {
            v.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
        }


        val duration = v.findViewById<TextView>(R.id.duration)
        // Duration is in minutes. 135 becomes 2h15m, and %02d pads the minutes, so 65 becomes
        // 1h05m.
        if (i.duration > 0) {
            val h = i.duration / 60
            val min = i.duration % 60
            duration.text = "%dh%02dm".format(h, min)
        } else {
            v.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
        }


        // The web view is filled by Utils from the item.
        Utils.setWebview(v.findViewById<WebView>(R.id.web), i)

        checkAndHideSocialNetworks(v)
        // inherit
        super.setUpperMenu(v)

        // find the artworks for this item under database
        App.instance.database.lookupFirstImageFor(i)
    }

    /**
     * Icons are only ever made visible here and never hidden again. The final check therefore
     * relies on the visibility each icon starts with in the layout.
     */
    private fun checkAndHideSocialNetworks(v: View) {

        val social_FB = v.findViewById<CardView>(R.id.facebook_icon)
        val social_Inst = v.findViewById<CardView>(R.id.instagram_icon)
        val social_YT = v.findViewById<CardView>(R.id.youtube_icon)
        val social_TWTR = v.findViewById<CardView>(R.id.twitter_icon)
        val social_BK = v.findViewById<CardView>(R.id.booking_icon)
        val social_TA = v.findViewById<CardView>(R.id.hadvisor_icon)
        val social_WA = v.findViewById<CardView>(R.id.whatsapp_icon)


        if(!social_links.isEmpty()) {
            for (s in social_links) {
                // Rows with a null name are skipped. A name matching no branch leaves every icon
                // untouched. When a name appears twice, the later row's listener replaces the
                // earlier one.
                if (s.name == null) continue
                when (s.name) {
                    "TripAdvisor"-> attachLinkToSocialIcon(social_TA, s.link)
                    "Facebook"-> attachLinkToSocialIcon(social_FB, s.link)
                    "Youtube"-> attachLinkToSocialIcon(social_YT, s.link)
                    "Twitter"-> attachLinkToSocialIcon(social_TWTR, s.link)
                    "Booking"-> attachLinkToSocialIcon(social_BK, s.link)
                    "Whatsapp"-> whatsApp(social_WA, s.link)
                    "Instagram"-> attachLinkToSocialIcon(social_Inst, s.link)
                }
            }

            // The label is hidden only when all seven of these icons stayed GONE.
            if (social_FB.visibility == View.GONE &&
                social_TA.visibility == View.GONE &&
                social_Inst.visibility == View.GONE &&
                social_BK.visibility == View.GONE &&
                social_YT.visibility == View.GONE &&
                social_TWTR.visibility == View.GONE &&
                social_WA.visibility == View.GONE

            )
                v.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
        }

        else {
            v.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
        }
    }

    /**
     * A null link leaves the icon as it was, with no listener attached. A non-null link makes a
     * tap open it in whatever app handles ACTION_VIEW.
     */
    private fun attachLinkToSocialIcon(socialIcon: CardView, link: String?) {
        if (link != null) {
            socialIcon.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(link))
                startActivity(intent)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }

    private fun whatsApp(socialIcon: CardView, link: String?) {
        if (link != null) {
            socialIcon.setOnClickListener {
                // The stored link is treated as a phone number and appended to the messaging
                // service's send address.
                val url = "https://api.whatsapp.com/send?phone=$link"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
            socialIcon.visibility = View.VISIBLE
        }
    }
}
