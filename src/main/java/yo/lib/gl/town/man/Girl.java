/*
 * Builds a man whose body comes from the "girl" armature factory, with display objects created
 * lazily, and an age of 16 that enlarges his identity scale when randomised.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.gl.town.creature.CreatureContext;

public final class Girl extends Man {
    public Girl(CreatureContext creatureContext) {
        super(creatureContext);
        Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
        ArmatureFactory factory = creatureContext.getArmatureFactoryCollection().getFactory("girl");
        factory.lazyDisplayObjects = true;
        setBody(new GirlBody(this, factory));
        this.age = 16.0f;
    }

    @Override
    public void randomise() {
        float vectorScale = this.vectorScale;
        AnthropoUtil anthropoUtil = AnthropoUtil.INSTANCE;
        // At age 16, getInfantScaleForAge gives 1 + 4 × 0.4 / 8 = 1.2, so identity scale grows by
        // 20% before super.randomise() runs.
        setIdentityScale(getIdentityScale() * anthropoUtil.getInfantScaleForAge(this.age));
        super.randomise();
        // Set after super.randomise(), which gives every man the generic speeds.
        this.animationXSpeed = 15.6f / vectorScale;
        this.animationZSpeed = 40.0f / vectorScale;
    }
}
