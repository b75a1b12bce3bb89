/*
 * Floats heart sprites up from a man and fades them out. After start, each tick counts down to the
 * next spawn, then moves every heart up at a speed scaled to the landscape and lowers its alpha
 * with age until it is removed at two seconds. Hearts and their ages live in two parallel lists
 * kept at the same indices. dispose stops spawning and removes all of them.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;

/**
 * Little hearts that rise over a man in love, around Valentine's day.
 */
public class ManHeartsController {
	private static final long LIFE_MS = 2000;
	private static final long MIN_GAP_MS = 800;
	private static final long MAX_GAP_MS = 2500;
	/**
	 * Rise speed in vector units a second.
	 */
	private static final float RISE = 30;

	private final Man myMan;
	private final ArrayList<TextureSprite> myHearts = new ArrayList<>();
	private final ArrayList<Long> myAges = new ArrayList<>();
	private long myNextMs = 0;
	private boolean myIsStarted = false;

	public ManHeartsController(Man man) {
		myMan = man;
	}

	public void start() {
		myIsStarted = true;
		myNextMs = 0;
	}

	public void tick(long elapsed) {
		// Nothing happens before start or while the man has no parent container, so hearts are
		// neither spawned nor aged then.
		if (!myIsStarted || myMan.parent == null) return;
		myNextMs -= elapsed;
		if (myNextMs <= 0) {
			// The next gap is drawn uniformly from 800 to 2500 ms.
			myNextMs = MIN_GAP_MS + (long) (Math.random() * (MAX_GAP_MS - MIN_GAP_MS));
			spawn();
		}
		float k = myMan.getLandscapeVectorScale();
		for (int i = myHearts.size() - 1; i >= 0; i--) {
			TextureSprite heart = myHearts.get(i);
			long age = myAges.get(i) + elapsed;
			myAges.set(i, age);
			heart.setY(heart.getY() - RISE * k * elapsed / 1000f);
			// Example: at age 500 ms alpha is 1 - 500/2000 = 0.75.
			heart.setAlpha(Math.max(0, 1 - (float) age / LIFE_MS));
			if (age >= LIFE_MS) remove(i);
		}
	}

	private void spawn() {
		TextureFrame frame = myMan.landscapeView.getYostage().getTextureController().landscapeShareTask.getAtlas().createTextureRegion("heart");
		if (frame == null) return;
		TextureSprite heart = new TextureSprite(frame);
		float k = myMan.getLandscapeVectorScale();
		heart.setScaleX(k * 0.5f);
		heart.setScaleY(k * 0.5f);
		heart.setX(myMan.getX() + (float) (Math.random() - 0.5) * 10 * k);
		heart.setY(myMan.getY() - myMan.getHeight() * myMan.getScale());
		DisplayObjectContainer parent = myMan.parent;
		parent.addChild(heart);
		myHearts.add(heart);
		myAges.add(0L);
	}

	private void remove(int i) {
		TextureSprite heart = myHearts.remove(i);
		myAges.remove(i);
		if (heart.parent != null) heart.parent.removeChild(heart);
		heart.dispose();
	}

	public void dispose() {
		myIsStarted = false;
		for (int i = myHearts.size() - 1; i >= 0; i--) remove(i);
	}
}
