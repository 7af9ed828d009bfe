package pt.aldalor.mafra_experience

/** Past this many slides a slider shows an "n/total" counter instead of dots. */
const val MAX_DOTS_SLIDER = 5

/** The app font, as a file:///android_res/ path for web views. */
const val FONT_PATH = "font/mavenpro_bold.ttf"

/** Permission request codes. */
const val STORAGE_PERMISSIONS = 123
const val CALENDAR_PERMISSIONS = 124

/** Publicity types. */
const val PUB_BANNER = 1
const val PUB_INTERSTITIAL = 2

/** Update priorities; any other value is a forced update. */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1
