// Plain stand-ins for the kotlinx.android.synthetic accessors of layout main_menu (no compiler plugin here).
package kotlinx.android.synthetic.main.main_menu.view

import android.view.View
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.mafra_experience.R

val View.search_btn: View get() = findViewById(R.id.search_btn)
val View.RA_button: View get() = findViewById(R.id.RA_button)
val View.image_slider_main: SliderLayout get() = findViewById(R.id.image_slider_main)
