/*
 * Processes one page of an info sync response. It writes each updated item through BackOffice,
 * deletes each removed id, then either asks BackOffice for the next page or records the response
 * date and tells the listener the sync is done. Paging continues while a page returns at least
 * nRows updates, so each full page triggers another request with page + 1 and the same listener.
 * Unsuccessful responses go to serverError and transport failures go to clientError, both on
 * BackOffice.
 */
package pt.aldalor.backend.services

import android.util.Log
import needle.Needle
import retrofit2.Call
import retrofit2.Response
import java.sql.SQLException

internal class InfoCallback(
    private val office: BackOffice, private val themeToParse: String,
    private val nRows: Int, private val listener: Listener<Any?>?,
    private val theme: String, private val page: Int
) : Callback<APIInterface.InfoUpdates?>() {
    override fun onResponse(call: Call<APIInterface.InfoUpdates?>, response: Response<APIInterface.InfoUpdates?>) {
        if (response.isSuccessful) {
            // Updates are written in the reverse of the order the server returned them.
            val updates = response.body()!!.updates.reversed()
            Log.d("URL", "" + response.raw().request.url)
            for (updated in updates) {
                if (themeToParse == "Agenda")
                    // The "Agenda" theme passes true to writeItemToDatabase; every other theme
                    // uses its default.
                    office.writeItemToDatabase(updated, true)
                else
                    office.writeItemToDatabase(updated)
            }
            try {
                for (deleted in response.body()!!.deletes) {
                    if (themeToParse == "Agenda")
                        // For "Agenda" the deletes run on a Needle background thread, so they can
                        // finish after this method returns and outside the SQLException catch.
                        Needle.onBackgroundThread().execute { office.database.infoDao.deleteById(deleted.id) }
                    else
                        office.database.infoDao.deleteById(deleted.id)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            // Example: with nRows 20, a page of 20 updates fetches the next page, while a page of
            // 19 ends the sync.
            if (updates.size >= nRows)
                office.getInfos(listener, theme, page + 1, nRows)
            else {
                //Once we hit the end of the list, we update LastInfo as the date of the last request
                office.preferences.edit().putString("LastInfo" + theme, response.body()!!.date).apply()
                listener?.onResponse(null)
                Log.d("InfoService", "$theme successful")
            }
        } else
            office.serverError(call, response, listener)
    }

    override fun onFailure(call: Call<APIInterface.InfoUpdates?>, t: Throwable) {
        office.clientError(t, listener)
    }

}
