/*
 * Wraps the engine's setSceneEnabledAsync call with a captured boolean as a Kotlin Function0;
 * invoke passes that boolean unchanged and returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperEnabledAction implements Function0 {
    public final WallpaperEngine wallpaper;
    public final boolean enabled;

    public WallpaperEnabledAction(WallpaperEngine wallpaperEngine, boolean isEnabled) {
        this.wallpaper = wallpaperEngine;
        this.enabled = isEnabled;
    }

    @Override
    public final Object invoke() {
        wallpaper.setSceneEnabledAsync(enabled);
        return null;
    }
}
