/*
 * Sends one Moroz figure at a time along a street while enabled. Enabling hooks tick to the stage
 * ticker and sets the first try 10 s away. Each tick counts wall-clock time down, draws the next
 * gap of 30 to 120 s, and spawns only when there is no earlier figure or it has been disposed. The
 * figure is a Ded Moroz where the location info reports isCis and Santa Claus elsewhere, walking
 * from one street end to the other.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * Through the New Year days Ded Moroz (Santa Claus outside the former USSR) now and then walks
 * along a street with his gifts, while enabled.
 */
public class MorozClausController {
	private static final long MIN_GAP_MS = 30000;
	private static final long MAX_GAP_MS = 120000;

	private final MenController myMenController;
	private boolean myIsEnabled = false;
	private long myNextMs;
	private long myLastMs;
	private Man myMoroz;

	private final EventListener<Event> onTick = e -> tick();

	public MorozClausController(MenController menController) {
		myMenController = menController;
	}

	public void setEnabled(boolean value) {
		// Repeated calls with the same value return early, so the listener is never added twice.
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		StreetLife host = myMenController.getStreetLife();
		if (value) {
			myLastMs = System.currentTimeMillis();
			myNextMs = MIN_GAP_MS / 3;
			host.getStageModel().ticker.onTick.addListener(onTick);
		} else {
			host.getStageModel().ticker.onTick.removeListener(onTick);
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();
		myNextMs -= now - myLastMs;
		myLastMs = now;
		if (myNextMs > 0) return;
		myNextMs = MIN_GAP_MS + (long) (Math.random() * (MAX_GAP_MS - MIN_GAP_MS));
		// The gap is redrawn even while a figure is still walking, so the next try waits a full
		// new gap.
		if (myMoroz != null && !myMoroz.isDisposed()) return;
		spawn();
	}

	private void spawn() {
		StreetLife host = myMenController.getStreetLife();
		if (host.manStreetIndices == null || host.manStreetIndices.isEmpty()) return;
		Man moroz = myMenController.getFactory().createMan("moroz");
		boolean cis = host.getStageModel().getLocation().getInfo().isCis();
		moroz.role = cis ? Gentleman.MOROZ : Gentleman.CLAUS;
		moroz.randomise();
		Street street = myMenController.randomiseStreet();
		StreetLocation start = myMenController.randomiseStreetEntrance(street);
		StreetLocation finish = myMenController.randomiseStreetEntrance(street, start.anchor == 1 ? 2 : 1);
		ArrayList<StreetLocation> route = new ArrayList<>();
		route.add(start);
		route.add(finish);
		moroz.runScript(new ManRouteScript(moroz, route));
		myMoroz = moroz;
	}

	public void dispose() {
		setEnabled(false);
		myMoroz = null;
	}
}
