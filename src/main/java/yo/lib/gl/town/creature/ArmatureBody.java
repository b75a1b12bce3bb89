package yo.lib.gl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.gl.dragonbones.ArmatureContainer;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * The body of a creature: its armatures, built by the factory, shown in the creature's container.
 */
public class ArmatureBody extends ArmatureContainer {
	protected final Creature myCreature;

	public ArmatureBody(Creature creature, ArmatureFactory armatureFactory) {
		super((DisplayObjectContainer) creature.content);
		myCreature = creature;
		this.armatureFactory = armatureFactory;
	}

	public Creature getCreature() {
		return myCreature;
	}
}
