/*
 * Wraps the engine's updateOffsetAsync call as a Kotlin Function0, so it can be posted as a
 * no-argument action; invoke always returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperOffsetAction implements Function0 {
    public final WallpaperEngine wallpaper;

    public WallpaperOffsetAction(WallpaperEngine wallpaperEngine) {
        this.wallpaper = wallpaperEngine;
    }

    @Override
    public final Object invoke() {
        wallpaper.updateOffsetAsync();
        return null;
    }
}
