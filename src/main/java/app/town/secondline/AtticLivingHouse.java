/*
 * Declares a second-line house part. Building it registers a smoke part, whose last argument 310
 * equals the line's distance. Its room hook adds two attic rooms and one living room.
 */
package app.town.secondline;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class AtticLivingHouse extends SimpleHousePart {
    public AtticLivingHouse(String id, float distance) {
        super(id, distance);
        Landscape.addHouseSmokePart(this, 85, 10, 310);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        // The factory's rooms are added in call order, here w1 to w3.
        f.atticClassic("w1");
        f.atticClassic("w2");
        f.livingClassic("w3");
    }
}
