/*
 * Wraps a TemperatureLayer as a no-argument Kotlin function; invoking it calls update() on that
 * layer and returns null.
 */
package yo.lib.gl.ui.timeBar;

import kotlin.jvm.functions.Function0;

public final class TemperatureLayerUpdateCallback implements Function0 {
	public final TemperatureLayer temperatureLayer;

	public TemperatureLayerUpdateCallback(TemperatureLayer layer) {
		this.temperatureLayer = layer;
	}

	@Override
	public final Object invoke() {
		temperatureLayer.update();
		return null;
	}
}
