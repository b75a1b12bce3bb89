/*
 * Mutable node of a comment tree that holds one comment's author, text, identifiers, depth, reply
 * count and a list of child nodes, which CommentTreeBuilder fills as it links replies to parents.
 * A new item is a level 1 comment with a default commenter, empty text and no children. Setters
 * for non-nullable fields reject null.
 */
package app.comments.model;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import yo.comments.api.commento.model.Commenter;

public final class CommentItem {
	public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
	/**
	 * May be the immutable empty list from the constructor, or an ArrayList shared with the
	 * builder's per-parent map, so replies added to that map later also appear here.
	 */
	private List<CommentItem> children;
	private String commentHex;
	private Commenter commenter;
	/**
	 * Stays null for top-level items; the builder sets it only for replies.
	 */
	private String parentHex;
	private CharSequence text;
	/**
	 * Milliseconds since the epoch when set from a parsed creation date; replies are not dated by
	 * the builder and keep 0.
	 */
	private long timestamp;
	/**
	 * Depth that starts at 1 for top-level items; a reply gets its parent's level plus 1.
	 */
	private int level;
	private int repliesCount;
	private boolean moderator;
	
	public CommentItem() {
		this.commenter = new Commenter("Vasja Pupkin");
		this.text = "";
		this.children = CollectionsKt.emptyList();
		this.commentHex = "";
		this.level = 1;
	}
	
	/** Adds in place when the children list is mutable, otherwise replaces it with a new list. */
	public final void addChild(CommentItem item) {
		Intrinsics.checkNotNullParameter(item, "item");
		List<CommentItem> current = this.children;
		// A java.util.ArrayList passes this check, but the empty list set in the constructor does
		// not.
		if (TypeIntrinsics.isMutableList(current)) {
			current.add(item);
		} else {
			List<CommentItem> list = new ArrayList<>(this.children.size() + 1);
			list.add(item);
			this.children = list;
		}
	}
	
	public final Commenter getCommenter() {
		return this.commenter;
	}
	
	public final List<CommentItem> getChildren() {
		return this.children;
	}
	
	public final boolean getHasChildren() {
		// Based on the stored reply count rather than on children, so it can be true while
		// children is still empty.
		boolean hasChildren = this.repliesCount > 0;
		return hasChildren;
	}
	
	public final String getCommentHex() {
		return this.commentHex;
	}
	
	public final int getLevel() {
		return this.level;
	}
	
	public final CharSequence getText() {
		return this.text;
	}
	
	public final String getParentHex() {
		return this.parentHex;
	}
	
	@Override
	public int hashCode() {
		// Only hex, commenter and text feed the hash; level, timestamp, children and the flags do
		// not.
		Integer hash = (new HashCodeBuilder()).append(this.commentHex).append(this.commenter).append(this.text).build();
		Intrinsics.checkNotNullExpressionValue(hash, "HashCodeBuilder()\n      …age)\n            .build()");
		return hash.intValue();
	}
	
	public final boolean isModerator() {
		return this.moderator;
	}
	
	public final void setCommenter(Commenter commenter) {
		Intrinsics.checkNotNullParameter(commenter, "<set-?>");
		this.commenter = commenter;
	}
	
	public final void setChildren(List<CommentItem> children) {
		Intrinsics.checkNotNullParameter(children, "<set-?>");
		this.children = children;
	}
	
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public final void setCommentHex(String commentHex) {
		Intrinsics.checkNotNullParameter(commentHex, "<set-?>");
		this.commentHex = commentHex;
	}
	
	public final void setLevel(int level) {
		this.level = level;
	}
	
	public final void setText(CharSequence text) {
		Intrinsics.checkNotNullParameter(text, "<set-?>");
		this.text = text;
	}
	
	public final void setModerator(boolean moderator) {
		this.moderator = moderator;
	}
	
	public final void setParentHex(String parentHex) {
		this.parentHex = parentHex;
	}
	
	public final void setRepliesCount(int repliesCount) {
		this.repliesCount = repliesCount;
	}
	
	@Override
	public String toString() {
		// Produces, for example, "lvl=2, msg=Nice photo"; the builder logs this when it filters
		// out a reply.
		StringBuilder sb = new StringBuilder();
		sb.append("lvl=");
		sb.append(level);
		sb.append(", msg=");
		sb.append(text);
		return sb.toString();
	}
	
	public static final class Companion {
		private Companion() {
		}
		
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
