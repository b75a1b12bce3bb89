/*
 * Wraps a TemperatureLayer as a no-argument Kotlin function; invoking it calls refresh() on that
 * layer and returns null.
 */
package yo.lib.gl.ui.timeBar;

import kotlin.jvm.functions.Function0;

public final class TemperatureLayerRefreshCallback implements Function0 {
	public final TemperatureLayer temperatureLayer;

	public TemperatureLayerRefreshCallback(TemperatureLayer layer) {
		this.temperatureLayer = layer;
	}

	@Override
	public final Object invoke() {
		temperatureLayer.refresh();
		return null;
	}
}
