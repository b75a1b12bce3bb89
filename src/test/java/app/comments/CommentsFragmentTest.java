package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.comments.model.CommentsViewModel;
import server.StandInServer;
import yo.app.R;
import yo.comments.api.commento.CommentoWebClient;
import yo.host.ui.location.organizer.view.EditTextWithBackListener;
import yo.wallpaper.LoadedHost;

/** J13: a landscape's comments load as a tree; a signed-in user posts and replies; sign out. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest {
    /** Stands where the landscape card holds the comments: a parent fragment whose list shows them. */
    public static class Card extends Fragment {
        final CommentsAdapter adapter = new CommentsAdapter();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            RecyclerView list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            list.setAdapter(adapter);
            return list;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
    }

    /** Author and text of each row that the list shows, with its depth. */
    static List<String> shown(Card card) {
        RecyclerView list = (RecyclerView) card.requireView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CommentItem item = (CommentItem) card.adapter.getItem(list.getChildAdapterPosition(row));
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            String text = ((TextView) row.findViewById(R.id.message)).getText().toString().replaceAll("\\s+REPLY\\s*$", "");
            rows.add(item.getCount() + " " + name + ": " + text);
        }
        return rows;
    }

    static ViewGroup editor(FragmentActivity activity, boolean reply) {
        LinearLayout box = new LinearLayout(activity);
        EditText edit = reply ? new EditTextWithBackListener(activity) : new EditText(activity);
        edit.setId(R.id.edit);
        box.addView(edit);
        int[] ids = reply ? new int[]{R.id.button, R.id.divider, R.id.edit_background, R.id.edit_control, R.id.to, R.id.progress}
                : new int[]{R.id.button};
        for (int id : ids) {
            View view = id == R.id.button ? new Button(activity) : id == R.id.progress ? new ProgressBar(activity) : new TextView(activity);
            view.setId(id);
            box.addView(view);
        }
        return box;
    }

    @Test
    public void commentsLoadAsATreeASignedInUserPostsAndRepliesAndSignsOut() throws Exception {
        // the comments open on a landscape's card, with the host loaded
        LoadedHost.start();
        CommentoWebClient.Companion.setBaseUrl(StandInServer.start().baseUrl + "/commento/api/");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Card card = new Card();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        CommentsFragment comments = CommentsFragment.Companion.newInstance("com.yowindow.village", null);
        CommentEditFragment newComment = new CommentEditFragment();
        CommentInputFragment reply = new CommentInputFragment();
        card.getChildFragmentManager().beginTransaction().add(comments, "CommentsFragment")
                .add(newComment, "CommentEditFragment").add(reply, "ReplyFragment").commitNow();
        comments.bindAdapter(card.adapter);

        waitFor(() -> card.adapter.getItemCount() == 4);
        assertEquals(List.of("1 Skyview: Snow shows on the roofs in winter", "1 Anna: Lovely village in the rain",
                "2 Boris: The chimney smoke is my favourite", "3 Anna: Mine too"), shown(card));

        CommentsViewModel viewModel = ViewModelProviders.of(card).get(CommentsViewModel.class);
        boolean[] signInAsked = {false};
        viewModel.setOnSignInRequested(() -> {
            signInAsked[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        // what the sign-in hands on: the account's token
        viewModel.onSignInSuccess("dana@example.com");
        waitFor(() -> Boolean.TRUE.equals(viewModel.getSignedIn().getValue()));

        ViewGroup newBox = editor(activity, false);
        newComment.bindView(newBox);
        ((EditText) newBox.findViewById(R.id.edit)).setText("Hello from Dana");
        newBox.findViewById(R.id.button).performClick();
        waitFor(() -> card.adapter.getItemCount() == 5);

        ViewGroup replyBox = editor(activity, true);
        reply.setupViews(replyBox);
        reply.show2(((CommentItem) card.adapter.getItem(1)).getItem(), "Reply to Skyview");
        ((EditText) replyBox.findViewById(R.id.edit)).setText("Snow is best");
        replyBox.findViewById(R.id.button).performClick();
        waitFor(() -> card.adapter.getItemCount() == 6);
        assertEquals(List.of("1 dana@example.com: Hello from Dana", "1 Skyview: Snow shows on the roofs in winter",
                "2 dana@example.com: Snow is best", "1 Anna: Lovely village in the rain",
                "2 Boris: The chimney smoke is my favourite", "3 Anna: Mine too"), shown(card));

        viewModel.signOut();
        ShadowLooper.idleMainLooper();
        assertFalse(viewModel.getSignedIn().getValue());
        viewModel.postComment("not sent");
        assertTrue(signInAsked[0]);
    }
}
