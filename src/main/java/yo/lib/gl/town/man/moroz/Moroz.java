/*
 * A gentleman variant that owns a gift particle host. Tapping launches a burst, each tick moves
 * the particles after the base tick, and exiting drops the particle container so the next launch
 * builds a new one. Disposal releases the host before the base disposal.
 */
package yo.lib.gl.town.man.moroz;

import rs.lib.mp.display.RsEvent;

import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Gentleman;

public class Moroz extends Gentleman {
	private GiftParticleHost myParticleHost;

	public Moroz(CreatureContext context) {
		super(context);

		profileProjection = true;
		canBeBig = false;
		// The host keeps this Moroz to read its scale, position and parent when it launches gifts.
		myParticleHost = new GiftParticleHost(this);
	}

	@Override
	protected void doDispose() {
		myParticleHost.dispose();
		super.doDispose();
	}

	@Override
	protected boolean doNeedUmbrellaHand() {
		return role == MOROZ;
	}

	@Override
	protected void doTap(RsEvent event) {
		super.doTap(event);
		launchGifts();
	}

	@Override
	public void exited() {
		super.exited();
		myParticleHost.dropParticleContainer();
	}

	public GiftParticleHost getParticleHost() {
		return myParticleHost;
	}

	public void launchGifts() {
		myParticleHost.launchGifts();
	}

	@Override
	public void tick(long deltaTime) {
		super.tick(deltaTime);

		myParticleHost.tick(deltaTime);
	}

}
