/*
 * Declares a house part with three classic living rooms, w1 to w3, and no attic room or smoke
 * part.
 */
package app.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingTripleHouse extends SimpleHousePart {
    public LivingTripleHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.livingClassic("w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
    }
}
