/*
 * Launches shooting stars at random intervals from one timer. Each tick shoots a star and
 * reschedules the next one. Visibility adds or removes the tick listener, and play runs or stops
 * the timer, so stars spawn only while both are on. Stars report themselves through starAdded and
 * starRemoved, which keeps myStars current for disposal.
 */
package yo.lib.gl.stage.sky.star;

import java.util.ArrayList;

import app.color.ColorAlpha;
import app.color.gradient.GradientPoint;
import app.core.DebugLog;

import rs.lib.mp.FloatRange;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class ShootingStarBox extends SkyPartBox {

	public ArrayList<GradientPoint> airCoverGradient;
	public float starScale;
	private EventListener<Event> tick;
	private ColorAlpha myTempAlphaColor;
	private ArrayList<ShootingStar> myStars;
	private MinuteTimer myTimer;

	public ShootingStarBox(Sky sky) {
		super(sky);

		starScale = 1;
		tick = (e) -> {
			shootStar();
			scheduleNextShoot();
		};

		myTempAlphaColor = new ColorAlpha();
		myStars = new ArrayList<>();

		// The 1000 ms delay applies only until the first tick calls scheduleNextShoot.
		myTimer = new MinuteTimer(1000);
	}

	private void scheduleNextShoot() {
		// The usual gap is 10–40 s, but with a 1% chance it drops to 0–200 ms, which gives a near
		// double shot.
		long delay = (long)(RandomUtil.randomFloatInRangeUnseeded(new FloatRange(10f, 40f)) * 1000);
		long minDelay = (long) 0;
		long maxDelay = (long)200;
		if (Math.random() < 0.01)
			delay = (long)RandomUtil.randomFloatInRangeUnseeded(new FloatRange(minDelay, maxDelay));

		myTimer.setDelay(delay);
		myTimer.start();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Takes the count first and always finishes index 0, because each finish() calls
		// starRemoved, which shrinks the list.
		int i = myStars.size();
		while (i > 0) {
			myStars.get(0).finish();
			i--;
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		if (myTimer.isRunning() == value)
			return;

		myTimer.setRunning(value);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (value)
			myTimer.onTick.addListener(tick);
		else
			myTimer.onTick.removeListener(tick);
	}

	public void shootStar() {
		new ShootingStar(this).start();
	}

	void starAdded(ShootingStar star) {
		float y = getHeight();
		ColorAlpha alphaColor = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		// Mist dims new stars; for example, a mist alpha of 0.3 gives a star alpha of 0.7.
		star.setAlpha(1 - alphaColor.alpha);

		float scale = starScale;
		star.setScaleX(scale);
		star.setScaleY(scale);

		myStars.add(star);
	}

	void starRemoved (ShootingStar star) {
		int i = myStars.indexOf(star);
		// A star removed twice, or never added, is logged and ignored.
		if (i == -1) {
			DebugLog.logSevere("Star not found");
			return;
		}

		myStars.remove(i);
	}
}
