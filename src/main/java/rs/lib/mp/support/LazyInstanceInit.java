package rs.lib.mp.support;

import kotlin.z.d.r;

/**
 * Factory called by the lazy holder to build the single ExecutorHolder.
 */
final class LazyInstanceInit extends r<ExecutorHolder> implements kotlin.z.c.a<ExecutorHolder> {
	public static final LazyInstanceInit INSTANCE = new LazyInstanceInit();

	@Override
	public final ExecutorHolder invoke() {
		return new ExecutorHolder((kotlin.z.d.j_2) null);
	}

	LazyInstanceInit() {
		// Zero is the arity of this function object.
		super(0);
	}
}
