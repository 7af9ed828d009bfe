package pt.aldalor.mafra_experience.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience.lists.EssencialAdapter
import pt.aldalor.mafra_experience.lists.NewsAdapter
import pt.aldalor.mafra_experience.main_menu.NEWS_THEME

/**
 * Vertical card list of one theme, given as "INFO_THEME": the stored news for NEWS_THEME, otherwise
 * the theme's items by order value. A tap opens the detail. More opens it for the articles, and
 * MainActivity keeps the bottom navigation for it.
 */
open class ViewPagerWithListTabLayout : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.view_pager_with_list, container, false)
        val theme = requireArguments().getString("INFO_THEME", "")
        val title = if (theme == NEWS_THEME) getString(R.string.news) else theme.replace("_", " ")
        Utils.navigationBar(v, title, requireActivity())

        val listAdapter: RecyclerView.Adapter<*> = if (theme == NEWS_THEME)
            NewsAdapter(App.instance.database.getNews(), title, true)
        else
            EssencialAdapter(App.instance.database.getInfoItemsFiltered("categoryName", theme, DBHelper.NO_LIMIT, "orderValue", true), title, true)

        v.findViewById<View>(R.id.empty).visibility = if (listAdapter.itemCount == 0) View.VISIBLE else View.GONE
        v.findViewById<RecyclerView>(R.id.list_items).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = listAdapter
            addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        }
        return v
    }
}
