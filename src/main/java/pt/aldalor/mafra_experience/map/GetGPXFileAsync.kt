package pt.aldalor.mafra_experience.map

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import android.util.Xml
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Reads a route's GPX file off the main thread and hands its track points (trkpt, rtept) and their
 * bounds to the map. A relative name is looked up in the app's files folder. A missing or broken
 * file gives no points, and the map then draws nothing.
 */
class GetGPXFileAsync(private val map: IMap, private val activity: Activity, private val fileName: String?) :
    AsyncTask<Void, Void, List<LatLng>>() {

    override fun doInBackground(vararg params: Void?): List<LatLng> {
        val points = ArrayList<LatLng>()
        if (fileName == null) return points
        val file = File(fileName).let { if (it.isAbsolute) it else File(activity.filesDir, fileName) }
        try {
            file.inputStream().use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, null)
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && (parser.name == "trkpt" || parser.name == "rtept")) {
                        points.add(LatLng(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble()))
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("GPX", "$fileName: $e")
            points.clear()
        }
        return points
    }

    override fun onPostExecute(points: List<LatLng>) {
        if (points.isEmpty() || activity.isFinishing) return
        val bounds = LatLngBounds.Builder()
        points.forEach { bounds.include(it) }
        map.putGPXPointsinMap(points, bounds.build())
    }
}
