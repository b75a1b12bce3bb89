/*
 * Declares a house part that adds one attic room, w0, then four living rooms, w1 to w4, through
 * the house's room factory; it registers no smoke part.
 */
package app.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class FiveRoomHouse extends SimpleHousePart {
    public FiveRoomHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w0");
        f.livingClassic("w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
        f.livingClassic("w4");
    }
}
