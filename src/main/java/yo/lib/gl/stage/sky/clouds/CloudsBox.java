package yo.lib.gl.stage.sky.clouds;

import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The cumulus clouds of the classic sky: their number follows the cloud cover (none once the sky
 * is overcast, the overcast box shows that), their light follows the stage light and they drift
 * with the wind while the content plays.
 */
public class CloudsBox extends SkyPartBox {
	private static final long TICK_MS = 40;

	public CumulusClouds cumulusClouds;
	private final MinuteTimer myTimer = new MinuteTimer(TICK_MS);
	private long myLastTickMs;

	private final EventListener<Event> onTick = e -> {
		long now = System.currentTimeMillis();
		cumulusClouds.tick(now - myLastTickMs);
		myLastTickMs = now;
	};

	public CloudsBox(ClassicSky sky) {
		super(sky);
		name = "CloudsBox";
		cumulusClouds = new CumulusClouds(sky.getAtlas());
		addChild(cumulusClouds);
		myTimer.onTick.addListener(onTick);
	}

	private void update() {
		YoStageModel m = getStageModel();
		float cover = m.getWeather().sky.getCloudCover();
		// An overcast sky is drawn by the overcast box.
		if (cover >= 1) cover = 0;
		cumulusClouds.setCover(cover);
		cumulusClouds.setWindSpeed(m.getWindSpeed2d());
		cumulusClouds.setColorLight(m.light.getCloudsLightColor());
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (value) update();
	}

	@Override
	protected void doContentPlay(boolean play) {
		if (play) {
			myLastTickMs = System.currentTimeMillis();
			myTimer.start();
		} else {
			myTimer.stop();
		}
	}

	@Override
	protected void doLayout() {
		cumulusClouds.setArea(getWidth(), getHeight());
	}

	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.delta;
		if (delta.all || delta.stageDelta != null) update();
	}

	@Override
	protected void doDispose() {
		myTimer.onTick.removeListener(onTick);
		myTimer.stop();
		super.doDispose();
	}
}
