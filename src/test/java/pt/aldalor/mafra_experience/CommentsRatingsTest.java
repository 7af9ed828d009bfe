/*
 * Drives an item's comments and ratings screens end to end. Each test opens the detail of item
 * 2101 and taps through to a list screen. It first checks that a signed-out user is only asked to
 * log in, then signs in and compares what the list shows with the server state returned by
 * state(). List contents arrive asynchronously, so every check waits with idleUntil; open, stars
 * and serverRating serve both tests.
 */
package pt.aldalor.mafra_experience;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.services.APIInterface;
import pt.aldalor.mafra_experience.items_ratings.ItemComments;
import pt.aldalor.mafra_experience.items_ratings.ItemRatings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.mafra_experience.AppTestSupport.*;
import static pt.aldalor.mafra_experience.DetailTest.*;

/** An item's comments and ratings, opened from its detail, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CommentsRatingsTest {
    MainActivity activity;

    /**
     * Every test starts from a reset server and an empty local database, so the fixed counts below
     * (2 and 3 comments, 1 or 2 ratings) hold whatever order the tests run in.
     */
    @Before
    public void start() throws Exception {
        resetServer();
        emptyDatabase();
        activity = startApp(null);
    }

    @Test
    public void commentsListPostFromFiveCharactersAndDeleteOwnByItsId() throws Exception {
        // Signed out, the list holds 2 comments; signed in it holds 3, so the extra row is shown
        // only to its author.
        ItemComments out = open(ItemComments.class, R.id.comment_button_top);
        idleUntil("the comments", () -> out.getListAdapter().getCount() == 2);
        // With no user signed in, tapping post must only show the login-needed dialog, which
        // assertLoginNeeded checks and dismisses.
        out.requireView().findViewById(R.id.post_comment).performClick();
        assertLoginNeeded();

        signIn("rui@example.com", "rui12345");
        // The screen is opened again so that it loads with the signed-in user.
        ItemComments comments = open(ItemComments.class, R.id.comment_button_top);
        ListAdapter list = comments.getListAdapter();
        idleUntil("the comments", () -> list.getCount() == 3);
        // newest first: Rui's own comment still waiting for approval, his to remove; Ana's not
        View waiting = list.getView(0, null, comments.getListView());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.waiting_for_approval).getVisibility());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.remove_bt).getVisibility());
        View anas = list.getView(2, null, comments.getListView());
        assertEquals("Ana Silva", text(anas, R.id.user_name));
        assertEquals(View.GONE, anas.findViewById(R.id.remove_bt).getVisibility());

        comments.requireView().findViewById(R.id.post_comment).performClick();
        // The write dialog keeps send disabled below five characters: "Giro" (4) leaves it off
        // while the counter reads 4/250, and "Lindo" (5) turns it on.
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = write.findViewById(R.id.comment_edittext);
        Button send = write.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(send.isEnabled());
        input.setText("Giro");
        assertFalse(send.isEnabled());
        assertEquals("4/250", text(write.getWindow().getDecorView(), R.id.caracteres_count));
        input.setText("Lindo");
        assertTrue(send.isEnabled());
        send.performClick();
        idleUntil("the posted comment", () -> list.getCount() == 4);
        // Position 0 holds the newest comment, so the one just posted lands there; its id is kept
        // for the deletion check.
        APIInterface.Comment posted = (APIInterface.Comment) list.getItem(0);
        assertEquals("Lindo", posted.getText());

        // Removing asks for confirmation, given by the positive button of the latest dialog.
        list.getView(0, null, comments.getListView()).findViewById(R.id.remove_bt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the deletion", () -> list.getCount() == 3);
        // the posted comment is gone, Rui's others (ids 2 and 4) stay
        List<Integer> stored = new ArrayList<>();
        // Each stored comment is a JSON array whose first element is its id; collecting them shows
        // that only the posted id went away.
        for (JsonElement c : state().getAsJsonArray("comments")) stored.add(c.getAsJsonArray().get(0).getAsInt());
        assertFalse(stored.contains(posted.getCommentId()));
        assertTrue(stored.contains(2) && stored.contains(4));
    }

    @Test
    public void ratingsListOthersKeepOwnOnTopAndAStarRatesThenClears() throws Exception {
        // Signed out, the ratings list shows both ratings, and tapping the top row only asks for
        // login.
        ItemRatings out = open(ItemRatings.class, R.id.rating_button_top);
        idleUntil("the ratings", () -> out.getListAdapter() != null);
        assertEquals(2, out.getListAdapter().getCount());
        out.requireView().findViewById(R.id.toplist).performClick();
        assertLoginNeeded();

        signIn("ana@example.com", "ana12345");
        ItemRatings ratings = open(ItemRatings.class, R.id.rating_button_top);
        idleUntil("the ratings", () -> ratings.getListAdapter() != null);
        ListAdapter list = ratings.getListAdapter();
        // Signed in, the list holds one row, another user's 4-star rating, while the user's own
        // 5-star rating is shown in the top row instead.
        assertEquals(1, list.getCount());
        View rui = list.getView(0, null, ratings.getListView());
        assertEquals("Rui Costa", text(rui, R.id.title));
        assertFalse(text(rui, R.id.date).isEmpty());
        assertEquals(4, stars(rui));
        View top = ratings.requireView().findViewById(R.id.toplist);
        assertEquals(5, stars(top));

        // Tapping the third star sets rating 3 on the server, and tapping it again clears it to 0.
        // Each wait also requires getActive to be TRUE before the stars are counted.
        top.performClick();
        top.findViewById(R.id.ratingIcon3).performClick();
        idleUntil("rating 3", () -> serverRating() == 3 && Boolean.TRUE.equals(ratings.getActive()));
        assertEquals(3, stars(top));
        top.findViewById(R.id.ratingIcon3).performClick();
        idleUntil("no rating", () -> serverRating() == 0 && Boolean.TRUE.equals(ratings.getActive()));
        assertEquals(0, stars(top));
    }

    /**
     * Each call opens a new detail of item 2101, taps the given button and waits through push for
     * a fresh fragment of the given type.
     */
    private <T extends androidx.fragment.app.Fragment> T open(Class<T> type, int button) throws Exception {
        View detail = openDetail(activity, 2101).requireView();
        return push(activity, type, () -> detail.findViewById(button).performClick());
    }

    /** Full stars of a rating row. */
    private static int stars(View row) {
        int full = 0;
        for (int n = 1; n <= 5; n++) {
            ImageView star = row.findViewWithTag(String.valueOf(n));
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_full) full++;
        }
        return full;
    }

    /** Ana's rating of the castle on the server, 0 for none. */
    private static int serverRating() {
        try {
            for (JsonElement r : state().getAsJsonArray("ratings"))
                if (r.getAsJsonArray().get(0).getAsInt() == 2101 && r.getAsJsonArray().get(1).getAsInt() == 1)
                    return r.getAsJsonArray().get(2).getAsInt();
            return 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
