/*
 * Walks through the profile screen opened from the More tab on a freshly started app. It tries a
 * wrong then a right password, checking the toast and the stored UserId. It enters edit mode and
 * checks that back only leaves editing, then saves a new name. Finally it signs out and waits
 * until the server's state records one logout. The top, push and text helpers come from
 * DetailTest.
 */
package pt.aldalor.mafra_experience;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pt.aldalor.mafra_experience.main_menu.More;
import pt.aldalor.mafra_experience.user_profile.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pt.aldalor.mafra_experience.AppTestSupport.*;
import static pt.aldalor.mafra_experience.DetailTest.*;

/** The profile from More, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void signInEditNameWithBackLeavingEditingAndSignOut() throws Exception {
        // Resets the server and the local database, then starts the app from scratch, so the test
        // needs no per-class setup.
        resetServer();
        emptyDatabase();
        MainActivity activity = startApp(null);
        SharedPreferences prefs = App.Companion.getInstance().getPreferences();
        activity.findViewById(R.id.action_more).performClick();
        idleUntil("More", () -> top(activity) instanceof More);
        ViewGroup rows = top(activity).requireView().findViewById(R.id.more_list);
        // push waits for the UserProfile screen after the row labelled Perfil is clicked.
        UserProfile profile = push(activity, UserProfile.class, () -> {
            for (int i = 0; i < rows.getChildCount(); i++)
                if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText().toString().equals("Perfil"))
                    rows.getChildAt(i).performClick();
        });
        View v = profile.requireView();

        ((EditText) v.findViewById(R.id.profile_email)).setText("ana@example.com");
        ((EditText) v.findViewById(R.id.profile_password)).setText("errada");
        v.findViewById(R.id.profile_login_bt).performClick();
        // A wrong password shows the login error toast and leaves UserId at the default of -1.
        idleUntil("the error", () -> activity.getString(R.string.profile_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, prefs.getInt("UserId", -1));

        ((EditText) v.findViewById(R.id.profile_password)).setText("ana12345");
        v.findViewById(R.id.profile_login_bt).performClick();
        // A successful sign-in shows the user layout and stores UserId 1, the name and a picture
        // path under files/img.
        idleUntil("the signed-in user", () -> v.findViewById(R.id.profile_user_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, prefs.getInt("UserId", -1));
        assertEquals("Ana Silva", text(v, R.id.profile_name));
        assertTrue(prefs.getString("ProfilePicture", "").endsWith("/files/img/user_ana.png"));

        // back while editing leaves editing, not the screen
        v.findViewById(R.id.profile_edit_bt).performClick();
        // Tapping edit stores EDITING_PROFILE as true.
        assertTrue(prefs.getBoolean("EDITING_PROFILE", false));
        // Back is consumed by the profile: the same fragment stays on top. Since the default
        // passed here is true, reading false proves the flag was stored as false.
        activity.onBackPressed();
        assertSame(profile, top(activity));
        assertFalse(prefs.getBoolean("EDITING_PROFILE", true));
        assertEquals(View.GONE, v.findViewById(R.id.profile_name_edit).getVisibility());

        // The first tap enters editing and the second tap saves. The new name is then shown and
        // stored as Username.
        v.findViewById(R.id.profile_edit_bt).performClick();
        ((EditText) v.findViewById(R.id.profile_name_edit)).setText("Ana S. Silva");
        v.findViewById(R.id.profile_edit_bt).performClick();
        idleUntil("the new name", () -> text(v, R.id.profile_name).equals("Ana S. Silva") && v.findViewById(R.id.profile_name).getVisibility() == View.VISIBLE);
        assertEquals("Ana S. Silva", prefs.getString("Username", ""));

        v.findViewById(R.id.profile_logout_bt).performClick();
        // The default passed here is 0, so reading -1 proves sign-out stored -1.
        assertEquals(-1, prefs.getInt("UserId", 0));
        assertEquals(View.VISIBLE, v.findViewById(R.id.profile_login_layout).getVisibility());
        // state() throws a checked exception, so it is wrapped. The wait ends once the server has
        // recorded exactly one logout.
        idleUntil("the logout", () -> {
            try {
                return state().getAsJsonArray("logouts").size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
