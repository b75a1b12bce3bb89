/*
 * Builds the seated figures for a train through ClassicManFactory. The engineer is always a
 * "gentleman" with a fixed height, while passengers come from type 6 with a random height. Both
 * are randomised and then frozen in the "Sit" armature at the "drinkUp" frame. A shared static
 * interpolator holds the density keyframes, and the density controller is only stored and
 * returned.
 */
package yo.lib.gl.town.train;

import app.core.FloatInterpolator;
import app.core.Keyframe;

import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.MenDensityController;

public final class PassengerFactory {
	public static final Companion Companion = new Companion();
	public static final FloatInterpolator densityInterpolator;
	private final ClassicManFactory manFactory;
	private final MenDensityController menDensityController;

	public PassengerFactory(ClassicManFactory manFactory, MenDensityController menDensityController) {
		super();
		this.manFactory = manFactory;
		this.menDensityController = menDensityController;
	}

	public final MenDensityController getMenDensityController() {
		return this.menDensityController;
	}

	public final Man randomiseEngineer() {
		Man man = manFactory.createMan("gentleman");
		man.name = "engineer";
		// The flags are set before randomise() and the armature is picked after it, so the sitting
		// pose is applied to the body that randomise produced.
		man.role = Gentleman.TRAIN_ENGINEER;
		man.requireSit = true;
		man.randomHeight = false;
		man.setDirection(1);
		man.randomise();
		man.getBody().selectArmature("Sit");
		man.getBody().getCurrentArmature().getAnimation().gotoAndStop("drinkUp");
		return man;
	}

	public final Man randomisePassenger() {
		Man man = manFactory.createForType(6);
		man.name = "passenger";
		man.requireSit = true;
		man.randomHeight = true;
		man.setDirection(1);
		man.randomise();
		man.getBody().selectArmature("Sit");
		man.getBody().getCurrentArmature().getAnimation().gotoAndStop("drinkUp");
		return man;
	}

	public static final class Companion {

		private Companion() {
		}

		public final FloatInterpolator getDensityInterpolator() {
			return densityInterpolator;
		}
	}

	static {
		// Keys run from 0 to 23. The value reaches 1.0 at 8 and again from 18 to 18.5, and stays
		// flat at 0.083 from 1 to 5. Between 17 (0.5) and 18 (1.0), a linear blend would give 0.75
		// at 17.5.
		densityInterpolator = 
			new FloatInterpolator(new Keyframe[] {
				new Keyframe(0.0F, 0.16666667F),
					new Keyframe(1.0F, 0.083333336F), new Keyframe(5.0F, 0.083333336F),
					new Keyframe(7.0F, 0.6666667F), new Keyframe(8.0F, 1.0F),
					new Keyframe(9.0F, 0.6666667F), new Keyframe(10.0F, 0.33333334F),
					new Keyframe(17.0F, 0.5F), new Keyframe(18.0F, 1.0F),
					new Keyframe(18.5F, 1.0F), new Keyframe(19.0F, 0.75F),
					new Keyframe(22.0F, 0.41666666F), new Keyframe(23.0F, 0.16666667F)});
	}
}
