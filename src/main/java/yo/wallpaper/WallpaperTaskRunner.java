/*
 * Adapts an engine WeatherDelayListener to a Kotlin Function0: invoke calls its run method once
 * and returns null.
 */
package yo.wallpaper;

import kotlin.jvm.functions.Function0;

import yo.wallpaper.Wallpaper.WallpaperEngine;

public final class WallpaperTaskRunner implements Function0 {
    public final WallpaperEngine.WeatherDelayListener task;

    public WallpaperTaskRunner(WallpaperEngine.WeatherDelayListener listener) {
        this.task = listener;
    }

    @Override
    public final Object invoke() {
        task.run();
        return null;
    }
}
