/*
 * A 40 ms timer drives a single plane. While none is up, each tick waits for the spawn time, then
 * draws the next one and spawns only if the overcast level is below 0.5. While one is up, each
 * tick moves it and removes it once it is fully off either side.
 */
package yo.lib.gl.stage.sky.planes;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyPartBox;

/**
 * A high plane that now and then crosses the upper sky, while the sky is not overcast.
 */
public class PlaneBox extends SkyPartBox {
	private static final long TICK_MS = 40;
	private static final long MIN_PAUSE_MS = 60 * 1000;
	private static final long MAX_PAUSE_MS = 3 * 60 * 1000;
	/**
	 * Crossing speed, sky widths per second.
	 */
	private static final float SPEED = 0.02f;

	private final MinuteTimer myTimer = new MinuteTimer(TICK_MS);
	private TextureSprite myPlane;
	private float myVx;
	private long myLastTickMs;
	private long myNextSpawnMs;

	private final EventListener<Event> onTick = e -> tick();

	public PlaneBox(ClassicSky sky) {
		super(sky);
		name = "PlaneBox";
		myTimer.onTick.addListener(onTick);
		// The first plane can come no sooner than a minute after construction.
		scheduleSpawn(System.currentTimeMillis());
	}

	private void scheduleSpawn(long now) {
		// The pause is uniform between one and three minutes; a random 0.5 gives 60000 + 60000 =
		// 120000 ms.
		myNextSpawnMs = now + MIN_PAUSE_MS + (long) (Math.random() * (MAX_PAUSE_MS - MIN_PAUSE_MS));
	}

	private void tick() {
		long now = System.currentTimeMillis();
		// This relies on doContentPlay resetting myLastTickMs, so time spent paused is not added
		// to the first step.
		long delta = now - myLastTickMs;
		myLastTickMs = now;
		if (myPlane == null) {
			if (now >= myNextSpawnMs) {
				scheduleSpawn(now);
				// The next time is drawn even when the sky is too overcast, so that chance is
				// simply skipped; a NaN level never spawns.
				if (getStageModel().getWeather().sky.getOvercastLevel() < 0.5f) spawn();
			}
			return;
		}
		// myVx is in pixels per second: a 1000 px wide box gives 20 px/s, so a 40 ms tick moves
		// 0.8 px.
		myPlane.setX(myPlane.getX() + myVx * delta / 1000f);
		if (myPlane.getX() > getWidth() || myPlane.getX() < -myPlane.getWidth()) {
			removeChild(myPlane);
			myPlane.dispose();
			myPlane = null;
		}
	}

	private void spawn() {
		TextureFrame frame = ((ClassicSky) sky).getAtlas().createTextureRegion("plane");
		// Already rescheduled, so a missing region or zero width only waits for the next chance.
		if (frame == null || getWidth() <= 0) return;
		TextureSprite plane = new TextureSprite(frame);
		boolean toRight = Math.random() < 0.5;
		myVx = (toRight ? 1 : -1) * SPEED * getWidth();
		// The -1 scale mirrors the sprite for leftward flight.
		plane.setScaleX(toRight ? 1 : -1);
		plane.setX(toRight ? -plane.getWidth() : getWidth());
		// It flies between 10% and 30% of the height down.
		plane.setY(getHeight() * (0.1f + 0.2f * (float) Math.random()));
		plane.setColorLight(getStageModel().light.getCloudsLightColor());
		addChild(plane);
		myPlane = plane;
	}

	public void debugSpawnPlane() {
		// This skips the timing and overcast checks but still keeps one plane at a time.
		if (myPlane == null) spawn();
	}

	@Override
	protected void doContentPlay(boolean play) {
		if (play) {
			myLastTickMs = System.currentTimeMillis();
			myTimer.start();
		} else {
			myTimer.stop();
		}
	}

	@Override
	protected void doDispose() {
		myTimer.onTick.removeListener(onTick);
		myTimer.stop();
		super.doDispose();
	}
}
