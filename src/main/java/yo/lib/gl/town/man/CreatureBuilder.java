/*
 * One creature factory per name, used by ClassicCreatureFactory's table.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public abstract class CreatureBuilder {
    public abstract Creature create(CreatureContext creatureContext);
}
