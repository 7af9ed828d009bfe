// Plain stand-ins for the kotlinx.android.synthetic accessors of layout search_alert_layout (no compiler plugin here).
package kotlinx.android.synthetic.main.search_alert_layout.view

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.mafra_experience.R

val View.close_btn: View get() = findViewById(R.id.close_btn)
val View.search_list: RecyclerView get() = findViewById(R.id.search_list)
val View.search_bar: SearchView get() = findViewById(R.id.search_bar)
