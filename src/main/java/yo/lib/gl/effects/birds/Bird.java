package yo.lib.gl.effects.birds;

import app.gl.AnimatedBitmap;

import rs.lib.mp.display.DisplayObject;

/**
 * One bird of a host: it enters the host's volume from a side, flaps and glides across it while
 * steering now and then, sometimes dives, and leaves; the host then respawns or drops it.
 */
public class Bird {
	public String type = "crow";
	public boolean disposed = false;
	private final BirdHost myHost;
	private final AnimatedBitmap myBody;
	private final BirdSoundController mySoundController;
	private final v3d myPosition = new v3d(0, 0, 0);
	/**
	 * Heading in degrees: 0 to the right, 90 down.
	 */
	private float myHeading;
	private float myTargetHeading;
	private float mySteering;
	private float mySpeed;
	private long myGlideMs = 0;
	private boolean myIsPlay = false;
	private boolean myIsInside = false;
	private int myColor = 0;

	public Bird(BirdHost host, AnimatedBitmap body) {
		myHost = host;
		myBody = body;
		mySoundController = new BirdSoundController(this);
	}

	public BirdHost getNest() {
		return myHost;
	}

	public v3d getPosition() {
		return myPosition;
	}

	public DisplayObject getBody() {
		return myBody;
	}

	public void setColor(int color) {
		myColor = color;
		myBody.setColor(color);
	}

	public void setPlay(boolean play) {
		myIsPlay = play;
		validateFlapping();
	}

	public void updateLight() {
		myBody.setColorTransform(myHost.ctv);
		myBody.setColor(myColor);
	}

	public void start() {
		respawn();
		mySoundController.start();
	}

	/**
	 * Places the bird just outside the left or right side, heading across.
	 */
	public void respawn() {
		float width = myHost.getWidth();
		float height = myHost.getHeight();
		boolean fromLeft = Math.random() < 0.5;
		myPosition.x = fromLeft ? -myHost.outBoxSize : width + myHost.outBoxSize;
		myPosition.y = (float) Math.random() * height;
		myPosition.z = (float) Math.random() * myHost.skyZdepth;
		myHeading = (fromLeft ? 0 : 180) + randomIn(-20, 20);
		myTargetHeading = myHeading;
		mySpeed = randomIn(myHost.birdsMinSpeed, myHost.birdsMaxSpeed);
		mySteering = randomIn(myHost.steeringFactorMin, myHost.steeringFactorMax);
		myGlideMs = 0;
		myIsInside = false;
		updateBody();
		validateFlapping();
	}

	private static float randomIn(float min, float max) {
		return min + (float) Math.random() * (max - min);
	}

	public void tick() {
		if (disposed || !myIsPlay) return;
		float dt = 1 / myHost.getFps();
		long dtMs = (long) (dt * 1000);
		mySoundController.tick(dtMs);
		// Now and then the bird glides, diving at an angle for a while.
		if (myGlideMs > 0) {
			myGlideMs -= dtMs;
			if (myGlideMs <= 0) validateFlapping();
		} else if (Math.random() < myHost.birdsPlanePercent * dt) {
			myGlideMs = myHost.birdsPlaneTime;
			validateFlapping();
		} else if (Math.random() < 0.3f * dt) {
			myTargetHeading = myHeading + (Math.random() < 0.5 ? -1 : 1) * randomIn(myHost.turnAngleMin, myHost.turnAngleMax) / 4;
		}
		float turn = myTargetHeading - myHeading;
		float maxTurn = mySteering * dt;
		myHeading += Math.max(-maxTurn, Math.min(maxTurn, turn));
		double rad = Math.toRadians(myHeading);
		float speed = mySpeed;
		float vy = 0;
		if (myGlideMs > 0) {
			speed = myHost.birdsDiveSpeed;
			vy = (float) Math.sin(Math.toRadians(myHost.birdsDiveAngle)) * speed;
		}
		float scale = depthScale();
		myPosition.x += (float) Math.cos(rad) * speed * scale * dt;
		myPosition.y += ((float) Math.sin(rad) * speed * 0.3f + vy) * scale * dt;
		myPosition.y = Math.max(0, Math.min(myHost.getHeight(), myPosition.y));
		// The wings beat a frame a tick.
		if (myGlideMs <= 0) myBody.gotoFrame((myBody.getIndex() + 1) % myBody.getCount());
		updateBody();
		float box = myHost.outBoxSize;
		boolean inside = myPosition.x >= -box && myPosition.x <= myHost.getWidth() + box;
		if (inside) myIsInside = true;
		else if (myIsInside) myHost.onBirdSessionDone(this);
	}

	/**
	 * Far birds are drawn at 0.3 of the near ones' size.
	 */
	private float depthScale() {
		return myHost.birdsScale * (0.3f + 0.7f * myPosition.z / myHost.skyZdepth);
	}

	private void updateBody() {
		myBody.setX(myPosition.x);
		myBody.setY(myPosition.y);
		float s = depthScale();
		boolean toLeft = Math.cos(Math.toRadians(myHeading)) < 0;
		myBody.setScaleX(toLeft ? -s : s);
		myBody.setScaleY(s);
	}

	/**
	 * A gliding bird holds its wings on the plane frame.
	 */
	private void validateFlapping() {
		if (myGlideMs > 0) myBody.gotoFrame(myHost.birdsPlaneFrame % myBody.getCount());
	}

	public void dispose() {
		if (disposed) return;
		disposed = true;
		mySoundController.dispose();
		if (myBody.parent != null) myBody.parent.removeChild(myBody);
		myBody.dispose();
	}
}
