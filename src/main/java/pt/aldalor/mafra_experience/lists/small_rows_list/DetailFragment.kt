/*
 * Shows one InfoItem as a detail screen that subclasses build on. The item and theme fields must
 * be set before setLayout is called with the inflated view. setLayout styles the toolbar, fades
 * the top bar as the page scrolls, and fills the web view and image slider. It then calls the open
 * setContent and setBottomButtons hooks. setUpperMenu fills the likes, comments and rating
 * counters, first from local data and then from a back-office report that is saved back to the
 * database. The MediaPlayer created by the sound button is shared with onDestroy, which releases
 * it.
 */
package pt.aldalor.mafra_experience.lists.small_rows_list

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.FullScreenImage
import pt.aldalor.mafra_experience.MAX_DOTS_SLIDER
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.STORAGE_PERMISSIONS
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience.items_ratings.ItemComments
import pt.aldalor.mafra_experience.items_ratings.ItemRatings

import com.microsoft.appcenter.utils.HandlerUtils

/**
 * Open base fragment: setContent is empty here, and setBottomButtons and item are open, so
 * subclasses can replace them.
 */
open class DetailFragment : androidx.fragment.app.Fragment() {

    /**
     * Must be assigned before setLayout or setUpperMenu runs, because both read it at once and
     * reading an unassigned lateinit property throws.
     */
    protected open lateinit var item: InfoItem

    // MP3
    private var mp: MediaPlayer? = null
    /**
     * Becomes true only when the prepared callback has started playback. Together with mp, it
     * tells the sound button whether a tap should stop playback or be ignored while the player is
     * still preparing.
     */
    private var started: Boolean = false

    /**
     * Section label set by the caller. It is compared with the calendar label string to switch the
     * layout and slider into calendar mode, and it is passed on to FullScreenImage.
     */
    protected lateinit var theme: String

    // The top bar's scroll listener, taken off the window in onDestroyView.
    private var onScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Opens ItemComments for this item when online, and otherwise shows a no-internet toast. The
     * comments screen receives the keys InfoId, IsInfoType and INFO_THEME, where INFO_THEME
     * carries the item title rather than theme.
     */
    private val commentListener: View.OnClickListener = object : View.OnClickListener{
        override fun onClick(view: View?) {
            if (Utils.isOnline(activity!!))
            {
                val commentsFragment = ItemComments()

                val bundle = Bundle();
                bundle.putInt("InfoId", item.id)
                bundle.putBoolean("IsInfoType", true)
                bundle.putString("INFO_THEME", item.title)
                commentsFragment.arguments = bundle

                Utils.createFragment(this@DetailFragment, commentsFragment)
            } else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * Uses the same online check as commentListener, but opens ItemRatings and marks the item with
     * Is_Info instead of IsInfoType.
     */
    private val ratingListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (Utils.isOnline(activity!!))
            {
                val bundle = Bundle();
                val fragment = ItemRatings();

                bundle.putBoolean("Is_Info", true)
                bundle.putInt("InfoId", item.id)
                bundle.putString("INFO_THEME", item.title)

                fragment.arguments = bundle

                Utils.createFragment(this@DetailFragment, fragment)
            }
            else
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Needs item and theme set. The toolbar is tinted white and the calendar-only sections are
     * toggled first, then the scroll fade is attached. Only after that are the web view, slider,
     * subclass content and buttons filled, so setContent always runs after the slider is built.
     */
    protected fun setLayout(v: View, activity: Activity) {
        Utils.navigationBar(v, theme, activity)
        v.findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.topbar_arrow).setColorFilter(Color.argb(255, 255, 255, 255))
        v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title).setTextColor(Color.argb(255, 255, 255, 255))

        // Calendar entries show the agenda block and hide the location, distance, social, tags,
        // subtitle, price, duration and report sections.
        if (theme == App.instance.mainActivity.getString(R.string.calendar_label))
        {
            v.findViewById<LinearLayout>(R.id.agenda_container).visibility = View.VISIBLE

            v.findViewById<TextView>(R.id.location).visibility = View.GONE
            v.findViewById<TextView>(R.id.distance).visibility = View.GONE
            v.findViewById<TextView>(R.id.social_networks_label).visibility = View.GONE
            v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
            v.findViewById<TextView>(R.id.subtitle).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.average_price_container).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.duration_container).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE
        }

        val scrollView: ScrollView = v.findViewById(R.id.scroll_view_list)

        val onScrollChangedListener =  object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // The listener stays on the view tree until onDestroyView, and resources throws
                // once the fragment is detached, so updates are skipped then.
                if(isAdded) {
                    val scrollY = scrollView.scrollY
                    // Worked example: if slider_height_small is 200 px, maxOffset is 250. A
                    // scrollY of 125 gives alpha 0.5, a scrollY of 400 clamps to 250 and gives
                    // 1.0, and a negative overscroll clamps to 0.
                    val maxOffset = resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                    val alpha = Math.min(Math.max(scrollY, 0), maxOffset).toFloat() / maxOffset

                    Utils.changeTopBarBgAlpha(v, alpha)
                }
            }
        }
        scrollView.viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener)
        this.onScrollChangedListener = onScrollChangedListener

        Utils.setWebview(v.findViewById<WebView>(R.id.web), item)
        configImageSlider(v)
        setContent(v)
        setBottomButtons(v)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view has already left the window, so its own observer is no longer the window's.
        requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener)
    }

    /**
     * Releases any player the sound button still holds. stop is called only while it is playing,
     * and release always follows.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mp != null){
            if (mp!!.isPlaying)
                mp!!.stop()
            mp!!.release()
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted with a 100 ms delay so the jump back to the top runs after the resumed layout.
        // The safe calls skip it if the view is already gone by then.
        Handler().postDelayed({
            view?.findViewById<ScrollView>(R.id.scroll_view_list)?.scrollTo(0,0)
        }, 100)
        Log.d("Detail", "OnResume")
    }

    /**
     * Picks one of three slide sources: the item's database images; the item's city value as a
     * single image when there are none and the theme is calendar; or a not-found placeholder.
     * Auto-cycling is stopped first. Any exception is printed and leaves the slider with whatever
     * slides were already added.
     */
    private fun configImageSlider(rootView: View) {
        val sliderShow: SliderLayout = rootView.findViewById(R.id.slider)
        Utils.resizeSliderPageIndicators(sliderShow)
        sliderShow.stopAutoCycle()

        try {
            val images = App.instance.database.lookupImagesFor(item)
            val nslides = images.size
            if (nslides > 0) {
                for (image in images) {
                    val slider: BaseSliderView = Utils.newSlider(activity!!, image, true)

                    val fullScreenImage = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                    // With several slides, each slide opens its own image full screen and the
                    // separate full-screen button is made unclickable. With one image, that button
                    // opens it instead. Tapping an image whose imageUrl is null does nothing.
                    if (nslides > 1) {
                        fullScreenImage.isClickable = false
                        slider.setOnSliderClickListener { slider ->
                            if (image.imageUrl != null) {
                                val intent = Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.imageUrl)
                                intent.putExtra("Theme", theme)
                                startActivity(intent)
                            }
                        }
                    } else {
                        fullScreenImage.isClickable = true
                        fullScreenImage.setOnClickListener {
                            if (image.imageUrl != null) {
                                val intent = Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.imageUrl)
                                intent.putExtra("Theme", theme)
                                startActivity(intent)
                            }
                        }
                    }

                    sliderShow.addSlider(slider)
                }

                // One slide means no dots and no swiping. More than MAX_DOTS_SLIDER slides hides
                // the dots and shows a text counter: with 12 slides it starts at 1/12, and
                // selecting page index 4 shows 5/12. In between, the slider keeps its dots.
                if (nslides == 1) {
                    sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    sliderShow.disableInteractions()
                } else if (nslides > MAX_DOTS_SLIDER) {
                    sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val tv = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    tv.visibility = View.VISIBLE
                    tv.text = "1/" + sliderShow.getSliderCount()
                    sliderShow.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageSelected(position: Int) {
                            tv.text = (position + 1).toString() + "/" + sliderShow.getSliderCount()
                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                }
            } else if (theme == App.instance.mainActivity.getString(R.string.calendar_label)) {
                // For calendar entries, item.city is the value handed to newSlider and to
                // FullScreenImage as the image path.
                val url = item.city

                val slider: BaseSliderView = Utils.newSlider(activity!!, url, true)

                val fullScreenImage =
                    rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                if (nslides > 1) {
                    fullScreenImage.isClickable = false
                    slider.setOnSliderClickListener { slider ->
                        if (url != null) {
                            val intent = Intent(activity, FullScreenImage::class.java)
                            intent.putExtra("ImagePath", url)
                            intent.putExtra("Theme", theme)
                            startActivity(intent)
                        }
                    }
                } else {
                    fullScreenImage.isClickable = true
                    fullScreenImage.setOnClickListener {
                        if (url != null) {
                            val intent = Intent(activity, FullScreenImage::class.java)
                            intent.putExtra("ImagePath", url)
                            intent.putExtra("Theme", theme)
                            startActivity(intent)
                        }
                    }
                }
                sliderShow.addSlider(slider)
                // Uses the slider's own count, since nslides is zero in this branch. When the city
                // slide is the only one, dots are hidden and swiping is disabled.
                if (sliderShow.getSliderCount() == 1) {
                    sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    sliderShow.disableInteractions()
                }
                else if (nslides > MAX_DOTS_SLIDER) {
                    sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val tv = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    tv.visibility = View.VISIBLE
                    tv.text = "1/" + sliderShow.getSliderCount()
                    sliderShow.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageSelected(position: Int) {
                            tv.text =
                                (position + 1).toString() + "/" + sliderShow.getSliderCount()
                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                }
                else {
                    // Reached when the slider count is not one after the city slide is added. A
                    // not-found placeholder is appended, indicators are hidden and swiping is
                    // disabled.
                    val dSlider = DefaultSliderView(activity!!)
                        .image(R.drawable.image_not_found).setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    sliderShow.addSlider(dSlider)
                    sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    sliderShow.disableInteractions()
                }
            } else {
                // No images and not a calendar entry: a single centre-cropped not-found
                // placeholder, with indicators and swiping turned off.
                val dSlider = DefaultSliderView(activity!!)
                    .image(R.drawable.image_not_found).setScaleType(BaseSliderView.ScaleType.CenterCrop)
                sliderShow.addSlider(dSlider)
                sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                sliderShow.disableInteractions()
            }

        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Builds a plain-text ACTION_SEND shown through a chooser, with the app name and title as
     * subject. The body is the title, the website rendered from HTML to text, and a Link line. For
     * title T and website w.test, that gives T, a blank line, w.test, a blank line, then Link:
     * w.test. A website made only of spaces keeps the rendered text but drops the Link line,
     * because only the second check trims.
     */
    private fun shareItem() {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + item.title)
            val textMessage =
                if (item.website == null || item.website!!.isEmpty()) "" else Html.fromHtml(item.website)
            val link =
                if (item.website == null || item.website!!.trim().isEmpty()) "" else "\n\nLink: " + item.website
            intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + textMessage.toString() + link)

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.share_method)))
            } catch (ex: ActivityNotFoundException) {
                // No installed app can take the share intent. Any other failure while launching or
                // building it shows the generic error toast instead.
                Toast.makeText(
                    activity, getString(R.string.compatible_apps),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.error_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                requireActivity(),
                getString(R.string.error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shares only when the result is for STORAGE_PERMISSIONS and Utils.checkGrantedPermissions
     * accepts the grant results. A denial, or any other request code that reaches this fragment,
     * shows the storage toast and opens the app's settings screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == STORAGE_PERMISSIONS &&
            Utils.checkGrantedPermissions(grantResults)
        ) {
            shareItem()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG)
                .show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    /**
     * Each contact action follows one pattern. When its field is null or empty, the icon is tinted
     * gray and gets no click handler, so tapping does nothing. When the field is set, the icon is
     * tinted black and gets a handler.
     */
    protected open fun setBottomButtons(v: View) {

        v.findViewById<View>(R.id.share_button).setOnClickListener {
            // Shares straight away only when Utils.checkStoragePermissions returns true. The grant
            // path goes through onRequestPermissionsResult.
            if (Utils.checkStoragePermissions(this@DetailFragment)) {
                shareItem()
            }
        }

        val link_button = v.findViewById<View>(R.id.link_button)
        if (item.website.isNullOrEmpty()) {
            v.findViewById<ImageView>(R.id.link_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        } else {
            v.findViewById<ImageView>(R.id.link_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            link_button.setOnClickListener(View.OnClickListener {
                try {
                    var website: String = item.website!!

                    if (!website.startsWith("http://") && !website.startsWith("https://")) {
                        website = "http://$website"
                    }

                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(website))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }

        if (item.email.isNullOrEmpty()) {
            v.findViewById<ImageView>(R.id.mail_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        } else {
            v.findViewById<ImageView>(R.id.mail_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            v.findViewById<View>(R.id.mail_button).setOnClickListener(View.OnClickListener {
                // fromParts builds a mailto URI with the address as its scheme-specific part, and
                // ACTION_SENDTO with that URI targets mail handlers.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.email, null));
                startActivity(Intent.createChooser(intent, "Choose an Email client :"));
            })
        }

        if (item.phone.isNullOrEmpty()) {
            v.findViewById<ImageView>(R.id.call_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        } else {
            v.findViewById<ImageView>(R.id.call_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            v.findViewById<View>(R.id.call_btn).setOnClickListener(View.OnClickListener {
                // ACTION_CALL places the call directly and needs CALL_PHONE. Without that
                // permission, it is requested on the main activity with request code 1 and this
                // tap does not dial; a later tap after granting does.
                val intent = Intent(Intent.ACTION_CALL)
                intent.data =
                    Uri.parse("tel:" + item.phone)
                if (ContextCompat.checkSelfPermission(
                        App.instance.mainActivity,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(App.instance.mainActivity, arrayOf(
                        Manifest.permission.CALL_PHONE), 1)
                } else {
                    startActivity(intent)
                }
            })
        }

        if (item.audioFile.isNullOrEmpty()) {
            v.findViewById<ImageView>(R.id.sound_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        } else {
            v.findViewById<ImageView>(R.id.sound_icon)
                .drawable
                .setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            v.findViewById<View>(R.id.sound_button).setOnClickListener(View.OnClickListener {
                // The first tap builds a player and prepares it asynchronously; playback starts
                // from the prepared callback. A tap once it has started, playing or finished,
                // stops and releases it and drops the reference, so the next tap builds a fresh
                // player.
                if (mp == null) {
                    mp = MediaPlayer()
                    mp!!.setDataSource(item.audioFile)
                    mp!!.prepareAsync()
                    mp!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp ->
                        mp.start()
                        started = true
                    })
                } else if (mp!!.isPlaying || started) {
                    mp!!.stop()
                    mp!!.release()
                    mp = null
                    started = false
                }
            })
        }
    }

    /**
     * Public entry point for the report bar. It only delegates to getReport and, like setLayout,
     * needs item set.
     */
    fun setUpperMenu(rootView: View)
    {
        getReport(rootView)
    }

    /**
     * Fills the likes, comments and rating counters in two passes. Local values come first: a
     * filled heart if the user liked the item, the stored like count, and dashes for comments and
     * rating when offline. The back-office report follows when it arrives. The heart's parent
     * takes the tap, so the whole like area calls Utils.likeItem.
     */
    private fun getReport(rootView: View)
    {
        val likesIcon = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likesNum = rootView.findViewById<TextView>(R.id.num_likes)

        if (Utils.userLikesItem(item))
        {
            likesIcon.setImageResource(R.drawable.heart_full)
        }

        if(!Utils.isOnline(activity!!))
        {
            rootView.findViewById<TextView>(R.id.comments).text = "-"
            rootView.findViewById<TextView>(R.id.avg_rating_text).text = "-"
        }

        likesNum.text = item.n_likes.toString()
        (likesIcon.parent as View).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                Utils.likeItem(this@DetailFragment, likesIcon, likesNum, item)
            }
        })

        // The callback may arrive after the fragment is detached, so it is dropped unless isAdded.
        // Views and the database are updated on the UI thread. The fresh totalLikes is stored on
        // item and saved through infoDao, so the local like count shown above is up to date next
        // time.
        App.instance.backOffice.getInfoReport(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if(isAdded) {
                    if (response != null) {
                        HandlerUtils.runOnUiThread{
                            val report: APIInterface.Report = response as APIInterface.Report

                            rootView.findViewById<TextView>(R.id.comments).text = report.totalComments.toString()
                            rootView.findViewById<TextView>(R.id.avg_rating_text).text = Utils.format(report.averageRating)
                            rootView.findViewById<TextView>(R.id.num_likes).text = report.totalLikes.toString()

                            item.n_likes = report.totalLikes
                            App.instance.database.infoDao.update(item)
                        }
                    } else {
                        // A null report keeps the local values and only shows the error toast.
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, item.id)

        // The top comment and rating icons reuse the same listeners, and each checks connectivity
        // again at tap time.
        rootView.findViewById<ImageView>(R.id.comment_button_top).setOnClickListener(commentListener)
        rootView.findViewById<ImageView>(R.id.rating_button_top).setOnClickListener(ratingListener)
    }

    // Overridden by subclasses to fill in the item's content.
    protected open fun setContent(rootView: View) {
    }
}
