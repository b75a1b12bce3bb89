/*
 * Walks a man through a list of street locations by running one sub-script per segment: a street,
 * avenue, vertical or profile walk, or a gate's exit or enter script. Each walk's finish listener
 * removes and releases the head location, makes it the man's current location and calls
 * startNextRouteSegment again, so the list shrinks by one per finished segment. doStart must run
 * first, because it reserves every location and each one is released as it is consumed. When the
 * last location is consumed, finish(StreetLocation) hands over to that location's enter script or
 * ends the route.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.town.creature.ProfileWalkScript;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

public class ManRouteScript extends ManScript {
	public boolean startFromCurrentLocation = false;
	private boolean myEndIsExit = true;
	private ArrayList<StreetLocation> myRoute;
	private EventListener onStreetWalkFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Script script = (Script)((Script.ScriptEvent)e).script;
			// Every listener detaches itself from the finished script and stops on cancellation,
			// leaving the route list as it was.
			script.onFinishSignal.removeListener(this);
			if (script.isCancelled()) return;
			if (myMan.isDisposed()) return;
			StreetLocation entrance = myRoute.get(0);
			// A street walk can end on the right x but the wrong z, so a vertical walk to the
			// head's non-NaN z runs first and its listener consumes the same head.
			if (myMan.getWorldZ() != entrance.z && !Float.isNaN(entrance.z)) {
				ManVerticalWalkScript z = new ManVerticalWalkScript(myMan);
				z.checkTargetOnTick = true;
				z.setTargetZ((Float.isNaN(entrance.z)) ? myMan.streetLocation.z : entrance.z);
				z.onFinishSignal.addListener(onVerticalWalkFinish);
				runSubScript(z);
				return;
			}
	
			StreetLocation doorway = myRoute.remove(0);
			doorway.release();
			
			if (myRoute.size() == 0) {
				finish(doorway);
				return;
			}
			
			myMan.selectStreetLocation(doorway);
			startNextRouteSegment();
		}
	};
	
	/**
	 * With an enter script, the man runs it and this method does not call finish; without one the
	 * route ends here.
	 */
	private void finish(StreetLocation doorway) {
		myMan.selectStreetLocation(doorway);
		
		Script enterScript = doorway.createEnterScript(myMan);
		if (enterScript != null) {
			myMan.runScript(enterScript);
		}
		else {
			finish();
		}

	}
	
	private EventListener onAvenueWalkFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Script script = (Script)((Script.ScriptEvent)e).script;
			script.onFinishSignal.removeListener(this);
			if (script.isCancelled()) return;
			if (myMan.isDisposed()) return;
			
			StreetLocation location = myRoute.remove(0);
			location.release();
			
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}
			
			myMan.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};
	
	private EventListener onVerticalWalkFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Script script = (Script)((Script.ScriptEvent)e).script;
			script.onFinishSignal.removeListener(onVerticalWalkFinish);
			if (script.isCancelled()) return;
			
			StreetLocation location = myRoute.remove(0);
			location.release();
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}

			myMan.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};
	
	private EventListener onHorizontalWalkFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Script script = (Script)((Script.ScriptEvent)e).script;
			script.onFinishSignal.removeListener(onHorizontalWalkFinish);
			if (script.isCancelled()) return;
			
			StreetLocation location = myRoute.remove(0);
			location.release();
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}
			
			myMan.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};
	
	
	private EventListener onExitEntrance = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Script script = (Script)((Script.ScriptEvent)e).script;
			script.onFinishSignal.removeListener(this);
			if (script.isCancelled()) return;
			
			afterExitEntrance();
		}
		
	};
	
	/**
	 * The list is kept, not copied, and is consumed in place; an empty one is only logged.
	 */
	public ManRouteScript(Man man, ArrayList<StreetLocation> path) {
		super(man);
		if (path.size() == 0) DebugLog.logSevere("ManRouteScript(), route is empty");
		myRoute = path;
	}
	
	@Override
	protected void doFinish() {
		// The body animation stops unless the man is disposed, even on cancel; exited() follows
		// only for an uncancelled route whose end is an exit.
		if (!myMan.isDisposed()) {
			myMan.getBody().stopAnimation();
		}
		
		if (myIsCancelled) return;
		
		if (myEndIsExit) myMan.exited();
	}
	
	
	@Override
	protected void doStart() {
		// On a day for which isNotableDate(2) holds, a hearts controller is attached with
		// probability 0.5.
		if (myMan.landscapeView.stageModel.getDay().isNotableDate(2) && Math.random() < 0.5) {
			ManHeartsController h = new ManHeartsController(myMan);
			myMan.setHeartsController(h);
			h.start();
		}
		
		for (StreetLocation location : myRoute) location.reserve();
		// Anchor 1 or 2 on the final location marks the route as ending at an exit, the same
		// anchors that set autoExit on street walks.
		myEndIsExit = myRoute.get(myRoute.size() - 1).anchor == 2 || myRoute.get(myRoute.size() - 1).anchor == 1;
		if (startFromCurrentLocation) {
			startNextRouteSegment();
		}
		else {
			// Here the first entry is the starting point, so it is consumed without walking and
			// selected only if the man is not already on it.
			StreetLocation entrance = myRoute.remove(0);
			entrance.release();
			if (myMan.streetLocation != entrance) myMan.selectStreetLocation(entrance);
			startNextRouteSegment();
		}
	}

	
	private void afterExitEntrance() {
		StreetLocation location = myRoute.remove(0);
		location.release();
		
		myMan.selectStreetLocation(location);
		if (myRoute.size() == 0) {
			DebugLog.logSevere("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
			finish();
			return;
		}
		startNextRouteSegment();
	}

	private void startNextRouteSegment() {
		if (myRoute.size() == 0) {
			DebugLog.logSevere("startNextPathSegment(), myPath is empty");
			return;
		}
		
		// A detached StreetLife throws when Flags.extraFlag is set, and otherwise only logs a
		// stack trace and continues.
		if (!myMan.getStreetLife().isAttached) {
			String message = "StreetLife is not attached, man=" + myMan +", man.parent=" + myMan.parent;
			if (Flags.extraFlag) {
				throw new RuntimeException(message);
			}
			DebugLog.logStackTrace(message);
		}
		
		// Segment kinds are tried in a fixed order and the first that applies starts and returns:
		// leaving a gate, entering a gate, walking a street, walking an avenue, then a plain
		// vertical or horizontal move.
		StreetLocation current = myMan.streetLocation;
		StreetLocation target = myRoute.get(0);
		
		if (current instanceof GateLocation) {
			GateLocation gate = (GateLocation)current;
			Script s = gate.createExitScript(myMan, target.z);
			if (s == null) {
				ManVerticalWalkScript z = new ManVerticalWalkScript(myMan);
				s = z;
				z.setTargetZ(target.z);
				z.checkTargetOnTick = true;
			}
			s.onFinishSignal.addListener(this.onExitEntrance);
			runSubScript(s);
			return;
		}
		
		if (target instanceof GateLocation) {
			GateLocation gateway = (GateLocation)target;
			if (gateway.isBusy()) {
				// the gate is busy, re-route to a random entrance of its street
				for (StreetLocation sl: myRoute) sl.release();
				myRoute.clear();
				
				Street nextStreet = (Street)target.road;
				// The replacement entrance is picked for direction 1 when the man faces 1 and for
				// 2 otherwise, and the recursive call then heads for it.
				int direction = (myMan.getDirection() != 1) ? 2 : 1;
				StreetLocation exit = myMan.getStreetLife().getMenController().randomiseStreetEntrance(nextStreet, direction);
				myRoute.add(exit);
				startNextRouteSegment();
				return;
			}

			Script enterScript = gateway.createEnterScript(myMan);
			// The enter script gets no finish listener, so this route script advances no further
			// once it starts.
			myMan.runScript(enterScript);
			return;
		}
		
		if (current != null && (current.road instanceof Street)) {
			Street street = (Street)current.road;
			// On a street only x matters; a NaN x for an avenue target is read from the avenue at
			// the man's current z, and if x stays NaN the avenue and plain cases below are tried.
			float x = target.x;
			if (target.road instanceof Avenue) {
				Avenue avenue = (Avenue)target.road;
				if (Float.isNaN(x)) x = avenue.getXForZ(myMan.getWorldZ(), target.direction);
			}
			
			if (!Float.isNaN(x)) {
				StreetWalkScript s = new StreetWalkScript(myMan, street);
				s.autoExit = target.anchor == 1 || target.anchor == 2;
				s.setTargetAnchor(target.anchor);
				s.setTargetX(x);
				s.checkTargetOnTick = true;
				s.onFinishSignal.addListener(onStreetWalkFinish);
				runSubScript(s);
				return;
			}
		}
		
		if (myMan.streetLocation != null && (myMan.streetLocation.road instanceof Avenue)) {
			Avenue avenue = (Avenue)myMan.streetLocation.road;
			// A NaN z for a street target is randomised on that street; the man faces 3 when
			// moving to a higher z and 4 otherwise, and the avenue's x is read for that z and
			// facing.
			float z = target.z;
			if (target.road instanceof Street) {
				Street street = (Street)target.road;
				if (Float.isNaN(z)) z = street.randomiseZ();
			}
			
			myMan.setDirection(z > myMan.getWorldZ() ? 3 : 4);
			ManAvenueWalkScript s = new ManAvenueWalkScript(myMan, avenue);
			s.setTargetZ(z);
			s.setTargetX(avenue.getXForZ(z, myMan.getDirection()));
			s.checkTargetOnTick = true;
			s.onFinishSignal.addListener(onAvenueWalkFinish);
			runSubScript(s);
			return;
		}
		
		// A plain move changes one axis only; if both z and x differ the error is logged and no
		// walk starts, and if neither differs nothing starts either.
		if (myMan.getWorldZ() != target.z && !Float.isNaN(target.z)) {
			if (myMan.getWorldX() != target.x && !Float.isNaN(target.x)) {
				DebugLog.logSevere("both z and x do not match");
				return;
			}
			ManVerticalWalkScript z = new ManVerticalWalkScript(myMan);
			z.checkTargetOnTick = true;
			z.setTargetZ((Float.isNaN(target.z)) ? myMan.streetLocation.z : target.z);
			z.onFinishSignal.addListener(onVerticalWalkFinish);
			runSubScript(z);
			return;
		}
		
		if (myMan.getWorldX() != target.x && !Float.isNaN(target.x)) {
			if (myMan.getWorldZ() != target.z && !Float.isNaN(target.z)) {
				DebugLog.logSevere("both z and x do not match");
				return;
			}
			ProfileWalkScript x = new ProfileWalkScript(myMan);
			x.checkTargetOnTick = true;
			x.setTargetX((Float.isNaN(target.x)) ? myMan.streetLocation.x : target.x);
			x.onFinishSignal.addListener(onHorizontalWalkFinish);
			runSubScript(x);
		}
		
	}
	
}
