/*
 * Holds the ViewPagerListener passed to newInstance, so the page can ask its pager to move. It
 * builds no view of its own.
 */
package pt.aldalor.mafra_experience.main_menu.top_five

import androidx.fragment.app.Fragment
import pt.aldalor.mafra_experience._libraries.TouchyWebView

/** A page of MainMenu.PagerAdapter, which nothing creates. */
class Spotify : Fragment() {
    var listener: TouchyWebView.ViewPagerListener? = null

    companion object {
        fun newInstance(listener: TouchyWebView.ViewPagerListener) = Spotify().also { it.listener = listener }
    }
}
