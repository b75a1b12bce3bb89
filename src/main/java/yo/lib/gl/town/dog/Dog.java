/*
 * A dog creature in the town. The constructor takes the "dog" armature factory, gives the dog a
 * name from the shared counter, builds a DogBody and sets four quiet tap sounds. Each tick
 * advances the body's animation while it is playing, and only then runs the base creature tick.
 */
package yo.lib.gl.town.dog;

import dragonBones.ArmatureFactory;

import rs.lib.mp.display.RsEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public class Dog extends Creature {
    public static final float ANIMATION_SPEED = 20;
    public static final float VECTOR_SCALE = 0.35f;

    public Dog(CreatureContext context) {
        super(context);
        ArmatureFactory af = context.getArmatureFactoryCollection().getFactory("dog");
        this.name = "dog-" + ourNameCounter;
        // The counter grows after each dog, so names such as "dog-0" and "dog-1" stay distinct
        // from one another.
        ourNameCounter++;
        this.myBody = new DogBody(this, af);
        tapSoundNames = new String[]{"dog-05", "dog-06", "dog-07", "dog-08"};
        this.tapVolumeFactor = 0.2f;
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }


    @Override
    protected void doTap(RsEvent e) {
        makeTapSound();
    }

    public DogBody getDogBody() {
        return (DogBody) this.myBody;
    }

    public void randomise() {
        getDogBody().randomise();
    }

    @Override
    public void tick(long dt) {
        // A disposed dog skips both the animation step and the base tick.
        if (isDisposed()) return;
        if (this.myBody.isPlay()) {
            this.myBody.advanceTime(dt);
        }
        super.tick(dt);
    }
}
