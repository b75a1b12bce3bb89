/*
 * RecyclerView adapter for a single header row. The header view and its HeaderViewHolder are built
 * on the first onCreateViewHolder and returned again on later calls. The holder is bound only
 * once, until refresh clears the bound flag and asks for position 0 to be redrawn.
 */
package yo.host.ui.landscape.card;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import k.a.o.view.ViewExtensionsKt;
import yo.app.R;

public final class HeaderAdapter extends RecyclerView.Adapter<HeaderViewHolder> {
	private final HeaderViewHolder.Callback callback;
	private HeaderViewHolder header;
	private View headerView;
	/**
	 * Guards against binding the header again on each RecyclerView bind pass. Only refresh resets
	 * it.
	 */
	private boolean bound;

	public HeaderAdapter(HeaderViewHolder.Callback viewHolderCallback) {
		Intrinsics.checkNotNullParameter(viewHolderCallback, "viewHolderCallback");
		this.callback = viewHolderCallback;
	}

	@Override
	public void onBindViewHolder(HeaderViewHolder headerViewHolder, int n) {
		Intrinsics.checkNotNullParameter(headerViewHolder, "holder");
		if (!this.bound) {
			this.bound = true;
			headerViewHolder.bind();
		}
	}

	@Override
	public HeaderViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
		Intrinsics.checkNotNullParameter(viewGroup, "parent");
		// The inflated view and holder are cached, so every call returns the same holder.
		if (this.headerView == null) {
			this.headerView = ViewExtensionsKt.getInflater(viewGroup).inflate(R.layout.landscape_card_header_view_item, viewGroup, false);
			View view = this.headerView;
			if (view == null) {
				throw new IllegalStateException("Required value was null.");
			}
			HeaderViewHolder headerViewHolder = new HeaderViewHolder(view, this.callback);
			// The holder is marked non-recyclable so RecyclerView does not put the single cached
			// header into its recycled pool.
			headerViewHolder.setIsRecyclable(false);
			kotlin.Unit unit = kotlin.Unit.INSTANCE;
			this.header = headerViewHolder;
		}
		HeaderViewHolder headerViewHolder2 = this.header;
		if (headerViewHolder2 == null) {
			throw new IllegalStateException("Required value was null.");
		}
		return headerViewHolder2;
	}

	@Override
	public void onViewRecycled(HeaderViewHolder headerViewHolder) {
		Intrinsics.checkNotNullParameter(headerViewHolder, "holder");
		// Clears the holder's data with null when RecyclerView recycles it.
		headerViewHolder.setData(null);
		super.onViewRecycled(headerViewHolder);
	}

	@Override
	public int getItemCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Lets the next onBindViewHolder call bind() again, then asks for the one header row to be
	 * redrawn.
	 */
	public final void refresh() {
		this.bound = false;
		notifyItemChanged(0);
	}
}
