/*
 * Wraps the engine's runLocationCheck call as a Kotlin Function0, so it can be posted as a
 * no-argument action; invoke always returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperUpdateAction implements Function0 {
    public final WallpaperEngine wallpaper;

    public WallpaperUpdateAction(WallpaperEngine wallpaperEngine) {
        this.wallpaper = wallpaperEngine;
    }

    @Override
    public final Object invoke() {
        wallpaper.runLocationCheck();
        return null;
    }
}
