package yo.lib.gl.effects.building;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BuildingLights;

/**
 * represents simple building: 
 * consists of 1) display object representing building, 
 * 2) display object representing the lights, placed above it
 */
public class Building {
	
	public DisplayObject dob;
	public BuildingLights lights;

	public Building(DisplayObject dob, BuildingLights lights) {
		this.dob = dob;
		this.lights = lights;
		DisplayObjectContainer p = dob.parent;
		int index = p.getChildren().indexOf(dob);
		// Inserting just above the building keeps the lights over it and under anything that was
		// already above it.
		p.addChildAt(lights, index + 1);
		lights.setX(dob.getX());
		lights.setY(dob.getY());
		lights.name = "lights_" + dob.name;
	}
	
	public void dispose() {
		DisplayObjectContainer p = dob.parent;
		// Removes the lights before clearing the reference; dob must still have a parent at this
		// point.
		p.removeChild(lights);
		dob = null;
		lights.dispose();
		lights = null;
	}

}
