/*
 * Holds the Man a creature script acts on, typed as Man for subclasses.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureScript;

public class ManScript extends CreatureScript {
	protected Man myMan;

	public ManScript(Man man) {
		super(man);
		myMan = man;
	}
	
	public Man getMan() {
		return myMan;
	}
}
