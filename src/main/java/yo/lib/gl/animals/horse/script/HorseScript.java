package yo.lib.gl.animals.horse.script;

import rs.lib.gl.actor.ActorComponent;

import yo.lib.gl.animals.horse.Horse;

/**
 * Base of the scripts that drive a horse.
 */
public class HorseScript extends ActorComponent {
	public HorseScript(Horse horse) {
		super(horse);
	}

	public Horse getHorse() {
		return (Horse) myActor;
	}
}
