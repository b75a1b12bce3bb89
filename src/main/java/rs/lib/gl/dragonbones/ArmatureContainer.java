/*
 * Holds armatures by name and shows one selected armature inside a display container. Armatures
 * missing from the map are built through armatureFactory on request. The time scale is remembered
 * and applied to armatures added later. The play flag gates `advanceTime`, while start and stop
 * control whether the selected armature's animation runs and is restarted on selection.
 */
package rs.lib.gl.dragonbones;

import app.core.DebugLog;
import app.event.Signal;
import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import java.util.HashMap;
import java.util.Map;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CommonUtils;

public class ArmatureContainer {
	public DisplayObjectContainer display;
	public Signal onArmatureChange = new Signal<>();
	protected ArmatureFactory armatureFactory;
	protected Armature myArmature;
	protected HashMap<String,Armature> myArmatureMap = new HashMap<String,Armature>();
	/**
	 * NaN means no time scale has been set, so new armatures keep their own.
	 */
	private float myTimeScale = Float.NaN;
	private String myAnimationName = null;
	private boolean myIsPlay = false;
	private boolean myIsRunning = false;
	private boolean myIsDisposed = false;
	
	public ArmatureContainer(DisplayObjectContainer display) {
		this.display = display;
	}
	
	public void addArmature(Armature armature) {
		myArmatureMap.put(armature.name, armature);
		if (!Float.isNaN(myTimeScale)) {
			armature.getAnimation().setTimeScale(myTimeScale);
		}
	}
	
	/**
	 * Ticks only while the play flag is set; the flag does not start or stop the animation itself.
	 */
	public void advanceTime(long dt) {
		if (!myIsPlay) return;
		if (myArmature == null) {
			DebugLog.logStackTrace("myArmature is null");
			return;
		}
		myArmature.advanceTime(dt);
	}
	
	public Armature buildArmature(String name) {
		return armatureFactory.buildArmature(name);
	}
	
	/**
	 * Deselects first so the shown display is detached before every armature is disposed; the map
	 * is then dropped.
	 */
	public void dispose() {
		selectArmature(null);
		for (Map.Entry<String,Armature> entry : myArmatureMap.entrySet()) entry.getValue().dispose();
		myArmatureMap = null;
		myIsDisposed = true;
	}
	
	public Armature getCurrentArmature() {
		return myArmature;
	}
	
	public boolean isDisposed() {
		return myIsDisposed;
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
	public void removeArmature(String name) {
		myArmatureMap.remove(name);
	}
	
	/**
	 * Builds and caches a missing armature only when armatureFactory is set; otherwise it logs and
	 * returns null.
	 */
	public Armature requestArmature(String name) {
		Armature res = myArmatureMap.get(name);
		if (res == null) {
			if (armatureFactory == null) {
				DebugLog.logSevere("ArmatureContainer.requestArmature(), Armature missing, no ArmatureFactory, name=" + name);
				return null;	
			}
			res = buildArmature(name);
			addArmature(res);
		}
		return res;
	}

	protected void doAfterArmatureChange() {
		
	}
	
	public Armature selectArmature(String name) {
		if (myArmature != null && CommonUtils.safeEquals(myArmature.name, name)) return myArmature;
		
		if (myArmature != null) {
			DisplayObject mc1 = myArmature.getDisplay();
			if (mc1.parent != null) display.removeChild(mc1);
			// The old reference is cleared in every case, so after a null deselect the same name
			// is selected again and its display re-added.
			if (myIsRunning) {
				myArmature.getAnimation().stop();
			}
			myArmature = null;
		}
		if (name == null) return null;

		Armature a = requestArmature(name);
		DisplayObjectContainer mc = a.getDisplay();
		// Once the running flag is set, a newly selected armature starts the stored animation name
		// at once. Listeners are notified only when an armature has actually been selected, not on
		// deselect.
		display.addChild(mc);

		myArmature = a;
		if (myIsRunning) {
			myArmature.getAnimation().gotoAndPlay(myAnimationName);
		}
		
		doAfterArmatureChange();
		onArmatureChange.dispatchNull();
		
		return a;
	}
	
	/**
	 * Stores the name for the next selection or start only; the current animation is not switched.
	 */
	public void setAnimationName(String value) {
		if (myAnimationName == value) return;
		myAnimationName = value;
		
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
	}
	
	public void setTimeScale(float value) {
		if (myTimeScale == value) return;
		
		myTimeScale = value;
		for (Map.Entry<String,Armature> entry : myArmatureMap.entrySet()) {
			entry.getValue().getAnimation().setTimeScale(value);
		}
	}
	
	/**
	 * The running flag is set before the check, so when nothing is selected yet, a later
	 * selectArmature still starts the animation. An animation that is already playing is not
	 * restarted, only resumed through its state.
	 */
	public void startAnimation() {
		if (myIsRunning) return;
		
		myIsRunning = true;
		if (myArmature == null || myAnimationName == null) {
			DebugLog.logSevere("no armature selected or track name is not set, skipped");
			return;
		}		
		
		if (!myArmature.getAnimation().isPlaying()) {
			myArmature.getAnimation().gotoAndPlay(myAnimationName);
		}
		myArmature.getAnimation().getState().play();
	}
	
	public void stopAnimation() {
		if (!myIsRunning) return;
		
		myIsRunning = false;
		if (myArmature != null && myArmature.getAnimation().isPlaying()) myArmature.getAnimation().stop();
	}
}
