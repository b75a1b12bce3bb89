/*
 * Exercises CommentsViewModel with the host loaded. Before each test it opens the thread of reply
 * "a3" and records the selection, sent and sign-in callbacks as strings in events. The tests check
 * the flattened index a selection reports. They also check that a reply made while signed out
 * first asks for sign in, is sent after sign in succeeds, and is not sent again by a second
 * success.
 */
package app.comments.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import kotlin.Unit;
import yo.wallpaper.LoadedHost;

/** Which comment a reply goes to, and when it is sent. */
@RunWith(RobolectricTestRunner.class)
public class CommentsViewModelTest {
    /**
     * Callback records in the order they fire; the tests read them by position.
     */
    private final List<String> events = new ArrayList<>();
    private CommentsViewModel viewModel;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
    }

    @Before
    public void openTreeOfAReply() throws Exception {
        // the comments open on a landscape's card, with the host loaded (its HTTP client among others)
        LoadedHost.start();
        viewModel = new CommentsViewModel(RuntimeEnvironment.getApplication());
        viewModel.setAppId("640");
        viewModel.setOnItemSelected((index, item) -> {
            events.add("selected " + index + " " + item.getText());
            // The callbacks are Kotlin functions that return Unit, so each lambda returns
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        viewModel.setOnCommentSent((index, item) -> {
            events.add("sent " + index + " " + item.getText());
            return Unit.INSTANCE;
        });
        viewModel.setOnSignInRequested(() -> {
            events.add("sign in");
            return Unit.INSTANCE;
        });
        // opened from a link to a reply: its whole thread loads and the reply is picked
        viewModel.setReplyToId("a3");
        viewModel.refresh();
        // Waiting for the first event, the selection of the linked reply, means every test starts
        // with the thread loaded.
        waitFor(() -> !events.isEmpty());
    }

    @Test
    public void linkedReplyAndPickedRowsAreFoundInTheFlattenedThread() {
        // In the thread of a3 the rows are Anna at 0, Boris at 1 and "Mine too" at 2.
        assertEquals("selected 2 Mine too", events.get(0));
        viewModel.selectItem(1);
        assertEquals("selected 1 The spire lights are my favourite", events.get(1));
    }

    @Test
    public void replyWaitsForSignInAndIsSentOnce() throws Exception {
        // The target is the depth-3 comment of the loaded thread, reached as root, then child,
        // then child.
        CommentItem target = viewModel.getCommentItems().getValue().get(0).getChildren().get(0).getChildren().get(0);
        viewModel.replyToComment("Late reply", target);
        assertEquals("sign in", events.get(1));
        // Two events show that the reply only asked for sign in and was not sent yet.
        assertEquals(2, events.size());

        viewModel.onSignInSuccess("erin@example.com");
        waitFor(() -> events.size() == 3);
        assertEquals("sent 2 Late reply", events.get(2));
        // The sent reply becomes the target's first child.
        assertEquals("Late reply", target.getChildren().get(0).getText().toString());

        // A second sign-in success must not send the pending reply again.
        viewModel.onSignInSuccess("erin@example.com");
        waitFor(() -> Boolean.TRUE.equals(viewModel.getSignInFinished().getValue()));
        // The sleep and the looper idle give any late send time to post its event before the count
        // is checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(3, events.size());
        assertEquals(Boolean.TRUE, viewModel.getSignedIn().getValue());
    }
}
