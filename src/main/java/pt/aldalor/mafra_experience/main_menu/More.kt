/*
 * Builds the More tab as a vertical list of text rows. Each row's click either calls MainActivity
 * directly or hands a new fragment, with its arguments set, to MainActivity.performTransaction.
 * fillList adds the rows in a fixed order and can be rerun, because it clears the list first; the
 * distance-unit row relies on this to refresh its label. The language and unit rows open a dialog
 * of two or three buttons through choose. A new language stores the choice, deletes content in the
 * old language and restarts the app from LoadingScreen.
 */
package pt.aldalor.mafra_experience.main_menu

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.BuildConfig
import pt.aldalor.mafra_experience.LoadingScreen
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience.WebviewSimple
import pt.aldalor.mafra_experience.lists.DetailedList
import pt.aldalor.mafra_experience.lists.small_rows_list.CardListFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.CategoryListFragment
import pt.aldalor.mafra_experience.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.mafra_experience.map.Maps
import pt.aldalor.mafra_experience.photos.gallery.ImageGrid

/**
 * Themes are picked by fixed index, so reordering THEMES_ARRAY_NOT_PARSED changes all four.
 */
val CONTACTS_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]

val GALERIA_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]

val ARTIGOS_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]

val PASSATEMPOS_THEME: String = BuildConfig.THEMES_ARRAY_NOT_PARSED[5]

/**
 * The More tab: one row per screen it opens (map of all points, the Experience categories, 360
 * images, news, gallery, contacts, contests, articles, the dynamic menus, the profile) and the
 * language and distance unit settings.
 */
class More : Fragment() {

    /**
     * These are language codes in the order of R.array.more_languages. A dialog button index is
     * used directly as a position in this array, so both arrays must keep the same order and
     * length.
     */
    private val languages = arrayOf("pt", "en", "es")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.more, container, false)
        val navigation = v.findViewById<View>(R.id.toolbar)
        navigation.findViewById<ImageView>(R.id.topbar_arrow).visibility = View.GONE
        navigation.findViewById<TextView>(R.id.title).text = getString(R.string.more_label)
        fillList(v.findViewById(R.id.more_list))
        return v
    }

    private fun fillList(list: LinearLayout) {
        // The list is cleared first, so rerunning it after a unit change does not duplicate the
        // rows.
        list.removeAllViews()
        // The activity is read once here, and every row's click lambda uses this same reference.
        val mainActivity = App.instance.mainActivity
        addRow(list, getString(R.string.more_all_points)) { mainActivity.performTransaction(withArgs(Maps(), Bundle().apply { putBoolean("mapa", true) })) }
        for (category in EXPERIENCE_THEMES) {
            addRow(list, category.replace("_", " ")) { mainActivity.performTransaction(withArgs(CategoryListFragment(), "theme", category)) }
        }
        addRow(list, getString(R.string.more_360)) { mainActivity.performTransaction(withArgs(CardListFragment(), "theme", "image360")) }
        addRow(list, getString(R.string.news)) { mainActivity.goToNews() }
        // With the Galeria theme the grid shows each gallery item's image, its title as description.
        addRow(list, GALERIA_THEME) { mainActivity.performTransaction(withArgs(ImageGrid(), "INFO_THEME", GALERIA_THEME)) }
        for (theme in arrayOf(CONTACTS_THEME, PASSATEMPOS_THEME)) {
            addRow(list, theme) { mainActivity.performTransaction(withArgs(DetailedList(), "INFO_THEME", theme)) }
        }
        addRow(list, ARTIGOS_THEME) { mainActivity.performTransaction(withArgs(ViewPagerWithListTabLayout(), "INFO_THEME", ARTIGOS_THEME)) }
        // There is one row per back-office dynamic menu, and a null name shows an empty label. The
        // name and url go to WebviewSimple as its title and page.
        for (menu in App.instance.backOffice.dynamicMenus) {
            addRow(list, menu.name ?: "") {
                mainActivity.performTransaction(withArgs(WebviewSimple(), Bundle().apply {
                    putString("INFO_THEME", menu.name)
                    putString("url", menu.url)
                }))
            }
        }
        addRow(list, getString(R.string.profile_label)) { mainActivity.startUserProfileFrag() }

        val preferences = App.instance.preferences
        val language = preferences.getString("Language", "pt")
        val languageNames = resources.getStringArray(R.array.more_languages)
        // An unknown stored code gives indexOf -1, which maxOf clamps to 0. For example, a stored
        // "fr" shows languageNames[0].
        addRow(list, getString(R.string.more_setting, getString(R.string.more_language), languageNames[maxOf(0, languages.indexOf(language))])) {
            choose(R.string.more_language, languageNames) { changeLanguage(languages[it]) }
        }
        val units = resources.getStringArray(R.array.more_units)
        // Index 1 means miles ("m"). Any other stored value, including none, selects index 0.
        val unit = if (preferences.getString("Measure", "") == "m") 1 else 0
        addRow(list, getString(R.string.more_setting, getString(R.string.more_distance_unit), units[unit])) {
            choose(R.string.more_distance_unit, units) {
                // "m" stores and shows distances in miles, anything else in kilometres.
                preferences.edit().putString("Measure", if (it == 1) "m" else "km").apply()
                // Stored distances are recomputed in the new unit before the rows are rebuilt, so
                // the unit label and the distances agree.
                Utils.calculateDistances()
                fillList(list)
            }
        }
    }

    /** A dialog with one button per choice (two or three). */
    private fun choose(title: Int, choices: Array<String>, onChoice: (Int) -> Unit) {
        // The positive, negative and neutral buttons carry indices 0, 1 and 2. choices needs at
        // least two entries, or choices[1] throws, and entries past the third are never shown.
        val builder = AlertDialog.Builder(requireActivity()).setTitle(title)
            .setPositiveButton(choices[0]) { _, _ -> onChoice(0) }
            .setNegativeButton(choices[1]) { _, _ -> onChoice(1) }
        if (choices.size > 2) builder.setNeutralButton(choices[2]) { _, _ -> onChoice(2) }
        builder.show()
    }

    /**
     * A new language drops the content stored in the old one and starts over from LoadingScreen,
     * which downloads it again in the new language.
     */
    private fun changeLanguage(language: String) {
        val preferences = App.instance.preferences
        // Picking the current language does nothing, so content is not deleted and downloaded
        // again for no change. The "pt" default matches the one fillList uses.
        if (language == preferences.getString("Language", "pt")) return
        preferences.edit().putString("Language", language).putBoolean("ChangingLanguage", true).apply()
        // Content in the old language is removed and the backend is initialised again before
        // LoadingScreen starts. NEW_TASK with CLEAR_TASK removes the current activities, this one
        // included.
        App.instance.database.deleteLanguageDependentContent()
        App.instance.initBackend()
        startActivity(Intent(activity, LoadingScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun addRow(list: LinearLayout, label: String, onClick: () -> Unit) {
        val row = layoutInflater.inflate(R.layout.more_item, list, false) as TextView
        row.text = label
        row.setOnClickListener { onClick() }
        list.addView(row)
    }

    /**
     * This overload covers the common case of a single string argument.
     */
    private fun withArgs(fragment: Fragment, key: String, value: String) = withArgs(fragment, Bundle().apply { putString(key, value) })

    private fun withArgs(fragment: Fragment, args: Bundle): Fragment {
        fragment.arguments = args
        return fragment
    }

    companion object {
        /**
         * These are category keys as stored. Underscores become spaces in the row labels, for
         * example "Onde_Comer" shows as "Onde Comer".
         */
        private val EXPERIENCE_THEMES = arrayOf("Onde_Comer", "Onde_Dormir", "Onde_Comprar", "O_que_Visitar", "Freguesias", "Informacoes")
    }
}
