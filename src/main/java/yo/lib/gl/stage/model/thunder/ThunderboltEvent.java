/*
 * An event that carries the Thunderbolt it concerns. Its four type strings name a bolt's start,
 * flash start, flash end and finish. The constructor does not check the type against them.
 */
package yo.lib.gl.stage.model.thunder;

import rs.lib.mp.x.Event;

public class ThunderboltEvent extends Event {

	public static final String FINISH = "boltFinish";

	public static final String FLASH_END = "boltFlashEnd";

	public static final String FLASH_START = "boltFlashStart";

	public static final String START = "boltStart";

	private Thunderbolt myBolt;

	public ThunderboltEvent (String type, Thunderbolt bolt) {
		super(type);
		myBolt = bolt;
	}

	public Thunderbolt getBolt () {
		return myBolt;
	}

}
