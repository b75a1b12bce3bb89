/*
 * Declares the smallest house part: a single living room with id w1, no attic and no smoke part.
 */
package app.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SingleRoomHouse extends SimpleHousePart {
    public SingleRoomHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.livingClassic("w1");
    }
}
