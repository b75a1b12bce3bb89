/*
 * Maps creature names to builders in a static table filled once at class load. create() looks a
 * name up and lets the builder construct a man, cat or dog for the given context. Keys are exact
 * strings, so "boy" resolves but "Boy" does not. An unknown name is logged as severe and yields
 * null, which callers must handle.
 */
package yo.lib.gl.town.man;

import java.util.HashMap;

import app.core.DebugLog;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.moroz.Moroz;

public final class ClassicCreatureFactory {
    public static final ClassicCreatureFactory INSTANCE = new ClassicCreatureFactory();
    /**
     * Only the four human kinds. "moroz", "cat" and "dog" are in the table but not listed here.
     */
    public static final String[] MAN_NAMES = new String[]{"gentleman", "woman", "girl", "boy"};
    private static HashMap<String, CreatureBuilder> map;

    private ClassicCreatureFactory() {
    }

    /**
     * A null name is rejected by the Kotlin check. A null context reaches the builder, whose own
     * check rejects it. Each call builds a new creature.
     */
    public static final Creature create(CreatureContext creatureContext, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        CreatureBuilder biter = map.get(name);
        if (biter == null) {
            DebugLog.logSevere("ClassicCreatureFactory.create(), builder not found, name=" + name);
            return null;
        }
        return biter.create(creatureContext);
    }

    static {
        // Filled in a local map and assigned to the static field only when complete. Putting the
        // same name twice would keep only the later builder.
        HashMap<String, CreatureBuilder> map2 = new HashMap<>();
        map2.put("gentleman", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Man create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Gentleman(creatureContext);
            }
        });
        map2.put("moroz", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Man create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Moroz(creatureContext);
            }
        });
        map2.put("woman", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Man create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Woman(creatureContext);
            }
        });
        map2.put("girl", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Man create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Girl(creatureContext);
            }
        });
        map2.put("boy", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Man create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Boy(creatureContext);
            }
        });
        map2.put("cat", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Cat create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Cat(creatureContext);
            }
        });
        map2.put("dog", new CreatureBuilder() {
            @Override // yo.lib.gl.town.man.CreatureBuilder
            public Dog create(CreatureContext creatureContext) {
                Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
                return new Dog(creatureContext);
            }
        });
        map = map2;
    }
}
