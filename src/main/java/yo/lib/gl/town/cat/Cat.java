/*
 * Represents a walking cat whose armature body comes from the cat factory. A tap plays its sound
 * and, when its script is a CatBrowseScript, tells that script to react. Each tick first advances
 * the body animation while it plays, then runs the base creature tick.
 */
package yo.lib.gl.town.cat;

import dragonBones.ArmatureFactory;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.RsEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public class Cat extends Creature {
	public static final FloatRange SPEED_RANGE = new FloatRange(0.02f, 0.12f);
	public static final float REGULAR_SPEED = 0.04f;
	public static final float VECTOR_SCALE = 0.5f;
	public static final float ANIMATION_SPEED = 20f;
	public static final float ACCELERATION = 0.00020000001f;
	
	public Cat(CreatureContext cc) {
		super(cc);
		// The shared counter gives each cat its own name, such as cat-3, and then moves on to the
		// next number.
		name = "cat-" + Creature.ourNameCounter;
		Creature.ourNameCounter++;
		
		ArmatureFactory af = cc.getArmatureFactoryCollection().getFactory("cat");
		myBody = new CatBody(this, af);
		this.tapSoundNames = new String[] {"cat-01"};
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
	}
	
	@Override
	protected void doTap(RsEvent e) {
		makeTapSound();
		Script script = this.script;
		// Only a browse script can react to a tap; with any other script, the error is logged and
		// the tap only makes its sound.
		if (script instanceof CatBrowseScript) {
			CatBrowseScript browseScript = (CatBrowseScript)script;
			browseScript.tapped();
		}
		else {
			DebugLog.logSevere("Cat.onMouseDown() Not a browse script");
		}
	}
	
	public CatBody getCatBody() {
		return (CatBody)myBody;
	}
	
	public void randomise() {
		getCatBody().randomise();
	}
	
	@Override
	public void tick(long time) {
		// A disposed cat skips both the animation and the base tick.
		if (isDisposed()) return;
		
		if (myBody.isPlay()) {
			myBody.advanceTime(time);
		}
		
		super.tick(time);
	}

	
}
