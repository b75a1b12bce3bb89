/*
 * Places weather icons along the host time bar for the shown day and, when live with tomorrow
 * visible, for the next day too. doLayout hides every child icon, resets the icon counter and runs
 * layoutDay once or twice. layoutDay puts a large live icon at the current time, then one small
 * icon per forecast interval. It settles overlaps by importance index, merges runs of the same
 * frame, and fills wide gaps through fillForecastIcons. Icons are pooled children reused in
 * request order, so icons not requested in a pass stay hidden. Location or live-weather changes
 * invalidate the layer; the listeners and the live moment model exist only while it is on stage.
 */
package yo.lib.gl.ui.timeBar;

import java.util.List;

import app.gl.AnimatedBitmap;
import app.main.stage.WeatherSession;
import app.core.DebugLog;
import app.weather.current.ForecastInterval;

import rs.lib.gl.button.Control;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.weather.ForecastWeather;

public class WeatherLayer extends Control {
	private TimeBar myHost;
	private boolean myDebugShowAllIcons;

	/**
	 * A full relayout is requested only when the location delta covers everything, weather or
	 * info; other location changes are ignored.
	 */
	private EventListener<Event> onLocationChange = (Event e) -> {

		LocationFlags delta = (LocationFlags) ((DeltaEvent)e).delta;
		if (delta.all || delta.weather != null || delta.info) {
			invalidateAll();
		}
	};
	private EventListener onMomentWeatherChange = (e) -> invalidateLive();
	private MomentModel myLiveMomentModel;
	private int myDirectionSign = 1;
	protected boolean myIsLiveInvalid = false;
	/**
	 * Counter for pooled forecast icons, reset to 0 by doLayout so each layout reuses the same
	 * children in the same order.
	 */
	private int myIconIndex = 0;
	private AnimatedBitmap mySmallWeatherIconMc;
	private AnimatedBitmap myLargeWeatherIconMc;


	public WeatherLayer(TimeBar host) {
		myDebugShowAllIcons = false;
		myHost = host;
		name = "weatherLayer";
        mySmallWeatherIconMc = new AnimatedBitmap(WeatherSession.current().task.getRegions("weather_icons"));
        myLargeWeatherIconMc = new AnimatedBitmap(WeatherSession.current().task.getRegions("weather_icons_large"));
	}

	private void fillForecastIcons(WeatherIcon left, float endX) {
		fillForecastIcons(left, endX, false);
	}

	/**
	 * from and toEx are local-time milliseconds, with toEx exclusive. Forecast lookups convert
	 * them to GMT with the moment's time zone.
	 */
	private void layoutDay(long from, long toEx) {
		WeatherIcon liveIcon = null;
		float scale = getStage().getDisplayController().scale;
		long tt = System.currentTimeMillis();
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		long fromDayMinute = Clock.getDayStart(from);
		long fromDayDefMinute = Clock.localNow(timeZone);
		// True only for a live moment whose day contains from, so the pass that lays out tomorrow
		// never places a live icon.
		boolean isToday = moment.isLive() && Clock.getDayStart(from) == moment.getLocalDayStart();
		long dayEndUtc = fromDayMinute + 86400000L;

		// One second before midnight, so getXForTime gives this day's right end rather than the
		// start of the next day.
		long dayEndUtcInside = dayEndUtc - 1000;
		float dayEndXInside = myHost.getXForTime(dayEndUtcInside);
		float liveX = Float.NaN;
		if (isToday) {
			liveIcon = this.requestLiveIcon();
			long t = Clock.now();
			boolean isNight = myLiveMomentModel.isNight();
			liveIcon.selectWeather(myLiveMomentModel.weather, isNight);
			liveX = myHost.getXForTime(fromDayDefMinute);
			liveIcon.setX(liveX - 2 * scale - liveIcon.getWidth() / 2);
			liveIcon.setY(0);
		}

		ForecastWeather forecastWeather = myHost.getLocation().observer.forecastWeather;
		List<ForecastInterval> forecastAll = forecastWeather.getForecastIntervalsValue();
		int start = 0;
		// Today starts at the interval holding now plus 30 minutes (1800000 ms), leaving the
		// current half hour to the live icon.
		if(isToday) {
			long jr = Clock.now() + 1800000L;
			start = forecastWeather.findIntervalIndex(jr);
		}
		else {
			start = forecastWeather.findIntervalIndex(Clock.localToGmt(fromDayMinute, timeZone));
		}
		int end = forecastWeather.findIntervalIndex(Clock.localToGmt(toEx, timeZone));
		// When only one bound lies inside forecast coverage, the other is clamped. For example,
		// start=-1 with end=5 gives start=0. When both are -1 the method returns below.
		if (start == -1 && end != -1) {
			start = 0;
		} else if (start != -1 && end == -1) {
			end = forecastAll.size()-1;
		}

		if (start == -1) {
			return;
		}
		float liveAreaEndX = isToday ? this.myHost.getXForTime(fromDayDefMinute + 1800000L) : 0;

		WeatherIcon prevIcon = null;
		WeatherIcon prevTrimIcon = null;
		boolean prevMoved = false;
		for (int i=start; i<=end; i++) {
			ForecastInterval fi = forecastAll.get(i);
			long from0 = fi.getStart();
			// Interval times are shifted into local time by timeZone hours × 3.6e6 ms; for
			// example, timeZone 2.5 adds 9,000,000 ms.
			long from1 = from0+(long)(timeZone * 3.6E06F);
			if (isToday && from1 >= dayEndUtc) {
				from1 = dayEndUtcInside;
			}
			float x0 = myHost.getXForTime(from1);
			long to0 = fi.getEnd()+(long)(timeZone * 3.6E06F);
			if (isToday && to0 >= dayEndUtc) {
				to0 = dayEndUtcInside;
			}
			float x1 = this.myHost.getXForTime(to0);
			if (x0 < myHost.sideMargin) {
				x0 = myHost.sideMargin;
			}
			boolean isNight = myHost.getLocation().isNightAt(fi.getStart());
			WeatherIcon icon = this.requestForecastIcon();
			icon.selectWeather(fi.getWeather(), isNight);
			boolean isSameFrame = false;
			if(prevIcon != null && icon.frameIndex == prevIcon.frameIndex) {
				isSameFrame = true;
			}
			// A forecast icon left of the live icon's right edge plus half its own width is hidden
			// if it shows the live frame. Otherwise it moves to now+30 min. If its importance
			// index is nonzero, the live icon is pushed left so it ends before the forecast icon's
			// left edge plus 4*scale; at index 0 the forecast icon starts right after the live
			// icon.
			if (isToday && !Float.isNaN(liveX)) {
				float liveRightX = liveIcon.getX() + liveIcon.getWidth() + icon.getWidth() / 2;
				if (x0 < liveRightX) {
					if (liveIcon.frameIndex == icon.frameIndex) {
						icon.setVisible(false);
					} else {
						x0 = this.myHost.getXForTime(fromDayDefMinute + 1800000L);
						int impFrame = WeatherIcon.getImportanceIndex(icon.frameIndex);
						if (impFrame != 0) {
							float forecastLeftX = x0 - icon.getWidth() / 2 + 4 * scale;
							float liveRightX2 = liveIcon.getX() + liveIcon.getWidth();
							if (liveRightX2 > forecastLeftX) {
								liveIcon.setX(forecastLeftX - liveIcon.getWidth());
							}
						} else {
							x0 = liveRightX;
						}
					}
				}
			}
			// An icon is hidden when x0 plus its width would pass the day's inner end plus the
			// side margin.
			float dayRight = dayEndXInside + this.myHost.sideMargin;
			if (icon.getWidth() + x0 > dayRight) {
				icon.setVisible(false);
			}
			icon.setX((int)(x0 - icon.getWidth() / 2));
			icon.setY((int)(2 * scale));
			// Overlap is checked against the pending icon if there is one, else the last kept
			// icon. overlapSize is that icon's right edge minus the new icon's x; for example,
			// 100+40-120 = 20.
			WeatherIcon overlapIcon = null;
			float overlapSize = 0.0f;
			if(prevTrimIcon != null) {
				overlapIcon = prevTrimIcon;
			}
			else if (prevIcon != null) {
				overlapIcon = prevIcon;
			}
			boolean isOverlap = false;
			if (overlapIcon != null) {
				overlapSize = overlapIcon.getX() + overlapIcon.getWidth() - 0 - ((float)icon.getX() + 0);
				isOverlap = overlapSize > 0 && !this.myDebugShowAllIcons;
			}
			// When icons overlap, the less important one is hidden or shifted aside
			if (isOverlap) {
				float step = 0;
				int newFrameWeight = WeatherIcon.getImportanceIndex(icon.frameIndex);
				int oldFrameWeight = WeatherIcon.getImportanceIndex(overlapIcon.frameIndex);
				// A higher importance index wins and hides the earlier icon. Equal weights with
				// more than half a width of overlap after an earlier shift drop either the new
				// icon (same frame) or the pending icon. Otherwise the new icon is shifted to the
				// overlap icon's right edge: with width 40, an overlap of 20 is not over 20, so
				// the icon moves to x=140.
				if (oldFrameWeight < newFrameWeight) {
					overlapIcon.setVisible(false);
					prevMoved = false;
				} else if (overlapSize > (icon.getWidth() - step) / 2 && prevMoved && oldFrameWeight<=newFrameWeight) {
					if (isSameFrame) {
						icon.setVisible(false);
						if (prevTrimIcon != null) {
							icon = prevTrimIcon;
							prevTrimIcon = null;
						} else {
							icon = null;
							prevMoved = false;
						}
					} else {
						if (prevTrimIcon != null) {
							prevTrimIcon.setVisible(false);
							if (icon.getX() + step < overlapIcon.getX() + step) {
								icon.setX(overlapIcon.getX() - step);
							}
							else {
								prevMoved = false;
							}
						} else {
							prevMoved = false;
						}
					}
				} else {
					icon.setX(overlapIcon.getX() + overlapIcon.getWidth() - step);
					prevMoved = true;
				}
			} else {
				prevMoved = false;
			}
			// A still-visible pending icon becomes the new anchor after the gap between it and the
			// previous anchor is filled.
			if (prevTrimIcon != null && prevTrimIcon.isVisible()) {
				fillForecastIcons(prevIcon, prevTrimIcon.getX()+0);
				prevIcon = prevTrimIcon;
			}
			// Consecutive icons with the same frame collapse into the earlier one, which keeps the
			// higher precipitation chance of the two; otherwise the new icon becomes pending.
			if(prevIcon != null && icon != null && icon.isVisible() && prevIcon.frameIndex == icon.frameIndex && !this.myDebugShowAllIcons) {
				float prevChance = prevIcon.getPrecipitationChance();
				float curChance = icon.getPrecipitationChance();
				if (!Float.isNaN(curChance) && !Float.isNaN(prevChance) && curChance > prevChance) {
					prevIcon.setPrecipitationChance(curChance);
				}
				icon.setVisible(false);
				prevMoved = false;
				prevTrimIcon = null;
			}
			else {
				prevTrimIcon = icon;
			}
			// On the last interval, filler icons run up to the interval's end x1, with the
			// right-side spacing set by the true flag.
			if (i==end) {
				if (prevIcon != null) {
					if (prevTrimIcon != null && prevTrimIcon.isVisible()) {
						fillForecastIcons(prevIcon, prevTrimIcon.getX()+0);
						fillForecastIcons(prevTrimIcon, x1, true);
					} else {
						fillForecastIcons(prevIcon, x1, true);
					}
				}

			}
		}

		// Mirroring covers all visible children, including those from an earlier pass. It is
		// skipped on today's pass when tomorrow is shown, so the tomorrow pass mirrors both days
		// once; mirroring in both passes would flip today's icons twice. Example: width 300, x 20,
		// icon 40 gives 240.
		boolean isRtl = LocaleStrings.isRtl && !(isToday && myHost.isTomorrowVisible());
		int n = this.getChildren().size();
		for (int i = 0; i < n; i++) {
			WeatherIcon child = (WeatherIcon) this.getChildren().get(i);
			if (!child.isVisible() || !isRtl) {
				continue;
			}
			float x = this.getWidth() - child.getX() - child.getWidth();
			child.setX(x);
		}

		if (DebugLog.profilingEnabled) {
			DebugLog.logDebug( "WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - tt));
		}

	}

	/**
	 * Reuses the next pooled child by its generated name, or creates one from the small textures.
	 * The icon is then made visible at 0.9 alpha.
	 */
	private WeatherIcon requestForecastIcon() {
		name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon icon = (WeatherIcon) getChildByNameOrNull(name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getTextures());
			icon.name = name;
			this.addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}

	/**
	 * A single shared live child built from the large textures, set to full alpha.
	 */
	private WeatherIcon requestLiveIcon() {
		name = "icon_live";
		WeatherIcon icon = (WeatherIcon) getChildByNameOrNull(name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getTextures());
			icon.name = name;
			this.addChild(icon);
		}
		icon.setAlpha(1.0f);
		return icon;
	}

	/**
	 * Releases both animated bitmaps and drops the references.
	 */
	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;

		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	/**
	 * A live moment starts at the current local time, otherwise at the local day start; the
	 * tomorrow pass runs to the time at the layer's right edge.
	 */
	@Override
	protected void doLayout() {
		Moment moment = this.myHost.getMoment();
		boolean isLive = moment.isLive();
		myIsLiveInvalid = false;
		float  scale = getStage().getDisplayController().scale;
		long day = moment.getLocalDayStart();
		int n = this.getChildren().size();
		for (int i = 0; i < n; i++) {
			WeatherIcon icon = (WeatherIcon) this.getChildren().get(i);
			icon.setVisible(false);
		}
		this.setHeight(25 * scale);
		myIconIndex = 0;
		long t0 = 0;
		if (isLive) {
			t0 = Clock.localNow(moment.getTimeZone());
		} else {
			t0 = day;
		}
		long t1 = day + 86400000L;

		layoutDay(t0, t1);
		if(myHost.isTomorrowVisible() && isLive) {
			layoutDay(t1, this.myHost.getTimeForX(this.getWidth()));
		}
	}

	/**
	 * layoutDay reads myLiveMomentModel, so it is created and enabled here before invalidateAll
	 * schedules a layout.
	 */
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myHost.getLocation().changeEvent.addListener(onLocationChange);
		myLiveMomentModel = new MomentModel(this.myHost.getLocation(), "WeatherLayer");
		myLiveMomentModel.weather.changeEvent.addListener(onMomentWeatherChange);
		myLiveMomentModel.setEnabled(true);
		this.invalidateAll();
	}

	/**
	 * Reverses doStageAdded: removes both listeners, then disposes the live model and clears it.
	 */
	@Override
	protected void doStageRemoved() {
		myHost.getLocation().changeEvent.removeListener(onLocationChange);
		myLiveMomentModel.weather.changeEvent.removeListener(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;
		super.doStageRemoved();
	}

	public void invalidateLive() {
		myIsLiveInvalid = true;
		this.invalidate();
	}

	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}

	/**
	 * An unchanged value causes no relayout. While true, the overlap hiding and same-frame merging
	 * in layoutDay are skipped.
	 */
	public void setDebugShowAllIcons(boolean value) {
		if (myDebugShowAllIcons == value) {
			return;
		}
		myDebugShowAllIcons = value;
		invalidate();
	}

	/**
	 * Spreads up to 4 filler icons between icon's right edge (less h) and endX. n = floor(width /
	 * 2.5·reducedWidth), and the gap is (width − n·reducedWidth)/(n+1), or /n when the flag is
	 * set. Example: scale 1, icon x 0, width 44, endX 300 gives startX 42, width 258, n=2 and gap
	 * 59.33; icons land at 101.33 and 200.67.
	 */
	private void fillForecastIcons(WeatherIcon icon, float endX, boolean isLeft_Plus0p5) {
		if (icon == null) {
			return;
		}
		// A NaN endX is logged and nothing is drawn.
		if (Float.isNaN(endX)) {
			DebugLog.logSevere("endX is Float.NaN");
			return;
		}
		float scale = getStage().getDisplayController().scale;
		float timeZone = myHost.getMoment().getTimeZone();
		float iconWidth = icon.getWidth();
		float h = scale * 2;
		float startX = icon.getX() + iconWidth - h;
		float rightX = endX;
		iconWidth = iconWidth - h * 2;
		float width = rightX - startX;
		float oneIconWidth = iconWidth * 1.5f;
		float s = iconWidth + oneIconWidth;
		int n = (int) Math.floor(width / s);
		if (n > 4) {
			n = 4;
		}
		float dx = width - iconWidth * n;
		float l = dx / (n + 1);
		if (isLeft_Plus0p5) {
			l = dx / n;
		}
		startX = startX + l;
		ForecastWeather forecastWeather = myHost.getLocation().observer.forecastWeather;
		for (int j = 0; j < n; j++) {
			float x = startX + j * (iconWidth + l);
			// The x position maps back to GMT; positions with no covering forecast interval get no
			// icon.
			long t = myHost.getTimeForX(x) - (long)(3.6E06F * timeZone);
			ForecastInterval fi = forecastWeather.getIntervalAt(t);
			if (fi != null) {
				boolean isNight = myHost.getLocation().isNightAt(t);
				WeatherIcon forecastIcon = this.requestForecastIcon();
				forecastIcon.selectWeather(fi.getWeather(), isNight);
				forecastIcon.setX(x);
				forecastIcon.setY(icon.getY());
			}
		}
	}
}
