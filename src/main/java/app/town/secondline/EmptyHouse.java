/*
 * Declares a house part whose room hook adds nothing, so it has no rooms.
 */
package app.town.secondline;

import yo.lib.gl.town.house.SimpleHousePart;

public class EmptyHouse extends SimpleHousePart {
    public EmptyHouse(String id, float distance) {
        super(id, distance);
    }

    @Override
    protected void doAddRooms() {
    }
}
