/*
 * Shows a horizontal strip of hours on which the user picks a moment by tap, drag or the left and
 * right keys, and lays out weather, temperature and time layers, a cursor, today and tomorrow
 * backgrounds, a dashed midnight separator and a forecast-limited button. The touch and key
 * handlers turn an x position or a key step into a local time through getTimeForX and write it to
 * the shared Moment, or make the moment live when the target is not after the current local time.
 * getXForTime does the reverse mapping for the cursor and the layout. Listeners added in
 * doStageAdded and removed in doStageRemoved keep the cursor, layers and colors in step with
 * moment, date, location and theme changes. doInit inserts the today, tomorrow and separator
 * skins, so their setters need to run before it.
 */
package yo.lib.gl.ui.timeBar;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.event.Signal;
import app.gl.ColoredQuad;
import app.gl.KeyEventMessage;
import app.gl.TextureSprite;
import app.main.stage.WeatherSession;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.HighlightOverlay;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.DayChangeWatcher;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.theme.ViewHost;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.LocationSelector;

public class TimeBar extends Control {
	/**
	 * When live, the smallest number of hours spread over the usable width; with 15 and a usable
	 * width of 600 px, one hour takes 40 px.
	 */
	private float myMinimalHoursToFillScreen = 15;
	/**
	 * Lowest x at which today may end in the live case where the remaining hours are fewer than
	 * the minimal hours; doLayout sets it to 80 times the display scale.
	 */
	private float myMinTodayEndX = 0;
	public float gap = 8;

	private float myLight = -1;
	/**
	 * A first press (repeat count 0) moves the moment by 30 minutes; a held, repeating key moves
	 * it by 60 minutes.
	 */
	private static final long KEY_PRESS_DELTA_MS = 30 * 60 * 1000;

	private static final long KEY_SCROLL_DELTA_MS = 60 * 60 * 1000;

	/**
	 * Space kept free at both ends; the hour scale always uses getWidth() minus twice this value.
	 */
	public float sideMargin = 50;
	private boolean myIsDragged = false;
	/**
	 * Set once a vertical move passes the touch slop before any horizontal drag, and stays set
	 * until the gesture ends, so the gesture never becomes a drag.
	 */
	private boolean myIsVerticalDragged = false;
	/**
	 * Pixels per hour, captured at touch start so the drag scale stays fixed even if the moment
	 * switches between live and not live mid-gesture.
	 */
	private float myDragHourToXFactor = 1;
	/**
	 * -1 means no limit; otherwise the day distance at which doLayout shows the limited button.
	 */
	private int myLimitedDayCount = -1;
	/**
	 * Null outside a gesture; onMove and onTouchEnd return early while it is null.
	 */
	private Point2 myDragStartPoint;
	private long myDragStartLocalMs;
	private boolean myIsFocusKeyListened = false;
	private Button2 myLimitedButton;
	/**
	 * Local current time captured at touch start; a chosen time not after it makes the moment live
	 * instead.
	 */
	private long myCurrentTime;
	private boolean myIsTomorrowVisible = false;
	/**
	 * Set to 12 times the display scale on every layout and read by both coordinate mappings.
	 */
	private float myTomorrowGapWidth;
	private DisplayObject myMidnightSeparator;

	private LocationSelector myLocation;
	private MomentModel myMomentModel;
	private Moment myMoment;
	private MinuteTimer myLiveMinuteTimer;
	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myContent;
	private TimeLayer myTimeLayer;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;
	private TimeBarCursor myCursor;

	private DayChangeWatcher myDateChangeMonitor;

	/**
	 * Background skin
	 */
	private DisplayObject mySkin;

	/**
	 * Background layer for today
	 */
	private HighlightOverlay myTodaySkin;

	/**
	 * Background layer for tomorrow
	 */
	private HighlightOverlay myTomorrowSkin;

	/**
	 * Separator skin
	 */
	private HighlightOverlay mySeparatorSkin;

	public Signal onDragFinish;

	/**
	 * Marks the event handled while no horizontal drag is active, then routes down, move and up
	 * events to the three touch handlers.
	 */
	private EventListener onMotionSignal = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			RsEvent event = (RsEvent) e;
			if (!myIsDragged) event.isHandled = true;
			if (event.isDown()) {
				onTouchBegan(event);
				return;
			}
			if (event.isMove()) {
				onMove(event);
				return;
			}
			if (event.isUp()) {
				onTouchEnd(event);
			}
		}

	};

	private EventListener<Event> onSchemeChange = (event) -> updateColor();

	/**
	 * Moves the cursor and redraws every layer each minute; validateMinuteTimer runs the timer
	 * only while the moment is live.
	 */
	private EventListener<Event> onMinuteTick = (event) -> {
		updateCursor();
		invalidateAll();
	};

	/**
	 * Only the live mark and the cursor are refreshed here, not the whole control.
	 */
	private EventListener<Event> onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTimeLayer.invalidateLiveMark();
			updateCursor();
		}
	};

	private EventListener<Event> onLocationChange = (event) -> {
		DeltaEvent e = (DeltaEvent) event;
		LocationFlags flags = (LocationFlags) e.delta;
		// Other location changes are ignored; only these flags cause a full redraw.
		if (flags.all || flags.weather != null || flags.home || flags.switched || flags.info) invalidateAll();
	};

	/**
	 * A new date changes the day start, so each layer is invalidated and the moment's day cache
	 * cleared before the full redraw.
	 */
	private EventListener<Event> onDateChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateCursor();
			myTimeLayer.invalidate();
			myTemperatureLayer.invalidate();
			myWeatherLayer.invalidate();
			myMoment.resetDayCache();
			invalidateAll();
		}
	};

	private EventListener<Event> onDebugGmtChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The reset is posted to the thread controller so it runs there and not inside the
			// Clock callback; this listener is only registered when Flags.enabled is set.
			getThreadController().post(() -> {
				myMoment.resetDayCache();
				updateCursor();
				myTimeLayer.invalidateLiveMark();
			});
		}
	};

	private EventListener<Event> onKey = (e) -> {
		KeyEventMessage event = (KeyEventMessage) e;
		int keyCode = event.getChange().getKeyCode();
		int action = event.getChange().getAction();
		// Key-up and other actions fall through untouched; only left and right are consumed, so
		// other keys stay free for other handlers.
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) {
			return;
		}
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			onLeft(event);
			event.consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			onRight(event);
			event.consumed = true;
		}
	};

	/**
	 * Builds a disabled, label-only button with a faint lock icon at 0.2 alpha on the right, its
	 * icon gap scaled by the display scale.
	 */
	private Button2 createLimitedButton() {
		float li = getStage().getDisplayController().scale;

		Button2 b = new Button2();
		b.setEnabled(false);
		b.name = "yo-transparent-button";
		b.getLabel().setText(LocaleStrings.translate("Weather forecast is limited"));

		SpriteAtlas i = WeatherSession.current().task;
		TextureSprite s = new TextureSprite(i.createTextureRegion("lock"));
		s.setAlpha(0.2f);
		b.setContent(s);
		b.setIconGap(5 * li);
		b.setAlignment(Button2.ALIGN_RIGHT);

		return b;
	}

	/**
	 * Builds five vertical dashes; with a height of 100, each dash is 13 tall with 6 gaps,
	 * starting at y 3 and stepping by 19 (3, 22, 41, 60, 79), so the last ends at 92. The pivot at
	 * the bottom center lets doLayout place it by its base.
	 */
	private DisplayObject createMidnightSeparator() {
		DisplayObjectContainer c = new DisplayObjectContainer();

		float li = getStage().getDisplayController().scale;
		float w = 2.5f * li;

		int color;

		float Y = 0;
		float h = getHeight();
		float pieceHeight = h / 5;
		color = 0xffffff;
		int pieceY = (int) (pieceHeight * 2 / 3);
		int gapHeight = (int) (1 * pieceHeight / 3);
		Y = gapHeight / 2;

		for (int i = 0; i < 5; i++) {
			ColoredQuad ag = new ColoredQuad();
			ag.setWidth(w);
			ag.setHeight(pieceY);
			ag.setColor(color);
			ag.setY(Y);
			Y += pieceY + gapHeight;
			c.addChild(ag);
		}

		c.setPivotX(w / 2);
		c.setPivotY(h);

		return c;
	}

	/**
	 * Not live: 24 hours over the usable width, 600 / 24 = 25 px per hour. Live: the remaining
	 * hours, but at least the minimal hours; at 20:00 the remaining 4 is raised to 15 for 40 px
	 * per hour, and at 06:00 the remaining 18 gives 33.3 px per hour.
	 */
	private float findDayHourToXFactor() {
		if (!myMoment.isLive()) {
			float hoursToFillScreen = 24f;
			return (getWidth() - sideMargin * 2) / hoursToFillScreen;
		}

		float hours = Clock.getHoursOfDay(myMoment.getLocalTimeMs());
		float hoursToFillScreen = myMinimalHoursToFillScreen;
		if (24 - hours > hoursToFillScreen) hoursToFillScreen = 24 - hours;
		return (getWidth() - 2 * sideMargin) / hoursToFillScreen;
	}

	/**
	 * Tomorrow always spans a full 24 hours across the usable width.
	 */
	private float findTomorrowHourToXFactor() {
		float hoursToFillScreen = 24f;
		return (getWidth() - 2 * sideMargin) / hoursToFillScreen;
	}

	/**
	 * Steps back from the moment; a result still after the current local time is applied.
	 * Otherwise, with the current time at 14:00 and the moment at 14:20, a press gives 13:50, so
	 * the moment goes live. A fresh press on an already live moment instead calls fireSecondary on
	 * the display controller's hub.
	 */
	private void onLeft(KeyEventMessage e) {
		long gmt = Clock.localNow(myMoment.getTimeZone());
		long keyDeltaMs = e.getChange().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long localMs = myMoment.getLocalTimeMs();

		long ms = localMs - keyDeltaMs;
		if (ms > gmt) {
			myMoment.setLocalTimeMs(ms);
		} else {
			if (myMoment.isLive() && e.getChange().getRepeatCount() == 0) {
				getStage().getDisplayController().getHub().fireSecondary();
			} else {
				myMoment.setLive();
			}
			return;
		}
	}

	/**
	 * Decides whether a gesture is a vertical scroll or a horizontal drag. A vertical move beyond
	 * touchSlop, made before any horizontal drag, blocks dragging for the rest of the gesture.
	 * Once dragging starts, the start time is re-read at the current x and dx is counted from
	 * there, so the time does not jump by the slop distance.
	 */
	private void onMove(RsEvent event) {
		boolean is = supportsRtl && LocaleStrings.isRtl;
		Point2 p = new Point2(event.getLocalX(), event.getLocalY());
		globalToLocal(p, p);
		Point2 startPoint = myDragStartPoint;
		// No touch start recorded, so the move belongs to no gesture.
		if (startPoint == null) return;
		float dx = p.x - startPoint.x;
		float dy = p.y - startPoint.y;
		if (!myIsDragged && Math.abs(dy) > DeviceProfile.touchSlop) {
			myIsVerticalDragged = true;
		}

		float w = getWidth();
		if (!myIsDragged && !myIsVerticalDragged) {
			if (Math.abs(dx) > DeviceProfile.touchSlop) {
				myIsDragged = true;
				myDragStartLocalMs = getTimeForX(p.x);
				myDragStartPoint = p;
				dx = 0;
			}
		}
		if (!myIsDragged) return;
		float factor = myDragHourToXFactor;
		// With 40 px per hour, dx = 100 adds 2.5 hours (9,000,000 ms) to the time under the point
		// where dragging began.
		long localMs = myDragStartLocalMs + (long) (dx / factor * 60 * 60 * 1000);
		DebugLog.logDebug("dx=" + dx + ", localMs, hours=" + (localMs % (24 * 60 * 60 * 1000)) / (float) (60 * 60 * 1000));
		if (localMs > myCurrentTime) {
			getMoment().setLocalTimeMs(localMs);
		} else {
			getMoment().setLive();
		}
		// Dispatched after every drag step so the moment's listeners, such as onMomentChange,
		// update the cursor at once.
		getMoment().dispatchChange();
	}

	/**
	 * Forward steps have no limit check and never make the moment live.
	 */
	private void onRight(KeyEventMessage e) {
		long keyDeltaMs = e.getChange().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		myMoment.setLocalTimeMs(myMoment.getLocalTimeMs() + keyDeltaMs);
	}

	/**
	 * Resets the gesture state and captures the start point, current local time, start time and
	 * drag scale that onMove and onTouchEnd read.
	 */
	private void onTouchBegan(RsEvent event) {
		boolean is = supportsRtl && LocaleStrings.isRtl;
		myIsDragged = false;
		myIsVerticalDragged = false;
		Point2 p = new Point2(event.getLocalX(), event.getLocalY());
		globalToLocal(p, p);
		myDragStartPoint = p;
		myCurrentTime = Clock.localNow(getMoment().getTimeZone());
		myDragStartLocalMs = getTimeForX(myDragStartPoint.x);
		myDragHourToXFactor = findDayHourToXFactor();
	}

	private void onTouchEnd(RsEvent event) {
		boolean is = supportsRtl && LocaleStrings.isRtl;
		// A cancel returns before the state reset below and without firing onDragFinish.
		if (event.getType2() == MotionEvent.ACTION_CANCEL) return;
		Point2 startPoint = myDragStartPoint;
		if (startPoint == null) return;
		Point2 p = new Point2(event.getLocalX(), event.getLocalY());
		globalToLocal(p, p);
		// mirrored direction for right-to-left layout
		float dx = (is ? -1 : 1) * (p.x - startPoint.x);
		// A tap, neither dragged nor scrolled: the time under the start point is shifted by dx
		// over a 24-hour scale. With 600 px of usable width, dx = 6 px adds 864,000 ms (14.4
		// minutes).
		if (!myIsDragged && !myIsVerticalDragged) {
			float w = getWidth() - sideMargin * 2;
			float factor = (w) / (24 * 60 * 60 * 1000);
			long localMs = myDragStartLocalMs + (long) (dx / factor);
			if (localMs > myCurrentTime) {
				getMoment().setLocalTimeMs(localMs);
			} else {
				getMoment().setLive();
			}
			getMoment().dispatchChange();
		}
		// Cleared so the next gesture starts fresh; onDragFinish fires after taps and drags alike.
		myIsDragged = false;
		myIsVerticalDragged = false;
		myDragStartPoint = null;

		onDragFinish.dispatch(null);
	}

	/**
	 * Reads minorColor and alpha from the display controller; does nothing while the control has
	 * no stage. The weather layer stays white, and the time text turns opaque white while focus is
	 * inside this control.
	 */
	private void updateColor() {
		if (getStage() == null) return;
		ViewHost vh = getStage().getDisplayController();
		int C = vh.getInt("minorColor");
		float a = vh.getFloat("alpha");
		myTemperatureLayer.setColor(C);
		myTemperatureLayer.setAlpha(a);
		myWeatherLayer.setColor(0xffffff);
		myWeatherLayer.setAlpha(a);
		DisplayObject txtHolder = myTimeLayer.getTxtContainer();
		txtHolder.setColorLight(isFocusPartOfMe() ? 0xffffff : C);
		txtHolder.setAlpha(isFocusPartOfMe() ? 1 : a);

		if (myMidnightSeparator != null) {
			// use temperature color for the separator
			myMidnightSeparator.setColor(C);
			myMidnightSeparator.setAlpha(a);
		}
	}

	/**
	 * Places the cursor at the floored x of the moment's getLocalNow value, mirrored for
	 * right-to-left, and one scaled pixel above the time layer's vertical middle.
	 */
	private void updateCursor() {
		float scale = getStage().getDisplayController().scale;
		long x = myMoment.getLocalNow();
		myCursor.setLive(myMoment.isLive());
		myCursor.validate();
		float _x = (float) Math.floor(getXForTime(x));
		myCursor.setX(rtl(_x));
		myCursor.setY((float) Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight() / 2) - 1 * scale);
	}

	/**
	 * myIsFocusKeyListened tracks the registration, so the key listener is added or removed only
	 * when focus crosses into or out of this control, never twice.
	 */
	private void updateFocusKeyListener() {
		if (getStage() == null) return;
		boolean is = isFocusPartOfMe();
		if (myIsFocusKeyListened == is) return;
		myIsFocusKeyListened = is;
		if (is) {
			getStage().getOnKeyEvent().addListener(onKey);
		} else {
			getStage().getOnKeyEvent().removeListener(onKey);
		}
	}

	/**
	 * Only the constructor calls this, so the timer state follows the live flag of the new Moment.
	 */
	private void validateMinuteTimer() {
		if (myMoment.isLive()) {
			myLiveMinuteTimer.start();
		} else {
			myLiveMinuteTimer.stop();
		}
	}

	/**
	 * The layers go into myContent in the order time, weather, temperature, cursor; the skins are
	 * later inserted at index 0, ahead of all of them.
	 */
	public TimeBar(LocationSelector location, MomentModel momentModel) {
		name = "TimeBar";
		supportsRtl = true;
		myLocation = location;
		myMomentModel = momentModel;
		myMoment = new Moment();

		setInteractive(true);
		setFocusable(true);

		myLiveMinuteTimer = new MinuteTimer(60000);
		myLiveMinuteTimer.onTick.addListener(onMinuteTick);

		myContentContainer = new DisplayObjectContainer();
		myContent = new DisplayObjectContainer();
		myContentContainer.addChild(myContent);

		addChild(myContentContainer);

		myTimeLayer = new TimeLayer(this);
		myContent.addChild(myTimeLayer);

		myWeatherLayer = new WeatherLayer(this);
		myContent.addChild(myWeatherLayer);

		myTemperatureLayer = new TemperatureLayer(this);
		myContent.addChild(myTemperatureLayer);

		myCursor = new TimeBarCursor(this);
		myContent.addChild(myCursor);

		startTouchListening();
		validateMinuteTimer();

		onDragFinish = new Signal<>();
	}

	@Override
	protected void doDispose() {
		// The cursor may already have been disposed elsewhere, so it is disposed only if still
		// live; the timer listener is removed before the timer stops.
		if (!myCursor.isDisposed()) myCursor.dispose();
		myCursor = null;
		myLiveMinuteTimer.onTick.removeListener(onMinuteTick);
		myLiveMinuteTimer.stop();
		myLiveMinuteTimer = null;

		stopTouchListening();

		myMoment = null;
		myLocation = null;
	}

	@Override
	protected void doInit() {
		super.doInit();

		getStage().getDisplayController().getTheme();

		// Each insertion at index 0 pushes the earlier ones up, leaving the order separator,
		// tomorrow, today ahead of the layers.
		myContent.addChildAt(myTodaySkin, 0);
		myContent.addChildAt(myTomorrowSkin, 0);
		myContent.addChildAt(mySeparatorSkin, 0);
	}

	@Override
	protected void doLayout() {
		super.doLayout();

		float s = getStage().getDisplayController().scale;

		// Set before the early return because both coordinate mappings read it even when the rest
		// of the layout is skipped.
		myTomorrowGapWidth = 12 * s;

		// Without a full or size invalidation, the layer placement and the cursor update below are
		// skipped.
		if (!myIsAllInvalid && !myIsSizeInvalid) return;

		if (mySkin != null) DisplayUtil.INSTANCE.setObjectSize(mySkin, getWidth(), getHeight());
		
		myMinTodayEndX = 80 * s;
		
		float gap = 2 * s;

		boolean is = DeviceProfile.isPhone;
		
		// The weather layer sits at the top, offset by the gap, and the time layer is flush with
		// the bottom. The temperature layer sits on the time layer, overlapping it by the gap.
		myWeatherLayer.setWidth(getWidth());
		myWeatherLayer.validate();
		myWeatherLayer.setX(0);
		myWeatherLayer.setY((float) Math.floor(gap));
		
		myTimeLayer.setWidth(getWidth());
		myTimeLayer.validate();
		myTimeLayer.setX(0);
		myTimeLayer.setY((float) Math.floor(getHeight() - myTimeLayer.getHeight()));
		
		myTemperatureLayer.setWidth(getWidth());
		myTemperatureLayer.apply();
		myTemperatureLayer.setX(0);
		myTemperatureLayer.setY((float) Math.floor(myTimeLayer.getY() - myTemperatureLayer.getHeight() + gap));

		// check if limited
		long localMs = myMoment.getLocalNow();
		long gmt = Clock.localNow(myMoment.getTimeZone());
		long today = localMs;
		// Limited when the moment's local now is at least the limit in days ahead of the current
		// local time; with a limit of 3, a moment three days ahead shows the button, and -1 never
		// does.
		boolean limited = myLimitedDayCount != -1 && Clock.getDayDelta(today, gmt) >= myLimitedDayCount;

		float dayWidth = getWidth();

		// separator
		this.mySeparatorSkin.setVisible(false);

		// tomorrow background
		this.myTomorrowSkin.setVisible(myMoment.isLive() && myIsTomorrowVisible);

		// The tomorrow layout applies only to a live moment with tomorrow enabled; the separator
		// is created once and reused, and it stays hidden here.
		if (myMoment.isLive() && myIsTomorrowVisible) {
			if (myMidnightSeparator == null)
			{
				myMidnightSeparator = createMidnightSeparator();
				myContent.addChild(myMidnightSeparator);
			}
			myMidnightSeparator.setVisible(false);

			long xMidnight = Clock.getDayStart(gmt); // start of the current day

			// getXForTime of the next midnight; today's background ends one margin and one
			// tomorrow gap before it, and the separator sits in the middle of that gap.
			float w = getXForTime(xMidnight + 24 * 60 * 60 * 1000); // x of the next midnight
			dayWidth = w - sideMargin - myTomorrowGapWidth; // today's width
			myMidnightSeparator.setX(w - sideMargin - myTomorrowGapWidth * 0.5f); // position separator
			myMidnightSeparator.setY(getHeight());

			float Y = 0;
			mySeparatorSkin.setX(Y);
			DisplayUtil.INSTANCE.setObjectSize(mySeparatorSkin, getWidth(), getHeight());

			// tomorrow
			this.myTomorrowSkin.setVisible(w - sideMargin < getWidth());

			float x2 = (int) (w - sideMargin); // where the tomorrow background starts
			float h = getHeight();
			myTomorrowSkin.setX(x2);
			myTomorrowSkin.setY(Y + 4 * s);
			// The extra 32 scaled pixels carry the tomorrow background past the right edge.
			DisplayUtil.INSTANCE.setObjectSize(myTomorrowSkin, getWidth() - x2 + 32 * s, h - Y - 4 * s); // larger than the screen
		} else {
			if (myMidnightSeparator != null) {
				myMidnightSeparator.setVisible(false);
			}
		}

		// today background
		DisplayUtil.INSTANCE.setObjectSize(myTodaySkin, (int) dayWidth, getHeight());

		// limited
		if (limited) {
			// Created on first need and then kept; later layouts only toggle its visibility. It is
			// centered horizontally and vertically between the top and the bottom of the
			// temperature layer.
			if (myLimitedButton == null) {
				myLimitedButton = createLimitedButton();
				addChild(myLimitedButton);
			}
			myLimitedButton.validate();
			myLimitedButton.setX(getWidth() / 2 - myLimitedButton.getWidth() / 2);
			myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2 - myLimitedButton.getHeight() / 2);
		}
		if (myLimitedButton != null) {
			myLimitedButton.setVisible(limited);
		}

		// The cursor depends on the width and the tomorrow gap, so it is repositioned after every
		// full layout.
		updateCursor();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		getStage().getDisplayController().getEvents().addListener(onSchemeChange);

		myDateChangeMonitor = new DayChangeWatcher(this.myMoment);

		myDateChangeMonitor.onDayChange.addListener(onDateChange);
		myMoment.onChanged.addListener(onMomentChange);
		myLocation.changeEvent.addListener(onLocationChange);

		if (Flags.enabled) {
			Clock.onGmtChange.addListener(onDebugGmtChange);
		}

		updateFocusKeyListener();
		updateColor();
	}

	/**
	 * Undoes each registration from doStageAdded; the key listener is removed only if it was
	 * added, and super runs last, while getStage() is still available.
	 */
	@Override
	protected void doStageRemoved() {
		getStage().getDisplayController().getEvents().removeListener(onSchemeChange);

		if (myIsFocusKeyListened) {
			getStage().getOnKeyEvent().removeListener(onKey);
			myIsFocusKeyListened = false;
		}

		myDateChangeMonitor.onDayChange.removeListener(onDateChange);
		myDateChangeMonitor.dispose();
		myDateChangeMonitor = null;
		myMoment.onChanged.removeListener(onMomentChange);

		if (Flags.enabled) {
			Clock.onGmtChange.removeListener(onDebugGmtChange);
		}

		myLocation.changeEvent.removeListener(onLocationChange);

		super.doStageRemoved();
	}

	/**
	 * Called when the focus is assigned to the cursor
	 */
	public void afterCursorFocused(boolean b) {
		updateFocusKeyListener();
		myTimeLayer.invalidate();
		updateColor();
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}

	/**
	 * Not live: the whole usable width, such as 600. Live at 06:00 (before 24 minus the minimal
	 * hours): also 600. Live at 20:00: 600 * 4 / 15 = 160.
	 */
	public float getDayWidth() {
		Moment m = getMoment();

		if (!m.isLive()) {
			return (int) (getWidth() - 2 * sideMargin);
		}

		long gmt = Clock.localNow(m.getTimeZone());

		float hours = Clock.getHoursOfDay(gmt);

		return hours < 24 - myMinimalHoursToFillScreen ? (int) (getWidth() - 2 * sideMargin) : (int) ((getWidth() - 2 * sideMargin) * (24 - hours) / myMinimalHoursToFillScreen);
	}

	public int getLimitedDayCount() {
		return myLimitedDayCount;
	}

	public LocationSelector getLocation() {
		return myLocation;
	}

	public float getMinimalHoursToFillScreen() {
		return myMinimalHoursToFillScreen;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	/**
	 * Inverse of getXForTime, with a usable width of 600 and a margin of 50. Not live: x = 350
	 * maps to day start + 12 h. Live at 06:00: now + 18 * 300 / 600 = 9 h, giving 15:00. Live at
	 * 20:00 with tomorrow visible: today runs from 50 to 210 at 40 px per hour, so x = 130 gives
	 * 22:00.
	 */
	public long getTimeForX(float x) {
		Moment moment = getMoment();

		long gmt = Clock.localNow(moment.getTimeZone());

		long localMs = moment.getLocalDayStart();

		float dayWidth = getDayWidth();

		if (!moment.isLive()) {
			return (long) (localMs + (x - sideMargin) * 24 * 60 * 60 * 1000 / dayWidth);
		}

		float hours = Clock.getHoursOfDay(gmt);
		if (hours < 24 - myMinimalHoursToFillScreen) {
			return (long) (gmt + (24 - hours) * (x - sideMargin) / dayWidth * 60 * 60 * 1000);
		} else {
			// minimal day hours overflows day's end
			float w = getWidth() - 2 * sideMargin;
			float hoursToFillScreen = myMinimalHoursToFillScreen;
			float hourToXFactor = w / hoursToFillScreen;
			float todayEndX = sideMargin + (24 - hours) * hourToXFactor;
			if (todayEndX < myMinTodayEndX) {
				todayEndX = myMinTodayEndX;
			}
			// Without tomorrow, today's remaining hours are right-aligned at the far margin, so
			// the start is 700 - 50 - 160 = 490 at 20:00.
			float todayStartX = myIsTomorrowVisible ? todayEndX - (24 - hours) * hourToXFactor : getWidth() - sideMargin - (24 - hours) * hourToXFactor;
			if (x < todayEndX || !myIsTomorrowVisible) {
				return (long) (gmt + (x - todayStartX) * 60 * 60 * 1000 / hourToXFactor);
			} else {
				// tomorrow
				float tomorrowStartX = todayEndX + 2 * sideMargin + myTomorrowGapWidth;
				if (x < tomorrowStartX) {
					return localMs + 24 * 60 * 60 * 1000;
				} else {
					return (long) (localMs + (24 + (x - tomorrowStartX) / findTomorrowHourToXFactor()) * 60 * 60 * 1000);
				}
			}
		}
	}

	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}

	public WeatherLayer getWeatherLayer() {
		return myWeatherLayer;
	}

	/**
	 * Not live: the margin plus the share of the day in the usable width, so noon maps to 50 + 300
	 * = 350. Live before the overflow threshold: the elapsed share of the remaining hours, with
	 * times after midnight pushed off screen. In the overflow case it mirrors getTimeForX, so at
	 * 20:00 the time 22:00 maps to 210 - 160 + 80 = 130.
	 */
	public float getXForTime(long localMs) {
		Moment moment = getMoment();

		if (!moment.isLive()) {
			long gmt = moment.getLocalDayStart();
			float hours = (localMs - gmt) / (60f * 60 * 1000);
			return sideMargin + (getWidth() - 2f * sideMargin) * (hours / 24f);
		}

		long gmt = Clock.localNow(moment.getTimeZone());
		long x0 = Clock.getDayStart(gmt); // start of the current day
		float nowHours24 = Clock.getHoursOfDay(gmt);
		float hours24 = (localMs - gmt) / (3600f * 1000);

		float todayStartX = sideMargin;

		if (nowHours24 < 24 - myMinimalHoursToFillScreen) {
			if (localMs < x0 + 24 * 60 * 60 * 1000) // if before midnight
			{
				return todayStartX + hours24 / (24 - nowHours24) * (getWidth() - 2 * sideMargin);
			} else {
				return getWidth() + 2 * sideMargin + myTomorrowGapWidth; // out of screen
			}
		} else {
			// minimal day hours overflows day's end
			float w = getWidth() - 2 * sideMargin;
			float hoursToFillScreen = myMinimalHoursToFillScreen;
			float hourToXFactor = w / hoursToFillScreen;
			float todayEndX = todayStartX + (24 - nowHours24) * hourToXFactor;
			if (todayEndX < myMinTodayEndX) {
				todayEndX = myMinTodayEndX;
			}
			if (localMs < x0 + 24 * 60 * 60 * 1000 || !myIsTomorrowVisible) {
				// today
				return myIsTomorrowVisible ? todayEndX - (24 - nowHours24) * hourToXFactor + hours24 * hourToXFactor
						: getWidth() - sideMargin - (24 - nowHours24) * hourToXFactor + hours24 * hourToXFactor;
			} else {
				// tomorrow
				return todayEndX + 2 * sideMargin + myTomorrowGapWidth + (hours24 - (24 - nowHours24)) * findTomorrowHourToXFactor();
			}
		}
	}

	@Override
	public void invalidateAll() {
		// Forwards the full invalidation to the three layers once they exist, then to the control
		// itself.
		if (myWeatherLayer != null) {
			myWeatherLayer.invalidateAll();
			myTemperatureLayer.invalidateAll();
			myTimeLayer.invalidateAll();
		}
		super.invalidateAll();
	}

	public boolean isTomorrowVisible() {
		return myIsTomorrowVisible;
	}

	/**
	 * Mirrors x across the width for right-to-left locales; a width of 700 turns 100 into 600.
	 */
	public float rtl(float x) {
		boolean is = supportsRtl && LocaleStrings.isRtl;
		return is ? getWidth() - x : x;
	}

	/**
	 * Skips the work when the cursor's focus is unchanged. The focus passes to the cursor, so the
	 * myIsFocused field itself is not assigned here.
	 */
	@Override
	public void setFocused(boolean value) {
		if (myCursor.isFocused() == value) return;
		myCursor.setFocused(value);
		myTimeLayer.invalidate();
		updateFocusKeyListener();
	}

	public void setLight(int value) {
		// myLight starts at -1, so the first call with any other value recolors the control.
		if (myLight == value) return;
		myLight = value;
		updateColor();
	}

	/**
	 * A change to the day limit requests a new layout so the limited button is re-evaluated.
	 */
	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		invalidate();
	}

	/**
	 * Changing the minimal hours changes both coordinate mappings, so every layer is redrawn.
	 */
	public void setMinimalHoursToFillScreen(float value) {
		if (myMinimalHoursToFillScreen == value) return;
		myMinimalHoursToFillScreen = value;
		invalidateAll();
	}

	public void setSeparatorSkin(HighlightOverlay value) {
		this.mySeparatorSkin = value;
	}
	
	/**
	 * Replaces the background, inserting it at index 0 ahead of all other content; doLayout
	 * resizes it to the control's size.
	 */
	public void setSkin(DisplayObject value) {
		if (mySkin == value) return;
		if (mySkin != null) myContent.removeChild(mySkin);
		mySkin = value;
		if (mySkin != null) myContent.addChildAt(mySkin, 0);
	}
	
	public void setTodaySkin(HighlightOverlay value) {
		myTodaySkin = value;
	}

	public void setTomorrowSkin(HighlightOverlay value) {
		myTomorrowSkin = value;
	}

	/**
	 * Toggles tomorrow's section, which changes the live-case mappings, so the whole control is
	 * invalidated.
	 */
	public void setTomrrowVisible(boolean value) {
		if (myIsTomorrowVisible == value) return;

		myIsTomorrowVisible = value;
		invalidateAll();
	}

	/**
	 * The constructor starts listening and doDispose stops it; both use the same onMotionSignal
	 * instance, so removal matches.
	 */
	public void startTouchListening() {
		getOnMotion().addListener(onMotionSignal);
	}

	public void stopTouchListening() {
		getOnMotion().removeListener(onMotionSignal);
	}
}
