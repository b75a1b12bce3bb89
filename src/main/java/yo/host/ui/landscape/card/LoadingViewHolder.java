/*
 * Footer holder for the in-progress state. Its layout is static, so bind has nothing to do.
 */
package yo.host.ui.landscape.card;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingViewHolder extends ItemViewHolder {
	@Override
	public void bind() {
	}

	public LoadingViewHolder(View view) {
		super(view);
		Intrinsics.checkNotNullParameter(view, "itemView");
	}
}
