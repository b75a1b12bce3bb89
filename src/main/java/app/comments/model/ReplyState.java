/*
 * Plain holder for a reply count and a flag, both changed through setters with no checks.
 */
package app.comments.model;

public final class ReplyState {
	private int count;
	private boolean flagged;
	
	public final int getCount() {
		return this.count;
	}
	
	public final boolean isFlagged() {
		return this.flagged;
	}
	
	public final void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	
	public final void setCount(int count) {
		this.count = count;
	}
}
