package yo.lib.gl.town.creature;

import rs.lib.gl.actor.ActorComponent;

/**
 * A script that drives a creature; it hears when the creature is tapped.
 */
public class CreatureScript extends ActorComponent {
	protected Creature myCreature;

	public CreatureScript(Creature creature) {
		super(creature);
		myCreature = creature;
	}

	public Creature getCreature() {
		return myCreature;
	}

	public void tap() {
		doTap();
	}

	protected void doTap() {
	}
}
