/*
 * When invoked, invalidates the write options; DebugSettings posts this one instance to the
 * controller whenever it fetches the debug node with create set.
 */
package yo.host.options;

import kotlin.jvm.functions.Function0;

import yo.lib.model.repository.Options;

public final class DebugInvalidator implements Function0 {
	public static final DebugInvalidator INSTANCE = new DebugInvalidator();

	private DebugInvalidator() {
	}

	public final Object invoke() {
		Options.getWrite().invalidate();
		return null;
	}
}
