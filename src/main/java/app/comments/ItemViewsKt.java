/*
 * Finds the views of one comment row by id inside a Groupie view holder's itemView. Each public
 * finder delegates to a private one of the same kind, which searches the row again on every call
 * and returns null when the id is absent. The casts to TextView or Button throw ClassCastException
 * if the layout has another view type under that id.
 */
package app.comments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import yo.app.R;

public final class ItemViewsKt {
    public static final TextView findName(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return findNameView(viewHolder);
    }

    public static final View findButton(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return findButtonView(viewHolder);
    }

    public static final TextView findHex(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return findHexView(viewHolder);
    }

    public static final TextView findMessage(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return findMessageView(viewHolder);
    }

    public static final Button findMoreButton(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return findMoreButtonView(viewHolder);
    }

    public static final View findProgress(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return findProgressView(viewHolder);
    }

    /**
     * Searches only within this row's itemView, so the same id in other rows never matches.
     */
    private static final TextView findNameView(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return (TextView) viewHolder.itemView.findViewById(R.id.name);
    }

    private static final View findButtonView(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return viewHolder.itemView.findViewById(R.id.button);
    }

    private static final TextView findHexView(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return (TextView) viewHolder.itemView.findViewById(R.id.hex);
    }

    private static final TextView findMessageView(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return (TextView) viewHolder.itemView.findViewById(R.id.message);
    }

    /**
     * Cast to Button, unlike the plain View returned for the button id.
     */
    private static final Button findMoreButtonView(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return (Button) viewHolder.itemView.findViewById(R.id.more);
    }

    private static final View findProgressView(com.xwray.groupie.GroupieViewHolder viewHolder) {
        return viewHolder.itemView.findViewById(R.id.progress);
    }
}
