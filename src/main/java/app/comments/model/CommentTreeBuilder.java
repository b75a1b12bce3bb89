/*
 * Turns flat lists of API comments into CommentItem trees. Each comment becomes an item whose text
 * is its markdown, or its trimmed HTML rendering when the markdown is empty. Its author comes from
 * a map keyed by commenter hex, and a missing author aborts with IllegalStateException. Replies
 * are linked by parent hex through two local maps: one of the items seen so far and one of child
 * lists per parent, so a child list can exist before its parent appears. buildTree returns the
 * top-level items, buildReplies the refreshed entry for one parent, and createComment a single
 * item for a newly posted comment.
 */
package app.comments.model;

import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import androidx.core.text.HtmlCompat;

import app.log.Logger;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.PlatformUtils;
import rs.lib.mp.time.Clock;

import yo.comments.api.commento.model.Comment;
import yo.comments.api.commento.model.Commenter;
import yo.comments.api.commento.model.NewCommentResponse;

public final class CommentTreeBuilder {
	private Commenter commenter;
	/**
	 * Replies deeper than this are dropped by buildTree; the constructor sets it to
	 * Integer.MAX_VALUE.
	 */
	private int maxLevel;
	
	
	public CommentTreeBuilder() {
		this.maxLevel = Integer.MAX_VALUE;
	}
	
	public static List buildTree$default(CommentTreeBuilder builder, List list, Map commenterMap, String focusHex, int mask, Object marker) {
		// Bit 4 of mask marks focusHex as omitted, so it falls back to null; the trailing marker
		// argument is not used.
		if ((mask & 4) != 0) {
			focusHex = null;
		}
		
		
		return builder.buildTree(list, commenterMap, focusHex);
	}
	
	/** Builds the comment tree: root comments (and the focused comment) form the returned list,
	 * replies are attached as children of their parents up to the maximum level.
	 * */
	public final List<CommentItem> buildTree(List<Comment> list, Map<String, Commenter> commenterMap, String focusHex) {
		try {
			Intrinsics.checkNotNullParameter(list, "list");
			Intrinsics.checkNotNullParameter(commenterMap, "commenterMap");
			
			ArrayList<CommentItem> itemList = new ArrayList<>();
			HashMap<String, CommentItem> itemsMap = new HashMap<>();
			// Maps a parent hex to its replies. The same list object is later stored as that
			// parent's children, so siblings added after the parent is linked still show up under
			// it.
			HashMap<String, ArrayList<CommentItem>> childrenMap = new HashMap<>();
			// Locale.US keeps digit parsing independent of the device locale; the quoted 'Z' is
			// matched literally, so the time zone is set to UTC explicitly.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			for (Comment comment : list) {
				Commenter commenter = commenterMap.get(comment.getCommenterHex());
				if (commenter == null) {
					throw new IllegalStateException("Commenter NOT found");
				}
				CommentItem item = new CommentItem();
				item.setCommenter(commenter);
				item.setText(comment.getMarkdown());
				item.setCommentHex(comment.getCommentHex());
				item.setRepliesCount(comment.getRepliesCount());
				item.setModerator(commenter.isModerator());
				boolean isPlain = item.getText().length() == 0;
				// Markdown wins; HTML is rendered only when markdown is empty, as
				// compact HTML, and trailing whitespace trimmed.
				if (isPlain && comment.getHtml().length() > 0) {
					Spanned spanned = HtmlCompat.fromHtml(comment.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
					Intrinsics.checkNotNullExpressionValue(spanned, "HtmlCompat.fromHtml(comm…t.FROM_HTML_MODE_COMPACT)");
					item.setText(StringsKt.trim(spanned));
				}
				
				String commentHex = comment.getCommentHex();
				itemsMap.put(commentHex, item);
				// Only true roots and the focused comment become top-level entries; the focused
				// comment gets no parentHex and keeps level 1 even when it is a reply.
				if (!comment.isRoot() && (focusHex == null || !Intrinsics.areEqual(comment.getCommentHex(), focusHex))) {
					item.setParentHex(comment.getParentHex());
					String parentHex = comment.getParentHex();
					ArrayList<CommentItem> childCommentsList = childrenMap.get(parentHex);
					if (childCommentsList == null) {
						childCommentsList = new ArrayList<>();
					}
					CommentItem parentItem = itemsMap.get(parentHex);
					// Level is derived only when the parent was already seen. For A (root), then B
					// replying to A, then C replying to B, B gets level 2 and C gets level 3. A
					// reply listed before its parent keeps level 1.
					if (parentItem != null) {
						item.setLevel(parentItem.getLevel() + 1);
						if (item.getLevel() <= this.maxLevel) {
							parentItem.setChildren(childCommentsList);
						}
					}
					
					if (item.getLevel() <= this.maxLevel) {
						childCommentsList.add(item);
						childrenMap.put(parentHex, childCommentsList);
						// Attaches replies that came earlier in the list and were filed under this
						// item's hex.
						ArrayList<CommentItem> childrenList = childrenMap.get(item.getCommentHex());
						if (childrenList != null) {
							Intrinsics.checkNotNullExpressionValue(childrenList, "itemChildren");
							item.setChildren(childrenList);
						}
						continue;
					}
					// The reply stays in itemsMap but joins no child list, so it is absent from
					// the returned tree, and its own replies exceed the limit as well.
					Logger.instance.log("CommentTreeBuilder", "build: filtering out " + item);
					continue;
				}
				
				// Only top-level entries are dated, so replies keep timestamp 0; a string that
				// does not match the pattern throws ParseException, which is rethrown unchecked.
				boolean haveCreationDate = comment.getCreationDate().length() > 0;
				if (haveCreationDate) {
					Date parseDate = sdf.parse(comment.getCreationDate());
					if (parseDate == null) {
						parseDate = new Date(PlatformUtils.currentTimeMillis());
					}
					item.setTimestamp(parseDate.getTime());
				}
				
				ArrayList<CommentItem> myChildren = childrenMap.get(commentHex);
				if (myChildren != null) {
					Intrinsics.checkNotNullExpressionValue(myChildren, "it");
					item.setChildren(myChildren);
				}
				itemList.add(item);
			}
			
			return itemList;
		} catch (Throwable thrown) {
			// Rethrows every failure as is, including the IllegalStateException for a missing
			// commenter.
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Builds a top-level item for a newly posted comment from the response's HTML alone and dates
	 * it with Clock.now() instead of a server date; with empty HTML the text stays empty.
	 */
	public final CommentItem createComment(Commenter commenter, NewCommentResponse response) {
		Intrinsics.checkNotNullParameter(commenter, "commenter");
		Intrinsics.checkNotNullParameter(response, "response");
		CommentItem item = new CommentItem();
		item.setCommenter(commenter);
		item.setCommentHex(response.getCommentHex());
		item.setText("");
		boolean haveHtml = response.getHtml().length() > 0;
		if (haveHtml) {
			Spanned spanned = HtmlCompat.fromHtml(response.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
			Intrinsics.checkNotNullExpressionValue(spanned, "HtmlCompat.fromHtml(resp…t.FROM_HTML_MODE_COMPACT)");
			item.setText(StringsKt.trim(spanned));
		}
		
		item.setTimestamp(Clock.now());
		return item;
	}
	
	/**
	 * Rebuilds the subtree below one item already shown. The list entry whose hex equals the
	 * parent's hex becomes the single returned item and takes the parent's level and parentHex.
	 * Every other entry is attached by parentHex with no level limit: with the parent at level 2,
	 * a direct reply gets level 3 and a reply to that gets level 4. Entries listed before their
	 * parent keep level 1, and the result is empty when the parent's own entry is missing.
	 */
	public final List<CommentItem> buildReplies(CommentItem parent, List<Comment> list, Map<String, Commenter> commenterMap) {
		try {
			Intrinsics.checkNotNullParameter(parent, "parent");
			Intrinsics.checkNotNullParameter(list, "list");
			Intrinsics.checkNotNullParameter(commenterMap, "commenterMap");
			ArrayList<CommentItem> itemList = new ArrayList<>();
			HashMap<String, CommentItem> itemsMap = new HashMap<>();
			HashMap<String, ArrayList<CommentItem>> childrenMap = new HashMap<>();
			// Same locale and UTC time zone as buildTree, independent of the device settings.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			for (Comment item : list) {
				Commenter commenter = commenterMap.get(item.getCommenterHex());
				if (commenter == null) {
					throw new IllegalStateException("Commenter NOT found");
				}

				CommentItem item2 = new CommentItem();
				item2.setCommenter(commenter);
				item2.setText(item.getMarkdown());
				item2.setCommentHex(item.getCommentHex());
				item2.setRepliesCount(item.getRepliesCount());
				item2.setModerator(commenter.isModerator());
				boolean isPlain = item2.getText().length() == 0;
				if (isPlain && item.getHtml().length() > 0) {
					Spanned spanned = HtmlCompat.fromHtml(item.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT);
					Intrinsics.checkNotNullExpressionValue(spanned, "HtmlCompat.fromHtml(comm…t.FROM_HTML_MODE_COMPACT)");
					item2.setText(StringsKt.trim(spanned));
				}

				String commentHex = item.getCommentHex();
				itemsMap.put(commentHex, item2);
				if (Intrinsics.areEqual(item.getCommentHex(), parent.getCommentHex())) {
					item2.setLevel(parent.getLevel());
					item2.setParentHex(parent.getParentHex());
					boolean haveCreationDate = item.getCreationDate().length() > 0;
					if (haveCreationDate) {
						Date date = sdf.parse(item.getCreationDate());
						// Only the parent's own entry is dated here; replies keep timestamp 0.
						item2.setTimestamp(date != null ? date.getTime() : 0L);
					}

					ArrayList<CommentItem> myChildren = childrenMap.get(commentHex);
					if (myChildren != null) {
						Intrinsics.checkNotNullExpressionValue(myChildren, "it");
						item2.setChildren(myChildren);
					}

					itemList.add(item2);
				} else {
					item2.setParentHex(item.getParentHex());
					String parentHex = item.getParentHex();
					// collect replies per parent hex
					ArrayList<CommentItem> childrenList = childrenMap.get(parentHex);
					if (childrenList == null) {
						childrenList = new ArrayList<>();
					}

					CommentItem parentItem = itemsMap.get(parentHex);
					if (parentItem != null) {
						item2.setLevel(parentItem.getLevel() + 1);
						parentItem.setChildren(childrenList);
					}

					childrenList.add(item2);
					childrenMap.put(parentHex, childrenList);
					ArrayList<CommentItem> itemChildren = childrenMap.get(item2.getCommentHex());
					if (itemChildren != null) {
						Intrinsics.checkNotNullExpressionValue(itemChildren, "itemChildren");
						item2.setChildren(itemChildren);
					}
				}
			}

			return itemList;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public final void setCommenter(Commenter commenter) {
		this.commenter = commenter;
	}

	/** Rethrows a checked exception (date parsing) without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast to T a no-op, so the original Throwable is thrown unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...) so the
		// compiler sees the path end.
		throw (T) thrown;
	}
}
