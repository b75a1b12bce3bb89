/*
 * Groups the sun's body and crown sprites from the atlas, each pivoted at its centre so scaling
 * and positioning work around the middle. getBody and getCrown expose them so SunBox can recolour,
 * fade and scale each one separately.
 */
package yo.lib.gl.stage.sky.space;

import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.mp.display.DisplayObjectContainer;

public class Sun extends DisplayObjectContainer {
	private TextureSprite myBody;
	private TextureSprite myCrown;

	public Sun(SpriteAtlas atlas) {
		super();
		name = "Sun";
		myBody = new TextureSprite(atlas.createTextureRegion("moon_back"));
		myBody.setPivotX(myBody.getWidth() / 2);
		myBody.setPivotY(myBody.getHeight() / 2);
		myBody.setScaleX(1);
		myBody.setScaleY(1);
		addChild(myBody);
	
		myCrown = new TextureSprite(atlas.createTextureRegion("crown"));
		myCrown.setPivotX(myCrown.getWidth() / 2);
		myCrown.setPivotY(myCrown.getHeight() / 2);
		myCrown.setScaleX(1);
		myCrown.setScaleX(1);
		addChild(myCrown);
	}

	public TextureSprite getBody() {
		return myBody;
	}
	
	public TextureSprite getCrown() {
		return myCrown;
	}

}
