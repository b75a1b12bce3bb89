/*
 * Exposes the landscape property of a given LandscapePart as a Kotlin mutable property reference
 * that reads and writes it through the stored receiver.
 */
package yo.lib.gl.stage.landscape

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LandscapePartInitClosure2(part: LandscapePart) : MutablePropertyReference0Impl(
    part,
    LandscapePart::class.java,
    "landscape",
    "getLandscape()Lyo/lib/gl/stage/landscape/Landscape;",
    0
) {
    override fun get(): Any? {
        return (receiver as LandscapePart).landscape
    }

    override fun set(value: Any?) {
        (receiver as LandscapePart).landscape = value as Landscape
    }
}
