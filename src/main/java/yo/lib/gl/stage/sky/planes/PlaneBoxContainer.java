package yo.lib.gl.stage.sky.planes;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

/**
 * Holds the plane box and stretches it over the whole sky.
 */
public class PlaneBoxContainer extends SkyPartBox {
	public PlaneBoxContainer(Sky sky) {
		super(sky);
		name = "PlaneBoxContainer";
	}

	@Override
	protected void doLayout() {
		layoutExpandChildren();
	}
}
