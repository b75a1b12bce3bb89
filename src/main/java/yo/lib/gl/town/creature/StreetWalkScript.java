package yo.lib.gl.town.creature;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.Street;

/**
 * Walks a man along a street to a target x. With a target anchor (1 the x1 end, 2 the x2 end)
 * he walks out past that end, off the street.
 */
public class StreetWalkScript extends ProfileWalkScript {
	/**
	 * The walk leaves the street at its end.
	 */
	public boolean autoExit = false;
	private final Street myStreet;
	private int myTargetAnchor = -1;

	public StreetWalkScript(Man man, Street street) {
		super(man);
		myStreet = street;
	}

	public void setTargetAnchor(int anchor) {
		myTargetAnchor = anchor;
	}

	@Override
	protected void doStart() {
		float halfWidth = myCreature.getWidth() / 2;
		if (myTargetAnchor == 1) myTargetX = myStreet.x1 - halfWidth;
		else if (myTargetAnchor == 2) myTargetX = myStreet.x2 + halfWidth;
		if (!Float.isNaN(myTargetX)) myCreature.setDirection(myTargetX > myCreature.getWorldX() ? 2 : 1);
		super.doStart();
	}
}
