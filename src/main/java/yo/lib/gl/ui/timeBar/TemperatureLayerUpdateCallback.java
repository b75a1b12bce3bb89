package yo.lib.gl.ui.timeBar;

import kotlin.z.c.a;

/**
 * Callback that makes the layer update when invoked.
 */
public final class TemperatureLayerUpdateCallback implements a {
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
