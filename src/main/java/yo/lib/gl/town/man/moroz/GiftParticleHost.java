/*
 * Spawns and animates bursts of gift particles for one Moroz. launchGifts() makes sure a particle
 * container sits just after Moroz in its parent, then creates a burst of boxes, stripes or stars
 * at Moroz's origin with random outward speeds and starts them. Started particles add themselves
 * to myParticles and stopped ones remove themselves, while tick() advances that list each frame.
 * scale is reset on every launch and is read by every particle for gravity, stop thresholds and
 * spin.
 */
package yo.lib.gl.town.man.moroz;

import java.util.ArrayList;

import rs.lib.gl.actor.Dob;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.ParticleManager;

public class GiftParticleHost {

	private static final int RANDOM = 1;

	private static final int STARS = 2;

	private static final int STAR_YELLOW = 0xffe868;

	private static final int[] GIFT_BOX_COLORS = new int[] { 0x11c4ff, 0x84e1ff, 0xff7bb9, 0xffccc7, 0x73dc4a, 0x9aef79, 0xffa500, 0xffca68, 0xfee558, 0xfff5c0, 0xffffff, 0xdc6262 };

	private static int ourContainerId = 0;

	public ParticleManager particleManager;

	private ArrayList<GiftParticle> myParticles = new ArrayList<GiftParticle>();

	private DisplayObjectContainer myParticleContainer;

	private Moroz myMoroz;

	private Point2 myTempPoint = new Point2();

	public float scale;

	/**
	 * Gravity before scaling, in units per ms squared: 0.02 squared, about 0.0004.
	 */
	public float groundAcceleration = (float)Math.pow(0.02F, 2);

	public GiftParticleHost(Moroz moroz) {
		myMoroz = moroz;
		scale = 1;
	}

	private GiftParticle randomiseGiftBox() {
		DisplayObjectContainer box = (DisplayObjectContainer)myMoroz.getStreetLife().getActorsSpriteTree().buildDob("GiftBox");
		DisplayObject ribbon = box.getChildByNameOrNull("ribbon");
		DisplayObject body = box.getChildByNameOrNull("body");
		int[] colors = GIFT_BOX_COLORS;
		// The index is always even, so colors[i] and colors[i + 1] form a body/ribbon pair; with
		// 12 colors a random value of 0.5 gives floor(3) * 2 = 6.
		int i = (int)Math.floor(Math.random() * colors.length / 2) * 2;
		body.setColor(colors[i]);
		ribbon.setColor(colors[i + 1]);
		float s = (float)((0.4 * Math.random() + 0.4) * myMoroz.getScale());
		box.setScaleX(s);
		box.setScaleY(s);
		GiftParticle particle = new GiftParticle(this, box);
		particle.box = true;
		particle.elasticity = (float)(0.4 + 0 * Math.random());
		return particle;
	}

	private GiftParticle randomiseGiftStar() {
		DisplayObjectContainer mc = (DisplayObjectContainer)myMoroz.getStreetLife().getActorsSpriteTree().buildDob("GiftStar");
		mc.setColor(STAR_YELLOW);
		float s = (float)((0.4 * Math.random() + 0.3) * myMoroz.getScale());
		mc.setScaleX(s);
		mc.setScaleY(s);
		GiftParticle particle = new GiftParticle(this, mc);
		particle.box = false;
		particle.elasticity = (float)(0.4 + 0.1 * Math.random());
		return particle;
	}

	private GiftParticle randomiseGiftStripe() {
		DisplayObjectContainer mc = (DisplayObjectContainer)myMoroz.getStreetLife().getActorsSpriteTree().buildDob("GiftStripe");
		mc.setColor(RandomUtil.pickInt(GIFT_BOX_COLORS));
		float s = (float)((0.2 * Math.random() + 0.3) * myMoroz.getScale());
		mc.setScaleX(s);
		mc.setScaleY(s);
		GiftParticle particle = new GiftParticle(this, mc);
		particle.stripe = true;
		particle.elasticity = 0.2f;
		particle.stripeRotationSpeed = 0;
		return particle;
	}

	public void dispose() {
		if(myParticleContainer != null) {
			myParticleContainer = null;
		}
	}

	public void dropParticleContainer() {
		myParticleContainer = null;
	}

	public void launchGifts() {
		// The container is rebuilt when it was never made or has lost its parent, for example
		// after dropParticleContainer() on exit.
		if(myParticleContainer == null || myParticleContainer.parent == null) {
			DisplayObjectContainer parent = myMoroz.parent;
			int index = parent.getChildren().indexOf(myMoroz);
			myParticleContainer = new DisplayObjectContainer();
			myParticleContainer.name = "particleContainer";
			// place the container in depth between Moroz and the next child
			float z = myMoroz.getWorldZ() + 1;
			if(index < parent.getChildren().size() - 1) {
				DisplayObject child = parent.getChildAt(index + 1);
				float childZ = Dob.getDobZ(child);
				if(!Float.isNaN(childZ)) {
					z = myMoroz.getWorldZ() + (childZ - myMoroz.getWorldZ()) / 2;
				}
			}
			myParticleContainer.pseudoZ = z;
			parent.addChildAt(myParticleContainer, index + 1);
		}
		Point2 localPoint = myTempPoint;
		localPoint.x = 0;
		localPoint.y = 0;
		// Moroz's local origin goes through global space into the container's space, so every
		// particle starts where Moroz stands.
		Point2 gp = myMoroz.localToGlobal(localPoint);
		localPoint = myParticleContainer.globalToLocal(gp);

		// vScale grows with Moroz's scale and vector scale relative to 0.35, and becomes the
		// shared scale that all particles read.
		float vScale = myMoroz.getScale() * myMoroz.vectorScale / (0.35F);
		scale = vScale;

		int n = RandomUtil.randomIntBetween(8, 20);

		int gType;
		if(Math.random() < 0.1) {
			gType = STARS;
		}
		else {
			gType = RANDOM;
		}
		GiftParticle p = null;

		float xSpeedMult = (float)(0.8 + 0.4 * Math.random());
		// Burst variants: a 10% chance of a wider 20-piece burst, otherwise a 5% chance (about
		// 4.5% overall) of a 28-piece one.
		if(Math.random() < 0.1) {
			xSpeedMult = 1.5f;
			n = 20;
		}
		else if(Math.random() < 0.05) {
			xSpeedMult = 2.5f;
			n = 28;
		}

		for(int i = 0; i < n; i++) {
			float xSpeedModifier = 0;
			float specialProbability = (float)Math.random();
			// In random mode the split is about 30% boxes, 60% stripes and 10% stars, and boxes
			// add 20 to their speed base.
			if(gType == RANDOM) {
				if(specialProbability < 0.3) {
					p = randomiseGiftBox();
					xSpeedModifier = 20;
				}
				else {
					if(specialProbability < 0.9) {
						p = randomiseGiftStripe();
					}
					else {
						p = randomiseGiftStar();
					}
				}
			}
			else if(gType == STARS) {
				p = randomiseGiftStar();
			}
			p.x = localPoint.x;
			p.y = localPoint.y;
			// Speeds are in units per ms: modifier 0, random 0.5, multiplier 1 and vScale 1 give
			// 25 / 1000 = 0.025.
			p.xSpeed = (float)((xSpeedModifier + 50 * Math.random() * xSpeedMult) / 1000 * vScale);
			if(Math.random() < 0.5) {
				p.xSpeed = -p.xSpeed;
			}
			p.ySpeed = (float)(-(150 + 200 * Math.random() * xSpeedMult) / 1000 * vScale);
			// Each particle gets its own ground line, up to 10 * vScale below the launch point, so
			// pieces come to rest at different depths.
			p.yGround = (float)(localPoint.y + 10 * Math.random() * vScale);
			p.rotation = (float)(Math.random() * Math.PI * 2);

			myParticleContainer.addChild(p.getMc());
			if(particleManager != null) particleManager.add(p.getMc());
			p.start();
		}
	}

	public void particleStarted(GiftParticle particle) {
		myParticles.add(particle);
	}

	public void particleStopped(GiftParticle particle) {
		int index = myParticles.indexOf(particle);
		myParticles.remove(index);
	}

	public void tick(long deltaTime) {
		int n = myParticles.size();
		for(int i = 0; i < n; i++) {
			GiftParticle p = myParticles.get(i);
			p.tick(deltaTime);
			// A particle that stopped has already removed itself from the list inside p.tick, so i
			// and n step back and the next particle is not skipped.
			if(!p.running) {
				i--;
				n--;
			}
		}
	}
}
