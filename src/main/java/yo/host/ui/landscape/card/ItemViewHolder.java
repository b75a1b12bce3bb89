/*
 * Base holder for the footer rows. FooterAdapter calls bind without a position, so each subclass
 * binds from its own state.
 */
package yo.host.ui.landscape.card;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
	public abstract void bind();

	public ItemViewHolder(View itemView) {
		super(itemView);
		Intrinsics.checkNotNullParameter(itemView, "itemView");
	}
}
