/*
 * Receives the asynchronous Distribute enabled flag and writes it to the debug log; a null flag
 * would throw on unboxing.
 */
package app.analytics;

import app.core.DebugLog;

final class DistributeListener<T> implements com.microsoft.appcenter.utils.async.AppCenterConsumer<Boolean> {

	public static final DistributeListener INSTANCE = new DistributeListener();

	@Override
	public final void accept(Boolean enabled) {
		DebugLog.logDebug("Distribute enabled=" + enabled.booleanValue());
	}
}
