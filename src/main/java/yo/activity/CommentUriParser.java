/*
 * Turns landscape and comment URIs into ids. For a comment URI, the fragment becomes the comment
 * id, and the URI rebuilt from scheme, authority and path becomes the landscape id; a landscape
 * URI becomes its own id. In both, a last path segment that is not an integer replaces the
 * landscape id with a fixed prefix plus that segment. A missing fragment or last segment throws
 * IllegalStateException.
 */
package yo.activity;

import android.net.Uri;

import kotlin.text.StringsKt;

public final class CommentUriParser {

    public static final CommentLink parseCommentUri(String uri) {
        return buildCommentLink(uri);
    }

    public static final String parseLandscapeId(String uri) {
        return buildLandscapeId(uri);
    }

    private static final CommentLink buildCommentLink(String uri) {
        Uri commentUri = Uri.parse(uri);
        CommentLink link = new CommentLink();
        String fragment = commentUri.getFragment();
        String commentId;
        if (fragment != null) {
            // Every "commento-" is removed, not just a leading one: "commento-abc" gives "abc".
            commentId = StringsKt.replace(fragment, "commento-", "", false);
        } else {
            commentId = null;
        }
        if (commentId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        link.setCommentId(commentId);
        Uri landscapeUri = new Uri.Builder().scheme(commentUri.getScheme()).authority(commentUri.getAuthority()).path(commentUri.getPath()).build();
        link.setLandscapeId(landscapeUri.toString());
        String lastPathSegment = landscapeUri.getLastPathSegment();
        if (lastPathSegment == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // a non-numeric last segment is turned into a "com.yowindow." id
        try {
            Integer.parseInt(lastPathSegment);
        } catch (NumberFormatException e) {
            link.setLandscapeId("com.yowindow." + lastPathSegment);
        }
        return link;
    }

    private static final String buildLandscapeId(String uri) {
        Uri landscapeUri = Uri.parse(uri);
        String lastPathSegment = landscapeUri.getLastPathSegment();
        if (lastPathSegment == null) {
            throw new IllegalStateException("Required value was null.");
        }
        try {
            Integer.parseInt(lastPathSegment);
            // A numeric last segment keeps the whole input as the id, query and fragment included,
            // unlike buildCommentLink.
            return uri;
        } catch (NumberFormatException e) {
            return "com.yowindow." + lastPathSegment;
        }
    }
}
