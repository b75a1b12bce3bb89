/*
 * Callbacks for adding, removing and binding comment items at a position, taking either a list
 * item or a model comment.
 */
package app.comments;

import android.view.View;

public interface ItemActions {
    void addItem(int position, CommentItem item);

    void addChildItem(int position, app.comments.model.CommentItem comment);

    void removeItem(int position, CommentItem item);

    void bindItem(View itemView, int position, app.comments.model.CommentItem comment);
}
