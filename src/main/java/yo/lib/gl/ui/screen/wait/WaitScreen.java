/*
 * Covers the stage with a solid background, hosts one WaitScreenPage at a time, tracks a Task2 and
 * fades itself in and out. The page is attached only while the screen is visible and has a parent;
 * updatePageAttach keeps this true on visibility and page changes. The screen counts as complete
 * when the task has finished and the page, if any, is complete, and onCompleteChange fires when
 * that flips. Fades run on a MinuteTimer tick listener that moves alpha from its start to its
 * target over fadeIntervalSec, then hands the finish to a per-direction handler and the caller's
 * callback.
 */
package yo.lib.gl.ui.screen.wait;

import app.event.Signal;
import app.gl.ColoredQuad;
import rs.lib.gl.display.Container;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.MinuteTimer;

import yo.lib.mp.model.location.LocationManager2;

public class WaitScreen extends Container
{
	/**
	 * force is true when the fade reached its end or was skipped, and false when a pending fade
	 * was cancelled.
	 */
	public interface FinishCallback {
		void onFinish(boolean force);
	}

	/**
	 * When set, every alpha is scaled by 0.8, so the screen never becomes fully opaque and
	 * isTransparent stays true.
	 */
	public static boolean DEBUG_TRANSPARENT = false;

	public FontSpec smallFontStyle;
	public FontSpec mediumFontStyle;
	public FontSpec temperatureFontStyle;

	/**
	 * Length of one whole fade; tick divides the elapsed milliseconds by this times 1000.
	 */
	public float fadeIntervalSec = 0.4f;

	private static final int BACKGROUND = 0x142637;

	public Signal onCompleteChange;
	public Signal onVisibleChange;
	public Signal onTransparentChange;
	
	private ColoredQuad myBackground;
	private Task2 myTask;

	private WaitScreenPage myPage = null;
	private ProgressWaitPage myProgressPage;
	private boolean myIsComplete;
	private MinuteTimer myTimer;
	/**
	 * The caller's callback, cleared before it is invoked so it runs at most once.
	 */
	private FinishCallback myFadeFinishCallback;
	/**
	 * Set to onFadeIn or onFadeOut for the current fade, and also cleared before it is run.
	 */
	private FinishCallback myFadeFinishHandler;

	private boolean myIsTransparent = false;
	private boolean myIsFadePending = false;
	private long myStartMs = 0;
	private float myStartAlpha = 0;
	private float myFinishAlpha = 0;

	private LocationManager2 myLocationManager;

	public WaitScreen()
	{
		name = "WaitScreen";

		myBackground = new ColoredQuad();
		myBackground.setColor(BACKGROUND);

		myBackground.name = "background";
		this.addChild(myBackground);
		this.onCompleteChange = new Signal();
		this.onVisibleChange = new Signal();
		this.onTransparentChange = new Signal();
		this.myPage = null;
		this.onCompleteChange = new Signal();
		myTimer = new MinuteTimer(1);
	}
	
	private EventListener onPageCompleteChange = (event) -> {
		validateComplete();
	};

	private EventListener onTaskFinish = (event) -> {
		validateComplete();
	};

	/**
	 * Resizes to the stage only while visible; doContentVisible covers the resize when the screen
	 * becomes visible.
	 */
	private EventListener onStageResize = (event) -> {
		if(!isVisible()) return;
		setSize(getStage().getWidth(), getStage().getHeight());
		apply();
	};
	
	/**
	 * Attaches when the screen is visible and has a parent, otherwise detaches. On attach the page
	 * is added and sized to the screen before its attach hook runs; on detach it is also removed
	 * from the children.
	 */
	private void updatePageAttach()
	{
		if (this.isDisposed()) return;
		boolean attach = this.isVisible() && this.parent != null;

		if (myPage == null) return;
		if (myPage.isAttached() == attach) return;

		if (!attach)
		{
			myPage.detach();
			removeChild(myPage);
		}
		else
		{
			addChild(myPage);
			myPage.setSize(getWidth(), getHeight());
			myPage.attach();
			invalidate();
		}
	}

	@Override
	protected void doContentVisible(boolean value)
	{
		// The resize listener is only managed while the screen is on a stage.
		if(getStage() != null)
		{
			if (value)
			{
				getStage().getResizeEvent().addListener(onStageResize);
				setSize(getStage().getWidth(), getStage().getHeight());
				invalidate();
				apply();
			}
			else
			{
				getStage().getResizeEvent().removeListener(onStageResize);
			}
		}
		
		updatePageAttach();
		onVisibleChange.dispatch(null);
	}
	
	/**
	 * With no page only the task counts; the signal fires only when the combined flag changes.
	 */
	private void validateComplete()
	{
		boolean isComplete = myTask.isFinished();
		if(myPage != null) isComplete = isComplete && myPage.isComplete();
		if(myIsComplete ==  isComplete) return;
		myIsComplete = isComplete;
		onCompleteChange.dispatch(null);
	}
	
	@Override
	protected void doDispose()
	{
		// A page that still has a parent is not disposed here.
		if (myPage != null && myPage.parent == null)
		{
			if(!myPage.isDisposed()) myPage.dispose();
			myPage = null;
		}
		myProgressPage = null;
		
		myTimer.stop();
		myTimer = null;
		super.doDispose();
	}
	
	@Override
	protected void doLayout()
	{
		if(myPage != null) {
			myPage.setSize(getWidth(), getHeight());
		}
		myBackground.setSize(getWidth(), getHeight());
	}

	private FinishCallback onFadeIn = new FinishCallback() {
		@Override
		public void onFinish(boolean force) {
			FinishCallback h = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (h != null) h.onFinish(force);
		}
	};

	/**
	 * The caller's callback runs before the screen is hidden.
	 */
	private FinishCallback onFadeOut = new FinishCallback() {
		@Override
		public void onFinish(boolean force) {
			FinishCallback h = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (h != null) h.onFinish(force);
			setVisible(false);
		}
	};

	private void onFadeFinish(boolean force) {
		FinishCallback h = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if (h != null) h.onFinish(force);
	}

	/**
	 * Any pending fade is cancelled first, which reports false to its handler; the screen is made
	 * visible so the fade starts from the current alpha.
	 */
	public void fadeIn(FinishCallback callback) {
		if (myIsFadePending) {
			cancelFade();
		}
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeIn;

		setVisible(true);

		fadeTo(1.0f);
	}

	public void fadeOut(FinishCallback callback) {
		if (myIsFadePending) {
			cancelFade();
		}
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeOut;
		// With the stage set to instant, alpha goes straight to 0 and the finish handler runs with
		// true.
		if(getStage().getOptions().isInstant()) {
			setAlpha(0);
			onFadeFinish(true);
		}
		else {
			fadeTo(0.0f);
		}
	}

	private void fadeTo(float alpha) {
		if (myIsFadePending) {
			cancelFade();
		}

		// Already at the target: the finish handler runs at once with true and no timer starts.
		if (getAlpha() == alpha) {
			onFadeFinish(true);
			return;
		}

		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = alpha;

		myIsFadePending = true;
		myTimer.onTick.addListener(tick);
		myTimer.start();
		myTimer.reset();
	}

	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			long now = System.currentTimeMillis();
			// A clock that moved backwards restarts the fade from now.
			if (now < myStartMs) {
				myStartMs = now;
			}
			// Example: with 0.4 s, 200 ms elapsed gives part 0.5, so fading from 0 to 1 sets alpha
			// 0.5; past 400 ms part is clamped to 1 and the fade completes.
			float part = (now - myStartMs) / (fadeIntervalSec * 1000);
			boolean stop = false;
			if (part > 1) {
				part = 1;
				stop = true;
			}

			float a = myStartAlpha + (myFinishAlpha - myStartAlpha) * part;
			setAlpha(a);

			if (stop) {
				completeFade();
			}
		}
	};

	/**
	 * The timer is stopped and the listener removed before the handler runs, so a callback that
	 * starts another fade does not see the old one pending.
	 */
	private void completeFade() {
		myIsFadePending = false;
		myTimer.stop();
		myTimer.onTick.removeListener(tick);
		onFadeFinish(true);
	}

	/**
	 * Handlers are notified with false only when a fade was pending.
	 */
	private void cancelFade() {
		if (myIsFadePending) {
			myTimer.stop();
			myTimer.onTick.removeListener(tick);
			onFadeFinish(false);
		}
		myIsFadePending = false;
	}
	
	public Task2 getTask()
	{
		return this.myTask;
	}
	
	public WaitScreenPage getPage()
	{
		return myPage;
	}
	
	public ProgressWaitPage getProgressPage()
	{
		return myProgressPage;
	}
	
	@Override
	public void doStageAdded()
	{
		super.doStageAdded();
		if(isContentVisible()) {
			setSize(getStage().getWidth(), getStage().getHeight());
		}
	}
	
	@Override
	public void doStageRemoved()
	{
		super.doStageRemoved();
	}
	
	public boolean isTransparent() {
		return myIsTransparent;
	}

	/**
	 * A pending fade is cancelled, so its callback gets false.
	 */
	public void instantFadeIn() {
		cancelFade();
		setVisible(true);
		setAlpha(1);
	}

	public void instantFadeOut() {
		setVisible(false);
		setAlpha(0);
	}

	@Override
	public void setAlpha(float value)
	{
		if(DEBUG_TRANSPARENT)
		{
			value *= 0.8f;
		}

		// Any alpha other than exactly 1, after debug scaling, counts as transparent; the signal
		// fires only on change.
		boolean isTransparent = value != 1;
		if (myIsTransparent != isTransparent) {
			myIsTransparent = isTransparent;
			this.onTransparentChange.dispatch(null);
		}

		super.setAlpha(value);
	}

	/**
	 * Built once, with the location manager set at that time; it is not shown until passed to
	 * setPage.
	 */
	public ProgressWaitPage requestProgressPage()
	{
		if (myProgressPage == null)
		{
			myProgressPage = new ProgressWaitPage(this, myLocationManager);
		}
		return myProgressPage;
	}
	
	/**
	 * The finish listener moves to the new task, and the page is told about the change before
	 * completion is recomputed.
	 */
	public void setTask(Task2 value)
	{
		if(myTask == value) return;
		if(myTask != null)
		{
			myTask.onFinishSignal.removeListener(onTaskFinish);
		}
		Task2 oldTask = myTask;
		myTask = value;
		if(myPage != null)
		{
			myPage.onTaskChange(value, oldTask);
		}
		if(myTask != null)
		{
			myTask.onFinishSignal.addListener(onTaskFinish);
		}
		validateComplete();
	}
	
	/**
	 * value is dereferenced, so it must not be null. The old page loses the completion listener
	 * and is detached and removed if attached; the new page is attached only if the screen is
	 * visible and has a parent.
	 */
	public void setPage(WaitScreenPage value)
	{
		if (myPage == value)
		{
			return;
		} 
		
		if (myPage != null)
		{
			myPage.onCompleteChange.removeListener(onPageCompleteChange);

			if (myPage.isAttached())
			{
				myPage.detach();
				removeChild(myPage);
			}
		}
		
		value.onCompleteChange.addListener(onPageCompleteChange);
		myPage = value;
		updatePageAttach();
	}

	public void setLocationManager(LocationManager2 locationManager) {
		myLocationManager = locationManager;
	}
}
