/*
 * Captures two ints and, when invoked as a Kotlin Function0, passes them in that order to the
 * engine's sendTapAsync. Despite the field names, no sizing happens here, and invoke returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperSizeAction implements Function0 {
    public final WallpaperEngine wallpaper;
    public final int width;
    public final int height;

    public WallpaperSizeAction(WallpaperEngine wallpaperEngine, int width, int height) {
        this.wallpaper = wallpaperEngine;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke() {
        wallpaper.sendTapAsync(width, height);
        return null;
    }
}
