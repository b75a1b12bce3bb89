/*
 * A swipeable weather inspector panel. The first page holds the temperature line and the first
 * detail rows, and later pages continue the rows. The rows come from a fixed list of item names,
 * with a shorter list on leanback devices. Lines are created lazily by reflection from a
 * name-to-class table and cached per name. doLayout attaches each line, stacks the visible ones
 * into pages, adds or removes page controls, then configures the swipe controller, crumb bar, clip
 * rect and its own size. Model, unit and locale events refresh the attached lines through
 * updateParts, which invalidates so a new layout follows; a location change first recomputes
 * whether the provider line belongs on the front page.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.text.field.TextField;

import rs.lib.gl.button.Control;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class ClassicInspector extends Inspector {
	public static final int FONT_COLOR = 0xffffff;
	public static final String FONT_NAME = "medium";
	public static final float GAP = 8;
	public static final float HGAP = 4;
	public static final float WIDTH = 275;
	public int fontColor = 0xffffff;
	public FontSpec fontStyle;
	public FontSpec smallFontStyle;
	public FontSpec temperatureFontStyle;
	private Control myMainPage;
	private TemperatureLine myTemperaturePart;
	/**
	 * Rows of the first page taken by the header; doLayout subtracts this from myFlowRowCount to
	 * get the first page's last row index.
	 */
	private final static int HEADER_ROW_COUNT = 2;
	private TabletInspectorLine myLocationPart;
	/**
	 * Cache of line objects by item name, filled by requestPart. Each name gets one instance,
	 * reused across layouts and detached and cleared in doBeforeChildrenDispose.
	 */
	private Map<String, TabletInspectorLine> myNameToPart = new HashMap<String, TabletInspectorLine>();
	/**
	 * A full or location change goes through totalUpdate so provider placement is recomputed;
	 * weather or day changes only refresh the lines' content.
	 */
	private EventListener<Event> onMomentModelChange = (event) -> {
		MomentModelDelta delta = (MomentModelDelta)((DeltaEvent)event).delta;
		if (delta.all || delta.location != null) {
			totalUpdate();
		} else if (delta.all || delta.weather || delta.day) {
			updateParts();
		}
	};
	/**
	 * Unit and locale changes are posted to the inspector's thread controller, so updateParts runs
	 * there and not inside the event.
	 */
	private EventListener<Event> onUnitSystemChange = (event) ->
		getThreadController().post(()->updateParts());

	private EventListener<Event> onLocaleChange = (event) ->
		getThreadController().post(()->updateParts());


	/**
	 * Row order on ordinary devices; each name must be a key of ourNameToPartClass or createPart
	 * fails.
	 */
	private static String[] myFlowItemsModel = new String[]{"description",
			"wind",
			"feelsLike",
			"pressure",
			"water",
			"humidity",
			"uvIndex",
			"visibility",
			"dewPoint",
			"updateTime",
			"provider",
			"sunRiseSet",
			"dayLength",
			"moonPhase"};
	
	/**
	 * Shorter item list used on leanback devices, which also get one more row per page.
	 */
	private static String[] myTvItems = {"description",
			"wind",
			"feelsLike",
			"water",
			"pressure",
			"humidity",
			"forecastProvider"};

	/**
	 * Item name to line class; createPart instantiates these reflectively, so each class needs an
	 * accessible no-argument constructor.
	 */
	private static Map<String, Class<?>> ourNameToPartClass = new HashMap<String, Class<?>>();

	static {
		ourNameToPartClass.put("location", LocationLine.class);
		ourNameToPartClass.put("wind", WindLine.class);
		ourNameToPartClass.put("description", DescriptionLine.class);
		ourNameToPartClass.put("feelsLike", FeelsLikeLine.class);
		ourNameToPartClass.put("pressure", PressureLine.class);
		ourNameToPartClass.put("humidity", HumidityLine.class);
		ourNameToPartClass.put("water", WaterLine.class);
		ourNameToPartClass.put("uvIndex", UvIndexLine.class);
		ourNameToPartClass.put("visibility", VisibilityLine.class);
		ourNameToPartClass.put("dewPoint", DewPointLine.class);
		ourNameToPartClass.put("updateTime", UpdateTimeLine.class);
		ourNameToPartClass.put("provider", ProviderLine.class);
		ourNameToPartClass.put("sunRiseSet", SunRiseSetLine.class);
		ourNameToPartClass.put("dayLength", DayLengthLine.class);
		ourNameToPartClass.put("moonPhase", MoonPhaseLine.class);
		ourNameToPartClass.put("forecastProvider", ForecastProviderLine.class);
	}

	public ClassicInspector(MomentModel model) {
		super(model);
		name = "inspector";
		// Rows per page including the two header rows. With 6, the first page gets rows 0..4 below
		// the temperature, and later pages get rows 0..6.
		myFlowRowCount = 6;
		if (DeviceProfile.isLeanback) {
			myFlowRowCount = 7;
		}
	}

	/**
	 * Builds the first page with the temperature line attached; doLayout later adds the first
	 * detail rows to this same page.
	 */
	private Control createMainPage() {
		Control result = new Control();
		myTemperaturePart = new TemperatureLine();
		myTemperaturePart.attach(this, result);
		return result;
	}

	private TabletInspectorLine createPart(String name) {
		// An unknown name gives null here, and newInstance then throws NullPointerException;
		// reflection failures are rethrown unchecked.
		Class<?> class1 = ourNameToPartClass.get(name);
		TabletInspectorLine result;
		try {
			result = (TabletInspectorLine)class1.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The null check covers an inspector whose swipe controller was never set up. Listeners
		// are removed before the parts are detached and the cache is cleared, so a disposed
		// inspector keeps no line instances.
		if (mySwipeController != null) {
			mySwipeController.onIndexChanged.removeListener(onSwipeIndexChange);
			mySwipeController.onScroll.removeListener(onSwipeScrollX);
			mySwipeController.detachMotion();
		}

		for (Map.Entry<String, TabletInspectorLine> entry : myNameToPart.entrySet()) {
			TabletInspectorLine part = entry.getValue();
			if (part.isAttached()) part.detach();
		}
		myNameToPart.clear();
		super.doBeforeChildrenDispose();
	}

	@Override
	protected TextField doGetTemperatureTxt() {
		// Assumes the temperature line's view is a TextField.
		return (TextField)(myTemperaturePart.getView());
	}

	@Override
	protected void doInit() {
		super.doInit();

		// Pixel constants are unscaled and multiplied by the display scale; at scale 2 the panel
		// is 550 wide with 16 padding.
		float scale = getStage().getDisplayController().scale;

		HorizontalLayout layout = (HorizontalLayout)myScrolledContainer.getLayout();
		layout.setPadding(GAP * scale);

		mySwipeController.onScroll.addListener(onSwipeScrollX);
		mySwipeController.onIndexChanged.addListener(onSwipeIndexChange);
		// Shows one page at a time.
		mySwipeController.setVisibleCount(1);
		mySwipeController.setPaddingOffset(0);

		// The main page is the first entry of myPages, the page doLayout fills first.
		myMainPage = createMainPage();
		myPages.add(myMainPage);
		myScrolledContainer.addChild(myMainPage);

		setWidth(WIDTH * scale);
		myScrolledContainer.setMinHeight(100 * scale);
	}

	@Override
	protected void doLayout() {
		// Layout may be requested before doInit has set up the swipe controller; nothing is laid
		// out then.
		if (mySwipeController == null) {
			return;
		}
        float scale = getStage().getDisplayController().scale;
        float hgap = HGAP * scale;
        float gap = 25 * scale;
        // Content width inside the left and right padding; at scale 1 this is 275 - 16 = 259.
        float w = getWidth() - GAP * 2 * scale;

        DisplayObject view;
        DisplayUtil displayUtil = DisplayUtil.INSTANCE;
        float y;
        // Without a location line the temperature starts at the top; otherwise it goes below the
        // centered location text plus a gap.
        if (myLocationPart == null) {
            y = 0;
        }
        else {
            view = myLocationPart.getView();
            view.setX(w/2 - displayUtil.getObjectWidth(view)/2);
            view.setY(0);
            y = displayUtil.getObjectHeight(view) + (int) hgap + 0;
        }

        view = myTemperaturePart.getView();

        // The temperature line is shifted slightly upwards
        float y1 = y + scale * -4;

        float x = w/2 - displayUtil.getObjectWidth(view)/2;
        y = y1;

        // The temperature view is positioned only while it sits on the main page. Either way, the
        // rows start below its current y plus its height.
        if (view.parent == myMainPage) {
			view.setX((float) Math.floor(x));
			view.setY((float) Math.floor(y));
		}

        y = view.getY() + displayUtil.getObjectHeight(view);
        float h = 0;
        int pageIndex = 0;
        Control page = null;
        int fullRowCount = myFlowRowCount;
        // Last row index on the first page. With 6 rows it is 4; when the provider goes on the
        // front page it becomes 5, and the provider takes that row.
        int maxRowIndex = fullRowCount - HEADER_ROW_COUNT;
        if (myIsProviderOnFrontPage) {
            maxRowIndex++;
        }
        int rowIndex = 0;
        int count;
		String[] myFlowItems;
		int r = 0;
		DisplayObject partView = null;
		int lim2 = 0;
		// Requested up front so each flow item can be compared with it by identity.
		TabletInspectorLine providerPart = requestPart("provider");
		boolean isOnFirstPage;
        float newY;
		boolean isPartPlaced = false;

		myFlowItems = myFlowItemsModel;
		if (DeviceProfile.isLeanback) {
			myFlowItems = myTvItems;
		}

        lim2 = myFlowItems.length;
        for(int i = 0; i < lim2; ++i) {
            // The provider line takes the last row of the first page when it belongs to the front page
            isOnFirstPage = myIsProviderOnFrontPage && pageIndex == 0 && rowIndex == maxRowIndex;
			TabletInspectorLine part = requestPart(myFlowItems[i]);
			// When the provider's slot is reached, the provider is laid out instead of the current
			// item. i is stepped back so that item is handled on the next pass. Once the provider
			// is placed, its own entry in the list is skipped.
			if (!isOnFirstPage) {
				if (providerPart == part && isPartPlaced) {
					continue;
				}
			}
			else if (!isPartPlaced) {
				i--;
				part = providerPart;
				isPartPlaced = true;
			}

			// Pages are reused by index; new ones are appended to the scrolled container when the
			// rows spill over.
			if (pageIndex < myPages.size()) {
                page = myPages.get(pageIndex);
            }
            else {
                page = new Control();
                myScrolledContainer.addChild(page);
                myPages.add(page);
            }

			// An already-attached line keeps its view and is moved below if that view sits on
			// another page.
			if (!part.isAttached()) part.attach(this, page);

			partView = part.getView();
			// Hidden lines take no row and do not count toward the page limit.
			if (!partView.isVisible()) {
				continue;
			}

            if (partView.parent == null) {
                throw new RuntimeException("view.parent is null, view=" + partView + ", part=" + part + ", attached=" + part.isAttached());
            }

            DisplayObjectContainer container = partView.parent;
            if (container != page) {
				container.removeChild(partView);
                page.addChild(partView);
            }

            // Controls are validated first so the height measured below is current.
            if (partView instanceof Control) {
                ((Control)partView).validate();
            }

			// In left-to-right locales the line sits at a small inset; in right-to-left ones it is
			// right-aligned inside the content width.
			if (!LocaleStrings.isRtl) {
				x = (float)Math.floor(hgap);
			}
			else {
				x = (float)Math.floor(w - displayUtil.getObjectWidth(partView) - hgap);
			}

			partView.setX(x);
			partView.setY(y);
			r = Math.max(0, (int)displayUtil.getObjectHeight(partView));
			newY = y + r + (int) hgap;
			// h keeps the largest row bottom reached so far and sizes the last page after the
			// loop.
			h = Math.max(h, newY);
			boolean isOnLastPage = (i + 1) >= lim2;
			boolean isMaxRow = rowIndex == maxRowIndex;
			// A page is closed at its last row unless this is the final item. Later pages start at
			// y = hgap and allow rows 0..fullRowCount, so 0..6 gives seven rows.
			if (isMaxRow && !isOnLastPage) {
				page.setSize(w, y + r);
				page.validate();
				y = (int) hgap;
				maxRowIndex = fullRowCount;
				pageIndex++;
				rowIndex = 0;
			}
			else {
				rowIndex = rowIndex + 1;
				y = newY;
			}
		}

		page.setSize(w, h);
		page.validate();

        // Pages past the last used one remain from an earlier layout with more rows. They are
        // removed, and i and count are stepped back so the shifted list is walked correctly.
        int i = pageIndex + 1;

        for(count = myPages.size(); i < count; ++i) {
            Control oldPage = myPages.get(i);
            myScrolledContainer.removeChild(oldPage);
            if (myMainPage == oldPage) {
                DebugLog.logStackTrace("main page removed");
            }

            myPages.remove(i);
            --i;
            --count;
        }

        // Each page is one swipe item of the content width, with the same gap as the layout
        // spacing.
        mySwipeController.setItemCount(myPages.size());
        mySwipeController.setItemGap(gap);
        mySwipeController.setItemSize(w);
        HorizontalLayout hl = (HorizontalLayout)myScrolledContainer.getLayout();
        hl.setSpacing(gap);
        myScrolledContainer.invalidate();
        myScrolledContainer.validate();
        // Total height is the scrolled content plus the crumb bar when it is on display, placed
        // right below the content.
        int h1 = (int)myScrolledContainer.getHeight();
        float y2;
        if (myCrumbBar != null && myCrumbBar.parent != null) {
            myCrumbBar.setCount(myPages.size());
            y2 = myScrolledContainer.getHeight();
            myCrumbBar.setY(y2);
            myCrumbBar.setWidth(getWidth());
            myCrumbBar.validate();
            h1 = (int)(h1 + myCrumbBar.getHeight());
        }

        // If pages were removed and the current index is now past the end, scroll to the last
        // page.
        if (mySwipeController.getIndex() > myPages.size() - 1) {
            mySwipeController.scrollByPage(myPages.size() - 1);
        }

        // With clipping on, drawing is limited to the panel width and the computed height.
        if (allowClip) {
            myHelperRect.setX(0);
            myHelperRect.setY(0);
            myHelperRect.setWidth(getWidth());
            myHelperRect.setHeight(h1);
            setClipRect(myHelperRect);
        }

        displayUtil.setObjectSize(skin, getWidth(), (float)h1);
        this.setSizeInternal(getWidth(), (float)h1, false);
	}

	@Override
	protected void doSchemeChange() {
		// The temperature line is held outside the cache, so it is notified separately; cached
		// lines are notified only when attached.
		myTemperaturePart.onSchemeChange();

		for (Map.Entry<String, TabletInspectorLine> entry : myNameToPart.entrySet()) {

			TabletInspectorLine part = entry.getValue();
			if (part.isAttached()) part.onSchemeChange();
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// These subscriptions are undone in doStageRemoved; totalUpdate then fills the lines from
		// the current model.
		myMomentModel.onChange.addListener(onMomentModelChange);
		UnitSystems.unitSystemChanged.addListener(onUnitSystemChange);
		LocaleStrings.localeChanged.addListener(onLocaleChange);
		totalUpdate();
	}

	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.removeListener(onMomentModelChange);
		UnitSystems.unitSystemChanged.removeListener(onUnitSystemChange);
		LocaleStrings.localeChanged.removeListener(onLocaleChange);
		super.doStageRemoved();
	}

	@Override
	protected TimeLabel doGetTimeLabel() {
		return null;
	}

	private void reflectScrollX(float x) {
		// Floored so the content moves in whole pixels.
		myScrolledContainer.setX((float)Math.floor(x));
	}

	/**
	 * Creating a line here does not attach it; doLayout attaches it.
	 */
	private TabletInspectorLine requestPart(String partName) {
		TabletInspectorLine result = myNameToPart.get(partName);
		if (result == null) {
			result = createPart(partName);
			myNameToPart.put(partName, result);
		}
		return result;
	}

	private EventListener<Event> onSwipeScrollX = (event) -> {
		float x = mySwipeController.getPosition();
		reflectScrollX(x);
	};

	private EventListener<Event> onSwipeIndexChange = (event) -> {
		// Updates the crumb bar's selected index before notifying page listeners.
		if (myCrumbBar != null) myCrumbBar.setSelectedIndex(mySwipeController.getIndex());
		onPageChange.dispatch(null);
	};

	@Override
	public void invalidate() {
		super.invalidate();
		// The scrolled container may not exist yet, hence the check; its layout depends on this
		// panel's state.
		if (myScrolledContainer != null) myScrolledContainer.invalidate();
	}

	private void totalUpdate() {
		// The provider line goes on the front page only when the current provider id equals "owm".
		myIsProviderOnFrontPage = CommonUtils.safeEquals(myMomentModel.location.landscape.currentProvider.getProviderId(), "owm");
		updateParts();
	}

	private void updateParts() {
		// The temperature line is always refreshed. Cached lines are refreshed only when attached,
		// because the text lines create their views on attach. The final invalidate schedules a
		// new layout, since row heights may change.
		myTemperaturePart.update();
        for (Map.Entry<String, TabletInspectorLine> entry : myNameToPart.entrySet()) {
            TabletInspectorLine part = entry.getValue();
            if (part.isAttached()) part.update();
        }
        invalidate();
	}
}
