/*
 * Drives a landscape card activity under Robolectric through the whole comments flow. The comment
 * tree loads, then a comment typed while signed out is posted after
 * GoogleSignInStandIn.pickAccount chooses an account. A reply is then posted through that
 * comment's REPLY link, and signing out brings back the login button. Loading and posting finish
 * asynchronously, so each step waits on the main looper until the expected number of rows appears.
 * The helpers read rows from the comments adapter and find a message TextView by walking the view
 * tree.
 */
package app.comments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storage.res.landscape.remote.paths.ShortIdCodec;
import testing.GoogleSignInStandIn;
import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.wallpaper.LoadedHost;

/** J13: a landscape's comments load as a tree; a user signs in, posts and replies; sign out. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest {
    /**
     * Blocks until the condition holds, through the shared MainLooperWait helper.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
    }

    /** Depth, author and text of each comment that the card's list shows. */
    static List<String> shown(Activity card) {
        RecyclerView list = card.findViewById(R.id.recycler_view);
        // Takes the second adapter in the ConcatAdapter as the comments adapter; a different
        // adapter order would make this cast fail.
        CommentsAdapter adapter = (CommentsAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CommentItem item = (CommentItem) adapter.getItem(i);
            // Each row reads "depth author: text", for example "2 Boris: The spire lights are my
            // favourite".
            rows.add(item.getCount() + " " + item.getItem().getCommenter().getName() + ": " + item.getItem().getText());
        }
        return rows;
    }

    /** The row that shows the comment's text, laid out as on a tall screen. */
    static TextView message(View view, String text) {
        // startsWith rather than equals, because the message text goes on past the comment, for
        // example with the clickable span used later.
        if (view instanceof TextView && view.getId() == R.id.message && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        // Searches depth first and returns the first match, or null when no view matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = message(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aCardLoadsItsTreeAUserSignsInWithGooglePostsRepliesAndSignsOut() throws Exception {
        LoadedHost.start();
        // the card of a server landscape that the showcase lists, as the organizer opens it
        LandscapeViewItem landscape = new LandscapeViewItem("1", ShortIdCodec.toLandscapeId("640"));
        Intent intent = new Intent().putExtras(LandscapeCardFragment.Companion.createArguments("", false, landscape, false, 1, null));
        Activity card = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup().get();
        // The four rows are a flattened tree at depths 1, 1, 2 and 3.
        waitFor(() -> shown(card).size() == 4);
        assertEquals(List.of("1 Chen: Snow shows on the roofs in winter", "1 Anna: Lovely view in the rain",
                "2 Boris: The spire lights are my favourite", "3 Anna: Mine too"), shown(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.login).getVisibility());

        // a comment typed before signing in goes out once the user has signed in with Google
        View newComment = card.findViewById(R.id.new_comment_edit_container);
        ((EditText) newComment.findViewById(R.id.edit)).setText("Hello from Dana");
        // Pressing send while signed out is what starts the Google sign-in.
        newComment.findViewById(R.id.button).performClick();
        GoogleSignInStandIn.pickAccount(card, "dana@example.com");
        waitFor(() -> shown(card).size() == 5);
        // The new comment comes first, at depth 1, with the account's email as author.
        assertEquals("1 dana@example.com: Hello from Dana", shown(card).get(0));
        assertEquals(View.VISIBLE, card.findViewById(R.id.logout).getVisibility());

        // a reply to it, through its REPLY link
        View window = card.getWindow().getDecorView();
        // An exact 1080 by 10000 layout makes the RecyclerView create views for the rows. Without
        // a layout the search below would find no message view.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 10000);
        TextView posted = message(window, "Hello from Dana");
        Spanned text = (Spanned) posted.getText();
        // The first clickable span in the message is taken to be its REPLY link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(posted);
        // The reply editor opens asynchronously, so the test waits until it is shown before
        // typing.
        waitFor(() -> card.findViewById(R.id.send_fragment).findViewById(R.id.edit).isShown());
        View reply = card.findViewById(R.id.send_fragment);
        ((EditText) reply.findViewById(R.id.edit)).setText("Replying to myself");
        reply.findViewById(R.id.button).performClick();
        waitFor(() -> shown(card).size() == 6);
        // The reply sits at depth 2, directly under its parent in the flattened list.
        assertEquals(List.of("1 dana@example.com: Hello from Dana", "2 dana@example.com: Replying to myself"), shown(card).subList(0, 2));

        card.findViewById(R.id.logout).performClick();
        // Login becomes visible asynchronously after logout is clicked.
        waitFor(() -> card.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.findViewById(R.id.logout).getVisibility());
    }
}
