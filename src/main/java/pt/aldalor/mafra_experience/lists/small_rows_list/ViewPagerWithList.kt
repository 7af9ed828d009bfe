package pt.aldalor.mafra_experience.lists.small_rows_list

/**
 * The news list (MainActivity.goToNews): the same list as ViewPagerWithListTabLayout, as a pushed
 * screen with banners.
 */
class ViewPagerWithList : ViewPagerWithListTabLayout()
