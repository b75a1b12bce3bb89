/*
 * Declares the church house part. It registers a smoke part on construction, and its room hook
 * adds three attic rooms with ids w1 to w3.
 */
package app.town.secondline;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class ChurchHouse extends SimpleHousePart {
    public ChurchHouse(String id, float distance) {
        super(id, distance);
        Landscape.addHouseSmokePart(this, 57, 98, 310);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w1");
        f.atticClassic("w2");
        f.atticClassic("w3");
    }
}
