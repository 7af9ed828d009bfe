/*
 * Shows a list of InfoItem entries as clickable cards inside a ListFragment. A newInstance factory
 * stores the list, date, theme and optionally a colour before the fragment is attached.
 * onCreateView prefers the list saved under "ITEMS" and wraps it in an OrderAdapter, which fills
 * one card per item and opens a detail screen on tap. Private helpers query Google-account
 * calendars through CalendarContract, pick a primary calendar id and test for existing event
 * instances.
 */
package pt.aldalor.mafra_experience

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

import pt.aldalor.backend.database.tables.InfoItem

class Calendario : ListFragment() {

    /**
     * Null until newInstance or saved state fills it; onCreateView dereferences it with !!, so the
     * fragment must be built through newInstance or restored from a saved Bundle.
     */
    private var listCalendar: ArrayList<InfoItem>? = null
    private var theme: String? = null

    var date: String? = null
    private var cor: String? = "#2E3092"
    private var activity: Activity? = null

    /**
     * Keeps the list across recreation, because fields set by newInstance are lost when the system
     * rebuilds the fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList("ITEMS", listCalendar)
        super.onSaveInstanceState(outState)
    }

    /**
     * Stores the list; when it holds two or more items, also passes the first item's startDate and
     * the rss flag to Utils.getHora.
     */
    private fun setArrayList(myAgenda: ArrayList<InfoItem>, rss: Boolean) {
        listCalendar = myAgenda

        if (listCalendar!!.size > 1) {
            Utils.getHora(listCalendar!![0].startDate, rss)

            for (i in 1..listCalendar!!.size - 1) {
                val item = listCalendar!![i]
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.listview_default, container, false)

        activity = getActivity()


        // A restored list replaces whatever newInstance set, so the adapter shows the saved items
        // after recreation.
        if(savedInstanceState!=null){
            listCalendar = savedInstanceState.getParcelableArrayList("ITEMS")
        }


        listAdapter = OrderAdapter(requireActivity(), listCalendar!!)
        val swipeRL = view.findViewById<View>(R.id.swipe_container)
        // Pull-to-refresh is turned off because this list never reloads.
        swipeRL.isEnabled = false

        return view
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // If the grant check passes, nothing happens; otherwise a message is shown and the app's
        // system settings page is opened.
        if (requestCode == CALENDAR_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults))
                return
            Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(getActivity())
        }
    }

    /**
     * Column indexes follow the projection in queryingCalendar: 0 is _id, 1 account name, 3 owner
     * account, 4 isPrimary. It returns the first row flagged "1", or, when the flag is null, the
     * first row whose account name equals its owner. For example, rows (5, "a", owner "b", null)
     * and (7, "a", owner "a", null) give 7. It returns 0 when no row matches or an exception
     * occurs, and the finally block closes the cursor in every case.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {

                if (cur.getString(4) != null && cur.getString(4) == "1") {
                    return cur.getLong(0)
                } else if (cur.getString(4) == null && cur.getString(1) == cur.getString(3)) {
                    return cur.getLong(0)
                }
            }

            return 0L
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }

        return 0L
    }

    /**
     * Only calendars whose account type is "com.google" are returned; account names are logged but
     * not used in the query.
     */
    private fun queryingCalendar(): Cursor? {
        val contentResolver = requireActivity().contentResolver
        val URI_CALENDAR = CalendarContract.Calendars.CONTENT_URI

        val am = AccountManager.get(getActivity())
        val accounts = am.getAccountsByType("com.google")
        val accountsArray = arrayOfNulls<String>(accounts.size)

        for (i in accounts.indices) {
            Log.w("Calendar", "AccountManager : " + accounts[i].name)
            accountsArray[i] = accounts[i].name
        }
        val DESTINATION_SELECTION = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))"

        val OWNER_SELECTION_ARGS = arrayOf("com.google")
        val projectionArr = arrayOf("_id", CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT, "isPrimary")

        return contentResolver.query(URI_CALENDAR, projectionArr, DESTINATION_SELECTION, OWNER_SELECTION_ARGS, null)// Get the cursor.  you can loop through the Cursor to get all calendars
    }

    private fun checkIfEventExistsInCalendar(startDate: Long, endDate: Long, subject: String): Boolean {
        val instanceProjection = arrayOf("_id", CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID)

        // Searches event instances between the two millisecond bounds whose text matches subject;
        // use closes the cursor after counting.
        val cursor: Cursor = CalendarContract.Instances.query(requireActivity().contentResolver, instanceProjection, startDate, endDate, subject)
        return cursor.use { it.count > 0 }
    }

    inner class OrderAdapter(private val context: Context, private val listCalendar: ArrayList<InfoItem>) : BaseAdapter() {

        override fun getItem(position: Int): InfoItem {
            return listCalendar[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return listCalendar.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            val item = listCalendar[position]

            // Rows are recycled, so a layout is inflated only when no old view is passed in.
            if (convertView == null) {
                val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = layoutInflater.inflate(R.layout.essencial_card_calendario, parent, false)
            }


            // The item's city field is used as the image source; Glide caches it on disk and shows
            // a placeholder until it loads.
            Glide.with(convertView!!.findViewById<ImageView>(R.id.tag_image).context).load(listCalendar[position].city).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(convertView.findViewById(R.id.tag_image))
            convertView.findViewById<TextView>(R.id.title_text_view).text = item.title
            convertView.findViewById<TextView>(R.id.card_date_initial_to_end).text = Utils.getDataDetail(item)


            convertView.findViewById<LinearLayout>(R.id.info_bar).visibility = View.INVISIBLE

            val distance = Utils.getDistanceString(item.id)
            // Distance text is written only when it is non-empty and not "nullkm".
            if (distance != "" && distance != "nullkm")
                convertView.findViewById<TextView>(R.id.distance_text_view).text = distance



            // A null rating is shown as "0.0".
            convertView.findViewById<TextView>(R.id.rating_text_view).text = item.averageRating?.toString() ?: "0.0"
            convertView.findViewById<TextView>(R.id.likes_text_view).text = item.n_likes.toString() ?: "0"

            val imageView = convertView.findViewById<ImageView>(R.id.clock)
            imageView.visibility = View.VISIBLE

            convertView.findViewById<View>(R.id.card).setOnClickListener {
                Utils.startDetailFragment(App.getInstance().mainActivity, item, theme)
            }


            return convertView
        }
    }

    companion object {

        /**
         * The theme becomes an empty string and the colour keeps its default.
         */
        fun newInstance(myAgenda: ArrayList<InfoItem>, date: String?, rss: Boolean=false): Calendario {

            val calendar = Calendario()
            calendar.setArrayList(myAgenda, rss)
            calendar.theme = ""
            calendar.date = date
            return calendar
        }

        fun newInstance(myAgenda: ArrayList<InfoItem>, date: String?, theme: String?, color: String,  rss: Boolean=false): Calendario {

            val calendar = Calendario()
            calendar.setArrayList(myAgenda, rss)
            calendar.date = date
            calendar.theme = theme
            calendar.cor = color
            return calendar
        }
    }
}
