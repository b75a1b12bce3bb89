/*
 * Flips a flag on each tick of a MinuteTimer and shows the tower lights only while it is dark and
 * the flag is on. The timer runs only while the part is both attached and playing: doAttach starts
 * it if playing, doDetach stops it, and doPlay ignores changes while detached.
 */
package app.landscape.city;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * A TV or radio tower far off: its red aviation lights ("lights_mc") blink in the dark.
 */
public class TowerPart extends StaticObjectPart {
	private static final float DISTANCE = 3000;
	private static final long BLINK_MS = 1200;

	private final MinuteTimer myTimer = new MinuteTimer(BLINK_MS);
	private boolean myIsLightOn = false;
	private final EventListener<Event> onTick = e -> {
		myIsLightOn = !myIsLightOn;
		reflectLights();
	};

	public TowerPart(String path) {
		super(path, DISTANCE);
		myTimer.onTick.addListener(onTick);
	}

	private void reflectLights() {
		DisplayObject lights = getContentContainer().getChildByNameOrNull("lights_mc");
		if (lights == null) return;
		boolean dark = getStageModel().light.isDarkForHuman();
		lights.setVisible(dark && myIsLightOn);
		// The distance colour is only needed while dark, because the lights are hidden otherwise.
		if (dark) setDistanceColorTransform(lights, DISTANCE, "light");
	}

	@Override
	protected void doUpdate() {
		super.doUpdate();
		reflectLights();
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		if (isPlay()) myTimer.start();
	}

	@Override
	protected void doDetach() {
		super.doDetach();
		myTimer.stop();
	}

	@Override
	protected void doPlay(boolean play) {
		// Prevents a play change from starting the timer before attach or after detach.
		if (!isAttached) return;
		if (play) myTimer.start();
		else myTimer.stop();
	}
}
