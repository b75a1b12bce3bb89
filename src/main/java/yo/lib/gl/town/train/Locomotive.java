/*
 * Adds sound to a train's leading van. A looping engine sound is created lazily on first use, and
 * each tick it is panned by the train's screen position and made louder with speed and quieter
 * near the edges of the land. A one-shot horn sounds when the van is tapped. When the van joins
 * the stage, there is a 20% chance that the horn also sounds once as the train passes the middle
 * of the land. Subclasses supply the sound paths and volumes.
 */
package yo.lib.gl.town.train;

import app.sound.SoundEffect;
import app.sound.SoundManager;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.ranges.RangesKt;

import rs.lib.mp.display.DisplayObject;

import rs.lib.util.MathUtil;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;

public abstract class Locomotive extends Van {
	private float soundHornX = Float.NaN;
	private final Lazy engineSoundLoopDelegate;

	public Locomotive(Train train, LandscapeView landscapeView, DisplayObject dob) {
		super(train, landscapeView, dob);
		// The loop is built on first access, and building it throws IllegalStateException when the
		// stage model has no sound manager. This means tick, setPlay and doDispose all need one.
		// doDispose also builds the loop if nothing has used it yet.
		engineSoundLoopDelegate = LazyKt.lazy(new Function0<SoundEffect>() {
			@Override
			public final SoundEffect invoke() {
				SoundManager soundManager = landscapeView.getStageModel().soundManager;
				if (soundManager != null) {
					String enginePath = getEngineSoundPath();
					SoundEffect engineSoundLoop = new SoundEffect(soundManager, enginePath);
					engineSoundLoop.setMasterVolume(getMaxEngineVolume());
					return engineSoundLoop;
				} else {
					throw new IllegalStateException("Required value was null.");
				}
			}
		});
	}

	protected abstract float getHornVolume();

	protected abstract float getMaxEngineVolume();

	protected abstract String getHornSoundPath();

	protected abstract String getEngineSoundPath();

	private final float computeSpeedVolumeFactor() {
		float speedRange = landscapeView.getVectorScale() * 0.2F;
		// The train's vx is mapped from the range [0, vectorScale·0.2] onto [0, 1]; for example,
		// with a vector scale of 10 the range is [0, 2], so vx 1 gives 0.5.
		float speedVolumeFactor = MathUtil.mapRange(getTrain().vx, 0.0F, speedRange, 0.0F, 1.0F);
		return speedVolumeFactor;
	}

	private final void startHornSound() {
		Train train = getTrain();
		String path = getHornSoundPath();
		train.startSound(path, getHornVolume());
	}

	private final float updateEngineSound() {
		LandPart land = landscapeView.land;
		if (land != null) {
			// Screen x is turned into a pan value in [-1, 1]. For example, screenX 300 on a width
			// of 400 gives 0.75·2−1 = 0.5. The clamped value goes to setVolume, while loudness
			// goes to setMasterVolume below.
			float panX = getTrain().getScreenX() / (float)landscapeView.getWidth();
			float pan = panX * 2 - 1;
			getEngineSoundLoop().setVolume(RangesKt.coerceAtMost(1.0F, RangesKt.coerceAtLeast(-1.0F, pan)));
			float volumeFactor = getMaxEngineVolume() * computeSpeedVolumeFactor();
			float x = getTrain().getX();
			// Loudness ramps from 0 at −fadeDistance up to the full speed-based level at x = 0,
			// then falls from that level at the land's width down to 0 at width + fadeDistance.
			float volumeLeft = MathUtil.mapRange(
					x,
					0 - getTrain().getSoundFadeDistance(),
					0.0F,
					0.0F,
					volumeFactor
			);
			float volumeRight = MathUtil.mapRange(
					x,
					land.getWidth(),
					land.getWidth() + getTrain().getSoundFadeDistance(),
					volumeLeft,
					0.0F
			);
			getEngineSoundLoop().setMasterVolume(volumeRight);
			// The world x is returned so that tick can test whether the horn point has been passed
			// without reading it again.
			return x;
		} else {
			throw new IllegalStateException("Required value was null.");
		}
	}

	private final SoundEffect getEngineSoundLoop() {
		return (SoundEffect)engineSoundLoopDelegate.getValue();
	}

	@Override
	public boolean isPlay() {
		return super.isPlay();
	}

	@Override
	protected void doStageAddedBeforeLight() {
		super.doStageAddedBeforeLight();
		LandPart land = landscapeView.land;
		if (land != null) {
			if (Math.random() < 0.2) {
				soundHornX = land.getWidth() / 2.0F;
			}
		} else {
			throw new IllegalStateException("Required value was null.");
		}
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		getEngineSoundLoop().dispose();
	}

	@Override
	public void setPlay(boolean play) {
		super.setPlay(play);
		if (play) {
			// The loop is updated before being switched on, so it starts with the current pan and
			// loudness.
			updateEngineSound();
		}

		SoundEffect engineSoundLoop = getEngineSoundLoop();
		engineSoundLoop.setActive(play);
		engineSoundLoop.setEnabled(play);
	}

	@Override
	protected void doTapDown() {
		startHornSound();
	}

	@Override
	public void tick(long deltaMilliseconds) {
		float x = updateEngineSound();
		if (!Float.isNaN(soundHornX)) {
			// The horn fires once the train is past soundHornX in its direction of travel. For
			// example, with a land width of 800 the point is 400, and with direction +1 an x of
			// 401 gives 1 > 0. Resetting to NaN keeps it to one honk; a train that is already past
			// the point fires on its first tick.
			if ((x - soundHornX) * getTrain().getDirectionSign() > 0) {
				soundHornX = Float.NaN;
				startHornSound();
			}
		}

		super.tick(deltaMilliseconds);
	}
}
