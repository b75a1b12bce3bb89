/*
 * Draws a time bar's hour labels, a current-time mark and an optional background stripe, placing
 * everything through the host's time-to-x mapping and mirroring it for right-to-left locales.
 * Listeners for location, day, clock-format and minute changes only set invalidation flags, and
 * doLayout later redoes the labels, the live mark or both. Text fields and ticks are pooled by
 * name in two containers: each pass resets the counters, requests items in order, then hides any
 * pooled items left over. Today's view walks back from midnight, leaving room around the current
 * time, and may add tomorrow's labels, while any other day gets five evenly spaced labels.
 */
package yo.lib.gl.ui.timeBar;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.gl.ColoredQuad;
import app.text.field.TextField;

import rs.lib.gl.button.Control;
import rs.lib.gl.display.SizeableImage;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.DayChangeWatcher;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.theme.ViewHost;

import yo.lib.mp.model.location.LocationFlags;

public class TimeLayer extends Control {
	private TimeBar myHost;
	private ColoredQuad myLiveMark;
	private DisplayObjectContainer myTxtContainer;
	private DisplayObjectContainer myTickContainer;

	private DayChangeWatcher myDateChangeMonitor;
	private MinuteTimer myMinuteTimer;
	private EventListener onTimeFormatChange = (event) -> invalidateAll();
	private EventListener<Event> onSchemeChange = (Event event) -> updateColor();
	/**
	 * A location change forces a full relayout only when its delta's all flag is set; the cast
	 * assumes every event here is a DeltaEvent carrying LocationFlags.
	 */
	private EventListener<Event> onLocationChange = (Event event) -> {
		DeltaEvent e = (DeltaEvent) event;
		if (((LocationFlags) e.delta).all) {
			invalidateAll();
		}
	};

	/**
	 * Minute ticks move only the live mark, not the hour labels.
	 */
	private EventListener<Event> onMinuteTick = (event) -> invalidateLiveMark();

    private EventListener<Event> onDateChange = (event) -> invalidateAll();

	private SizeableImage myStripe;

	private boolean myIsLiveMarkInvalid = false;
	public FontSpec fontStyle;

	/**
	 * Both constants are in unscaled units and are multiplied by the display scale; MAX_TIME_WIDTH
	 * stands in for a label's width when spacing is decided before the text is measured.
	 */
	public static final int MIN_TIME_GAP = 12;

	public static final int MAX_TIME_WIDTH = 30;
	/**
	 * This is -1 for right-to-left locales, refreshed on every doLayout, and it flips the
	 * half-width offset used to center labels.
	 */
	private int myDirectionSign = 1;

	/**
	 * The number of pooled text fields used in the current pass, which is also the name suffix of
	 * the next one requested.
	 */
	private int myTxtCount = 0;

	private int myTickCount = 0;

	public TimeLayer(TimeBar host) {
		myHost = host;
		name = "timeLayer";

		myLiveMark = new ColoredQuad();
		addChild(myLiveMark);

		myTxtContainer = new DisplayObjectContainer();
		addChild(myTxtContainer);

		myTickContainer = new DisplayObjectContainer();
		addChild(myTickContainer);

		myHost.getLocation().changeEvent.addListener(onLocationChange);

		myDateChangeMonitor = new DayChangeWatcher(myHost.getMoment());
		myDateChangeMonitor.onDayChange.addListener(onDateChange);

		if (Flags.enabled) {
			ClockFormat.onChange.addListener(onTimeFormatChange);
		}

		// The timer ticks every 60000 ms but runs only while the moment is live.
		myMinuteTimer = new MinuteTimer(60000L);
		myMinuteTimer.onTick.addListener(onMinuteTick);
		validateMinuteTimer();

		// Flags the live mark so that the first layout positions it.
		invalidateLiveMark();
	}

	/**
	 * Items at indexes at or past the counts are leftovers from an earlier pass; this assumes the
	 * containers hold only pooled items, in the order they were created.
	 */
	private void hideExtraMarks() {
		for (int i = myTxtCount, n = myTxtContainer.getChildren().size(); i < n; i++) {
			DisplayObject child = myTxtContainer.getChildAt(i);
			if (child.isVisible()) child.setVisible(false);
		}

		for (int i = myTickCount, n = myTickContainer.getChildren().size(); i < n; i++) {
			DisplayObject child = myTickContainer.getChildAt(i);
			if (child.isVisible()) child.setVisible(false);
		}
	}

	private void layoutDayMarks() {
		float scale = getStage().getDisplayController().scale;
		TimeFormat timeFormat = ClockFormat.getFormat();
		// With n = 5 the labels fall at 0, 6, 12, 18 and 24 hours, for example i = 2 gives 2*24/4
		// = 12; multiplying before dividing keeps each step exact.
		int n = 5;

		long timeStart = myHost.getMoment().getLocalDayStart();
		for (int i = 0; i < n; i++) {
			long t = i * 24 / (n - 1) * 3600000L + timeStart;
			String s = timeFormat.format(t);
			// The last label sits at next midnight, so its time is moved back one second to keep
			// it inside the day, and in 24-hour format it reads "24:00" instead of the already
			// formatted "00:00".
			if (i == n - 1) {
				t -= 1000;
				if (timeFormat.is24Hour()) {
					s = "24:00";
				}
			}

			float x = myHost.getXForTime(t);

			TextField txt = requestTxt();
			txt.setText(s);
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getWidth() / 2));
			txt.setY(0);
		}
	}

	private void layoutMarks() {
		boolean isToday = myHost.getMoment().isToday();

		// Resetting the counters makes the requests below reuse the pool from txt_0 and tick_0.
		myTxtCount = 0;
		myTickCount = 0;

		if (isToday) {
			layoutTodayMarks();
			if (myHost.isTomorrowVisible()) {
				layoutTomorrowMarks();
			}
		} else {
			layoutDayMarks();
		}

		hideExtraMarks();
	}

	private void layoutTodayMarks() {
		float scale = getStage().getDisplayController().scale;
		TimeFormat timeFormat = ClockFormat.getFormat();

		long now = Clock.localNow(myHost.getMoment().getTimeZone());
		long midnight = Clock.getDayStart(now);

		// The stripe reaches 40 scaled px past each side margin and stops half a scaled px short
		// of the layer's height.
		float stripeOverhang = 40 * scale;
		if(myStripe != null) {
			myStripe.setX(myHost.sideMargin - stripeOverhang);
			myStripe.setY(0);
			myStripe.setSize(getWidth() - 2 * myHost.sideMargin + 2 * stripeOverhang, getHeight() - 0.5f * scale);
		}

		float minTimeGap = TimeLayer.MIN_TIME_GAP * scale;
		float maxTimeWidth = TimeLayer.MAX_TIME_WIDTH * scale;
		// Devices other than phones use a 100-unit gap instead of 12.
		if(!DeviceProfile.isPhone) minTimeGap = 100 * scale;
		// A label whose left edge would fall below half the minimum gap ends the walk.
		float timeGap = minTimeGap / 2;


		float nowX = myHost.getXForTime(now);
		// The first field is reserved for the end-of-day label, which is hidden when the current
		// time is within maxTimeWidth of it; at scale 1, a distance of 20 px is under 30, so it
		// hides.
		TextField txt = requestTxt();

		long midnight25Ms = midnight + 86400000L;
		float midnight25X = myHost.getXForTime(midnight25Ms - 1000L);
		boolean large = Math.abs(nowX - midnight25X) > maxTimeWidth;
		txt.setVisible(large);
		if(large) {
			txt.setText(timeFormat.is24Hour() ? "24:00" : "12 am");
			txt.setX(myHost.rtl(midnight25X - myDirectionSign * maxTimeWidth / 2));
		}

		float maxTimeWidth2 = maxTimeWidth / 2;

		// right is the left edge of the last placed label, and a new label fits only if its right
		// edge plus minTimeGap falls left of it.
		float right = midnight25X - maxTimeWidth2;
		float timeGapPx = 3 * 6 * scale;
		for (int i = 1; i < 25; i++) {
			// i = 1 gives 23:00 and i = 24 gives 00:00, so hours are tried from latest to
			// earliest.
			long t = midnight + (24 - i) * 3600000L;
			float x = myHost.getXForTime(t);
			float xMin = x - maxTimeWidth2;
			if (xMin < timeGap) break;

			float xMax = x + maxTimeWidth2;
			if (xMax + minTimeGap < right) {
				txt = requestTxt();
				String s = timeFormat.format(t);
				if (t == midnight25Ms && timeFormat.is24Hour()) {
					s = "24:00";
				}

				txt.setText(s);
				float dx = Math.abs(nowX - x);
				// A label must stay farther from the current time than half its width plus 9
				// scaled px.
				boolean canDraw = dx > txt.getWidth() / 2 + timeGapPx / 2;
				if (!canDraw) {
					// try the next hour instead
					t = t + 3600000L;
					txt.setText(timeFormat.format(t));
					x = myHost.getXForTime(t);
					dx = Math.abs(nowX - x);
					// A label moved to the next hour must also still end left of right.
					canDraw = dx > txt.getWidth() / 2 + timeGapPx / 2 && x + maxTimeWidth2 < right;
				}
				txt.setVisible(canDraw);
				if (canDraw) {
					txt.setX(myHost.rtl(x - myDirectionSign * txt.getWidth() / 2));
					txt.setY(0);
				}

				// right moves to the first hour's left edge even when the label was shifted or
				// hidden, and a hidden label still uses up a pooled field.
				right = xMin;
			}
		}
	}


	private void layoutTomorrowMarks() {
		float scale = getStage().getDisplayController().scale;

		TimeFormat timeFormat = ClockFormat.getFormat();

		long now = Clock.localNow(myHost.getMoment().getTimeZone());
		float hour = Clock.getHour(now);
		long midnight = Clock.getDayStart(now);

		float minTimeGap = TimeLayer.MIN_TIME_GAP * scale;
		float maxTxtWidth = TimeLayer.MAX_TIME_WIDTH * scale;
		// Tomorrow's labels appear only late in the day; for example, if the host needs 6 hours to
		// fill the screen, they start at 18:00.
		if (hour < 24 - myHost.getMinimalHoursToFillScreen()) return;

		long tomorrowMidnight = midnight + 86400000L;
		myHost.getXForTime(tomorrowMidnight);

		float txtX = myHost.getXForTime(tomorrowMidnight) - myHost.sideMargin + minTimeGap / 4;
		float maxX = getWidth();

		TextField txt = requestTxt();
		txt.setText(LocaleStrings.translate("Tomorrow"));
		txt.setX(txtX);
		float right = txt.getX() + txt.getWidth();

		for (int i = 0; i < 24; i++) {
			long t = tomorrowMidnight + i * 3600000L;
			float tx = myHost.getXForTime(t);
			// Stops at the first hour whose x lies beyond the layer's width.
			if (tx > maxX) break;
			float textLeft = tx;

			tx = textLeft - maxTxtWidth / 2;
			// An hour is labeled only if its left edge, estimated with the maximum width, lies
			// past right.
			if (tx > right) {
				txt = requestTxt();
				txt.setText(timeFormat.format(t));
				tx = textLeft - myDirectionSign * txt.getWidth() / 2;
				txt.setX(myHost.rtl(tx));
				txt.setY(0);
				// The next label must start past this one's left edge plus the maximum width and
				// the minimum gap.
				right = textLeft - txt.getWidth() / 2 + maxTxtWidth + minTimeGap;
			}
		}
	}

	/**
	 * Returns Quad
	 */
	private ColoredQuad requestTick() {
		String name = "tick_" + myTickCount;
		ColoredQuad q = (ColoredQuad) myTickContainer.getChildByNameOrNull(name);
		if (q == null) {
			q = new ColoredQuad();
			q.name = name;

			float scale = getStage().getDisplayController().scale;
			q.setSize(2 * scale, 2 * scale);
			myTickContainer.addChild(q);
		}
		q.setAlpha(0.5f);
		q.setVisible(true);
		myTickCount++;
		return q;
	}

	/**
	 * Finds or creates the field named txt_<count>, then resets its alpha and visibility; a new
	 * field uses the current fontStyle, while a reused one keeps the font it was created with.
	 */
	private TextField requestTxt() {
		String name = "txt_" + myTxtCount;
		TextField txt = (TextField) myTxtContainer.getChildByNameOrNull(name);
		if (txt == null) {
			txt = new TextField(fontStyle);
			txt.name = name;

			myTxtContainer.addChild(txt);
		}
		txt.setAlpha(0.9f);
		txt.setVisible(true);
		myTxtCount++;

		return txt;
	}

	private void updateColor() {
		int c = 0xffffff;
		float a = 0;
		// The stripe stays fully transparent unless focus is inside the host, in which case it
		// takes the opaque focusColor.
		if (myHost.isFocusPartOfMe()) {
			c = getStage().getDisplayController().getInt("focusColor");
			a = 1;
		}
		myStripe.setColor(c);
		myStripe.setAlpha(a);
	}

	private void updateLiveMark() {

		long gmtTime = myHost.getMoment().getCurrentGmt();

		long now = Clock.localNow(myHost.getMoment().getTimeZone());
		// The mark shows only when the moment's GMT time falls on the same day as local now and
		// the moment is not live.
		boolean isVisible = Clock.compareDays(now, gmtTime) == 0 && !myHost.getMoment().isLive();

		myLiveMark.setVisible(isVisible);
		if (isVisible) {
			ViewHost host = getStage().getDisplayController();
			float s = host.scale;
			int c = host.getInt("minorColor");
			float a = host.getFloat("alpha");
			myLiveMark.setColor(c);
			myLiveMark.setAlpha(a);

			float x = myHost.getXForTime(now) - myDirectionSign * myLiveMark.getWidth() / 2;
			myLiveMark.setX(myHost.rtl(x));
			myLiveMark.setY(0);
			myLiveMark.setWidth(6 * s);
			if (myStripe != null) myLiveMark.setHeight(myStripe.getHeight() - 1 * s);
		}
	}

	private void validateMinuteTimer() {
		if (myHost.getMoment().isLive()) {
			myMinuteTimer.start();
		} else {
			myMinuteTimer.stop();
		}
	}

	@Override
	protected void doDispose() {
		// Undoes each registration made in the constructor.
		myHost.getLocation().changeEvent.removeListener(onLocationChange);

		myDateChangeMonitor.onDayChange.removeListener(onDateChange);
		myDateChangeMonitor.dispose();

		if (Flags.enabled) {
			ClockFormat.onChange.removeListener(onTimeFormatChange);
		}
		myMinuteTimer.onTick.removeListener(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;

	}

	@Override
	protected void doLayout() {
        myDirectionSign = LocaleStrings.isRtl? -1 : 1;

		// A full or size invalidation redoes every label, while a live-mark invalidation alone
		// repositions only the mark.
		if (myIsAllInvalid || myIsSizeInvalid) {
			layoutMarks();
		}

		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) {
			updateLiveMark();
		}

		if (myStripe == null) return;

		updateColor();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The scheme listener is attached only while the layer is on a stage, because it needs the
		// stage's display controller.
		getStage().getDisplayController().getEvents().addListener(onSchemeChange);
	}

	@Override
	protected void doStageRemoved() {
		getStage().getDisplayController().getEvents().removeListener(onSchemeChange);
		super.doStageRemoved();
	}

	public DisplayObjectContainer getTxtContainer() {
		return myTxtContainer;
	}

	public void invalidateLiveMark() {
		myIsLiveMarkInvalid = true;

		invalidate();
	}

	public void setStripe(SizeableImage stripe) {
		// Only the first stripe is accepted, and later calls are logged and ignored; index 0 puts
		// it behind the labels and the mark.
		if (myStripe != null) {
			DebugLog.logSevere("stripe already set");
			return;
		}
		addChildAt(stripe, 0);
		myStripe = stripe;
		invalidateAll();
	}
}
