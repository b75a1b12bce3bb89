package app.res.landscape.builtin.info

import app.core.DebugLog
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.SkyLandscape

/**
 * The landscapes built into the app: their ids, the classes that draw them and the folders of
 * their files.
 */
object NativeLandscapes {
    /**
     * width and height: the landscape's drawing in vector units; horizonLevel: the y of its
     * horizon, where the sky ends. The class is named, and looked up when a landscape is made, so
     * the stage's core doesn't need every landscape kind to be built with it.
     */
    class Descriptor(val id: String, val dir: String, val name: String, val className: String,
                     val width: Int = 1000, val height: Int = 1000, val horizonLevel: Int = 600) {
        @Suppress("UNCHECKED_CAST")
        val landscapeClass: Class<out Landscape>
            get() = Class.forName(className) as Class<out Landscape>
    }

    private val DESCRIPTORS = arrayOf(
        Descriptor("com.yowindow.village", "village", "Village", "app.landscape.seasonal.SeasonalLandscape"),
        Descriptor("com.yowindow.village2", "village2", "Village 2", "app.landscape.seasonal.SeasonalLandscape"),
        Descriptor("com.yowindow.town", "town", "Town", "app.landscape.parts.TownLandscape"),
        Descriptor("com.yowindow.station", "station", "Station", "app.landscape.station.StationLandscape"),
        Descriptor("com.yowindow.airport", "airport", "Airport", "app.landscape.windsock.WeatherLandscape"),
        Descriptor("com.yowindow.americana", "americana", "Americana", "app.landscape.halloween.AmericanaLandscape"),
        Descriptor("com.yowindow.oriental", "oriental", "Oriental", "app.landscape.seasonal.SeasonalLandscape"),
        Descriptor("com.yowindow.valley", "valley", "Valley", "app.landscape.seasonal.SeasonalLandscape"),
        Descriptor("com.yowindow.seaside", "seaside", "Seaside", "app.landscape.seasonal.SeasonalLandscape"),
        Descriptor(SkyLandscape.ID, "sky", "Sky", SkyLandscape::class.java.name)
    )

    @JvmStatic
    fun descriptors(): Array<Descriptor> = DESCRIPTORS

    @JvmStatic
    fun contains(landscapeId: String): Boolean = DESCRIPTORS.any { it.id == landscapeId }

    /**
     * The info of a built-in landscape whose files are in rootDir/its folder, with a manifest that
     * names it.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun createInfo(rootDir: String, descriptor: Descriptor): LandscapeInfo {
        val info = LandscapeInfo(descriptor.id)
        info.localPath = rootDir + "/" + descriptor.dir
        try {
            info.landscapeClass = descriptor.landscapeClass as Class<Landscape>
        } catch (e: ClassNotFoundException) {
            // a landscape kind this build doesn't hold: its info is listed, its class stays unset
            DebugLog.logSevere("NativeLandscapes.createInfo(), no class " + descriptor.className)
        }
        info.views.add(LandscapeViewInfo(info))
        val manifest = LandscapeManifest()
        manifest.readJson(JsonObject(mapOf(
            "name" to JsonPrimitive(descriptor.name),
            "type" to JsonPrimitive("native"),
            "width" to JsonPrimitive(descriptor.width),
            "height" to JsonPrimitive(descriptor.height),
            "horizonLevel" to JsonPrimitive(descriptor.horizonLevel),
            // what each screen orientation must show of the land (a portrait screen its middle
            // half, a wide one its whole width), bottom centre on the screen's: the rest pans in
            "portrait" to orientationJson(descriptor, descriptor.width / 2),
            "landscape" to orientationJson(descriptor, descriptor.width)
        )))
        info.setManifest(manifest)
        return info
    }

    private fun orientationJson(descriptor: Descriptor, undisclosedWidth: Int) = JsonObject(mapOf(
        "pivot" to JsonObject(mapOf("x" to JsonPrimitive(descriptor.width / 2), "y" to JsonPrimitive(descriptor.height))),
        "undisclosedSize" to JsonObject(mapOf("width" to JsonPrimitive(undisclosedWidth), "height" to JsonPrimitive(descriptor.height)))
    ))
}
