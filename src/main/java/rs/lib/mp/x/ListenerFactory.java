/*
 * Adapts a one-argument Kotlin function into an EventListener that forwards each event to it and
 * discards the Unit result.
 */
package rs.lib.mp.x;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ListenerFactory {
	public static <T> EventListener<T> fromLambda(Function1<? super T, Unit> lambda) {
		return new EventListener<T>() {
			@Override
			public void onEvent(T event) {
				lambda.invoke(event);
			}
		};
	}
}
