package app.comments;

import android.view.View;

import services.comments.model.Comment;

/**
 * Positions refer to the adapter list the comment items live in.
 */
public interface ItemActions {
    void addItem(int position, CommentItem item);

    void addChildItem(int position, Comment comment);

    void removeItem(int position, CommentItem item);

    void bindItem(View itemView, int position, Comment comment);
}
