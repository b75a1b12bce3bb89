/*
 * Defines an egg-hunt car that carries three eggs from the stage's egg hunt model (eggs 8 to 10).
 * When the car reaches the stage, the eggs on its body are shown only while the first of them is
 * unfound. A tap marks all three found and hides them. randomise recolours each body egg on its
 * own.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RsEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.town.street.StreetLife;

public class FordBunny extends Car {
	private static final int YELLOW = 0xdfc200;
	/**
	 * Base shell colours that randomise picks from; YELLOW and white can replace them.
	 */
	private static final int[] EGG_DARK_COLORS = new int[]{0x4e9ac6, 0x5674e3, 0x9f6ba4, 0x73b56a, 0x53984f, 0xff8468, 0xbb5752, 0xca8fb4};
	private final Egg[] myEggs;

	public FordBunny(StreetLife streetLife) {
		super(streetLife, "FordBunnySymbol");
		setVectorIdentityWidth(140f);
		setWheelRadius(14.1f);
		addHeadlight(61, -35);
		color1 = RandomUtil.pickInt(CarColor.CUTE);
		tapSoundNames = new String[]{"entertainer-01", "entertainer-02", "entertainer-03"};
		EggHuntModel model = getStageModel().eggHuntModel;
		myEggs = new Egg[]{model.getEgg(8), model.getEgg(9), model.getEgg(10)};
	}

	private void setEggsVisible(boolean isVisible) {
		for (int i = 0; i < 3; i++) {
			// Assumes the symbol has a "body" child that holds "egg1" to "egg3"; a missing child
			// throws here.
			DisplayObjectContainer egg = ((DisplayObjectContainer)(((DisplayObjectContainer)getContainer().getChildByNameOrNull("body"))).getChildByNameOrNull("egg" + (i + 1)));
			egg.setVisible(isVisible);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Only the first egg is checked, because doTap always marks the three together.
		setEggsVisible(!myEggs[0].isFound());
	}

	@Override
	protected void doTap(RsEvent e) {
		super.doTap(e);
		for (int i = 0; i < myEggs.length; i++) {
			myEggs[i].setFound(true);
		}
		setEggsVisible(false);
	}

	@Override
	public void randomise() {
		super.randomise();
		for (int i = 0; i < 3; i++) {
			int spotColor = 0xeeeeee;
			int color = RandomUtil.pickInt(EGG_DARK_COLORS);
			// The two 10% rolls are independent, so both can apply: a yellow pick that is then
			// swapped gives a white egg with yellow spots.
			if (Math.random() < 0.1) color = YELLOW;
			if (Math.random() < 0.1) {
				spotColor = color;
				color = 0xffffff;
			}
			DisplayObjectContainer egg = (DisplayObjectContainer)((DisplayObjectContainer)getContainer().getChildByNameOrNull("body")).getChildByNameOrNull("egg" + (i + 1));
			egg.getChildByNameOrNull("colorLayer").setColorLight(color);
			egg.getChildByNameOrNull("spots").setColor(spotColor);
		}
	}
}
