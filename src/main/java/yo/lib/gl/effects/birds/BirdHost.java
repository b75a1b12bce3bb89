/*
 * Runs a flock of animated birds as display children, spawning them on a randomised interval up to
 * a maximum count and ticking each one from a repeating MinuteTimer. init must run first, because
 * it builds the timer and the bird list. After that, doLayout clears the flock and refills it to
 * the maximum at once, and doContentPlay starts or stops the timer and passes the play state to
 * every bird. Each Bird is built with this host, and onBirdSessionDone decides whether a bird that
 * finished its flight flies again or is dropped.
 */
package yo.lib.gl.effects.birds;

import java.util.ArrayList;

import app.core.DebugLog;
import app.gl.AnimatedBitmap;
import app.gl.TextureFrame;
import app.sound.SoundManager;
import app.sound.SoundPoolPlayer;
import rs.lib.gl.display.Container;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;

public class BirdHost extends Container {
	public static final boolean MANUAL_BIRD = false;
	public static final boolean START_100_PERCENT_SCALE = false;
	private ArrayList<Bird> myBirds;
	private long myLastTimeMs;
	private long mySpawnTimeMs;
	private MinuteTimer myTimer;

	/**
	 * On each timer tick the spawn check runs before the birds advance, so a bird spawned now is
	 * ticked in the same pass. A bird found disposed after its own tick is treated as gone from
	 * myBirds. i and size then step back by one, so the element that slid into its slot is still
	 * visited and the loop does not read past the shorter list.
	 */
	private EventListener tick = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			logicTick();
			Bird bird;
			if (myBirds == null) {
				DebugLog.logSevere("myBirds missing");
				return;
			}
			int size = myBirds.size();
			for (int i = 0; i < size; i++) {
				bird = myBirds.get(i);
				bird.tick();
				if (bird.disposed) {
					i--;
					size--;
				}
			}
		}
	};
	private String myBirdType = "crow";
	public float birdsScale = 1;
	private int myBirdsMaxNumber = 20;
	public long birdsMinInterval = 1000;
	public long birdsMaxInterval = 1000;
	public float birdsPlanePercent = 0.05f;
	public long birdsPlaneTime = 1500;
	public int birdsPlaneFrame = 3;
	public float birdsDiveSpeed = 130;
	public float birdsDiveAngle = 25;
	public float birdsMinSpeed = 60;
	public float birdsMaxSpeed = 110;
	public float steeringFactorMin = 50;
	public float steeringFactorMax = 100;
	public float turnAngleMin = 30;
	public float turnAngleMax = 180;
	public float skyZdepth = 200;
	public float outBoxSize = 10;
	private float myFps = 10;
	private TextureFrame[] myTextures;
	private SoundPoolPlayer mySoundPool;
	/**
	 * Air color transform
	 */
	public float[] ctv = ColorMatrix.identity();

	public BirdHost(TextureFrame[] textures, SoundManager soundManager) {
		myTextures = textures;
		if(soundManager != null) {
			mySoundPool = new SoundPoolPlayer(soundManager);
		}
	}

	/** randomise the interval in-between two birds, from birdsMinInterval to birdsMaxInterval */
	private long randomiseSpawnTimeMs() {
		// With birdsMinInterval 1000 and birdsMaxInterval 3000 the result lies from 1000 to 2999
		// ms; with the default equal bounds it is always 1000.
		return (long) (Math.floor(Math.random() * (birdsMaxInterval - birdsMinInterval)) + birdsMinInterval);
	}

	/**
	 * Disposes every bird and sets the list to null; doLayout replaces it with an empty list
	 * straight after.
	 */
	private void removeAll() {
		if (myBirds == null) return;
		int size = myBirds.size();
		for (int i=0; i<size; i++) {
			myBirds.get(i).dispose();
		}
		myBirds = null;
	}

	private void spawnBird() {
		AnimatedBitmap ab = new AnimatedBitmap(myTextures);
		ab.name = "bird_"+myBirds.size()+""+1;
		Bird bird = new Bird(this, ab);
		bird.type = myBirdType;
		if ("crow".equals(bird.type)) {
			bird.setColor(0x000000);
		}
		else if ("seagull".equals(myBirdType)) {
			bird.setColor(0xfffffe);
		}
		// The new bird takes the host's current play state and light before its body is added as a
		// child, and it is listed in myBirds before start is called.
		bird.setPlay(isPlay());
		bird.updateLight();
		addChild(bird.getBody());
		myBirds.add(bird);
		bird.start();
	}

	/**
	 * Call this after ctv has been changed in place, so birds already flying pick up the new
	 * light; spawnBird handles new ones.
	 */
	public void ctvUpdated() {
		int size = myBirds.size();
		for (int i=0;i<size;i++) {
			myBirds.get(i).updateLight();
		}
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The timer is detached and stopped here, so init must have run before disposal.
		removeAll();
		myTimer.onTick.removeListener(tick);
		myTimer.stop();
		if(mySoundPool != null) {
			mySoundPool.release();
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		if (myBirds == null)return;
		if (play) {
			// Resetting myLastTimeMs on resume keeps the paused span from counting toward the next
			// spawn in logicTick.
			myLastTimeMs = System.currentTimeMillis();
			myTimer.start();
		}
		else {
			myTimer.stop();
		}
		if (myBirds == null) {
			DebugLog.logSevere("BirdHost.doContentPlay(), myBirds is null");
			return;
		}
		int size = myBirds.size();
		for (int i=0; i<size; i++) {
			myBirds.get(i).setPlay(play);
		}
	}

	@Override
	protected void doLayout() {
		// Every layout rebuilds the flock from scratch, and saturate fills it to myBirdsMaxNumber
		// at once, so logicTick spawns more only if the maximum is raised later.
		removeAll();
		myBirds = new ArrayList<Bird>();
		mySpawnTimeMs = randomiseSpawnTimeMs();
		myLastTimeMs = System.currentTimeMillis();
		saturate();
	}
	
	public float getFps() {
		return myFps;
	}

	public SoundPoolPlayer getSoundPool() {
		return mySoundPool;
	}

	public void init(float width, float height, float skyZdepth) {
		// With DebugLog.logScale at 1 this is 40 frames per second and a 25 ms timer period; a
		// larger scale slows both.
		myFps = 40 / DebugLog.logScale;
		myTimer = new MinuteTimer((long) (1000 / myFps));
		myTimer.onTick.addListener(tick);
		
		if (myBirds != null) {
			DebugLog.logSevere("BirdsNest.Init(), already initialized");
			return;
		}

		setSize(width, height);

		// A NaN size disposes the host and returns with myBirds still null.
		if (Float.isNaN(width) || Float.isNaN(height)) {
			DebugLog.logSevere("BirdsNest.Init(), width or height instanceof Float.NaN");
			dispose();
			return;
		}
		
		// outBoxSize is multiplied in place, so every init call that gets this far scales it
		// again.
		outBoxSize *= birdsScale;

		myBirds = new ArrayList<Bird>();
		mySpawnTimeMs = randomiseSpawnTimeMs();
		myLastTimeMs = System.currentTimeMillis();
	}

	public void logicTick() {
		// While the flock is full, myLastTimeMs is left alone, so the first check after a slot
		// opens charges the whole full-flock span and usually spawns at once. Example: with 1000
		// ms left and 25 ms steps, the value reaches exactly 0 on the 40th tick, and the strict
		// test spawns on the 41st.
		if (myBirds.size() < myBirdsMaxNumber) {
			long now = System.currentTimeMillis();
			long step = now - myLastTimeMs;
			myLastTimeMs += step;
			mySpawnTimeMs -= step;
			if (mySpawnTimeMs < 0) {
				spawnBird();
				mySpawnTimeMs = randomiseSpawnTimeMs();
			}
		}
	}

	void onBirdSessionDone(Bird bird) {
		// A bird that finishes while the flock is over the maximum (after setBirdsMaxNumber
		// lowered it) is disposed and removed. Otherwise the same bird is reused through respawn,
		// so the count never grows here.
		if (myBirds.size() > myBirdsMaxNumber) {
			bird.dispose();
			int index = myBirds.indexOf(bird);
			if (index != -1) {
				myBirds.remove(index);
			}
		}
		else {
			bird.respawn();
		}
	}

	public void saturate() {
		// Spawns myBirdsMaxNumber birds regardless of how many exist, and needs a non-null list.
		for (int i=0; i<myBirdsMaxNumber; i++) {
			spawnBird();
		}
	}

	public void setBirdType(String value) {
		if (myBirdType == value)return;
		myBirdType = value;
	}

	public void setBirdsMaxNumber(int value) {
		// The new value takes effect only as spawns and finished birds are checked against it; no
		// birds are added or removed here.
		myBirdsMaxNumber = value;
	}
}
