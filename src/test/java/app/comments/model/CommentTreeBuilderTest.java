/*
 * Checks CommentTreeBuilder on lists of Comment records. buildTree must hang replies under their
 * parents at rising levels whatever the list order, list a focused reply as an extra root, and
 * throw when a comment's commenter is missing. buildReplies must continue the levels from an
 * already loaded parent. The comment helper picks the commenter from the first letter of the hex.
 */
package app.comments.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.comments.api.commento.model.Comment;
import yo.comments.api.commento.model.Commenter;

@RunWith(RobolectricTestRunner.class)
public class CommentTreeBuilderTest {
    /**
     * Commenters keyed by id; the third argument is true only for Boris, whom the first test
     * expects to be a moderator.
     */
    private final Map<String, Commenter> commenters = new HashMap<>();

    public CommentTreeBuilderTest() {
        commenters.put("c1", new Commenter("Anna", "c1", false));
        commenters.put("c2", new Commenter("Boris", "c2", true));
    }

    private static Comment comment(String hex, String parent, String markdown, String html) {
        // A hex starting with "b" belongs to c2 (Boris) and any other to c1 (Anna). The date and
        // the final 0 are the same for every comment.
        return new Comment(hex, hex.startsWith("b") ? "c2" : "c1", parent, markdown, html, "2024-05-01T10:00:00.000Z", 0);
    }

    @Test
    public void repliesHangUnderTheirParentsWithTheirDepth() {
        List<Comment> list = Arrays.asList(
                comment("a1", "root", "top", ""),
                comment("b2", "a1", "reply", ""),
                comment("a3", "b2", "reply to reply", ""),
                comment("b4", "root", "", "<p>only <b>html</b></p>"));
        // A null third argument means no comment is focused.
        List<CommentItem> roots = new CommentTreeBuilder().buildTree(list, commenters, null);

        // Only a1 and b4 have "root" as parent; b2 and a3 nest below a1.
        assertEquals(2, roots.size());
        CommentItem top = roots.get(0);
        assertEquals("top", top.getText().toString());
        CommentItem reply = top.getChildren().get(0);
        assertEquals("reply", reply.getText().toString());
        assertEquals("a1", reply.getParentHex());
        // Roots are at level 1, so the reply is at 2 and its own reply at 3.
        assertEquals(2, reply.getLevel());
        assertEquals("Boris", reply.getCommenter().getName());
        assertEquals(true, reply.isModerator());
        assertEquals(3, reply.getChildren().get(0).getLevel());
        // markdown wins; html shows only when there is no markdown
        assertEquals("only html", roots.get(1).getText().toString());
    }

    @Test
    public void replyListedBeforeItsParentIsAdopted() {
        // a2 comes before a1 in the list but still ends up as a1's child.
        List<Comment> list = Arrays.asList(comment("a2", "a1", "early reply", ""), comment("a1", "root", "top", ""));
        List<CommentItem> roots = new CommentTreeBuilder().buildTree(list, commenters, null);

        assertEquals(1, roots.size());
        assertEquals("early reply", roots.get(0).getChildren().get(0).getText().toString());
    }

    @Test
    public void focusedReplyIsListedAsARoot() {
        List<Comment> list = Arrays.asList(comment("a1", "root", "top", ""), comment("a2", "a1", "focused", ""));
        // Focusing a2 adds it to the roots after a1, giving two roots.
        List<CommentItem> roots = new CommentTreeBuilder().buildTree(list, commenters, "a2");

        assertEquals(2, roots.size());
        assertEquals("focused", roots.get(1).getText().toString());
    }

    @Test
    public void commentWithoutItsCommenterFailsTheBuild() {
        List<Comment> list = new ArrayList<>();
        // Commenter id "nobody" is not in the map, which must make the build throw
        // IllegalStateException.
        list.add(new Comment("x1", "nobody", "root", "text", "", "", 0));
        assertThrows(IllegalStateException.class, () -> new CommentTreeBuilder().buildTree(list, commenters, null));
    }

    @Test
    public void repliesOfALoadedCommentKeepItsLevel() {
        CommentItem parent = new CommentItem();
        parent.setCommentHex("a1");
        parent.setLevel(3);
        List<Comment> list = Arrays.asList(comment("a1", "root", "top", ""), comment("a2", "a1", "more", ""), comment("a3", "a2", "deeper", ""));
        // The list starts again at a1, but exactly one item comes back, and its child levels count
        // on from the parent's 3 instead of from 1.
        List<CommentItem> rebuilt = new CommentTreeBuilder().buildReplies(parent, list, commenters);

        assertEquals(1, rebuilt.size());
        CommentItem child = rebuilt.get(0).getChildren().get(0);
        assertEquals(4, child.getLevel());
        assertEquals(5, child.getChildren().get(0).getLevel());
    }
}
