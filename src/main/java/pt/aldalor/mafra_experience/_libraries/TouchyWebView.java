package pt.aldalor.mafra_experience._libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView inside a pager: while touched it keeps its parents from taking the gesture.
 */
public class TouchyWebView extends WebView {

    /** Lets a page inside a pager move the pager. */
    public interface ViewPagerListener {
        void turnPage();
    }

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
