package pt.aldalor.mafra_experience._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout that asks myScrollableView, when set, whether a pull may start: the
 * refresh only begins once that view is scrolled to its top.
 */
public class SwipeRefreshCustom extends SwipeRefreshLayout {
    private View myScrollableView;

    public SwipeRefreshCustom(Context context) {
        super(context);
    }

    public SwipeRefreshCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getMyScrollableView() {
        return myScrollableView;
    }

    public void setMyScrollableView(View myScrollableView) {
        this.myScrollableView = myScrollableView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (myScrollableView != null) {
            return myScrollableView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
