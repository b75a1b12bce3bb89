/*
 * Assembles the second line of the town: one landscape part at distance 310 holding nine houses,
 * the church, the town hall and a garland. The constructor sets the distance and Y parallax before
 * adding children. Each house and the church receive the same distance, 310, while TownHall takes
 * only an id.
 */
package app.town.secondline;

import app.town.hall.TownHall;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

public class SecondLineLandscape extends LandscapePart {

	public SecondLineLandscape() {
		super("secondLine");
		setDistance(310);
		myYParallaxDistance = 400;

		add(new EmptyHouse("second_line_house_1", 310));
		add(new AtticLivingHouse("second_line_house_2", 310));
		add(new ManyRoomsHouse("second_line_house_3", 310));
		add(new LivingEmptyHouse("second_line_house_4", 310));
		add(new SmokeLivingHouse("second_line_house_5", 310));
		add(new FiveRoomHouse("second_line_house_6", 310));
		add(new LivingTripleHouse("second_line_house_7", 310));
		add(new SleepingHouse("second_line_house_8", 310));
		add(new SingleRoomHouse("second_line_house_9", 310));
		add(new ChurchHouse("church", 310));
		add(new TownHall("town_hall"));

		GarlandPart g = new GarlandPart("GarlandTownhall");
		g.setStyle(2);
		add(g);
	}

}
