/*
 * Declares a house part with an attic room w0, a classic living room w1 and an empty living room
 * w2, added in that order.
 */
package app.town.secondline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingEmptyHouse extends SimpleHousePart {
    public LivingEmptyHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        f.atticClassic("w0");
        f.livingClassic("w1");
        f.livingEmpty("w2");
    }
}
