/*
 * Declares a house part that registers a smoke part when constructed; its room hook adds two
 * living rooms, w1 and w2.
 */
package app.town.secondline;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SmokeLivingHouse extends SimpleHousePart {
    public SmokeLivingHouse(String id, float distance) {
        super(id, distance);
        Landscape.addHouseSmokePart(this, 37, 4, 310);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.livingClassic("w1");
        f.livingClassic("w2");
    }
}
