// Stands in for BaseSliderView of the maker's image slider library (not served): one slide, an
// image from a URL, a file or a resource, loaded with Glide.
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

public abstract class BaseSliderView {
    public enum ScaleType { CenterCrop, CenterInside, Fit }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    private final Context context;
    private Object image;
    private int errorRes;
    private ScaleType scaleType = ScaleType.Fit;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public BaseSliderView image(String url) {
        image = url;
        return this;
    }

    public BaseSliderView image(File file) {
        image = file;
        return this;
    }

    public BaseSliderView image(int res) {
        image = res;
        return this;
    }

    /** Drawable shown when the image cannot be loaded. */
    public BaseSliderView error(int res) {
        errorRes = res;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        onSliderClickListener = listener;
        return this;
    }

    public abstract View getView();

    /** Makes the slide clickable and loads the image into target. */
    protected void bindEventAndShow(View view, ImageView target) {
        view.setOnClickListener(v -> {
            if (onSliderClickListener != null) onSliderClickListener.onSliderClick(this);
        });
        switch (scaleType) {
            case CenterCrop: target.setScaleType(ImageView.ScaleType.CENTER_CROP); break;
            case CenterInside: target.setScaleType(ImageView.ScaleType.CENTER_INSIDE); break;
            default: target.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        RequestBuilder<?> request = image instanceof Integer
                ? Glide.with(target).load((Integer) image) : Glide.with(target).load(image);
        if (errorRes != 0) request = request.error(errorRes).fallback(errorRes);
        request.into(target);
    }
}
