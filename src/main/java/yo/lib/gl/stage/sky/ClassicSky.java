/*
 * Assembles the classic sky display from a SkyModel held by the Sky base class. The constructor
 * adds a gradient sheet, stars, moon, sun, a plane container, clouds, overcast, lightning and
 * rainbow as children in that fixed order. While the content is visible, model changes arrive
 * through doSkyModelChange and update position, size, scale and cloud visibility. doLayout
 * stretches every Container child over the sky. The atlas and overcast texture come from load
 * tasks passed in, and each getter reads its task at call time.
 */
package yo.lib.gl.stage.sky;

import app.gl.Texture;
import app.gl.TextureBase;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.atlas.TextureAtlasLoadTask;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.DeltaEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.clouds.CloudsBox;
import yo.lib.gl.stage.sky.clouds.OvercastBox;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.planes.PlaneBox;
import yo.lib.gl.stage.sky.planes.PlaneBoxContainer;
import yo.lib.gl.stage.sky.rainbow.RainbowBox;
import yo.lib.gl.stage.sky.space.MoonBox;
import yo.lib.gl.stage.sky.space.SunBox;
import yo.lib.gl.stage.sky.star.StarBox;

public class ClassicSky extends Sky {
	private final TextureAtlasLoadTask myAtlasLoadTask;
	private final TextureBase myOvercastTextureLoadTask;
	public SkySheetBox sheet;

	public StarBox starBox;

	public MoonBox moonBox;

	public SunBox sunBox;
	public PlaneBox planeBox;
	public CloudsBox cloudsBox;
	public OvercastBox overcastBox;
	public LighteningBox lightening;
	public RainbowBox rainbowBox;


	public ClassicSky (YoStage yoStage, TextureAtlasLoadTask skyAtlasTask, TextureBase overcastTextureLoadTask) {
		super(yoStage);
		myAtlasLoadTask = skyAtlasTask;
		myOvercastTextureLoadTask = overcastTextureLoadTask;

		this.name = "ClassicSky";

		sheet = new SkySheetBox(myModel);
		addChild(sheet);
		starBox = new StarBox(this);
		addChild(starBox);

		moonBox = new MoonBox(this);
		addChild(moonBox);
		moonBox.setVisible(true);

		sunBox = new SunBox(this);
		addChild(sunBox);
		sunBox.setVisible(true);

		DisplayObjectContainer planeContainer = new PlaneBoxContainer(this);
		addChild(planeContainer);
		planeBox = new PlaneBox(this);
		planeContainer.addChild(planeBox);

		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);
		// Cloud visibility is read here and then re-read only on a delta flagged as all.
		cloudsBox.setVisible(myModel.isCloudsVisible());

		overcastBox = new OvercastBox(this);
		addChild(overcastBox);

		lightening = new LighteningBox(this);
		addChild(lightening);

		rainbowBox = new RainbowBox(this);
		addChild(rainbowBox);
	}


	@Override
	protected void doContentVisible(boolean value) {
		if (!value) return;
		// On becoming visible, the size is applied without the +1 that doSkyModelChange adds.
		setSize(myModel.getWidth(), myModel.getHeight());
		setScale(myModel.getScale());

	}

	@Override
	protected void doLayout() {
		layoutExpandChildren();

	}

	@Override
	protected void doSkyModelChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.delta;
		if (delta.location || delta.all) {
			setX(myModel.getX());
			setY(myModel.getY());
        }
		if (delta.size || delta.all) {
			// Adding 1 before truncating keeps the box from falling short of the model. For
			// example, width 799.6 gives (int) 800.6 = 800 rather than 799.
			setSize((int) (myModel.getWidth() + 1), (int) (myModel.getHeight() + 1));
            setScale(myModel.getScale());
        }
		if (delta.all) {
			cloudsBox.setVisible(myModel.isCloudsVisible());

		}
	}


	public SpriteAtlas getAtlas() {
		return myAtlasLoadTask.getAtlas();
	}

	public Texture getOvercastTexture() {
		return myOvercastTextureLoadTask.texture;
	}

	public void init() {
        super.init();
        // Scale is applied after the base init, which runs first.
        setScale(myModel.getScale());

	}
}
