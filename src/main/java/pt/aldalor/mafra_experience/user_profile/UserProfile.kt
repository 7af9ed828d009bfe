/*
 * Shows either the sign-in form or the signed-in user's card, chosen from stored preferences after
 * each action. Sign-in and name updates go to the back office with a Listener. Each answer is
 * handled on the UI thread, and only while the fragment is still added. An APIInterface.User
 * answer means success, and anything else shows a toast. The edit button toggles between
 * startEditing and saveName according to the EDITING_PROFILE flag, and goBack clears that flag and
 * refreshes the layout.
 */
package pt.aldalor.mafra_experience.user_profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.mafra_experience.App
import pt.aldalor.mafra_experience.R
import pt.aldalor.mafra_experience.Utils

/**
 * Sign in, the signed-in user's name and picture, editing the name, and sign out. UserId is -1
 * while signed out. EDITING_PROFILE is true while the name is being edited, so that back leaves
 * editing (goBack) instead of the screen.
 */
class UserProfile : Fragment() {

    /**
     * This is set in onCreateView, and every helper reads its views through it, so none may run
     * before the view exists.
     */
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.user_profile, container, false)
        Utils.navigationBar(rootView, getString(R.string.profile_label), requireActivity())
        rootView.findViewById<View>(R.id.profile_login_bt).setOnClickListener { login() }
        rootView.findViewById<View>(R.id.profile_edit_bt).setOnClickListener {
            // The stored flag decides what the button does, so the label set by startEditing and
            // goBack must stay in step with it.
            if (App.instance.preferences.getBoolean("EDITING_PROFILE", false)) saveName() else startEditing()
        }
        rootView.findViewById<View>(R.id.profile_logout_bt).setOnClickListener { logout() }
        // Calling goBack at creation clears any EDITING_PROFILE flag left by an earlier screen and
        // shows the right layout.
        goBack()
        return rootView
    }

    /** Shows the sign-in form or the signed-in user, from the stored preferences. */
    private fun showUser() {
        val preferences = App.instance.preferences
        // -1 marks a signed-out user, and any other id, even 0, counts as signed in.
        val signedIn = preferences.getInt("UserId", -1) != -1
        rootView.findViewById<View>(R.id.profile_login_layout).visibility = if (signedIn) View.GONE else View.VISIBLE
        rootView.findViewById<View>(R.id.profile_user_layout).visibility = if (signedIn) View.VISIBLE else View.GONE
        if (signedIn) {
            rootView.findViewById<TextView>(R.id.profile_name).text = preferences.getString("Username", "")
            Glide.with(this).load(preferences.getString("ProfilePicture", ""))
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop())
                .into(rootView.findViewById<ImageView>(R.id.profile_picture))
        }
    }

    private fun login() {
        // The email is trimmed, but the password is sent exactly as typed.
        val email = rootView.findViewById<EditText>(R.id.profile_email).text.toString().trim()
        val password = rootView.findViewById<EditText>(R.id.profile_password).text.toString()
        App.instance.backOffice.loginUser(email, password, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // An answer that arrives after the fragment has gone is dropped. Otherwise it is
                // moved to the UI thread before any view is touched.
                if (isAdded) HandlerUtils.runOnUiThread {
                    // On success BackOffice has stored UserId, Username and ProfilePicture and
                    // synced the user's likes.
                    if (response is APIInterface.User) {
                        // The password field is cleared only on success, so a failed attempt keeps
                        // it for a retry.
                        rootView.findViewById<EditText>(R.id.profile_password).setText("")
                        showUser()
                    } else {
                        Toast.makeText(activity, getString(R.string.profile_login_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    private fun startEditing() {
        App.instance.preferences.edit().putBoolean("EDITING_PROFILE", true).apply()
        val nameEdit = rootView.findViewById<EditText>(R.id.profile_name_edit)
        nameEdit.setText(App.instance.preferences.getString("Username", ""))
        nameEdit.visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.profile_name).visibility = View.GONE
        rootView.findViewById<Button>(R.id.profile_edit_bt).setText(R.string.profile_save)
    }

    private fun saveName() {
        val name = rootView.findViewById<EditText>(R.id.profile_name_edit).text.toString().trim()
        // A blank or all-space name is ignored without a message, and editing stays open.
        if (name.isEmpty()) return
        App.instance.backOffice.updateUser(name, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) HandlerUtils.runOnUiThread {
                    // On success BackOffice has stored the new Username.
                    if (response is APIInterface.User) {
                        // goBack leaves edit mode, and its showUser call reads the updated
                        // Username.
                        goBack()
                    } else {
                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /** Leaves name editing without saving. */
    fun goBack() {
        App.instance.preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
        rootView.findViewById<View>(R.id.profile_name_edit).visibility = View.GONE
        rootView.findViewById<View>(R.id.profile_name).visibility = View.VISIBLE
        rootView.findViewById<Button>(R.id.profile_edit_bt).setText(R.string.profile_edit)
        showUser()
    }

    /** BackOffice ends the session on the device at once (UserId -1), whatever the server answers. */
    private fun logout() {
        // A null listener means no answer is awaited, so the layout is refreshed at once.
        App.instance.backOffice.logoutUser(null)
        showUser()
    }
}
