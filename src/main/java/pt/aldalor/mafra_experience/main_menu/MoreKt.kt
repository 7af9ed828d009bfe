package pt.aldalor.mafra_experience.main_menu

import pt.aldalor.mafra_experience.BuildConfig

/**
 * Themes are picked by fixed index, so reordering THEMES_ARRAY_NOT_PARSED changes all four.
 */
val CONTACTS_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]

val GALERIA_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]

val ARTIGOS_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]

val PASSATEMPOS_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[5]
