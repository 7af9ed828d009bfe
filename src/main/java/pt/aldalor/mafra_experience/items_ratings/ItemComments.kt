/*
 * Shows the comments for one info item or one calendar event in a list, and lets a signed-in user
 * post new comments and delete their own. The fragment reads its arguments in onViewCreated,
 * installs an empty OrderAdapter and calls performUpdates. performUpdates fetches comments from
 * the back office and hands the result to updateView, which fills the adapter on the UI thread.
 * The flag isInfoType, read once from the arguments, chooses between the info endpoints and the
 * calendar endpoints for fetching, posting and deleting. Each network callback checks isAdded
 * before touching the fragment, because replies can arrive after it has been detached.
 */
package pt.aldalor.mafra_experience.items_ratings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.microsoft.appcenter.utils.HandlerUtils

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.MainActivity
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils
import pt.aldalor.mafra_experience._libraries.SwipeRefreshCustom
import androidx.fragment.app.ListFragment

/**
 * A ListFragment whose list is backed by the inner OrderAdapter; the pull-to-refresh, post and
 * delete flows all end in performUpdates.
 */
class ItemComments : ListFragment() {

    /**
     * Holds the info id or the calendar id, depending on isInfoType. It is null until
     * onViewCreated sets it, so the itemID!! calls in performUpdates and in the post flow need
     * that to have run first.
     */
    private var itemID :Int? = null
    private lateinit var swipe: SwipeRefreshCustom
    /**
     * The host, cast once in onViewCreated. This field shadows getActivity(), so code in this
     * class that says activity reads this field.
     */
    private var activity: MainActivity? = null
    private var theme : String? = null
    /**
     * Set from the "IsInfoType" argument. It picks the endpoint pair used in performUpdates, in
     * the post listener and in deleteComment.
     */
    private var isInfoType = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is returned, and onViewCreated then never runs for this
        // fragment.
        if (container == null) {
            return null
        }
        return inflater.inflate(R.layout.listview_default_comment, container, false)

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {

        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        this.activity = this.getActivity() as MainActivity

        this.swipe = v.findViewById(R.id.swipe_container)
        this.swipe.setMyScrollableView(listView)

        // The !! throws if the arguments lack "INFO_THEME". The theme is then passed to the
        // navigation bar helper.
        this.theme = requireArguments().getString("INFO_THEME")!!
        this.isInfoType = requireArguments().getBoolean("IsInfoType")
        // Bundle.getInt returns 0 when the key is absent, so a missing id becomes item 0 rather
        // than an error.
        itemID = if(this.isInfoType) arguments!!.getInt("InfoId") else arguments!!.getInt("CalendarId")

        Utils.navigationBar(v,theme!!, requireActivity())
        // The value -1 means no session. It gates posting and decides which header is drawn
        // further down.
        val userId = App.instance.preferences.getInt("UserId", -1)
        // An empty adapter is installed at once, so updateView normally takes its setData branch
        // and can scroll to the top.
        setListAdapter(OrderAdapter(requireActivity(), ArrayList<Int>(), userId))

        // Refresh flow: when offline, a toast is shown and the spinner stops. When online, the
        // token call runs first. An Int reply goes to showUpdateDialog, and if that returns true
        // the spinner stops and only the dialog's button reloads. Any other reply reloads at once.
        this.swipe.setOnRefreshListener {
            if (Utils.isOnline(requireActivity())) {
                App.instance.backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // Guards requireView and requireActivity, which throw once the fragment is
                        // detached.
                        if (isAdded) {
                            if (response != null && response is Int) {
                                if (!Utils.showUpdateDialog(
                                        response,
                                        activity!!,
                                        { _, _ -> performUpdates(userId, true) },
                                        requireView().findViewById<TextView>(R.id.update_available)
                                    )
                                ) {
                                    performUpdates(userId,true)
                                } else {
                                    swipe.isRefreshing = false
                                }

                            } else {
                                performUpdates(userId,true)
                            }
                        }
                    }
                })
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                this.swipe.isRefreshing = false
            }
        }

        // The first load runs as soon as the view exists and shows the blocking wait dialog.
        performUpdates(userId,true)

        val txtComentario = v.findViewById<TextView>(R.id.post_comment)
        val plusBt = v.findViewById<ImageView>(R.id.comment_image)

        // One listener serves both the plus icon and the prompt text. Guests get the login dialog;
        // signed-in users get the comment editor.
        val listener = View.OnClickListener {
            if (userId == -1) {
                Utils.showLoginNeededDialog(this)
            } else {
                val viewInflated = layoutInflater.inflate(R.layout.layout_comment_view, null)
                val input = viewInflated.findViewById<EditText>(R.id.comment_edittext)
                val txtCaracteresCount = viewInflated.findViewById<TextView>(R.id.caracteres_count)
                // The positive button gets an empty handler here and its real listener after
                // show(). A listener set through getButton replaces the AlertDialog handler that
                // closes the dialog, so the editor stays open until the server accepts the
                // comment. getButton returns null before show(), which is why the order matters.
                val dlg = AlertDialog.Builder(requireActivity()).setView(viewInflated)
                    .setPositiveButton(getString(R.string.send)) { dialog, whichButton ->
                    }
                    .setNegativeButton(getString(R.string.cancelar), null).create()
                dlg.show()
                val positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                // Starts disabled; the TextWatcher below is the only code that enables it.
                positiveButton.setEnabled(false)
                positiveButton.setOnClickListener {
                    val value = input.text.toString().trim()

                    // This wait dialog cannot be cancelled, so the user cannot send again while a
                    // post is in flight.
                    val progressLoad = ProgressDialog(
                        activity
                    )

                    progressLoad.isIndeterminate = true
                    progressLoad.setCancelable(false)
                    progressLoad.show()
                    progressLoad.setContentView(R.layout.wait)

                    // Both endpoints treat a null reply as success. In that case the editor closes
                    // and the list reloads scrolled to the top. Any other reply shows an error
                    // toast and leaves the editor open with the text kept.
                    if(isInfoType)
                        App.instance.backOffice.experiencePostInfoComment(
                            userId,
                            itemID!!,
                            value,
                            object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    if(isAdded){
                                        progressLoad.dismiss()
                                        if (response == null) {
                                            dlg.dismiss()
                                            performUpdates(userId,true)
                                        } else
                                            Toast.makeText(
                                                activity,
                                                getText(R.string.error_message),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                    }
                                }
                            })
                    else {
                        // The calendar endpoint takes the listener first and then the user id,
                        // item id and text, unlike the info endpoint.
                        App.instance.backOffice.postCalendarComment(
                            object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    if(isAdded){
                                        progressLoad.dismiss()
                                        if (response == null) {
                                            dlg.dismiss()
                                            performUpdates(userId,true)
                                        } else
                                            Toast.makeText(
                                                activity,
                                                getText(R.string.error_message),
                                                Toast.LENGTH_SHORT
                                            )
                                                .show()
                                    }
                                }
                            },
                            userId, itemID!!, value
                        )
                    }

                }
                input.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    // The length counts untrimmed text, but the posted value is trimmed. For
                    // example, "  hi  " counts 6 and enables sending, yet "hi" is what gets sent;
                    // blank text never enables it.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Worked example: "abcd" gives 4, so the button stays disabled and the
                        // counter reads "4/250". "abcde" gives 5, which enables the button.
                        val value = if (s != null) s.length else 0
                        // Enable the send button only with at least 5 characters, not all blank
                        positiveButton.setEnabled(value >= 5 && !s.isNullOrBlank())
                        // The 250 figure is written only into this counter label.
                        txtCaracteresCount.text = "$value/250"
                    }
                })

            }
        }

        // Guest header: shows the no-session label, draws the icon and prompt in gray, and still
        // attaches the listener so a tap opens the login dialog.
        if (userId == -1) {
            val userName = v.findViewById<TextView>(R.id.user_name)
            userName.text = getString(R.string.no_session)

            // Loads the same "ProfilePicture" preference as fetchUserPicture, only without first
            // clearing the view's color filter.
            fetchDefaultUserPicture(v.findViewById(R.id.user_image))

            val tintColor = resources.getColor(R.color.gray)

            plusBt.clearColorFilter()
            plusBt.setColorFilter(tintColor)
            txtComentario.setTextColor(tintColor)
            plusBt.setOnClickListener(listener)
            txtComentario.setOnClickListener(listener)

        } else {
            // Signed-in header: shows the stored user name in the accent color.
            val userName = App.instance.preferences.getString("Username", "")

            val userNameTV = v.findViewById<TextView>(R.id.user_name)
            userNameTV.text = userName

            fetchUserPicture(v.findViewById(R.id.user_image))
            val tintColor = resources.getColor(R.color.colorAccent)
            plusBt.clearColorFilter()
            plusBt.setColorFilter(tintColor)
            txtComentario.setTextColor(tintColor)

            plusBt.setOnClickListener(listener)
            txtComentario.setOnClickListener(listener)

        }

    }

    /**
     * Reloads the comment list. The work is posted to the UI thread because this is called from
     * network callbacks as well as from lifecycle code. goToTop is passed through to updateView,
     * which uses it to decide whether to scroll back to the first comment.
     */
    @SuppressLint("WrongConstant")
    fun performUpdates(userId:Int, goToTop:Boolean) {
        HandlerUtils.runOnUiThread {
            val progressLoad = ProgressDialog(
                activity
            )
            progressLoad.isIndeterminate = true
            progressLoad.setCancelable(true)
            // Cancelling the wait dialog does not just stop the load; it leaves the screen through
            // the back action.
            progressLoad.setOnCancelListener { requireActivity().onBackPressed() }
            progressLoad.show()
            progressLoad.setContentView(R.layout.wait)

            // The info endpoint takes the item id and the user id. The calendar endpoint takes the
            // listener first and only the item id.
            if(isInfoType)
                App.instance.backOffice.getExperienceComments(
                    itemID!!,
                    userId,
                    object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            updateView(response,progressLoad,userId,goToTop)
                        }
                    })
            else
                App.instance.backOffice.getCalendarComments(
                    object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            updateView(response,progressLoad,userId,goToTop)
                        }
                    },itemID!!
                )
        }
    }

    /**
     * Applies a fetch result. The refresh spinner and the wait dialog are cleared in every case,
     * even when the fragment is no longer visible. A List result reaches the adapter; null or any
     * other type shows the error toast.
     */
    fun updateView(response: Any?, progressLoad: ProgressDialog, userId: Int, goToTop: Boolean){
        if (isAdded) {
            HandlerUtils.runOnUiThread {
                swipe.isRefreshing = false
                progressLoad.dismiss()
                if(isVisible) {
                    if (response != null && response is List<*>) {
                        // Usually true, because onViewCreated installed an adapter. The else
                        // branch builds a fresh adapter and does not apply goToTop.
                        if (listAdapter != null && listAdapter is OrderAdapter) {
                            val a = listAdapter as OrderAdapter
                            a.setData(response)
                            a.notifyDataSetChanged()
                            if(goToTop)
                                // post() defers the scroll until the list has laid out the new
                                // data. setSelectionAfterHeaderView then moves to the first row
                                // after any header views.
                                listView.post{listView.setSelectionAfterHeaderView()}
                        } else {
                            setListAdapter(
                                OrderAdapter(
                                    requireActivity(),
                                    response,
                                    userId
                                )
                            )
                        }
                    } else
                        Toast.makeText(requireActivity(), getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Clears any tint before loading, so the profile photo is not drawn with the accent or gray
     * filter. The image is cropped to a circle and cached on disk.
     */
    private fun fetchUserPicture(userPhoto: ImageView) {
        val url = App.instance.preferences.getString("ProfilePicture", "")

        userPhoto.setColorFilter(null)
        userPhoto.setColorFilter(null)
        userPhoto.invalidate()
        Glide.with(this).load(url).apply(
            RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.login_template)
            .circleCrop()).into(userPhoto)
    }

    private fun fetchDefaultUserPicture(userPhoto: ImageView){
        val url = App.instance.preferences.getString("ProfilePicture", "")

        Glide.with(this).load(url).apply(
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.login_template)
                .circleCrop()).into(userPhoto)
    }

    /**
     * Deletes one comment through the endpoint that matches isInfoType. A null reply counts as
     * success and reloads with goToTop false, so the user keeps their scroll position. Any other
     * reply shows an error toast. As in performUpdates, cancelling the wait dialog navigates back.
     */
    fun deleteComment(idComment : Int, userId:Int) {

        val progressLoad = ProgressDialog(
            activity
        )
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener { requireActivity().onBackPressed() }
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)

        if(isInfoType) {
            App.instance.backOffice.deleteExperienceComment(idComment, userId, object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        HandlerUtils.runOnUiThread {
                            progressLoad.dismiss()
                            if (response == null)
                                performUpdates(userId, false)
                            else
                                Toast.makeText(
                                    activity,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                        }

                    }
                }
            })
        }else{
            // The calendar delete takes the listener first, then the comment id and user id.
            App.instance.backOffice.deleteCalendarComment(object : Listener<Any>{
                override fun onResponse(response: Any?) {
                    if(isAdded) {
                        HandlerUtils.runOnUiThread {
                            progressLoad.dismiss()
                            if (response == null)
                                performUpdates(userId,false)
                            else
                                Toast.makeText(
                                    activity,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                        }
                    }
                }
            }, idComment, userId)
        }
    }

    /**
     * Backs the list with an untyped List whose items getView casts to APIInterface.Comment. The
     * row position serves as the item id. userId marks which rows belong to the current user.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor:List<*>, val userId: Int) : BaseAdapter() {
        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            return items?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            // items is only ever assigned non-null lists here, so the !! holds. A position outside
            // the list still throws IndexOutOfBoundsException.
            return items!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun setData(itemsAdaptor: List<*>) {
            this.items = itemsAdaptor
            this.notifyDataSetChanged()
        }

        @SuppressLint("WrongConstant", "SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null)
                v = LayoutInflater.from(context).inflate(R.layout.itemcomments_list_item, parent, false)

            // Throws ClassCastException if the list holds anything other than Comment objects.
            val comment = getItem(position) as APIInterface.Comment

            val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.login_template)
                .circleCrop()
            // Binding Glide to the fragment ties the avatar load to the fragment's lifecycle.
            Glide.with(this@ItemComments).load(comment.picture).apply(options).into(v.findViewById(R.id.user_image))

            v.findViewById<TextView>(R.id.user_name).text = comment.name
            v.findViewById<TextView>(R.id.date).text = comment.createdOn
            v.findViewById<TextView>(R.id.comment).text = comment.text


            // Approved comments hide the pending label; the user's own unapproved comments show
            // it.
            if(comment.approved)
                v.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
            else if(comment.user_id == userId)
                v.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.VISIBLE


            val bt_remove = v.findViewById<ImageView>(R.id.remove_bt)
            // Only the author's rows show the remove button. A tap asks for confirmation before
            // calling deleteComment with this row's comment id.
            if(comment.user_id == userId) {
                bt_remove.visibility = View.VISIBLE
                bt_remove.setOnClickListener {
                    AlertDialog.Builder(activity!!)
                        .setTitle(R.string.delete_comment)
                        .setMessage(R.string.confirm_delete_comment)
                        .setPositiveButton(R.string.yes) { dialog, whichButton ->
                            deleteComment(comment.commentId, userId)
                        }
                        .setNegativeButton(R.string.no, null).show()
                }

            }else
                bt_remove.visibility = View.GONE
            return v
        }
    }
}
