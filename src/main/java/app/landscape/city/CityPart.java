/*
 * Assembles the city landscape: the constructor adds two tower parts, an importer, and the
 * downtown, park and harbor parts, and doStart adds a balloons part grounded at 796 scaled units.
 */
package app.landscape.city;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;

public class CityPart extends LandscapePart {
	
	public CityPart() {
		super("city_mc");
		add(new TowerPart("tvTower_mc"));
		add(new TowerPart("radioTower_mc"));
		add(new LandscapeImporter());
		add(new DowntownPart());
		add(new ParkPart());
		add(new HarborPart());
	}
	
	@Override
	protected void doStart() {
		BalloonsPart balloons = new BalloonsPart("balloons_mc", "kupchino_mc");
		balloons.setGroundLevel(796 * getVectorScale());
		add(balloons);
	}
}
