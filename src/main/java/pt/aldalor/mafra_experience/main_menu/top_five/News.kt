package pt.aldalor.mafra_experience.main_menu.top_five

import androidx.fragment.app.Fragment

/** A page of MainMenu.PagerAdapter, which nothing creates. */
class News : Fragment()
