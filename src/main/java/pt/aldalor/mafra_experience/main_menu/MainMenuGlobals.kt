package pt.aldalor.mafra_experience.main_menu

/** The news theme, as the back office names it. */
const val NEWS_THEME: String = "News"

/**
 * True while MainMenu's mood list already carries its item decoration, so a refresh adds none.
 */
var refreshRecicler: Boolean = false
