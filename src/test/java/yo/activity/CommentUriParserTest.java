/*
 * Checks the two static parsers on comment and landscape links. In these examples, a numbered
 * landscape is kept as its address, while a named one becomes com.yowindow. plus the name.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16 links: a comment link opens its landscape at the comment; landscape links name the landscape. */
@RunWith(RobolectricTestRunner.class)
public class CommentUriParserTest {

    @Test
    public void commentLinkOfAServerLandscapeKeepsItsAddressWithoutQueryAndFragment() {
        // The comment id is the fragment after commento-, and both the query and the fragment are
        // dropped from the landscape address.
        CommentLink link = CommentUriParser.parseCommentUri("https://landscapes.example/l/2417?utm=x#commento-c91");
        assertEquals("c91", link.getCommentId());
        assertEquals("https://landscapes.example/l/2417", link.getLandscapeId());
    }

    @Test
    public void commentLinkOfABuiltInLandscapeNamesItById() {
        CommentLink link = CommentUriParser.parseCommentUri("https://landscapes.example/l/village#commento-7");
        assertEquals("7", link.getCommentId());
        assertEquals("com.yowindow.village", link.getLandscapeId());
    }

    @Test
    public void commentLinkWithoutACommentIsRefused() {
        // A link with no commento- fragment throws IllegalStateException instead of giving a
        // comment id.
        assertThrows(IllegalStateException.class, () -> CommentUriParser.parseCommentUri("https://landscapes.example/l/2417"));
    }

    @Test
    public void landscapeLinkIsKeptWholeForAServerLandscapeAndNamedForABuiltInOne() {
        // Unlike parseCommentUri, parseLandscapeId keeps the query on a server landscape's
        // address.
        assertEquals("https://landscapes.example/l/2417?x=1", CommentUriParser.parseLandscapeId("https://landscapes.example/l/2417?x=1"));
        assertEquals("com.yowindow.oriental", CommentUriParser.parseLandscapeId("https://landscapes.example/l/oriental"));
    }
}
