/*
 * Shows one news item loaded from the app database by id, laid out in the detail_view layout.
 * onCreateView reads the id, sets up the navigation bar and loads the item, then setLayout hides
 * the sections a news item doesn't use, installs a scroll listener that fades the toolbar
 * background, fills the image slider and renders the item's HTML body in a WebView. The loaded
 * item and the theme string are shared by all later steps, so everything after the load depends on
 * it having succeeded. The scroll listener is kept in a field so onDestroyView can remove it.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.sql.SQLException

import kotlin.math.max
import kotlin.math.min

import pt.aldalor.backend.database.tables.NewsItem
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.FullScreenImage
import pt.aldalor.mafra_experience.FONT_PATH
import pt.aldalor.mafra_experience.MAX_DOTS_SLIDER
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

class NewsDetailFragment : Fragment() {

    /**
     * Set only in onCreateView; every method that reads it runs after a successful load, and
     * onSaveInstanceState checks isInitialized because it can run when the load failed.
     */
    private lateinit var item: NewsItem
    /**
     * Passed both to the navigation bar and, as the "Theme" extra, to the full-screen image
     * screen.
     */
    private lateinit var theme: String
    /**
     * Holds the listener created in setLayout so the same instance can be removed later; null
     * until setLayout has run.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /** Keeps the id that onCreateView clears from the arguments, once the item was loaded. */
    override fun onSaveInstanceState(outState: Bundle) {
        if (::item.isInitialized) outState.putInt("ID", item.id)
        super.onSaveInstanceState(outState)
    }

    /**
     * The scroll listener sits on the window's observer, which outlives this view; the view is
     * already off the window here, so the listener is taken off the window's observer.
     */
    override fun onDestroyView() {
        requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no parent container there is nowhere to show the view, so none is built.
        if (container == null) return null

        val view = inflater.inflate(R.layout.detail_view, container, false)
        try {
            val args = arguments ?: return null
            // The saved key is "ID" and the argument key is "id". Whenever a saved-state bundle
            // exists its value wins, and getInt gives 0 if the key is absent, so the argument is
            // read only on a first creation.
            val idItem = savedInstanceState?.getInt("ID") ?: args.getInt("id")

            // Clear the arguments once the id has been read; a recreated fragment reads the saved id
            this.requireArguments().clear()

            theme = "Info"
            Utils.navigationBar(view, theme, App.instance.mainActivity)
            // queryForId yields null when no row matches; the !! turns that into an exception,
            // which the catch below treats like any other failure.
            item = App.instance.database.newsDao.queryForId(idItem)!!
        } catch (e: Exception) {
            // All three branches act the same: an error toast plus a printed stack trace.
            if (e is SQLException) {
                Toast.makeText(
                    App.instance.mainActivity,
                    resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            } else if (e is IllegalStateException) {
                Toast.makeText(
                    App.instance.mainActivity,
                    resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            } else {
                Toast.makeText(
                    App.instance.mainActivity,
                    resources.getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            }
            // Without the news item there is nothing to lay out, so no view is returned.
            return null
        }

        // Runs only after the item loaded, since setLayout and the methods it calls all read item.
        setLayout(view, activity!!)

        return view

    }


    /**
     * Fills the WebView from the item's HTML, or hides it when there is none.
     */
    private fun setWebview(webView: WebView) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { webView.settings.safeBrowsingEnabled = false}

        if (item.htmlEditor != null && item.htmlEditor.isNotEmpty()) {
            // Wraps the stored fragment in a full page whose CSS loads the app font from
            // android_res, uses a small font size and scales images down to the column width.
            val html = ("<html><head>"
                    + "<style type=\"text/css\">@font-face {" +
                    "font-family: MyFont;" +
                    "src: url(\"file:///android_res/" + FONT_PATH + "\")" +
                    "}body {" +
                    "font-family: MyFont;" +
                    "font-size: small;" +
                    "}" +
                    " img{display: inline;height: auto;max-width: 100%;}" +
                    "</style>" + "</head>" + "<body>" + item.htmlEditor + "</body></html>")

            webView.visibility = View.VISIBLE
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            // A null base URL makes the page load with no base for relative links; the content is
            // plain UTF-8 HTML.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            // The page is not a scroll container, so the surrounding ScrollView does the
            // scrolling.
            webView.isScrollContainer = false
        } else {
            webView.visibility = View.GONE
        }
    }


    /**
     * Call order matters: visibility reset, scroll listener, slider, then content. The reset tints
     * the toolbar arrow and title opaque white, shows the agenda container and hides the location,
     * distance, label, subtitle, price, duration and bottom-bar sections.
     */
    private fun setLayout(v: View, activity: Activity) {

        //---------------------------
        // Reset views visibility
        //---------------------------
        v.findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.topbar_arrow).setColorFilter(
            Color.argb(255, 255, 255, 255)
        )
        v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title).setTextColor(
            Color.argb(
                255,
                255,
                255,
                255
            )
        )
        v.findViewById<LinearLayout>(R.id.agenda_container).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.location).visibility = View.GONE
        v.findViewById<TextView>(R.id.distance).visibility = View.GONE
        v.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
        v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
        v.findViewById<TextView>(R.id.subtitle).visibility = View.GONE
        v.findViewById<TextView>(R.id.subtitle_main).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE
        v.findViewById<LinearLayout>(R.id.detail_view_bottom_bar).visibility = View.GONE

        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)
        val vto = scrollView.viewTreeObserver
        // Added to the scroll view's observer; also stores the same instance in scrollListener for
        // removal in onDestroyView.
        vto.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // onDestroyView takes the listener off; until then resources throws
                // IllegalStateException if the fragment is no longer attached.
                if (!isAdded) {
                    return
                }
                val scrollY = scrollView.scrollY
                val scroll_object_height =
                    resources.getDimension(R.dimen.slider_height_small).toInt()
                // The fade finishes 50 px below the small slider's height, measured in pixels for
                // the current screen density.
                val MAX_SCROLL = scroll_object_height.plus(50)
                val correctScrollY = max(scrollY, 0)
                // Clamps scroll to 0..MAX_SCROLL. Example: with a 200 px slider, MAX_SCROLL is
                // 250; scrollY 125 gives alpha 0.5, scrollY 400 gives 1.0, and a negative
                // overscroll gives 0.
                val correctTopScroll = min(correctScrollY, MAX_SCROLL)

                //toolbar alpha updates
                val toolbar_alpha = correctTopScroll.toFloat() / MAX_SCROLL
                Utils.changeTopBarBgAlpha(v, toolbar_alpha)
            }
        }.also { scrollListener = it })

        //----------------------------
        // Config Slider
        //----------------------------
        configImageSlider(v)


        //-----------------------------
        // Config Content
        //-----------------------------
        setContent(v)

    }


    /**
     * Builds one slide per stored image, or a single placeholder slide when there are none.
     */
    private fun configImageSlider(rootView: View) {
        val mDemoSlider: SliderLayout = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(mDemoSlider)
        // Auto cycling is stopped so slides change only when the user swipes.
        mDemoSlider.stopAutoCycle()
        try {
            val listImage = App.instance.database.lookupImagesFor(item)

            if (listImage.size > 0) {
                for (image in listImage) {

                    // create a slide for the image
                    val textSliderView: BaseSliderView =
                        Utils.newSlider(activity!!, image, true)
                    val sliderFullScreen: View =
                        rootView.findViewById(R.id.slider_fullscreen_bt)

                    // With several images each slide opens its own image full screen and the
                    // full-screen button is made unclickable; with one image the button opens it
                    // instead. Images without a URL open nothing.
                    if (listImage.size > 1) {
                        sliderFullScreen.isClickable = false
                        textSliderView.setOnSliderClickListener(object :
                            BaseSliderView.OnSliderClickListener {
                            override fun onSliderClick(baseSliderView: BaseSliderView) {
                                if (image.imageUrl != null) {
                                    val intent = Intent(activity, FullScreenImage::class.java)
                                    intent.putExtra("ImagePath", image.imageUrl)
                                    intent.putExtra("Theme", theme)
                                    startActivity(intent)
                                }
                            }
                        })
                    } else {
                        sliderFullScreen.isClickable = true
                        sliderFullScreen.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (image.imageUrl != null) {
                                    val intent = Intent(activity, FullScreenImage::class.java)
                                    intent.putExtra("ImagePath", image.imageUrl)
                                    intent.putExtra("Theme", theme)
                                    startActivity(intent)
                                }
                            }
                        })
                    }


                    mDemoSlider.addSlider(textSliderView)
                }
                // One image gets no dots and no swiping. Past MAX_DOTS_SLIDER the dots give way to
                // a text counter; between the two the default dots stay.
                if (listImage.size == 1) {
                    mDemoSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    mDemoSlider.disableInteractions()
                } else if (listImage.size > MAX_DOTS_SLIDER) {
                    mDemoSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val customPageIndicator =
                        rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customPageIndicator.visibility = View.VISIBLE
                    // The counter starts at the first page and onPageSelected converts the 0-based
                    // position, so page index 2 of 8 reads "3/8".
                    customPageIndicator.text = "1/" + mDemoSlider.sliderCount
                    mDemoSlider.addOnPageChangeListener(object :
                        ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                        override fun onPageSelected(position: Int) {
                            customPageIndicator.text =
                                (position + 1).toString() + "/" + mDemoSlider.sliderCount
                        }
                    })
                }
            } else {
                // With no images, a center-cropped "not found" picture fills the slider, with no
                // dots and no interactions.
                val textSliderView = DefaultSliderView(activity!!)
                textSliderView.image(R.drawable.image_not_found)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                mDemoSlider.addSlider(textSliderView)
                mDemoSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                mDemoSlider.disableInteractions()
            }
        } catch (e: SQLException) {
            // A query failure is only logged; the slider keeps any slides already added and the
            // rest of the layout still fills in.
            e.printStackTrace()

        }

    }

    /**
     * Sets the visible title from the item, copies the toolbar title's current text into the
     * category label, then hands the WebView to setWebview.
     */
    private fun setContent(rootView: View) {
        val title = rootView.findViewById<TextView>(R.id.title_main)
        title.text = item.title
        title.visibility = View.VISIBLE
        var tittleToolbar = rootView.findViewById<TextView>(R.id.category)
        tittleToolbar.text = rootView.findViewById<LinearLayout>(R.id.toolbar)
            .findViewById<TextView>(R.id.title).text
        title.text = item.title
        val web = rootView.findViewById<WebView>(R.id.web)
        setWebview(web)
    }

}
