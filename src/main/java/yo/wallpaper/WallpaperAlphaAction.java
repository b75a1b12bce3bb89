/*
 * Wraps the engine's startStageAsync call as a Kotlin Function0, so it can be handed around as a
 * no-argument action; invoke always returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperAlphaAction implements Function0 {
    public final WallpaperEngine wallpaper;

    public WallpaperAlphaAction(WallpaperEngine wallpaperEngine) {
        this.wallpaper = wallpaperEngine;
    }

    @Override
    public final Object invoke() {
        wallpaper.startStageAsync();
        return null;
    }
}
