/*
 * Footer row shown when loading fails. bind hides the divider and the message, labels the button
 * with the translated "Retry", and sends each click to the retry callback given at construction.
 */
package yo.host.ui.landscape.card;

import android.view.View;
import android.widget.Button;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.locale.LocaleStrings;

import k.a.o.view.ViewExtensionsKt;
import yo.app.R;

public final class ErrorViewHolder extends ItemViewHolder {
	/**
	 * May be null, in which case clicking the button does nothing.
	 */
	private final RetryCallback callback;

	public interface RetryCallback {
		void onRetry();
	}

	public ErrorViewHolder(View itemView, RetryCallback retryCallback) {
		super(itemView);
		Intrinsics.checkNotNullParameter(itemView, "itemView");
		this.callback = retryCallback;
	}

	@Override
	public void bind() {
		View dividerView = this.itemView.findViewById(R.id.divider);
		Intrinsics.checkNotNullExpressionValue(dividerView, "itemView.findViewById<View>(R.id.divider)");
		ViewExtensionsKt.setVisibleOrGone(dividerView, false);
		View messageView = this.itemView.findViewById(R.id.message);
		Intrinsics.checkNotNullExpressionValue(messageView, "itemView.findViewById<View>(R.id.message)");
		ViewExtensionsKt.setVisibleOrGone(messageView, false);
		View buttonView = this.itemView.findViewById(R.id.button);
		Button button = (Button) buttonView;
		Intrinsics.checkNotNullExpressionValue(button, "retry");
		button.setText(LocaleStrings.translate("Retry"));
		// The listener is set again on every bind and reads callback at click time.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				ErrorViewHolder.RetryCallback retryCallback = callback;
				if (retryCallback != null) {
					retryCallback.onRetry();
				}
			}
		});
	}
}
