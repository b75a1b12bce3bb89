/*
 * Shows one pumpkin sprite only while the stage model's day is notable date 1, fun mode is on and
 * the season is not winter. updateContent checks that state on attach and on each full or day
 * stage-model change, creating the pumpkin when the state turns on and disposing it when it turns
 * off. Detach removes any pumpkin. The pumpkin's position and scale are multiplied by the part's
 * parallax vector scale.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class HalloweenPumpkinPart extends LandscapePart {
	public float x = 100;
	public float y = 100;
	public float identityScale;
	public float scaleRadiusPercent = 0;
	public float rotation = Float.NaN;

	
	private float myDistance = Float.NaN;
	private Pumpkin myPumpkin;
	private boolean myHaveContent = false;
	
	public HalloweenPumpkinPart(float distance) {
		this(distance, "pumpkin", null);
	}

	public HalloweenPumpkinPart(float distance, String id, String parentId) {
		super(id, parentId);
		setParallaxDistance(distance);
		myDistance = distance;
	}

	
	private void addContent() {
		myPumpkin = new Pumpkin(getView());
		myPumpkin.distance = myDistance;
		float parallaxScale = getVectorScale();
		myPumpkin.setWorldX(this.x * parallaxScale);
		myPumpkin.setWorldY(this.y * parallaxScale);
		// The factor 1 + scaleRadiusPercent*(u-0.5)*2 with u in [0,1) varies the size randomly.
		// For example, 0.2 gives a factor between 0.8 and 1.2, which is then multiplied by the
		// parallax and identity scales.
		float scale = (float) ((1 + scaleRadiusPercent*(Math.random() - 0.5)*2)* parallaxScale * identityScale);
		myPumpkin.setScale(scale);
		
		// random tilt of up to 10 degrees when no rotation is given
		float angle = rotation;
		if (Float.isNaN(angle)) {
			// (u-0.5)*10*2 spans -10 to 10 degrees, and the conversion gives about -0.1745 to
			// 0.1745 radians.
			angle = (float)((Math.random() - 0.5)*10 * 2 * Math.PI/180);
		}
		myPumpkin.setRotation(angle);
		getContentContainer().addChild(myPumpkin);
	}
	
	private void removeContent() {
		getContentContainer().removeChild(myPumpkin);
		myPumpkin.dispose();
	}
	
	private void updateContent() {
		boolean haveContent = false;
		YoStageModel model = getStageModel();
		String season = model.getDay().getSeasonId();
		haveContent = true;
		if (!model.getDay().isNotableDate(1) || !getStageModel().haveFun() || CommonUtils.safeEquals(season, "winter")) haveContent = false;

		// Acting only when the state flips keeps the pumpkin from being re-created and
		// re-randomized on every day change. It also means removeContent runs only after
		// addContent has set myPumpkin.
		if (myHaveContent == haveContent) return;
		myHaveContent = haveContent;
		if (haveContent) {
			addContent();
		} else {
			removeContent();
		}

	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		// The flag guards removeContent from running with no pumpkin, and resetting it lets the
		// next attach add the pumpkin again.
		if (myHaveContent) {
			myHaveContent = false;
			removeContent();
		}
		
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!delta.all && !delta.day) return;
		updateContent();
	}
}
