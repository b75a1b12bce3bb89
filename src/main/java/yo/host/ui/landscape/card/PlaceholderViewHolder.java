/*
 * Holder for the placeholder rows. It is not an ItemViewHolder, and its bind is empty because the
 * layout is static.
 */
package yo.host.ui.landscape.card;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
	public final void bind() {
	}

	public PlaceholderViewHolder(View view) {
		super(view);
		Intrinsics.checkNotNullParameter(view, "itemView");
	}
}
