/*
 * Builds an expandable group whose header is the given comment item and whose members wrap each
 * direct child comment. A child with replies of its own becomes a nested ChildItemNode, built
 * recursively, linked back to its item and expanded, so a whole reply tree opens fully.
 */
package app.comments;

import java.util.HashMap;

public final class ChildItemNode extends com.xwray.groupie.ExpandableGroup {
    public ChildItemNode(CommentItem item) {
        super(item);
        new HashMap().put(item.getItem().getCommentHex(), item);
        Iterable<app.comments.model.CommentItem> children = item.getItem().getChildren();
        for (app.comments.model.CommentItem child : children) {
            // Comments with replies become nested, expanded groups.
            if (!child.getChildren().isEmpty()) {
                // Every level passes the parent's count plus one, so children of an item with
                // count 0 get 1 and their replies get 2.
                CommentItem childItem = new CommentItem(item.getItem(), child, item.getCount() + 1, item.getListener(), this);
                com.xwray.groupie.ExpandableGroup childNode = new ChildItemNode(childItem);
                childItem.setExpandableGroup(childNode);
                add(childNode);
                childNode.setExpanded(true);
            } else {
                add(new CommentItem(item.getItem(), child, item.getCount() + 1, item.getListener(), this));
            }
        }
    }
}
