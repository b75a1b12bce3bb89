package rs.lib.mp.x;

import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ListenerFactory {
	/**
	 * Wraps a Kotlin single-argument function as a listener; the function's return value is
	 * discarded.
	 */
	public static <T> EventListener<T> fromLambda(l_2<? super T, t> lambda) {
		return new EventListener<T>() {
			@Override
			public void onEvent(T event) {
				lambda.invoke(event);
			}
		};
	}

	public static <T> EventListener<T> create(Function1<? super T, Unit> lambda) {
		return fromLambda(lambda);
	}
}
