/*
 * Shows one remote image over the whole screen, with a toolbar title and an optional caption, all
 * read from the launching intent's extras. onCreate inflates the layout, lets Utils.navigationBar
 * set the title and back arrow, then has Glide load the URL fitted to the view, cached on disk,
 * with a placeholder while it loads.
 */
package pt.aldalor.mafra_experience

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * One image over the whole screen. Extras: "ImagePath" (the image's URL), "Theme" (the bar's title)
 * and "Description" (shown under the image when not empty).
 */
class FullScreenImage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val v = layoutInflater.inflate(R.layout.full_screen_image, null)
        setContentView(v)
        // A missing "Theme" extra becomes an empty title rather than null.
        Utils.navigationBar(v, intent.getStringExtra("Theme") ?: "", this)

        Glide.with(this).load(intent.getStringExtra("ImagePath"))
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found).fitCenter())
            .into(findViewById<ImageView>(R.id.full_image))

        val description = intent.getStringExtra("Description")
        val descriptionView = findViewById<TextView>(R.id.image_description)
        descriptionView.text = description
        // A null or empty description sets the caption to GONE, so it takes no space under the
        // image.
        descriptionView.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
