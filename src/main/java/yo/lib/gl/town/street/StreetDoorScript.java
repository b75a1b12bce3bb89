package yo.lib.gl.town.street;

import app.core.script.Script;

import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

/**
 * Takes a man through a street door, in or out as he faces (3 in, 4 out), by its door script;
 * set the door script's z2 to where he walks on coming out.
 */
public class StreetDoorScript extends ManScript {
	public final DoorScript doorScript;

	public StreetDoorScript(StreetDoorLocation location, Man man) {
		super(man);
		doorScript = new DoorScript(man, location);
	}

	@Override
	protected void doStart() {
		runSubScript(doorScript, (Script s) -> {
			if (!s.isCancelled()) finish();
		});
	}
}
