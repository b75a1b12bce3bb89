/*
 * Shows one hunt egg in a landscape as a sprite from the shared atlas and keeps it in step with
 * its Egg. While on stage it listens to the egg's changes. update hides the sprite once the egg is
 * found; until then a tap marks it found, and that change comes back into update.
 */
package yo.lib.gl.effects.eggHunt;

import app.gl.TextureSprite;

import rs.lib.gl.display.TapListener;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * An egg hidden in a landscape: shown until it is found, and found when tapped.
 */
public class EggActor extends LandscapeActor {
	private final Egg myEgg;
	private final TapListener myTapListener = new TapListener();
	private final TapListener.Handler onTap = (RsEvent e) -> getEgg().setFound(true);
	private final EventListener<Event> onEggChange = e -> update();

	public EggActor(Egg egg, LandscapeView view) {
		super(view, new TextureSprite(view.getYostage().getTextureController().landscapeShareTask.getAtlas().createTextureRegion("egg")));
		myEgg = egg;
		name = "egg" + egg.id;
	}

	public Egg getEgg() {
		return myEgg;
	}

	/**
	 * Places the egg at vector coordinates of the landscape, inside the given container.
	 */
	public void setLandscapeVectorCoordinates(DisplayObjectContainer container, float x, float y) {
		float k = getLandscapeVectorScale();
		setX(x * k);
		setY(y * k);
	}

	private void update() {
		setVisible(!myEgg.isFound());
		// A found egg takes no more taps; the isAttached check keeps a repeated update from
		// attaching the listener twice.
		if (myEgg.isFound()) myTapListener.detach();
		else if (!myTapListener.isAttached()) myTapListener.attach(this, onTap);
		// The egg is lit like the ground at its distance.
		float[] t = requestColorTransform();
		getStageModel().findColorTransform(t, distance, "ground");
		applyColorTransform();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myEgg.onChange.addListener(onEggChange);
		update();
	}

	@Override
	protected void doStageRemoved() {
		// Pairs with doStageAdded: an egg found while off stage is drawn as it is only when the
		// next add runs update.
		myEgg.onChange.removeListener(onEggChange);
		myTapListener.detach();
		super.doStageRemoved();
	}
}
