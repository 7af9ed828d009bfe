// Stands in for PagerIndicator of the maker's image slider library (not served): a row of dots,
// one per slide, the current one highlighted.
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import pt.aldalor.imageslider.Tricks.ViewPagerEx;

public class PagerIndicator extends LinearLayout implements ViewPagerEx.OnPageChangeListener {
    public enum IndicatorVisibility { Visible, Invisible }

    public enum Unit { DP, Px }

    private ViewPagerEx pager;
    private IndicatorVisibility visibility = IndicatorVisibility.Visible;
    private float dotWidth;
    private float dotHeight;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        dotWidth = dotHeight = px(6, Unit.DP);
    }

    public void setViewPager(ViewPagerEx pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraw();
            }
        });
        redraw();
    }

    public void setDefaultIndicatorSize(float width, float height, Unit unit) {
        dotWidth = px(width, unit);
        dotHeight = px(height, unit);
        redraw();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        this.visibility = visibility;
        setVisibility(visibility == IndicatorVisibility.Visible ? View.VISIBLE : View.INVISIBLE);
    }

    public IndicatorVisibility getIndicatorVisibility() {
        return visibility;
    }

    private float px(float value, Unit unit) {
        return unit == Unit.DP ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()) : value;
    }

    private void redraw() {
        removeAllViews();
        if (pager == null || pager.getAdapter() == null) return;
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams((int) dotWidth, (int) dotHeight);
            lp.setMargins((int) (dotWidth / 2), 0, (int) (dotWidth / 2), 0);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == pager.getCurrentItem() ? Color.WHITE : Color.argb(0x88, 0xFF, 0xFF, 0xFF));
            dot.setBackground(shape);
            addView(dot, lp);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        redraw();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
