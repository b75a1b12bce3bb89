/*
 * RecyclerView adapter that shows itemCount identical placeholder rows, starting with 1. Each row
 * is inflated from placeholder_item and its bind does nothing. setItemCount changes the count and
 * redraws every row.
 */
package yo.host.ui.landscape.card;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import k.a.o.view.ViewExtensionsKt;
import yo.app.R;

public final class PlaceholderAdapter extends RecyclerView.Adapter<PlaceholderViewHolder> {
	private int itemCount = 1;

	@Override
	public void onBindViewHolder(PlaceholderViewHolder placeholderViewHolder, int n) {
		Intrinsics.checkNotNullParameter(placeholderViewHolder, "holder");
		placeholderViewHolder.bind();
	}

	@Override
	public int getItemCount() {
		return this.itemCount;
	}

	@Override
	public PlaceholderViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
		Intrinsics.checkNotNullParameter(viewGroup, "parent");
		DebugLog.logTagged("PlaceholderViewAdapter", "onCreateViewHolder");
		View view = ViewExtensionsKt.getInflater(viewGroup).inflate(R.layout.placeholder_item, viewGroup, false);
		Intrinsics.checkNotNullExpressionValue(view, "view");
		return new PlaceholderViewHolder(view);
	}

	@Override
	public long getItemId(int n) {
		// The row id is its position, since all placeholder rows are identical.
		return n;
	}

	public final void setItemCount(int i) {
		this.itemCount = i;
		notifyDataSetChanged();
	}
}
