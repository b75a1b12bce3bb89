/*
 * Declares a house part with four living rooms and a bedroom. Each time rooms are added, the
 * bedroom's wake and sleep times are drawn from fixed ranges. Construction also registers a smoke
 * part.
 */
package app.town.secondline;

import rs.lib.mp.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class SleepingHouse extends SimpleHousePart {
    /**
     * Static, so every SleepingHouse draws from the same two ranges.
     */
    private static FloatRange wakeTimeRange = new FloatRange(8.5f, 11);
    private static FloatRange sleepTimeRange = new FloatRange(20, 23);

    public SleepingHouse(String id, float distance) {
        super(id, distance);
        Landscape.addHouseSmokePart(this, 70, 5, 310);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = this.myHouse.getRoomFactory();
        // livingClassic() without an id returns a room, and windowClassic then attaches window w1
        // to it.
        f.windowClassic(f.livingClassic(), "w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
        f.livingClassic("w4");
        // Built without the factory so its times can be set; the draws are unseeded, so they
        // differ between runs.
        Room bedroom = new Room(this.myHouse, 2);
        bedroom.wakeTime = RandomUtil.randomFloatInRangeUnseeded(wakeTimeRange);
        bedroom.sleepTime = RandomUtil.randomFloatInRangeUnseeded(sleepTimeRange);
        bedroom.addChild(new SimpleWindow(bedroom, "w5"));
    }
}
