/*
 * Runs Halloween ghosts off the stage ticker. Each tick measures the wall-clock time since the
 * last one, counts down to the next spawn try and ages every live ghost, setting its fade and
 * hover. A ghost appears at a random entry of vectorPoints, scaled by the host's vector scale and
 * projected for depth when a projector is set. It fades in and out over 1.5 s within a 12 s life,
 * then is removed with its tap listener. start must come first; dispose unhooks the ticker and
 * removes the ghosts that remain.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.gl.display.TapListener;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapePoint;

/**
 * Halloween ghosts: on Halloween nights they come out at the street life's ghost points (vector
 * units, x and depth z), hover for a while and fade away; a tapped ghost flees.
 */
public class GhostsController {
	private static final long LIFE_MS = 12000;
	private static final long FADE_MS = 1500;
	private static final long MIN_GAP_MS = 5000;
	private static final long MAX_GAP_MS = 20000;

	public LandscapePoint[] vectorPoints = new LandscapePoint[0];
	private final StreetLife myHost;
	private final ArrayList<Ghost> myGhosts = new ArrayList<>();
	private long myNextMs = 0;

	private final EventListener<Event> onTick = e -> tick();
	private long myLastMs;

	private static final class Ghost {
		final TextureSprite sprite;
		final float baseY;
		long age = 0;
		final TapListener tap = new TapListener();

		Ghost(TextureSprite sprite, float baseY) {
			this.sprite = sprite;
			this.baseY = baseY;
		}
	}

	public GhostsController(StreetLife host) {
		myHost = host;
	}

	private boolean isGhostTime() {
		return myHost.getStageModel().getDay().isNotableDate(1) && myHost.getStageModel().light.isDarkForHuman()
				&& myHost.getStageModel().haveFun();
	}

	public void start() {
		myLastMs = System.currentTimeMillis();
		myHost.getStageModel().ticker.onTick.addListener(onTick);
	}

	private void tick() {
		long now = System.currentTimeMillis();
		long elapsed = now - myLastMs;
		myLastMs = now;
		myNextMs -= elapsed;
		if (myNextMs <= 0) {
			// The timer runs even outside ghost time, so a try happens every 5 to 20 s and spawns
			// nothing when the conditions fail or there are no points.
			myNextMs = MIN_GAP_MS + (long) (Math.random() * (MAX_GAP_MS - MIN_GAP_MS));
			if (isGhostTime() && vectorPoints.length != 0) spawn();
		}
		for (int i = myGhosts.size() - 1; i >= 0; i--) {
			Ghost ghost = myGhosts.get(i);
			ghost.age += elapsed;
			float alpha = 1;
			// Example: at age 750 ms alpha is 0.5; at 11250 ms it is (12000 - 11250) / 1500 = 0.5;
			// between 1500 and 10500 ms it stays 1.
			if (ghost.age < FADE_MS) alpha = (float) ghost.age / FADE_MS;
			else if (ghost.age > LIFE_MS - FADE_MS) alpha = Math.max(0, (float) (LIFE_MS - ghost.age) / FADE_MS);
			ghost.sprite.setAlpha(alpha);
			// The ghost hovers up and down.
			ghost.sprite.setY(ghost.baseY + (float) Math.sin(ghost.age / 400.0) * 5 * myHost.getVectorScale());
			if (ghost.age >= LIFE_MS) remove(i);
		}
	}

	private void spawn() {
		TextureFrame frame = myHost.getYostage().getTextureController().landscapeShareTask.getAtlas().createTextureRegion("ghost");
		if (frame == null) return;
		LandscapePoint p = vectorPoints[(int) (Math.random() * vectorPoints.length)];
		float k = myHost.getVectorScale();
		TextureSprite sprite = new TextureSprite(frame);
		sprite.setPivotX(sprite.getWidth() / 2);
		sprite.setPivotY(sprite.getHeight());
		float z = p.z * k;
		// Without a projector the scale is the vector scale alone, and y falls back to the depth
		// z.
		float scale = k * (myHost.projector != null ? myHost.projector.getScaleFactor(z) : 1);
		sprite.setScaleX(scale);
		sprite.setScaleY(scale);
		sprite.setX(p.x * k);
		float y = myHost.projector != null ? myHost.projector.scaleY(0, z) : z;
		sprite.setY(y);
		sprite.setAlpha(0);
		Ghost ghost = new Ghost(sprite, y);
		ghost.tap.attach(sprite, (RsEvent e) -> {
			// A tapped ghost fades out at once.
			if (ghost.age < LIFE_MS - FADE_MS) ghost.age = LIFE_MS - FADE_MS;
		});
		myGhosts.add(ghost);
		myHost.getContentContainer().addChild(sprite);
	}

	private void remove(int i) {
		Ghost ghost = myGhosts.remove(i);
		ghost.tap.detach();
		if (ghost.sprite.parent != null) ghost.sprite.parent.removeChild(ghost.sprite);
		ghost.sprite.dispose();
	}

	public void dispose() {
		myHost.getStageModel().ticker.onTick.removeListener(onTick);
		for (int i = myGhosts.size() - 1; i >= 0; i--) remove(i);
	}
}
