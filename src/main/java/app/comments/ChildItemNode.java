package app.comments;

import java.util.HashMap;

import services.comments.model.Comment;

public final class ChildItemNode extends com.xwray.groupie.ExpandableGroup {
    public ChildItemNode(CommentItem item) {
        super(item);
        // The new map is thrown away straight after the put, so nothing is recorded.
        new HashMap().put(item.getItem().getCommentHex(), item);
        Iterable<Comment> children = item.getItem().getChildren();
        for (Comment child : children) {
            // Comments with replies become nested, expanded groups.
            if (!child.getChildren().isEmpty()) {
                // The depth count grows by one per level; the root comment item and the callback
                // are passed down unchanged.
                CommentItem childItem = new CommentItem(item.getItem(), child, item.getCount() + 1, item.getCallback(), this);
                com.xwray.groupie.ExpandableGroup childNode = new ChildItemNode(childItem);
                childItem.setGroup(childNode);
                add(childNode);
                // Child groups start expanded.
                childNode.setExpanded(true);
            } else {
                add(new CommentItem(item.getItem(), child, item.getCount() + 1, item.getCallback(), this));
            }
        }
    }
}
