/*
 * Carries a named request from a landscape to its host, such as opening the alarm clock.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.x.Event;

public class LandscapeHostEvent extends Event {
    public static final String OPEN_ALARM_CLOCK = "openAlarmClock";

    public LandscapeHostEvent(String name) {
        super(name);
    }
}
