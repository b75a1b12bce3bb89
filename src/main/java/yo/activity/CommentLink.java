/*
 * Mutable pair of a landscape id and a comment id, filled in by CommentUriParser; both start as
 * empty strings until the setters run.
 */
package yo.activity;

final class CommentLink {
    private String landscapeId = "";
    private String commentId = "";

    public CommentLink() {
    }

    public final String getLandscapeId() {
        return this.landscapeId;
    }

    public final void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    public final String getCommentId() {
        return this.commentId;
    }

    public final void setCommentId(String commentId) {
        this.commentId = commentId;
    }
}
