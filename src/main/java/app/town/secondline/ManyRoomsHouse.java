/*
 * Declares the largest second-line house part: one attic room, w0, and six living rooms, w1 to w6.
 * All are added through the room factory in id order.
 */
package app.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class ManyRoomsHouse extends SimpleHousePart {
    public ManyRoomsHouse(String id, float distance) {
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
        f.livingClassic("w5");
        f.livingClassic("w6");
    }
}
