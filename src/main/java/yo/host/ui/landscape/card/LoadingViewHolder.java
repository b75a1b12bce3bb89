package yo.host.ui.landscape.card;

import android.view.View;

import kotlin.z.d.q;

public final class LoadingViewHolder extends ItemViewHolder {
	/**
	 * The progress row is static, so there is nothing to bind.
	 */
	@Override
	public void bind() {
	}

	public LoadingViewHolder(View view) {
		super(view);
		q.f(view, "itemView");
	}
}
