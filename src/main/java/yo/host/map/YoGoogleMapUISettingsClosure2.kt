/*
 * Factory lambda that builds a MapUiSettings bound to its YoGoogleMap owner.
 */
package yo.host.map

internal class YoGoogleMapUISettingsClosure2(val owner: YoGoogleMap) : () -> MapUiSettings {
    override fun invoke(): MapUiSettings {
        return MapUiSettings(this)
    }
}
