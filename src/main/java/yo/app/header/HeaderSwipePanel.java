/*
 * A vertical swipe panel that slides the header between an open position and a hidden one and
 * reports the motion to the host screen. A two-item ListScroller drives it. Scroll events move the
 * panel and feed progress to the host's folder transition, and a swipe start begins that
 * transition. The stop event finishes the transition, then posts a HUD visibility change that
 * records the result in preferences and may launch the swipe-down tutorial. Listeners are added in
 * the constructor and removed in doDispose, which also detaches motion.
 */
package yo.app.header;

import androidx.fragment.app.Fragment;

import app.core.SystemContext;
import app.event.Signal;
import kotlin.Unit;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.ListScroller;
import rs.lib.gl.button.SwipeEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.activity.MainFragment;
import yo.activity.guide.GuideController;
import yo.activity.guide.SwipeTutorialLauncher;
import yo.activity.guide.TutorialHudSwipeController;
import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.host.options.HudPrefs;

public class HeaderSwipePanel extends Control {
	final private LandscapeScreen host;
	protected ListScroller swipeController;
	/**
	 * On swipe start, the transition begins from the current position. It heads to the opposite
	 * state when the user drives the swipe, and to the current state otherwise. openedCallbacks
	 * fire here, at the start of every swipe.
	 */
	private final EventListener<Event> swipeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			SwipeEvent event = (SwipeEvent)e;
			swiping = true;
			float position = toProgress(getY());
			boolean open = isOpen();

			if (event.isUserDriven) {
				open = !isOpen();
			}
			host.startFolderTransition(position, open);
			openedCallbacks.dispatch(null);
		}
	};
	/**
	 * Each scroll step moves the panel to the scroller's position.
	 */
	private EventListener<Event> positionListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			float position = swipeController.getPosition();
			applyY(position);
		}
	};
	public Signal openedCallbacks = new Signal();
	public Signal closedCallbacks = new Signal();
	private boolean swiping = false;
	/**
	 * True while animateVisibility() waits for the scroller to stop.
	 */
	private boolean animating = false;
	/**
	 * 1 when the panel rests at y = 0, falling to 0 as it moves up by the swipe distance.
	 */
	private float progress = 0;
	/**
	 * When the scroller stops, the resting index decides the HUD state (index 0 is open). The
	 * update is posted to run later rather than inside the event, and closedCallbacks fire.
	 */
	private EventListener<Event> visibilityListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			host.finishFolderTransition();
			boolean open = swipeController.getIndex() == 0;

			SystemContext.requireInstance().controller.post(() -> setHudVisibility(open));
			swiping = false;
			closedCallbacks.dispatch(null);
		}

		// Runs after the post, so it first returns if the panel has been disposed meanwhile or the
		// stored HUD state already matches. Showing marks the swipe-down and logs tutorial
		// completion. Hiding marks the swipe-up and, if the swipe-down tutorial is incomplete on
		// the main fragment, launches it unless a swipe launcher is already active.
		private Unit applyHudVisibility(boolean finalHudVisible) {
			if (isDisposed()) {
				return null;
			}
			if (HudPrefs.isHudVisible() == finalHudVisible) {
				return null;
			}

			HudPrefs.setHudVisible(finalHudVisible);

			if (finalHudVisible) {
				GeneralOptions.markHudSwipedDown();
				HostManager.getInstance().eventsLogger.logEvent("fb_mobile_tutorial_completion");
				return null;
			}

			GeneralOptions.markHudSwipedUp();

            // guide tutorial swipe down
            Fragment fragment = host.getApp().getFragment();
            if (!GeneralOptions.isTutorialSwipeDownComplete() && fragment instanceof MainFragment) {
                GuideController controller = ((MainFragment) fragment).getGuideController();

                if (!(controller.getLauncher() instanceof SwipeTutorialLauncher)) {
                    SwipeTutorialLauncher swipeLauncher = new SwipeTutorialLauncher(controller);
                    swipeLauncher.setMode(TutorialHudSwipeController.swipeDownMode);
                    swipeLauncher.allowMispress = true;
                    controller.launch(swipeLauncher);
                }
            }
			return null;
		}

		public Unit setHudVisibility(boolean visible) {
			applyHudVisibility(visible);
			return null;
		}
	};
	private boolean expanded = false;

	/**
	 * Two items with one visible give exactly two resting places, index 0 (open) and index 1. With
	 * no inertia and no edge resistance, the panel follows the finger and stops at one of them.
	 * The item size of 400 is the swipe distance until setSwipeDistance changes it.
	 */
	public HeaderSwipePanel(LandscapeScreen host) {
		this.host = host;
		setInteractive(true);
		this.swipeController = new ListScroller();
		swipeController.setOrientation("vertical");
		swipeController.onSwipe.addListener(swipeListener);
		swipeController.onScroll.addListener(positionListener);
		swipeController.onStopped.addListener(visibilityListener);
		swipeController.setVisibleCount(1);
		swipeController.setItemCount(2);
		swipeController.setItemSize(400);
		swipeController.setPaddingOffset(0);
		swipeController.setEdgeResistance(0);
		swipeController.inertiaEnabled = false;
	}

	/**
	 * Maps y to progress, using the swipe distance as scale. At 400, y = −100 gives 1 − 0.25 =
	 * 0.75, y = 0 gives 1, y = −400 or less gives 0, and any positive y clamps to 1.
	 */
	private float toProgress(float y) {
		float result = -y / swipeController.getItemSize();
		result = 1 - Math.min(1, Math.max(0, result));
		return result;
	}

	@Override
	protected void doDispose() {
		swipeController.onSwipe.removeListener(swipeListener);
		swipeController.onScroll.removeListener(positionListener);
		swipeController.onStopped.removeListener(visibilityListener);

		// Detaching motion here stops the scroller from driving a disposed panel.
		setExpanded(false);

		super.doDispose();
	}

	public boolean isOpen() {
		return swipeController.getIndex() == 0;
	}

	public ListScroller getSwipeController() {
		return this.swipeController;
	}

	public float getSwipeDistance() {
		return swipeController.getItemSize();
	}

	public boolean isSwiping() {
		return this.swiping;
	}

	/**
	 * Only touches above the swipe distance hit the panel, even where its bounds reach further.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		return super.hitTest(x, y) && y < getSwipeDistance();
	}

	public void snapToStart() {
		swipeController.scrollByPage(0);
	}

	/**
	 * Ignored while an earlier call still waits for the scroller to stop. Showing makes the panel
	 * visible first and scrolls back to its current page. Hiding scrolls to −340 × scale and hides
	 * the panel only once the scroller stops.
	 */
	public void animateVisibility(boolean visible) {
		float scale = getStage().getDisplayController().scale;

		if (animating) {
			return;
		}

		animating = true;
		// The once-listener clears the flag and sets the final visibility when this motion ends.
		swipeController.onStopped.addOnceListener((EventListener<Event>) event -> onSwipeFinished(visible, event));

		if (visible) {
			setVisible(true);

			swipeController.scrollByPage(swipeController.getIndex());
			return;
		}
		swipeController.scrollTo(scale * -340);
	}

	private void onSwipeFinished(boolean visible, Event event) {
		animating = false;

		setVisible(visible);
	}

	/**
	 * Y is floored to a whole pixel, while progress is computed from the unfloored value before
	 * the host is told.
	 */
	private void applyY(float value) {
		super.setY((float)Math.floor(value));

		progress = toProgress(value);

		host.updateFolderTransition(progress);
	}

	/**
	 * An equal size is skipped; otherwise updateOffset re-applies the scroller offset for the new
	 * item size.
	 */
	public void setSwipeDistance(float value) {
		if (swipeController.getItemSize() == value) {
			return;
		}
		swipeController.setItemSize(value);
		swipeController.updateOffset();
	}

	/**
	 * A disabled panel takes no touches, so it can't be swiped (while a game runs over the screen).
	 */
	public void setEnabled(boolean enabled) {
		setInteractive(enabled);
	}

	/**
	 * Attaching motion lets the scroller take drag input from this panel; repeated calls with the
	 * same value do nothing.
	 */
	public void setExpanded(boolean expanded) {
		if (this.expanded == expanded) {
			return;
		}
		this.expanded = expanded;
		if (expanded) {
			this.swipeController.attachMotion(this);
		}
		else {
			this.swipeController.detachMotion();
		}
	}
}
