/*
 * Wraps the engine's preloadLandscapeAsync call with a captured string as a Kotlin Function0;
 * invoke passes that string and returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperNameAction implements Function0 {
    public final WallpaperEngine wallpaper;
    public final String name;

    public WallpaperNameAction(WallpaperEngine wallpaperEngine, String landscape) {
        this.wallpaper = wallpaperEngine;
        this.name = landscape;
    }

    @Override
    public final Object invoke() {
        wallpaper.preloadLandscapeAsync(name);
        return null;
    }
}
