/*
 * Runs after WallpaperApplyTask starts rendering. Unless the engine is destroyed, it pauses the
 * loader's current-weather cache when showHome is set and enables the cache store.
 */
package yo.wallpaper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import yo.lib.mp.model.location.weather.CurrentWeatherCache;

class LocationUpdateCallback implements Function0<Unit> {
    final WallpaperApplyTask task;

    LocationUpdateCallback(WallpaperApplyTask task) {
        this.task = task;
    }

    @Override
    public Unit invoke() {
        if (this.task.engine.destroyed) {
            return null;
        }
        CurrentWeatherCache cache = this.task.loader.currentTasks;
        cache.setPaused(this.task.engine.showHome);
        cache.getCacheStore().setEnabled(true);
        return null;
    }
}
