package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.gl.town.creature.CreatureContext;

public final class Boy extends Man {
    public Boy(CreatureContext creatureContext) {
        super(creatureContext);
        Intrinsics.checkNotNullParameter(creatureContext, "creatureContext");
        ArmatureFactory armatureFactory = creatureContext.getArmatureFactoryCollection().getFactory("boy");
        armatureFactory.lazyDisplayObjects = true;
        setBody(new BoyBody(this, armatureFactory));
        // Age must be set here because randomise reads it to derive the body scale.
        this.age = 16.0f;
    }

    @Override
    public void randomise() {
        float vectorScale = this.vectorScale;
        AnthropoUtil anthropoUtil = AnthropoUtil.INSTANCE;
        // Multiplies rather than sets, so this must run once per randomise before
        // super.randomise(), which may rely on the final identity scale.
        setIdentityScale(getIdentityScale() * anthropoUtil.getInfantScaleForAge(this.age));
        super.randomise();
        // Animation speeds are divided by vectorScale so motion stays consistent across vector
        // resolutions; they are set after super.randomise(), which gives every man the generic ones.
        this.animationXSpeed = 15.6f / vectorScale;
        this.animationZSpeed = 40.0f / vectorScale;
    }
}
