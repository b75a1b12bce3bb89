/*
 * Drives a swipe tutorial as a state machine running STATE_SWIPE, STATE_SECOND_SWIPE, STATE_LIVE,
 * STATE_DONE, and finally back to STATE_IDLE. start2 adds a finger, an arrow and a hint label to
 * the landscape view, hooks horizontal swipe, moment-change and locale-change events, and starts a
 * timer whose ticks animate the finger along the arrow. A swipe counts only if it moves time
 * forward by at least two whole hours. After two such swipes, the arrow and swipe listeners are
 * removed and the live button is highlighted with the finger beside it. Returning to live time
 * shows a toast, fades the hint, and one 2000 ms timer tick later stopTutorial tears everything
 * down and dispatches events with null.
 */
package yo.activity.guide;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.event.Signal;
import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.Button2;
import rs.lib.gl.button.HighlightOverlay;
import rs.lib.gl.button.Control;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.theme.ViewHost;

import yo.app.AppController;
import yo.app.debug.DebugScreenHolder;
import yo.app.header.LandscapeScreen;
import yo.lib.gl.stage.YoStageTouchController;
import yo.lib.gl.ui.timeBar.TimeBar;

public class TutorialTimeSwipeController {
	/**
	 * States advance in declaration order. stopTutorial resets to STATE_IDLE, which start2
	 * requires before it will run.
	 */
	private static int STATE_IDLE = 0;
	private static int STATE_SWIPE = 1;
	private static int STATE_SECOND_SWIPE = 2;
	private static int STATE_LIVE = 3;
	private static int STATE_DONE = 4;
	private int state = STATE_IDLE;
	private Button2 hintLabel;
	private TextureSprite fingerSprite;
	private TextureSprite arrowSprite;
	private AppController activity;
	private MinuteTimer timer;
	/**
	 * Number of qualifying swipes, counted in onSwipeEnd.
	 */
	private int swipeCount = 0;
	/**
	 * Base time for the 4000 ms finger animation cycle.
	 */
	private long swipeStartTime;
	/**
	 * Moment GMT captured at swipe start. A value of 0 means no swipe start has been seen.
	 */
	private long lastTime;
	/**
	 * Set only by showFinalHint, and not cleared by stopTutorial, so isFinished stays true
	 * afterwards.
	 */
	private boolean finished = false;
	public Signal<Event> events = new Signal<>();
	/**
	 * While true, start2 leaves the timer stopped, the arrow stays opaque, the finger freezes at
	 * 0.7 of its cycle, and the hint's extra 5·scale offset is cancelled.
	 */
	public boolean paused = false;
	private float scale;
	private boolean started;

	public TutorialTimeSwipeController(AppController activity) {
		this.activity = activity;
	}

	private void onLayoutDone (Event e) {
		stopTutorial();
	}

	private void updateLayout () {
		DebugScreenHolder stageView = activity.getStageView();
		LandscapeScreen landscapeView = stageView.view;
		Stage stage = stageView.getRootView();
		float scale = stage.getDisplayController().scale;
		int x = stage.getWidth();
		// Portrait orientation, meaning narrower than tall.
		boolean flipped = stage.getWidth() < stage.getHeight();

		boolean live = state == STATE_LIVE;
		if (live) {
			Control weatherButton = landscapeView.getLiveButtonController().button;
			float bottomMargin = 5.0f * scale;
			// In the live step the finger hides if there is no live button. Otherwise it sits at x
			// = 35·scale in the button's parent, just below the button's bottom plus a 5·scale
			// margin.
			fingerSprite.setVisible(weatherButton != null);
			if (fingerSprite.isVisible()) {
				weatherButton.validate();
				Point2 p = new Point2(35 * scale, weatherButton.getY() + weatherButton.getHeight());
				weatherButton.parent.localToGlobal(p, p);
				p = fingerSprite.parent.globalToLocal(p);
				fingerSprite.setX(p.x);
				fingerSprite.setY(p.y + bottomMargin);
			}
		}

		hintLabel.apply();
		hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * scale, 300 * scale));
		hintLabel.invalidate();
		hintLabel.apply();

		int hintX = 0;
		int hintY = 0;
		if (!live) {
			// Swipe states centre the label under the time bar. On tablets in landscape it goes
			// below the bar's y + height plus 25·scale. The swipe offset and 5·scale are then
			// added. Example on a phone: bar 80, offset 0, scale 2 gives hintY = 80 + 10 = 90.
			if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
				hintX = (int) (stage.getWidth() / 2 - hintLabel.getWidth() / 2);
				Control timeBar = landscapeView.getTimeBarController().requestView();
				float barOffset = landscapeView.getHud().getSwipeController().getSwipeOffset();
				hintY = (int)(timeBar.getHeight());
				if (DeviceProfile.isTablet && !flipped) {
					TimeBar tmp = landscapeView.getTimeBarController().requestView();
					hintY = (int)(tmp.getY() + tmp.getHeight());
					hintY += scale * 25;
				}
				hintY += barOffset;
				hintY += 5.0f * scale;
				if (paused) {
					hintY -= 5.0f * scale;
				}
			}
		} else {
			// Live step: in portrait the label sits under the finger, aligned with the sprite's
			// left edge (x minus pivot·scale). In landscape it sits to the finger's right at the
			// finger's y.
			hintX = (int)(fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScaleX());
			hintY = (int)(fingerSprite.getY() + fingerSprite.getHeight() + 5.0f * scale);
			if (!flipped) {
				hintX = (int)(fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScaleX() + fingerSprite.getWidth());
				hintY = (int)(fingerSprite.getY());
			}
		}

		// In STATE_DONE the label keeps its last position while it fades out.
		if (state != STATE_DONE) {
			hintLabel.setX(hintX);
			hintLabel.setY(hintY);
		}

		float topMargin = 5.0f * scale;

		// The arrow goes one label height plus 5·scale below the label, centred on the stage.
		// updateTutorialState then redraws the finger at once.
		int arrowY = (int)(hintY + (hintLabel.getHeight() + topMargin));
		if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
			arrowSprite.setY(arrowY);
			arrowSprite.setX(x / 2.0f);
			updateTutorialState();
		}
	}

	private void updateTutorialState() {
		// Called on each timer tick. In STATE_DONE the tick comes after the 2000 ms delay set by
		// showFinalHint and ends the tutorial.
		if (state == STATE_DONE) {
			timer.stop();
			stopTutorial();
		} else if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
			animateFinger();
		}
	}

	private void animateFinger() {
		Stage stage = activity.getStageView().getRootView();
		ViewHost display = stage.getDisplayController();
		int x = stage.getWidth();
		float scale = display.scale;
		// Arrow alpha pulses between 0.5 and 1 each second. At 250 ms: |0.25−0.5|·2·0.5 + 0.5 =
		// 0.75.
		float arrowAlpha = (Math.abs((System.currentTimeMillis() % 1000) / (float)1000 - 0.5f) * 2 * 0.5f + 0.5f);
		arrowAlpha = paused ? 1 : arrowAlpha;
		arrowSprite.setAlpha(arrowAlpha);

		long swipeDuration = System.currentTimeMillis() - swipeStartTime;

		if (fingerSprite.isVisible()) {
			// Fraction of the 4000 ms cycle. For example, 1000 ms gives 0.25, which lies in the
			// slide phase at (0.25−0.1)/0.6 = 25% of the way along.
			float v = Math.abs(swipeDuration % 4000) / 4000f;
			v = paused ? 0.7f : v;
			// Both ends of the path are shifted right by 20·scale from the arrow's edges, and the
			// finger rides at the arrow's vertical centre.
			float startX = arrowSprite.getX() - arrowSprite.getWidth()/2;
			startX += 20 * scale;
			float endX = arrowSprite.getX() + arrowSprite.getWidth()/2;
			endX += 20 * scale;
			float endY = arrowSprite.getY() + arrowSprite.getHeight() / 2;
			float actual = 1;
			double progress = v;

			// 4 second cycle: press, move along the arrow, release, hold
			if (progress < 0.05) {
				// Scale 1.3 up to 5%, shrinking to 1.0 by 10%. It slides until 70%, grows back to
				// 1.3 by 75% at the end point, then holds there for the rest of the cycle.
				actual = 1.3f;
			} else if (progress < 0.1) {
				actual = 1.3f - (v - 0.05f) / 0.05f * 0.3f;
			} else if (progress < 0.7) {
				startX += (endX - startX) * (v - 0.1f) / 0.6f;
			} else if (progress < 0.75) {
				actual = 1.0f + (v - 0.7f) / 0.05f * 0.3f;
				startX = endX;
			} else {
				startX = endX;
				actual = 1.3f;
			}

			if (LocaleStrings.isRtl) {
				// Mirrors x across the stage width for right-to-left locales, matching the arrow
				// flipped in start2.
				startX = x - startX;
			}

			fingerSprite.setX(startX);
			fingerSprite.setY(endY);
			fingerSprite.setScaleX(this.scale * actual * scale);
			fingerSprite.setScaleY(this.scale * actual * scale);
		}
	}

	private void updateHint() {
		String hintText;
		if (state == STATE_SWIPE) {
			hintText = LocaleStrings.translate("Swipe the screen to see weather changes over time");
		} else if (state == STATE_SECOND_SWIPE) {
			hintText = LocaleStrings.translate("And one more time");
		} else if (state == STATE_LIVE) {
			hintText = LocaleStrings.translate("Press the 'LIVE' button to return to current time");
		} else {
			hintText = LocaleStrings.translate("Watch weather with pleasure");
		}
		hintLabel.setLabelText(hintText);
	}

	private void showFinalHint() {
		DebugScreenHolder stageView = activity.getStageView();
		LandscapeScreen landscapeView = stageView.view;
		// The live-button highlight is stopped, the finger removed, and the state set to
		// STATE_DONE. The timer is then restarted with a 2000 ms delay so that its next tick calls
		// stopTutorial.
		HighlightOverlay skin = (HighlightOverlay) landscapeView.getLiveButtonController().button.getDefaultSkin();
		skin.stopHighlight();

		if (fingerSprite != null) {
			DisplayObject t = fingerSprite;
			t.parent.removeChild(t);
			fingerSprite = null;
		}

		finished = true;
		state = STATE_DONE;

		landscapeView.showToast(LocaleStrings.translate("Watch weather with pleasure"));

		hintLabel.setTargetAlpha(0.0f);
		hintLabel.setAlphaAnimationDuration(1000);

		updateLayout();
		timer.stop();
		timer.setDelay(2000);
		timer.start();
	}

	private void advanceToLive() {
		DebugScreenHolder stageView = activity.getStageView();
		LandscapeScreen landscapeView = stageView.view;
		Stage stage = stageView.getRootView();
		ViewHost host = stage.getDisplayController();
		float scale = host.scale;
		// The timer stays stopped during the live step, so no animation ticks run until
		// showFinalHint restarts it.
		timer.stop();

		state = STATE_LIVE;
		// The finger drops its 30° swipe rotation and its pressed scale to point at the live
		// button.
		fingerSprite.setRotation(0);
		fingerSprite.setScaleX(this.scale * scale);
		fingerSprite.setScaleY(this.scale * scale);

		HighlightOverlay skin = (HighlightOverlay) landscapeView.getLiveButtonController().button.getDefaultSkin();
		skin.startHighlight();

		updateHint();
		updateLayout();
	}

	/**
	 * Also removes the arrow and nulls it, so it must run at most once. stopTutorial calls it only
	 * if the state was still a swipe state.
	 */
	private void removeSwipeListeners() {
		DebugScreenHolder stageView = activity.getStageView();
		LandscapeScreen landscapeView = stageView.view;
		YoStageTouchController swipeController = landscapeView.getStageTouchController();
		swipeController.onHorizontalSwipeStart.removeListener(onSwipeStart);
		swipeController.onHorizontalSwipeEnd.removeListener(onSwipeEnd);

		DisplayObject t = arrowSprite;
		t.parent.removeChild(t);
		arrowSprite = null;
	}

	private void stopTutorial() {
		// The previous state is kept so that cleanup knows whether swipe listeners are still
		// attached.
		int sp = state;
		state = STATE_IDLE;

		// A null timer means teardown already ran or start2 never ran, so repeated stops return
		// here after only resetting the state.
		if (timer == null) {
			return;
		}
		timer.stop();
		timer.onTick.removeListener(onTimerTick);
		timer = null;

		DebugScreenHolder stageView = activity.getStageView();
		LandscapeScreen landscapeView = stageView.view;
		landscapeView.getOnAfterLayout().removeListener(onAfterLayout);

		if (sp == STATE_SWIPE || sp == STATE_SECOND_SWIPE) {
			removeSwipeListeners();
		}

		if (fingerSprite != null) {
			DisplayObject t = fingerSprite;
			t.parent.removeChild(t);
			fingerSprite = null;
		}

		if (hintLabel != null) {
			DisplayObject t = hintLabel;
			t.parent.removeChild(t);
			hintLabel = null;
		}

		activity.getModel().getMomentModel().moment.onChanged.removeListener(onMomentChanged);
		LocaleStrings.localeChanged.removeListener(onLiveChanged);

		events.dispatch(null);
	}

	private void updateLayout(Event e) {
		updateLayout();
	}

	private void onTimerTick(Event event) {
		updateTutorialState();
	}

	private EventListener<Event> onAfterLayout = (e)->updateLayout(e);
	private EventListener<Event> onTimerTick = (e)->onTimerTick(e);
	private EventListener<Event> onLayoutDone = (e)->onLayoutDone(e);

	private EventListener<Event> onMomentChanged = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The final hint appears only once the live step is active and the moment has returned
			// to live time.
			if (state != STATE_LIVE) {
				return;
			}

			Moment moment = activity.getModel().getMomentModel().moment;
			if (!moment.isLive()) return;

			showFinalHint();
		}
	};

	private EventListener<Event> onLiveChanged = new EventListener<Event>() {
		private void refresh() {
			updateHint();
			updateLayout();
		}

		@Override
		public void onEvent(Event event) {
			// The hint refresh after a locale change is posted through the thread controller
			// rather than run inside the event.
			activity.getThreadController().post(() -> refresh());
		}
	};

	private EventListener<Object> onSwipeStart = new EventListener<Object>() {
		@Override
		public void onEvent(Object event) {
			// The finger hides during the user's own swipe, and the starting GMT is recorded for
			// onSwipeEnd.
			fingerSprite.setVisible(false);
			Moment moment = activity.getModel().getMomentModel().moment;
			lastTime = moment.getCurrentGmt();
		}
	};

	private EventListener<Object> onSwipeEnd = new EventListener<Object>() {
		@Override
		public void onEvent(Object event) {
			if (lastTime == 0) {
				return;
			}

			fingerSprite.setVisible(true);
			Moment moment = activity.getModel().getMomentModel().moment;

			long dt = moment.getCurrentGmt() - lastTime;
			// whole hours
			float length = dt / 3600000L;
			// Long division truncates toward zero. A 1.5 h swipe (5400000 ms) gives 1 and is
			// ignored, and any backward swipe gives a value below 2, so only forward moves of 2 h
			// or more count.
			if (length < 2) {
				return;
			}

			// The first qualifying swipe switches the hint to the second-swipe text.
			if (swipeCount == 0 ) {
				state = STATE_SECOND_SWIPE;
				updateHint();
				updateLayout();
			}
			swipeCount++;

			if (swipeCount >= 2) {
				// If time is still not live, the tutorial moves to the live step. If it is already
				// live, that step cannot apply and the tutorial stops.
				if (!moment.isLive()) {
					removeSwipeListeners();
					advanceToLive();
				} else {
					DebugLog.logStackTrace("TutorialTimeSwipeController, live step missing");
					stopTutorial();
				}
			}
		}
	};

	public void start2() {
		// A second call only reports an assertion failure. A run still in progress (state not
		// idle) is refused by the next check.
		if (started) {
			DebugLog.assertFailure("TutorialTimeSwipeController start() for the second time");
		}

		started = true;
		if (state != STATE_IDLE) {
			DebugLog.logSevere("TutorialTimeSwipeController is running");
			return;
		}

		DebugScreenHolder stageView = activity.getStageView();
		LandscapeScreen landscapeView = stageView.view;
		ViewHost host = stageView.getRootView().getDisplayController();
		float scale = host.scale;

		this.scale = DialogScale.getScale();
		SpriteAtlas atlas = activity.tutorialTask.getAtlas();
		fingerSprite = atlas.getRegion("finger");
		fingerSprite.setPivotX(72);
		fingerSprite.setPivotY(7);
		// 30 degrees
		fingerSprite.setRotation(0.5235988F);
		fingerSprite.setScaleX(this.scale * scale);
		fingerSprite.setScaleY(this.scale * scale);
		landscapeView.addChild(fingerSprite);

		arrowSprite = atlas.getRegion("swipe_arrow");
		// The arrow is centred on its x and mirrored for right-to-left locales via a negative
		// scaleX.
		arrowSprite.setPivotX(arrowSprite.getWidth() / 2);
		arrowSprite.setScaleX(this.scale * scale);
		if (LocaleStrings.isRtl) {
			arrowSprite.setScaleX(-this.scale * scale);
		}
		arrowSprite.setScaleY(this.scale * scale);
		landscapeView.addChild(arrowSprite);

		Button2 t = new Button2();
		t.setAlphaKey("alpha");
		t.setColorKey("color");
		t.setEnabled(false);
		t.fontStyle = host.getTheme().getMediumFontStyle();
		t.setHudReadConflict(landscapeView.getHudReadConflict());
		hintLabel = t;
		landscapeView.addChild(t);

		landscapeView.getOnAfterLayout().addListener(onAfterLayout);

		state = STATE_SWIPE;
		swipeCount = 0;
		updateHint();
		// The hint fades in from fully transparent.
		hintLabel.setAlpha(0);
		hintLabel.setTargetAlpha(1);

		YoStageTouchController swipeController = activity.getStageView().view.getStageTouchController();
		swipeController.onHorizontalSwipeStart.addListener(onSwipeStart);
		swipeController.onHorizontalSwipeEnd.addListener(onSwipeEnd);

		activity.getModel().getMomentModel().moment.onChanged.addListener(onMomentChanged);
		LocaleStrings.localeChanged.addListener(onLiveChanged);

		updateLayout();

		// The animation cycle starts from the press phase.
		swipeStartTime = System.currentTimeMillis();
		timer = new MinuteTimer(16);
		timer.onTick.addListener(onTimerTick);
		// The first frame is drawn immediately, and ticks begin only when not paused.
		updateTutorialState();
		if (!paused) {
			timer.start();
		}
	}

	public void stop() {
		stopTutorial();
	}

    /**
     * True from the final hint onward, even after the tutorial has been stopped.
     */
    public boolean isFinished() {
        return finished;
    }
}
