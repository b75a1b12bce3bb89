/*
 * Shows one tile per forecast day in a horizontally swipeable strip, driven by a
 * LocationSelector's forecast and by a Moment that marks the selected day. When the panel joins
 * the stage it subscribes to location, moment and theme events and calls update(), which reads the
 * first day's date and the day count, re-arms the midnight timer and invalidates everything. The
 * next doLayout derives cell width and page size, rebuilds the tiles in updateContent, hands the
 * geometry to the ListScroller and highlights the tile matching the moment. Scroll events move the
 * scrolled container and toggle tile visibility. D-pad keys step the moment one day at a time
 * while the panel or a tile has focus. update() uses the timer created in doInit, so doInit has to
 * have run first.
 */
package yo.lib.gl.ui.forecastPanel;

import android.view.KeyEvent;

import java.util.ArrayList;

import kotlin.Unit;

import rs.lib.gl.display.Container;
import rs.lib.gl.button.Control;
import rs.lib.gl.button.ListScroller;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.theme.ViewHost;
import rs.lib.mp.units.UnitSystems;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.LocationSelector;
import app.core.DebugLog;
import app.core.DeviceProfile;
import app.color.HslColor;
import app.gl.AnimatedBitmap;
import app.gl.ColoredQuad;
import app.gl.KeyEventMessage;
import app.main.stage.WeatherSession;

/**
 * Panel control whose tiles read its moment, location, colors and icon bitmap through the public
 * getters and fields below.
 */
public class ForecastPanel extends Control {
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static float SIDE_GAP = 120.0f;
	public static float STRIPE_VECTOR_HEIGHT = 5.0f;
	/**
	 * Created in doInit and nulled in doDispose, so the methods that use it outside layout check
	 * for null first.
	 */
	private ListScroller mySwipeController;
	/**
	 * Sum of the cell widths from the last updateContent, used to place the right margin in
	 * left-to-right layout.
	 */
	private float myTilesWidth;
	/**
	 * Nesting is content container, then scrolled container (shifted by swipes), then content
	 * holding the tile container and both side fields.
	 */
	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myScrolledContainer;
	private DisplayObjectContainer myContent;
	/**
	 * Container for tiles.
	 */
	private Control myTileContainer;
	/**
	 * Currently selected tile object.
	 */
	private DayTile mySelectedTile;
	/**
	 * Day outline object which show up only when panel is focused. 
	 */
	private DayOutline myDayOutline;
	/**
	 * Calculated width of a single day column.
	 */
	private float myCellWidth;
	/**
	 * Number of whole cells that fit in the panel width, computed in doLayout.
	 */
	private int myPageCellCount;
	/**
	 * Side fields are created once by updateContent when showSideFields is set, and then recolored
	 * by updateColor.
	 */
	private ColoredQuad myLeftField;
	private ColoredQuad myRightField;
	/**
	 * layoutSelection skips the underline while this is null.
	 */
	private ColoredQuad mySelectionUnderline;
	public static Rect2 sHelperRect = new Rect2();
	private boolean myIsAutoSwipeToSelection = false;

	/**
	 * One-shot delay to one second past the next local midnight; each tick calls update(), which
	 * re-arms it.
	 */
	private MinuteTimer myLiveDateChangeTimer;

	/**
	 * Selected time of the panel; the key handlers move it, and its change event drives
	 * updateSelection.
	 */
	private Moment myMoment;
	/**
	 * Day count reported by the forecast; myDayCount is the number of tiles actually laid out,
	 * which doLayout may raise to a full page.
	 */
	private int myForecastDayCount = 0;
	private int myDayCount = 0;
	/**
	 * Index of currently selected tile or -1.
	 */
	private int mySelectedDayIndex = -1;
	/**
	 * Tiles kept by index so that a rebuild after dropTiles re-adds the same objects; nothing is
	 * ever removed from this list.
	 */
	private ArrayList<Control> myDayTilesCache;
	/**
	 * Date in ms of the first tile; each following tile adds one day.
	 */
	private long myTodayDate;
	/**
	 * Index from which tiles are flagged as limited, or -1 for none.
	 */
	private int myLimitedDayCount = -1;
	private boolean myIsRoundTop = false;
	private boolean myIsTileFocused = false;
	private boolean myIsFocusKeyListened = false;
	/**
	 * Must be set through setTimeBar before getTimeBarHeight is called.
	 */
	private Control myTimeBar;
	private LocationSelector myLocation;

	public ForecastPanel (LocationSelector location) {
		myLocation = location;
		name = "ForecastPanel";
		setInteractive(true);
		setFocusable(true);

		myMoment = new Moment();

		myDayTilesCache = new ArrayList<Control>();

		myContentContainer = new DisplayObjectContainer();
		addChild(myContentContainer);
		
		myScrolledContainer = new DisplayObjectContainer();
		myContentContainer.addChild(myScrolledContainer);
		
		myContent = new DisplayObjectContainer();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);

		// Tiles sit in a reversed horizontal layout with no spacing; doLayout sets each tile's
		// width itself.
		HorizontalLayout layout = new HorizontalLayout();
		layout.rtl = true;
		layout.setSpacing(0);
		Container center = new Container(layout);
		center.setAutoSize(false);
		myTileContainer = center;
		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);

		smallWeatherIconMc = new AnimatedBitmap(WeatherSession.current().task.getRegions("weather_icon"));
	}

	/**
	 * Width comes from sideMargin; the caller replaces the height of 40 with the tile container
	 * height.
	 */
	private ColoredQuad createMargin() {
		float scale = getStage().getDisplayController().scale;
		ColoredQuad margin = new ColoredQuad();
		margin.setSize(sideMargin, 40);
		return margin;
	}
	
	/**
	 * Removes children from the end; the tiles stay in myDayTilesCache, so the next updateContent
	 * re-adds and refreshes them.
	 */
	private void dropTiles() {
		Control tileContainer = myTileContainer;
		while (tileContainer.getChildren().size() != 0) {
			tileContainer.removeChild(tileContainer.getChildAt(tileContainer.getChildren().size() - 1));
		}
	}

	private int findForecastDayCount () {
		return myLocation.observer.forecastWeather.getForecastDayCount();
	}

	/**
	 * Returns delay in millis until one second after the next day starts.
	 */
	private long findNextDateDelayMs (long now) {
		// Example: now is 23:00 local, so the day start plus one second plus 24 h lies 1 h 0 min 1
		// s ahead, and that is the delay returned.
		long fix = Clock.getDayStart(now) + 1000;
		fix += 24 * 60 * 60 * 1000;
		return fix - now;
	}

	/**
	 * Maps the moment's local now to a tile index; for example, with 7 days a difference of 3
	 * gives index 3, and a difference of 7 or a negative one gives -1.
	 */
	private int findSelectedDayIndex () {
		long time = myMoment.getLocalNow();
		long day = Clock.getDayDiff(time, myTodayDate);
		return (day >= 0) && (day <= myDayCount - 1) ? (int)day : -1;
	}
	
	/**
	 * In left-to-right layout the left field sits just before x 0 and the right one at the end of
	 * the tiles. In right-to-left layout both are placed around the tile container's x, which
	 * doLayout sets to the panel's right edge.
	 */
	private void layoutMargins() {
		boolean isRtl = LocaleStrings.isRtl;
		if (myLeftField != null) {
			float floor = (float)Math.floor(-myLeftField.getWidth());
			float x = isRtl ? myTileContainer.getX() - myTileContainer.getWidth() - (float)Math.floor(myLeftField.getWidth()) : floor;
			myLeftField.setX(x);

			floor = (float)Math.floor(myTilesWidth);
			x = isRtl ? myTileContainer.getX() : floor;
			myRightField.setX(x);
		}
	}

	/**
	 * The underline spans the tile plus its paddings and sits in the bottom 2*scale pixels. While
	 * the panel or a tile is focused, focus moves to the selected tile; if there is none, the
	 * panel focuses itself.
	 */
	private void layoutSelection() {
		DayTile x = mySelectedTile;
		float scale = getStage().getDisplayController().scale;
		if (mySelectionUnderline != null) {
			mySelectionUnderline.setVisible(x != null);
			if (x != null) {
				mySelectionUnderline.setX(x.getX() - x.paddingLeft);
				mySelectionUnderline.setY(getHeight() - (int) (2 * scale));
				mySelectionUnderline.setSize(x.getWidth() + x.paddingLeft + x.paddingRight, (int)(2 * scale));
			}

		}
		layoutMargins();

		if (myIsFocused || myIsTileFocused) {
			if (x != null) {
				x.setFocused(true);
			} else if (myIsTileFocused) {
				setFocused(true);
			}
			if (myDayOutline != null) myDayOutline.update();
		}
	}

	/**
	 * Steps back one day but never to today or earlier. Example: a moment at day+2 noon gives next
	 * = day+1 noon, which is after the start of tomorrow, so it is applied. At day+1 noon, next
	 * falls at or before that bound, so the moment goes live, or, if it is already live and the
	 * key press is not a repeat, the hub's secondary action fires.
	 */
	private void onLeft (KeyEventMessage e) {
		long now = Clock.localNow(myMoment.getTimeZone());
		long nowDayStart = Clock.getDayStart(now);
		long min = nowDayStart + 86400000L;
		long next = myMoment.getLocalTimeMs() - 86400000L;
		if (next <= min) {
			if (myMoment.isLive() && e.getChange().getRepeatCount() == 0) {
				getStage().getDisplayController().getHub().fireSecondary();
			} else {
				myMoment.setLive();
			}
		} else {
			myMoment.setLocalDay(next);
			myMoment.dispatchChange();
		}
	}

	/**
	 * Steps forward one day; no upper bound is checked here.
	 */
	private void onRight() {
		long next = myMoment.getLocalTimeMs() + 86400000L;
		myMoment.setLocalDay(next);
		myMoment.dispatchChange();
		
	}

	private void reflectScrollX(float x) {
		// Scroll offsets are floored to whole pixels before tile visibility is recomputed.
		myScrolledContainer.setX((float)Math.floor(x));
		updateTilesVisibility();
	}

	private void revealSelectionFar () {
		if (mySwipeController == null) return;
		if (mySelectedDayIndex == -1) return;
		float selectedIndex = mySelectedDayIndex;
		float numCells = myPageCellCount;
		float rtlX = mySwipeController.getCellVisibility(selectedIndex);
		int dayIndex = mySelectedDayIndex;
		if (dayIndex == -1) {
			mySwipeController.updateOffset();
			return;
		}
		if (rtlX == 0) return;
		// Example: selected 2, page of 5 cells, visibility 1 gives 2 + 4*1 = 6. The result is
		// clamped to 0..myDayCount-1 before scrolling.
		float rtlX2 = selectedIndex + (numCells - 1) * rtlX;
		int index = (int) rtlX2;

		if (index < 0) index = 0;
		if (index > myDayCount - 1) index = myDayCount - 1;
		mySwipeController.scrollToCell(index);
	}

	/**
	 * Throws when no location id is current and does nothing until location info exists.
	 * Invalidating everything makes the next doLayout rebuild the tiles.
	 */
	private void update() {
		if (myLocation.getCurrentId() == null) {
			throw new RuntimeException("locationId is null");
		}
		if (myLocation.getSelectedInfo() == null) {
			return;
		}
		updateLiveDateChangeTimer();
		myTodayDate = myLocation.observer.forecastWeather.getLocationInfoRange();
		myForecastDayCount = findForecastDayCount();
		invalidateAll();
	}

	/**
	 * Reads theme colors from the ViewHost by key; it runs on scheme change and right after the
	 * side fields are created.
	 */
	private void updateColor() {
		if (getStage() == null) return;
		ViewHost viewHost = getStage().getDisplayController();
		if (myLeftField != null) {
			myLeftField.setColor(viewHost.getInt("darkBackgroundColor"));
			myLeftField.setAlpha(viewHost.getFloat("darkBackgroundAlpha"));
		}
		if (myRightField != null) {
			myRightField.setColor(viewHost.getInt("darkBackgroundColor"));
			myRightField.setAlpha(viewHost.getFloat("darkBackgroundAlpha"));
		}
		if (myDayOutline != null) {
			myDayOutline.setColor(viewHost.getInt("focusColor"));
		}
	}

	private void updateContent() {
		float timeZone = myLocation.getSelectedInfo().getTimeZoneOffset();
		long date = myTodayDate;
		Control tileContainer = myTileContainer;
		int dayCount = myDayCount;
		Control center  = tileContainer;
		int added = dayCount;
		// Trims surplus tiles from the end; with a count of 0 the existing tiles are left in
		// place.
		if (added != -1 && added != 0) {
			while (center.getChildren().size() > added) {
				center.removeChild(center.getChildAt(center.getChildren().size() - 1));
			}
		}

		if (myLeftField == null && showSideFields) {
			myLeftField = createMargin();
			myLeftField.name = "leftMargin";
			myLeftField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myLeftField);

			myRightField = createMargin();
			myRightField.name = "rightMargin";
			myRightField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myRightField);
			updateColor();
		}

		float x = 0;

		for (int count = 0; count < dayCount; count++) {
			DayTile tile;
			// Each index reuses the attached child, then a cached tile, and creates a new tile
			// only when both are missing.
			if (count < tileContainer.getChildren().size()) {
				tile = (DayTile) tileContainer.getChildAt(count);
			} else {
				if (count < myDayTilesCache.size()) {
					tile = (DayTile) myDayTilesCache.get(count);
				} else {
					tile = new DayTile(this);
					// isToday is set only on creation, so a cached tile keeps its flag from index
					// 0.
					tile.isToday = count == 0;
					// New tiles start hidden; updateTileVisibility shows those within the
					// viewport.
					tile.setVisible(false);
					myDayTilesCache.add(tile);
				}
				center.addChild(tile);
			}
			if(tile == null) {
				DebugLog.logSevere("ForecastPanel.updateContent(), tile is null, i=" + count + ", this.update skipped, date=" + date);
				return;
			}

			float right = x;
			// floor both edges so neighbouring tiles leave no gap
			float w = myCellWidth + x;
			// Example with a cell width of 100.5: tile 0 gets floor(100.5) - 0 = 100 and tile 1
			// gets floor(201) - floor(100.5) = 101.
			right = (float) Math.floor(w) - (float) Math.floor(right);

			tile.firstTile = count == 0;
			tile.lastTile = count == dayCount - 1;
			tile.setWidth((int) right);
			x += myCellWidth;

			tile.setHeight(myTileContainer.getHeight());

			int limitedDayCount = myLimitedDayCount;
			// Example: limit 3 with 10 forecast days flags indices 3 to 9; padding tiles at or
			// beyond the forecast count are never flagged.
			tile.limitedDay = limitedDayCount != -1 && count >= limitedDayCount && count < myForecastDayCount;

			// Each tile's moment is pinned to its own day in the location's time zone.
			Moment moment = tile.getMoment();
			moment.setTimeZone(timeZone);
			moment.setLocalDay(date);
			moment.setLocalLock(true);
			moment.dispatchChange();

			tile.invalidateContent();

			tile.validate();

			date += 86400000L;
		}

		// Returning early on a null tile above leaves this width and the margins as they were
		// after the previous pass.
		myTilesWidth = x;
		layoutMargins();

		tileContainer.invalidate();
		tileContainer.validate();
		updateTilesVisibility();
	}

	/**
	 * Acts only when the wanted state changes, so onKey is never added twice; the day outline is
	 * shown exactly while keys are listened to.
	 */
	private void updateFocusKeyListener() {
		if (getStage() == null) return;
		boolean listened = myIsFocused || myIsTileFocused;
		if (myIsFocusKeyListened == listened) return;
		myIsFocusKeyListened = listened;
		if (myDayOutline != null) {
			myDayOutline.setVisible(myIsFocusKeyListened);
		}
		if (listened) {
			getStage().getOnKeyEvent().addListener(onKey);
		} else {
			getStage().getOnKeyEvent().removeListener(onKey);
		}
	}

	private void updateLiveDateChangeTimer() {
		myLiveDateChangeTimer.stop();
		long now = Clock.localNow(myMoment.getTimeZone());
		long delay = findNextDateDelayMs(now);
		myLiveDateChangeTimer.setDelay(delay);
		myLiveDateChangeTimer.start();
	}

	/**
	 * Returns early if the index is unchanged. A tile is looked up only when tiles exist; without
	 * one the index is stored as -1.
	 */
	private void updateSelection() {
		int index = findSelectedDayIndex();
		if (mySelectedDayIndex != -1 && mySelectedDayIndex == index) {
			return;
		}
		if (index == -1) index = -1;
		DayTile tile = null;
		if (index != -1 && myTileContainer.getChildren().size() != 0) {
			tile = (DayTile) myTileContainer.getChildAt(index);
		}
		DayTile prev = mySelectedTile;
		if (prev == tile) {
			return;
		}
		if (prev != null) prev.setSelected(false);
		if (tile != null) tile.setSelected(true);
		else index = -1;
		mySelectedTile = tile;
		mySelectedDayIndex = index;
		if (tile != null && myIsAutoSwipeToSelection) {
			revealSelectionFar();
		}
		// The underline is placed after the selection fields change, because layoutSelection reads
		// mySelectedTile.
		layoutSelection();
	}

	private void updateTilesVisibility() {
		DisplayObjectContainer container = myTileContainer;
		for (int i = 0; i < myDayCount; i++) {
			DayTile tile = (DayTile) container.getChildAt(i);
			if(tile == null) {
				DebugLog.logSevere("ForecastPanel, tile missing, i=" + i);
				continue;
			}
			// Pressed tiles are skipped so a tile under a touch is not hidden during the press.
			if (tile.isPressed()) continue;
			updateTileVisibility(tile);
		}
	}

	/**
	 * Called by tiles when their focus changes, so key handling stays on while focus moves between
	 * tiles.
	 */
	public void afterTileFocused (boolean value) {
		myIsTileFocused = value;
		updateFocusKeyListener();
	}
	
	@Override
	protected void doDispose() {
		if (mySwipeController != null) {
			mySwipeController.onIndexChanged.removeListener(onSwipeIndexChange);
			mySwipeController.onScroll.removeListener(onSwipeScrollX);
			mySwipeController.detachMotion();
			mySwipeController.dispose();
			mySwipeController = null;
		}

		UnitSystems.unitSystemChanged.removeListener(onUnitSystemChange);
		LocaleStrings.localeChanged.removeListener(onLocaleChange);
		if(Flags.enabled) {
			Clock.onGmtChange.removeListener(onDebugGmtChange);
		}

		if (myLiveDateChangeTimer != null) {
			myLiveDateChangeTimer.onTick.removeListener(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}

		myLocation = null;
	}

	@Override
	protected void doInit() {
		mySwipeController = new ListScroller();
		mySwipeController.onScroll.addListener(onSwipeScrollX);
		mySwipeController.onIndexChanged.addListener(onSwipeIndexChange);
		ListScroller controller = mySwipeController;
		controller.inertiaEnabled = true;
		controller.passTouches = true;
		controller.rightToLeft = true;
		controller.setEdgeResistance(sideMargin);
		controller.attachMotion(this);

		UnitSystems.unitSystemChanged.addListener(onUnitSystemChange);
		LocaleStrings.localeChanged.addListener(onLocaleChange);
		if(Flags.enabled) {
			Clock.onGmtChange.addListener(onDebugGmtChange);
		}

		myLiveDateChangeTimer = new MinuteTimer(1000);
		myLiveDateChangeTimer.onTick.addListener(onLiveDateChangeTick);

		ViewHost host = getStage().getDisplayController();
		float scale = host.scale;
		float floor;
		// Height is 70 units on non-phones and 48 on phones; at scale 2 that gives 140 and 96.
		if (!DeviceProfile.isPhone) {
			floor = (float)Math.floor(scale * 70);
			setHeight(floor);
		} else {
			floor = (float)Math.floor(48 * scale);
			setHeight(floor);
		}
	}

	@Override
	protected void doLayout() {
		if (!isVisible()) return;
		if (getStage() == null) return;
		float scale = getStage().getDisplayController().scale;
		// Cells are recomputed only when everything or the size is invalid. Example: width 800,
		// minimum cell 148 gives floor(726/148) = 4 cells, and a cell width of 800/4.5 ≈ 177.8
		// with half a cell of padding offset. If the panel is fixed-width or has at most 4 days,
		// it shows exactly 4 cells of 200 with no offset.
		if (myIsAllInvalid || myIsSizeInvalid) {
			float floor;
			floor = (float) Math.floor(74 * scale);
			minCellWidth = floor;
			if (!DeviceProfile.isPhone) {
				if (getStage().isPortrait()) {
					floor = (float) Math.floor(94 * scale);
					minCellWidth = floor;
				} else {
					floor = (float) Math.floor(114 * scale);
					minCellWidth = floor;
				}
			}
			int pageCellCount = (int) Math.floor((getWidth() - minCellWidth / 2) / minCellWidth);
			myDayCount = myForecastDayCount;

			float cellPaddingX = 0.5f;
			myCellWidth = getWidth() / (pageCellCount + cellPaddingX);
			float paddingOffset = myCellWidth / 2;

			boolean isFixed = isFixedWidth || myDayCount <= pageCellCount;
			if (isFixed) {
				// In fixed mode the tile count becomes the page size, even when the forecast has
				// fewer days.
				myDayCount = pageCellCount;
				myCellWidth = getWidth() / (float) pageCellCount;
				paddingOffset = 0;
			}

			if (myPageCellCount != pageCellCount) {
				myPageCellCount = pageCellCount;
			}
			myTileContainer.setHeight(getHeight());
			updateContent();
			myTileContainer.validate();

			// In right-to-left locales the tile container is anchored at the panel's right edge.
			float tileX = LocaleStrings.isRtl ? getWidth() : 0;
			myTileContainer.setX(tileX);
			ListScroller swipe = mySwipeController;
			swipe.setItemCount(myDayCount);
			swipe.setItemSize(myCellWidth);
			swipe.setVisibleCount(myPageCellCount);
			swipe.setPaddingOffset(paddingOffset);
			swipe.setViewportSize(getWidth());
			// Selection runs after updateContent, since it indexes into the rebuilt tile
			// container.
			updateSelection();
			revealSelectionFar();
		}
		layoutSelection();

		boolean isProfiling = DebugLog.profilingEnabled;
		// The hit area follows the panel size on every layout.
		if (getHitRect() == null) setHitRect(new Rect2(0, 0, getWidth(), getHeight()));
		else {
			getHitRect().setWidth(getWidth());
			getHitRect().setHeight(getHeight());
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		// The focus outline exists only on leanback devices and not in verbose mode.
		if (DeviceProfile.isLeanback) {
			if (!DebugLog.verbose && myDayOutline == null) {
				myDayOutline = new DayOutline(this);
				myDayOutline.setVisible(false);
				addChild(myDayOutline);
			}
		}
		getStage().getDisplayController().getEvents().addListener(onSchemeChange);
		myMoment.onChanged.addListener(onMomentChange);
		myLocation.changeEvent.addListener(onLocationChange);
		update();
		updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {
		getStage().getDisplayController().getEvents().removeListener(onSchemeChange);
		myMoment.onChanged.removeListener(onMomentChange);
		myLocation.changeEvent.removeListener(onLocationChange);
		if (myIsFocusKeyListened) {
			getStage().getOnKeyEvent().removeListener(onKey);
			myIsFocusKeyListened = false;
		}
		super.doStageRemoved();
	}

	private EventListener onKey = event -> {
		KeyEventMessage e = (KeyEventMessage) event;
		int keyCode = e.getChange().getKeyCode();
		int changeAction = e.getChange().getAction();
		// Only key-down and multiple actions count; left and right are consumed, and other keys
		// pass through.
		if (changeAction == KeyEvent.ACTION_DOWN || changeAction == KeyEvent.ACTION_MULTIPLE) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				onLeft(e);
				e.consumed = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				onRight();
				e.consumed = true;
			}
		}
	};

	private EventListener onLocationChange = (event) -> {
		LocationFlags deltaEvent = (LocationFlags)((DeltaEvent)event).delta;
		// Rebuilds on full, info or forecast changes; other weather deltas are ignored.
		if ((deltaEvent.all || deltaEvent.info) || deltaEvent.weather != null && (deltaEvent.weather.all || deltaEvent.weather.isForecastUpdated)) {
			update();
		}
	};

	private EventListener onMomentChange = event -> {
		updateSelection();
	};

	private EventListener onLiveDateChangeTick = event -> {
		update();
	};

	private EventListener onSchemeChange = event -> {
		updateColor();
	};

	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	public boolean showSideFields = true;
	public float minCellWidth = 150;
	public int background = 0xffffff;
	public AnimatedBitmap smallWeatherIconMc;

	public float backgroundAlpha = 0.5f;
	private EventListener onSwipeScrollX = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			float x = mySwipeController.getPosition();
			reflectScrollX(x);
		}
	};
	private EventListener onSwipeIndexChange = (event) -> {
	};

	private EventListener onUnitSystemChange = (event) -> {
		// Posted to the thread controller; the Unit return type lets the method serve as the
		// posted block.
		getThreadController().post(() -> resetTiles());
	};

	private EventListener onLocaleChange = (event) -> {
		getThreadController().post(() -> resetTilesAndInvalidate());
	};

	private EventListener onDebugGmtChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Re-reads the first date and rebuilds the tiles after the debug clock offset changes.
			getThreadController().post(()-> {
				myTodayDate = myLocation.observer.forecastWeather.getLocationInfoRange();
				dropTiles();
				invalidateAll();
				return null;
			});
		}
	} ;

	public HslColor tempHsl = new HslColor();
	public LocationSelector getLocation() {
		return myLocation;
	}
	public Moment getMoment() {
		return myMoment;
	}
	public DayTile getSelectedTile() {
		return mySelectedTile;
	}
	public Control getTileContainer() {
		return myTileContainer;
	}
	
	public int getTimeBarHeight() {
		return (int)myTimeBar.getHeight();
	}
	
	public boolean isRoundTop() {
		return myIsRoundTop;
	}
	
	/**
	 * A tap re-runs revealSelectionFar, which does nothing while no day is selected.
	 */
	public void onTileTap (DayTile tile) {
		revealSelectionFar();
	}

	public void resetPage () {
		if (mySwipeController == null) {
			DebugLog.logSevere("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}

		// Scrolls by zero pages, which leaves the page itself to ListScroller.
		mySwipeController.scrollByPage(0);
	}

	public void setAutoSwipeToSelection (boolean value) {
		if (myIsAutoSwipeToSelection == value) return;
		myIsAutoSwipeToSelection = value;
		// Turning this on reveals the current selection at once.
		if (value) revealSelectionFar();
	}

	@Override
	public void setFocused (boolean value) {
		if (myIsFocused == value) return;
		if (!value) {
			super.setFocused(false);
		} else {
			if (mySelectedTile == null) {
				super.setFocused(true);
			} else {
				mySelectedTile.setFocused(true);
			}
		}
		updateFocusKeyListener();
		invalidate();
	}
	
	/**
	 * Sets the index from which forecast days are shown as limited, -1 for none.
	 */
	public void setLimitedDayCount (int v) {
		if (myLimitedDayCount == v) return;
		myLimitedDayCount = v;
		invalidateAll();
		dropTiles();
	}
	
	public void setRoundTop (boolean value) {
		if (myIsRoundTop == value) return;
		myIsRoundTop = value;
		invalidateAll();
		dropTiles();
	}

	public void setTimeBar(Control timeBar) {
		myTimeBar = timeBar;
	}

	@Override
	public void setVisible(boolean b) {
		if(isVisible() == b) return;
		super.setVisible(b);
		if(parent == null) return;
		if(b) {
			update();
		}
	}

	/**
	 * Shows the tile only while it overlaps the visible area of the panel.
	 */
	public void updateTileVisibility(DayTile tile) {
		// Example: scroll -150, container x 0, tile x 700 and width 200 gives 550 to 750, which
		// overlaps a width of 800, so the tile is shown and validated.
		float x = myScrolledContainer.getX() + myTileContainer.getX() + tile.getX();
		if(LocaleStrings.isRtl) {
			x = myScrolledContainer.getX() + getWidth() + tile.getX();
		}
		float left = x;
		float right = left + tile.getWidth();
		boolean isVisible = right >= 0 && left <= (getWidth() - 0);
		if (tile.isVisible() != isVisible) {
			tile.setVisible(isVisible);
			if(isVisible) tile.validate();
		}
	}

	private Unit resetTiles() {
		dropTiles();
		invalidateAll();
		return null;
	}

	private Unit resetTilesAndInvalidate() {
		dropTiles();
		invalidateAll();
		return null;
	}
}
