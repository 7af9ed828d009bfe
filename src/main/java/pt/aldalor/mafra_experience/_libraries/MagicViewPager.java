/*
 * Lets a pager size itself to one page. measureCurrentView stores the page and requests layout.
 * onMeasure then measures that page at the pager's width with no height limit and fixes the
 * pager's own height to the result. Until a page is given, the pager measures like a plain
 * ViewPager.
 */
package pt.aldalor.mafra_experience._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that takes the height of the page given to measureCurrentView (wrap content).
 */
public class MagicViewPager extends ViewPager {
    private View currentView;

    public MagicViewPager(Context context) {
        super(context);
    }

    public MagicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentView != null) {
            // An UNSPECIFIED height lets the page report its full content height, for example 900
            // px even inside a 600 px slot.
            currentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void measureCurrentView(View currentView) {
        this.currentView = currentView;
        requestLayout();
    }
}
