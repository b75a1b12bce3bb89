/*
 * Moves the vehicles already in the part's content container sideways. doAttach gives each child a
 * random speed of 10 to 30 scaled units a second in a random direction, and a 40 ms timer's tick()
 * shifts each vehicle and wraps it round to the opposite edge once it leaves the view. The speed
 * array is filled once per attach, so children beyond its length are not moved. updateLight
 * recolours each vehicle for distance and shows its light_mc child only when it is dark.
 */
package app.main.stage.landscape.windsock.traffic;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Airfield ground traffic: the vehicles of the traffic art drive slowly along the apron, each at
 * its own speed, coming back in on the other side; their headlights are on in the dark.
 */
public class TrafficPart extends LandscapePart {
	private static final long TICK_MS = 40;
	private static final float DISTANCE = 280;

	private final MinuteTimer myTimer = new MinuteTimer(TICK_MS);
	private final EventListener<Event> onTick = e -> tick();
	private float[] mySpeeds = new float[0];

	public TrafficPart() {
		super("traffic_mc");
	}

	private void tick() {
		DisplayObjectContainer c = getContentContainer();
		int n = Math.min(c.getChildren().size(), mySpeeds.length);
		float width = getView().getWidth();
		for (int i = 0; i < n; i++) {
			DisplayObject vehicle = c.getChildAt(i);
			float x = vehicle.getX() + mySpeeds[i] * TICK_MS / 1000f;
			// A vehicle leaving on the right re-enters at -50 scaled units, and one leaving on the
			// left re-enters at the view's right edge.
			if (mySpeeds[i] > 0 && x > width) x = -50 * getVectorScale();
			else if (mySpeeds[i] < 0 && x < -50 * getVectorScale()) x = width;
			vehicle.setX(x);
		}
	}

	private void updateLight() {
		DisplayObjectContainer c = getContentContainer();
		boolean dark = getStageModel().light.isDarkForHuman();
		for (int i = 0; i < c.getChildren().size(); i++) {
			DisplayObject vehicle = c.getChildAt(i);
			setDistanceColorTransform(vehicle, DISTANCE);
			if (vehicle instanceof DisplayObjectContainer) {
				DisplayObject lights = ((DisplayObjectContainer) vehicle).getChildByNameOrNull("light_mc");
				if (lights != null) lights.setVisible(dark);
			}
		}
	}

	@Override
	protected void doAttach() {
		int n = getContentContainer().getChildren().size();
		mySpeeds = new float[n];
		for (int i = 0; i < n; i++) {
			// The sign is a coin toss; the magnitude, for example at scale 1 with a draw of 0.5,
			// is 10 + 10 = 20 units a second.
			mySpeeds[i] = (Math.random() < 0.5 ? -1 : 1) * (10 + (float) Math.random() * 20) * getVectorScale();
		}
		updateLight();
		// The listener is added on each attach and removed on detach, so repeated attach cycles do
		// not stack listeners.
		myTimer.onTick.addListener(onTick);
		if (isPlay()) myTimer.start();
	}

	@Override
	protected void doDetach() {
		myTimer.stop();
		myTimer.onTick.removeListener(onTick);
	}

	@Override
	protected void doPlay(boolean play) {
		if (!isAttached) return;
		if (play) myTimer.start();
		else myTimer.stop();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}
}
