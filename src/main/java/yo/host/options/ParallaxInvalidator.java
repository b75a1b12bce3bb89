/*
 * When invoked, invalidates the write options; ParallaxSettings posts this one instance to the
 * controller whenever it fetches the parallax node with create set.
 */
package yo.host.options;

import kotlin.jvm.functions.Function0;

import yo.lib.model.repository.Options;

public final class ParallaxInvalidator implements Function0 {
	public static final ParallaxInvalidator INSTANCE = new ParallaxInvalidator();

	private ParallaxInvalidator() {
	}

	public final Object invoke() {
		Options.getWrite().invalidate();
		return null;
	}
}
