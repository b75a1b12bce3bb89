/*
 * Animates one plane symbol across the view. A 40 ms timer drives tick(): while the plane is not
 * flying it counts down a random pause and then launches a flight if the stage is dark for people;
 * while it is flying it moves the plane left and blinks its top light until the plane leaves the
 * view. doInit hooks the timer listener once. doAttach rebuilds the symbol and starts the timer in
 * play mode, doPlay starts and stops the timer only while attached, and doDetach stops it and
 * disposes the symbol. Stage light changes recolour the plane.
 */
package app.main.stage.landscape.windsock.night;

import rs.lib.gl.actor.Dob;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * "El paraguas", the night plane: after dark it now and then flies low over the airfield from one
 * side to the other, its top light blinking.
 */
public class Umbrella extends LandscapePart {
	private static final long TICK_MS = 40;
	private static final long MIN_PAUSE_MS = 40000;
	private static final long MAX_PAUSE_MS = 120000;
	private static final long BLINK_MS = 1000;
	/**
	 * Flight speed, vector units a second.
	 */
	private static final float SPEED = 60;

	private Dob myDob;
	private final MinuteTimer myTimer = new MinuteTimer(TICK_MS);
	/**
	 * Starts at zero, so the first tick after the timer starts already draws a pause and may
	 * launch a flight at once.
	 */
	private long myPauseMs = 0;
	private long myAgeMs = 0;
	private boolean myIsFlying = false;
	private final EventListener<Event> onTick = e -> tick();

	public Umbrella(String name) {
		super(null);
		this.name = name;
	}

	public Dob getDob() {
		return myDob;
	}

	/**
	 * Builds the plane anew, off to the right side of the view.
	 */
	public void rebuild() {
		if (myDob != null) {
			myDob.dispose();
			myDob = null;
		}
		DisplayObject symbol = buildDobForKey("ElParaguas");
		myDob = new Dob(symbol);
		myDob.name = name;
		getContentContainer().addChild(myDob);
		myDob.setScale(getVectorScale());
		myDob.setVisible(false);
		myIsFlying = false;
		updateLight();
	}

	public void fly() {
		if (myDob == null) return;
		myIsFlying = true;
		myAgeMs = 0;
		myDob.setFlipX(false);
		myDob.setWorldX(getView().getWidth() + 100 * getVectorScale());
		myDob.setWorldY(200 * getVectorScale());
		myDob.setVisible(true);
	}

	private void tick() {
		if (myDob == null) return;
		if (!myIsFlying) {
			myPauseMs -= TICK_MS;
			if (myPauseMs <= 0) {
				// The pause is a random length from 40 to 120 seconds. It is drawn even in
				// daylight, so the next dark check also waits that long.
				myPauseMs = MIN_PAUSE_MS + (long) (Math.random() * (MAX_PAUSE_MS - MIN_PAUSE_MS));
				if (getStageModel().light.isDarkForHuman()) fly();
			}
			return;
		}
		myAgeMs += TICK_MS;
		// Each 40 ms tick moves the plane left by SPEED * scale * 0.04, which is 2.4 units at
		// scale 1, or 60 units a second.
		myDob.setWorldX(myDob.getWorldX() - SPEED * getVectorScale() * TICK_MS / 1000f);
		DisplayObject light = myDob.getContainer().getChildByNameOrNull("topLight_mc");
		// Integer division counts whole seconds of flight: the light is on from 0 to 999 ms, off
		// from 1000 to 1999 ms, and so on.
		if (light != null) light.setVisible((myAgeMs / BLINK_MS) % 2 == 0);
		if (myDob.getWorldX() < -200 * getVectorScale()) {
			myIsFlying = false;
			myDob.setVisible(false);
		}
	}

	public void updateLight() {
		if (myDob == null) return;
		DisplayObjectContainer c = myDob.getContainer();
		float[] t = c.requestColorTransform();
		getStageModel().findColorTransform(t, 300, "ground");
		c.applyColorTransform();
	}

	@Override
	protected void doAttach() {
		rebuild();
		if (isPlay()) myTimer.start();
	}

	@Override
	protected void doDetach() {
		myTimer.stop();
		if (myDob != null) {
			myDob.dispose();
			myDob = null;
		}
	}

	@Override
	protected void doPlay(boolean play) {
		if (!isAttached) return;
		if (play) myTimer.start();
		else myTimer.stop();
	}

	@Override
	protected void doInit() {
		myTimer.onTick.addListener(onTick);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	@Override
	protected void doDispose() {
		myTimer.stop();
		myTimer.onTick.removeListener(onTick);
	}
}
