/*
 * Kotlin function with no arguments that ExecutorHolder's Lazy calls to build its single instance
 * through the marker constructor.
 */
package rs.lib.mp.support;

import kotlin.jvm.internal.Lambda;

final class LazyInstanceInit extends Lambda<ExecutorHolder> implements kotlin.jvm.functions.Function0<ExecutorHolder> {
	public static final LazyInstanceInit INSTANCE = new LazyInstanceInit();

	@Override
	public final ExecutorHolder invoke() {
		return new ExecutorHolder((kotlin.jvm.internal.DefaultConstructorMarker) null);
	}

	LazyInstanceInit() {
		super(0);
	}
}
