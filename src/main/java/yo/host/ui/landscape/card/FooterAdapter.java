/*
 * RecyclerView adapter for a footer that holds no rows or one row, depending on the current
 * LoadStatus. DEFAULT shows nothing. Any other status shows one row whose view type is the status
 * ordinal, and onCreateViewHolder maps that ordinal back to a loading or retry holder. setState
 * swaps the status and redraws the footer.
 */
package yo.host.ui.landscape.card;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import k.a.o.view.ViewExtensionsKt;
import app.core.DebugLog;
import yo.app.R;
import yo.host.ui.landscape.state.model.LoadStatus;

public final class FooterAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private LoadStatus state;
	private ErrorViewHolder.RetryCallback callback;

	public FooterAdapter() {
		state = LoadStatus.DEFAULT;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
		Intrinsics.checkNotNullParameter(itemViewHolder, "viewHolder");
		itemViewHolder.bind();
	}

	@Override
	public int getItemCount() {
		// Only DEFAULT hides the footer. Every other status yields exactly one row.
		return state == LoadStatus.DEFAULT ? 0 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return state.ordinal();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		Intrinsics.checkNotNullParameter(viewGroup, "parent");
		DebugLog.logTagged("FooterViewAdapter", "onCreateViewHolder: state=" + viewType);
		// Only PROGRESS and ERROR have holders. Any other non-DEFAULT status reaches the default
		// branch and throws.
		switch (LoadStatus.Companion.fromOrdinal(viewType)) {
			case PROGRESS:
				View view = ViewExtensionsKt.getInflater(viewGroup).inflate(R.layout.loading_item_layout, viewGroup, false);
				Intrinsics.checkNotNullExpressionValue(view, "parent.inflater.inflate(\u2026em_layout, parent, false)");
				return new LoadingViewHolder(view);
			case ERROR:
				View view2 = ViewExtensionsKt.getInflater(viewGroup).inflate(R.layout.error_item_layout, viewGroup, false);
				Intrinsics.checkNotNullExpressionValue(view2, "parent.inflater.inflate(\u2026em_layout, parent, false)");
				// The callback is captured when the holder is created, so setCallback has to run
				// before an error row is first built for it to reach that row.
				return new ErrorViewHolder(view2, this.callback);
			default:
				throw new IllegalArgumentException("Not implemented");
		}
	}

	public final void setCallback(ErrorViewHolder.RetryCallback retryCallback) {
		this.callback = retryCallback;
	}

	public final void setState(LoadStatus value) {
		Intrinsics.checkNotNullParameter(value, "value");
		this.state = value;
		// A full data-set change makes RecyclerView ask for the item count and view type again.
		notifyDataSetChanged();
	}
}
