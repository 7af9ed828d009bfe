package pt.aldalor.mafra_experience._libraries.augmented_reality

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.MainActivity
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

/**
 * Augmented reality view: the nearest points are laid as labels with their distance over the camera
 * area. There is no camera here, so a plain view holds its place. A tap on a label brings
 * MainActivity forward with AR_InfoId, which opens that point; this activity stays alive, so back
 * from the detail returns here.
 */
class ARActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ar_activity)
        instance = this

        // Distances are stored from the last known location first.
        Utils.calculateDistances()
        val measure = App.instance.preferences.getString("Measure", "")
        // Stored distances are in miles when Measure is "m", otherwise in metres.
        val radius = if (measure == "m") (MAX_DISTANCE * Utils.METRES_TO_MILES).toLong() else MAX_DISTANCE
        val labels = findViewById<LinearLayout>(R.id.ar_labels)
        for (item in App.instance.database.getNearestPOIs(radius, MAX_POIS)) {
            val label = layoutInflater.inflate(R.layout.ar_label, labels, false) as TextView
            label.text = getString(R.string.ar_label, item.title, item.getDistance(measure))
            label.setOnClickListener {
                startActivity(
                    Intent(this, MainActivity::class.java).putExtra("AR_InfoId", item.id)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
            }
            labels.addView(label)
        }
        if (labels.childCount == 0) findViewById<View>(R.id.ar_empty).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private const val MAX_DISTANCE = 10000L
        private const val MAX_POIS = 10L
        private var instance: ARActivity? = null

        /** The live AR screen, or null when there is none. */
        @JvmStatic
        fun getInstance(): ARActivity? = instance
    }
}
