package pt.aldalor.mafra_experience._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom-sheet behaviour of the map's point list.
 */
public class MapBehavior<V extends View> extends BottomSheetBehavior<V> {

    public MapBehavior() {
        super();
    }

    public MapBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view must be a child of a CoordinatorLayout; it gets a MapBehavior if it has none.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> MapBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        if (!(lp.getBehavior() instanceof MapBehavior)) {
            lp.setBehavior(new MapBehavior<V>());
        }
        return (MapBehavior<V>) lp.getBehavior();
    }
}
