// Plain stand-ins for the kotlinx.android.synthetic accessors of layout main_menu (no compiler plugin here).
package kotlinx.android.synthetic.main.main_menu

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pt.aldalor.mafra_experience.R

val Fragment.swipe_refresh: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_refresh)
