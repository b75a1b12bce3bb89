/*
 * Holds one shared executor that runs submitted tasks one at a time, in the order they are queued.
 * COMPANION.getInstance reads the static Lazy, which calls LazyInstanceInit once to run the marker
 * constructor. The executor has one core thread, a maximum of one thread and an unbounded queue.
 */
package rs.lib.mp.support;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

public final class ExecutorHolder {
	public static final ExecutorHolderCompanion COMPANION = new ExecutorHolderCompanion((kotlin.jvm.internal.DefaultConstructorMarker) null);
	private final Executor executor;
	private static final Lazy instanceLazy = kotlin.LazyKt.lazy(LazyInstanceInit.INSTANCE);

	public final Executor getExecutor() {
		return this.executor;
	}

	private ExecutorHolder() {
		// The 30-second keep-alive only limits threads above the core size, so with core and
		// maximum both 1 the single worker is not timed out.
		this.executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public ExecutorHolder(kotlin.jvm.internal.DefaultConstructorMarker marker) {
		this();
	}

	private static Lazy getInstanceLazy() {
		return instanceLazy;
	}

	public static final class ExecutorHolderCompanion {
		private ExecutorHolderCompanion() {
		}

		public final ExecutorHolder getInstance() {
			Lazy lazy = ExecutorHolder.getInstanceLazy();
            return (ExecutorHolder) lazy.getValue();
		}

		public ExecutorHolderCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}
}
