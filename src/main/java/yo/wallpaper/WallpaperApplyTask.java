/*
 * Prepares a wallpaper engine once invoked, and does nothing if the engine is destroyed. It
 * subscribes the engine's time listener to remote-config changes and sets showHome from whether
 * background download is forbidden. It then stops under the debug flag. Under low memory it only
 * preloads current weather for the landscape id. Otherwise it starts the renderer and posts
 * LocationUpdateCallback to the stage.
 */
package yo.wallpaper;

import app.core.DebugLog;
import util.MemoryInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import yo.host.HostManager;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

class WallpaperApplyTask implements Function0<Unit> {
    final Wallpaper.WallpaperEngine engine;
    final String landscapeId;
    final LocationWeatherLoader loader;

    WallpaperApplyTask(Wallpaper.WallpaperEngine engine, String id, LocationWeatherLoader loader) {
        this.engine = engine;
        this.landscapeId = id;
        this.loader = loader;
    }

    @Override
    public Unit invoke() {
        if (this.engine.destroyed) {
            return null;
        }
        RemoteConfigController stateManager = HostManager.getInstance().getStateManager();
        stateManager.configChangeSignal.addListener(this.engine.timeUpdateListener);
        this.engine.showHome = stateManager.isBackgroundDownloadForbidden();
        if (DebugLog.flagX) {
            return null;
        }
        if (MemoryInfo.lowMemory) {
            HostManager.getInstance().getModel().getLocationModel().preloadWeather(this.landscapeId, "current");
            return null;
        }
        this.engine.wallpaperRenderer.start();
        this.engine.getStage().post(new LocationUpdateCallback(this));
        return null;
    }
}
