/*
 * Processes one page of a news sync response. Each news item is saved with createOrUpdate, and
 * each of its images is stored along with a NewsImageInfo row that links it to the item. Removed
 * news is deleted by id. A full page fetches the next page through BackOffice. A shorter page
 * saves the response date under "LastInfo" plus the theme and tells the listener the sync is done.
 */
package pt.aldalor.backend.services

import android.util.Log
import pt.aldalor.backend.database.tables.options.NewsImageInfo
import retrofit2.Call
import retrofit2.Response
import java.sql.SQLException

internal class NewsCallback(
    private val office: BackOffice,
    private val nRows: Int, private val listener: Listener<Any?>?, private val theme: String, private val page: Int
) : Callback<APIInterface.NewsUpdates?>() {
    override fun onResponse(call: Call<APIInterface.NewsUpdates?>, response: Response<APIInterface.NewsUpdates?>) {
        if (response.isSuccessful) {
            val updates = response.body()!!.updates
            Log.d("URL", "" + response.raw().request.url)
            for (updated in updates) {
                office.database.newsDao.createOrUpdate(updated)
                for (image in updated.images) {
                    // Each image is written before its link row is created.
                    office.writeImageToDB(image)
                    office.database.newsImageInfoDao.createOrUpdate(NewsImageInfo(updated, image))
                }
            }
            try {
                for (deleted in response.body()!!.deletes) {
                    // Deletes run on the calling thread, so a SQLException thrown here stops the
                    // remaining deletes but not the paging below.
                    office.database.newsDao.deleteById(deleted.id)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            // Example: with nRows 10 and 10 updates, page + 1 is requested with the same listener;
            // 7 updates end the sync and store the date.
            if (updates.size >= nRows)
                office.getNews(listener, theme, page + 1, nRows)
            else {
                //Once we hit the end of the list, we update LastInfo as the date of the last request
                office.preferences.edit().putString("LastInfo" + theme, response.body()!!.date).apply()
                listener?.onResponse(null)
                Log.d("InfoService", "$theme successful")
            }
        } else
            office.serverError(call, response, listener)
    }

    override fun onFailure(call: Call<APIInterface.NewsUpdates?>, t: Throwable) {
        office.clientError(t, listener)
    }

}
