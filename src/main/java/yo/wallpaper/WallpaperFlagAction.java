/*
 * Wraps the engine's setPlaybackEnabledAsync call with a captured boolean as a Kotlin Function0;
 * invoke forwards that boolean and returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperFlagAction implements Function0 {
    public final WallpaperEngine wallpaper;
    public final boolean flag;

    public WallpaperFlagAction(WallpaperEngine wallpaperEngine, boolean flag) {
        this.wallpaper = wallpaperEngine;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        wallpaper.setPlaybackEnabledAsync(flag);
        return null;
    }
}
