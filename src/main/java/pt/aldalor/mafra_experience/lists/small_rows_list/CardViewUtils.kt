/*
 * Spaces cards in RecyclerViews by setting per-item offsets from dimension resources, which are
 * read through the app's main activity. A vertical decoration puts a gap below each item and an
 * edge margin below the last item. A horizontal one puts a gap to the right of each item and edge
 * margins before the first and after the last.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R

class CardViewUtils {

    companion object {

        class TopDownCardList : RecyclerView.ItemDecoration() {
            /**
             * Read once when the decoration is built, so the main activity must already be
             * available at that point.
             */
            private val spaceHeight: Int = App.instance.mainActivity.resources.getDimension(R.dimen.cardview_vertical_margin).toInt()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.left = 0
                outRect.top = 0
                outRect.right = 0
                // Only the last item gets horizontal_margin instead of the gap; with 5 items,
                // position 4 takes the end margin.
                outRect.bottom = if (parent.getChildAdapterPosition(view) == state.itemCount-1) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt() else spaceHeight
            }

        }

        class LeftRightCardList : RecyclerView.ItemDecoration() {
            private val spaceWidth: Int = App.instance.mainActivity.resources.getDimension(R.dimen.small_margin).toInt()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Horizontal margin before the first item and after the last one
                outRect.left = if (parent.getChildAdapterPosition(view) == 0) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt() else 0
                // In a list with one item, position 0 is both first and last, so it gets the edge
                // margin on both sides.
                outRect.right = if (parent.getChildAdapterPosition(view) == state.itemCount-1) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt() else spaceWidth
                outRect.top = 0
                outRect.bottom = 0
            }
        }
    }

}
