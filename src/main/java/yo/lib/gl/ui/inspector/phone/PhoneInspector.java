/*
 * Builds the phone inspector's parts on demand from a fixed name table and places them on pages in
 * doLayout. requestPart creates each part once by reflection and caches it in myNameToPart.
 * doLayout attaches any part not yet attached to its page, moves views that sit on another page,
 * and then sizes the pages, the swipe controller and the crumb bar. Model, unit and locale changes
 * reach it through listeners held only while the inspector is on stage, and they end in
 * performUpdate, which refreshes attached parts and invalidates the layout.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.HashMap;
import java.util.Map;

import app.text.field.TextField;

import rs.lib.gl.button.Control;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.UnitSystems;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * The phone's weather inspector: rows of parts poured onto swipeable pages, myFlowRowCount rows a
 * page. The time and the temperature with the wind lead the first page; a row of two parts has its
 * second part at the right edge. Parts whose view is hidden take no row.
 */
public class PhoneInspector extends Inspector {
    public static final float GAP = 8;
    public static final float HGAP = 2;
    public static final float WIDTH = 240;
    public int fontColor = 0xffffff;
    public FontSpec fontStyle;
    public FontSpec smallFontStyle;
    public FontSpec temperatureFontStyle;
    public FontSpec windFontStyle;

    /**
     * The order here is the order parts appear in, and an inner array of two shares one row; every
     * name must have a class in ourNameToPartClass, or requestPart fails on the null class.
     */
    private static final String[][] ROWS = {
            {"time"},
            {"temperature", "wind"},
            {"description"},
            {"feelsLike"},
            {"humidity"},
            {"dewPoint"},
            {"water"},
            {"uvIndex"},
            {"visibility"},
            {"updateTime"},
            {"sunrise", "sunset"},
            {"dayLength"},
            {"moonPhase"}};

    /**
     * Each class is built by newInstance, so it needs an accessible no-argument constructor.
     */
    private static final Map<String, Class<? extends PhoneInspectorPart>> ourNameToPartClass = new HashMap<>();

    static {
        ourNameToPartClass.put("time", TimePart.class);
        ourNameToPartClass.put("temperature", TemperaturePart.class);
        ourNameToPartClass.put("wind", WindPart.class);
        ourNameToPartClass.put("description", DescriptionPart.class);
        ourNameToPartClass.put("feelsLike", FeelsLikePart.class);
        ourNameToPartClass.put("humidity", HumidityPart.class);
        ourNameToPartClass.put("dewPoint", DewPointPart.class);
        ourNameToPartClass.put("water", WaterPart.class);
        ourNameToPartClass.put("uvIndex", UvIndexPart.class);
        ourNameToPartClass.put("visibility", VisibilityPart.class);
        ourNameToPartClass.put("updateTime", UpdateTimePart.class);
        ourNameToPartClass.put("sunrise", SunrisePart.class);
        ourNameToPartClass.put("sunset", SunsetPart.class);
        ourNameToPartClass.put("dayLength", DayLengthPart.class);
        ourNameToPartClass.put("moonPhase", MoonPhasePart.class);
    }

    /**
     * Parts created so far, by name; filled lazily by requestPart and cleared on dispose, so a
     * part keeps its view and attached state from one layout to the next.
     */
    private final Map<String, PhoneInspectorPart> myNameToPart = new HashMap<>();

    /**
     * A full or location change and weather or day changes refresh the parts.
     */
    private EventListener<Event> onMomentModelChange = (event) -> {
        MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) event).delta;
        if (delta.all || delta.location != null || delta.weather || delta.day) {
            performUpdate();
        }
    };

    /**
     * The refresh is posted to the thread controller, so it runs later from its queue rather than
     * inside the event's dispatch.
     */
    private EventListener onUnitSystemChange = (event) -> getThreadController().post(new PhoneInspectorUpdateAction(this));

    private EventListener<Event> onLocaleChange = (event) -> getThreadController().post(new PhoneInspectorUpdateAction(this));

    /**
     * Flooring keeps the scrolled pages on whole pixels as the swipe moves; a position of 120.7
     * gives x 120.
     */
    private EventListener<Event> onSwipeScrollX = (event) -> myScrolledContainer.setX((float) Math.floor(mySwipeController.getPosition()));

    /**
     * The crumb bar may be absent; page listeners hear of every index change either way, with a
     * null payload.
     */
    private EventListener<Event> onSwipeIndexChange = (event) -> {
        if (myCrumbBar != null) myCrumbBar.setSelectedIndex(mySwipeController.getIndex());
        onPageChange.dispatch(null);
    };

    public PhoneInspector(MomentModel model) {
        super(model);
        name = "inspector";
    }

    /**
     * A text field in the inspector's font, named for its part.
     */
    public TextField createSimpleTextField(String name) {
        TextField result = new TextField(fontStyle);
        result.name = name;
        return result;
    }

    /**
     * Returns the cached part or builds and caches a new one; building does not attach it, since
     * attaching happens in doLayout once the part's page is known.
     */
    private PhoneInspectorPart requestPart(String partName) {
        PhoneInspectorPart result = myNameToPart.get(partName);
        if (result == null) {
            try {
                result = ourNameToPartClass.get(partName).newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // Reflection failures are rethrown unchecked, wrapping the cause.
                throw new RuntimeException(e);
            }
            myNameToPart.put(partName, result);
        }
        return result;
    }

    /**
     * Refreshes every attached part, then lays the pages out again.
     */
    public void performUpdate() {
        for (PhoneInspectorPart part : myNameToPart.values()) {
            // Parts not attached yet are skipped, because attach fills them itself when layout
            // reaches them.
            if (part.isAttached()) part.update();
        }
        invalidate();
    }

    public void performLayout() {
        invalidate();
        // Invalidating first makes validate run the layout even when nothing else marked it dirty.
        validate();
    }

    @Override
    protected TextField doGetTemperatureTxt() {
        return ((TemperaturePart) requestPart("temperature")).myTxt;
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        return (TimeLabel) requestPart("time").getView();
    }

    @Override
    protected void doInit() {
        super.doInit();
        // Sizes are in units times the display scale; at scale 2 the padding is 16 and the default
        // width 480.
        float scale = getStage().getDisplayController().scale;
        HorizontalLayout layout = (HorizontalLayout) myScrolledContainer.getLayout();
        layout.setPadding(GAP * scale);
        mySwipeController.onScroll.addListener(onSwipeScrollX);
        mySwipeController.onIndexChanged.addListener(onSwipeIndexChange);
        mySwipeController.setVisibleCount(1);
        mySwipeController.setPaddingOffset(0);
        // A width set explicitly before init is kept.
        if (Float.isNaN(explicitWidth)) setWidth(WIDTH * scale);
    }

    @Override
    protected void doLayout() {
        // Layout asked for before doInit has no swipe controller to size, so nothing is placed.
        if (mySwipeController == null) return;
        float scale = getStage().getDisplayController().scale;
        float hgap = HGAP * scale;
        float gap = 25 * scale;
        // Content width is the width less GAP on each side; 240 wide at scale 1 gives 224.
        float w = getWidth() - GAP * 2 * scale;
        int pageIndex = 0;
        int rowIndex = 0;
        float y = 0;
        float pageHeight = 0;
        for (String[] row : ROWS) {
            // Only rows that took height advance rowIndex, so with myFlowRowCount 4 the fifth
            // visible row starts page 1 at y 0.
            if (rowIndex == myFlowRowCount) {
                pageIndex++;
                rowIndex = 0;
                y = 0;
            }
            Control page = requestPage(pageIndex);
            float rowHeight = 0;
            for (int i = 0; i < row.length; i++) {
                PhoneInspectorPart part = requestPart(row[i]);
                // Attaching adds the view to this page; a part attached earlier may still sit on
                // another page after the row count or visibility changed, so its view is moved.
                if (!part.isAttached()) part.attach(this, page);
                DisplayObject view = part.getView();
                if (view.parent != page) {
                    view.parent.removeChild(view);
                    page.addChild(view);
                }
                // A hidden view still moves to its page but takes no place and adds no height.
                if (!view.isVisible()) continue;
                if (view instanceof Control) {
                    // The wind view is stretched to the full content width, so its x works out to
                    // 0.
                    if (view instanceof WindView) ((Control) view).setWidth(w);
                    ((Control) view).validate();
                }
                float viewWidth = DisplayUtil.getObjectWidth(view);
                // The first part of a row starts at the reading side, the second ends at the other.
                boolean atStart = i == 0 && !(view instanceof WindView);
                // With w 224 and a sunset view 60 wide, left to right puts sunrise at x 0 and
                // sunset at x 164; right to left swaps the sides.
                float x = atStart != LocaleStrings.isRtl ? 0 : w - viewWidth;
                view.setX((float) Math.floor(x));
                view.setY((float) Math.floor(y));
                rowHeight = Math.max(rowHeight, DisplayUtil.getObjectHeight(view));
            }
            // A row whose parts are all hidden adds no gap and does not count toward the page's
            // rows.
            if (rowHeight == 0) continue;
            y += rowHeight + hgap;
            // pageHeight is the tallest page, trailing gap included, and every page is given it.
            pageHeight = Math.max(pageHeight, y);
            rowIndex++;
        }
        // Pages left over from an earlier, longer layout are dropped.
        while (myPages.size() > pageIndex + 1) {
            Control oldPage = myPages.remove(myPages.size() - 1);
            myScrolledContainer.removeChild(oldPage);
        }
        for (Control page : myPages) {
            page.setSize(w, pageHeight);
            page.validate();
        }
        // The swipe controller steps one page of width w at a time, with gap between pages.
        mySwipeController.setItemCount(myPages.size());
        mySwipeController.setItemGap(gap);
        mySwipeController.setItemSize(w);
        ((HorizontalLayout) myScrolledContainer.getLayout()).setSpacing(gap);
        myScrolledContainer.invalidate();
        myScrolledContainer.validate();
        // h starts as the pages' height; the crumb bar, if shown, is placed below and added to it.
        float h = myScrolledContainer.getHeight();
        if (myCrumbBar != null && myCrumbBar.parent != null) {
            myCrumbBar.setCount(myPages.size());
            myCrumbBar.setY(h);
            myCrumbBar.setWidth(getWidth());
            myCrumbBar.validate();
            h += myCrumbBar.getHeight();
        }
        // When pages shrink below the current index, say index 2 with two pages left, the swipe is
        // sent to the last page.
        if (mySwipeController.getIndex() > myPages.size() - 1) {
            mySwipeController.scrollByPage(myPages.size() - 1);
        }
        // The clip covers the pages and the crumb bar.
        if (allowClip) {
            myHelperRect.setX(0);
            myHelperRect.setY(0);
            myHelperRect.setWidth(getWidth());
            myHelperRect.setHeight(h);
            setClipRect(myHelperRect);
        }
        if (skin != null) DisplayUtil.setObjectSize(skin, getWidth(), h);
        setSizeInternal(getWidth(), h, false);
    }

    /**
     * Pages are reused by index; a new page is appended to both the container and myPages, so
     * their orders match and doLayout can trim from the end.
     */
    private Control requestPage(int index) {
        if (index < myPages.size()) return myPages.get(index);
        Control page = new Control();
        myScrolledContainer.addChild(page);
        myPages.add(page);
        return page;
    }

    @Override
    protected void doSchemeChange() {
        for (PhoneInspectorPart part : myNameToPart.values()) {
            if (part.isAttached()) part.onSchemeChange();
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Listeners live only while on stage, and the update right after catches up on changes
        // missed while off stage.
        myMomentModel.onChange.addListener(onMomentModelChange);
        UnitSystems.unitSystemChanged.addListener(onUnitSystemChange);
        LocaleStrings.localeChanged.addListener(onLocaleChange);
        performUpdate();
    }

    @Override
    protected void doStageRemoved() {
        myMomentModel.onChange.removeListener(onMomentModelChange);
        UnitSystems.unitSystemChanged.removeListener(onUnitSystemChange);
        LocaleStrings.localeChanged.removeListener(onLocaleChange);
        super.doStageRemoved();
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // An inspector disposed before its init has no swipe controller.
        if (mySwipeController != null) {
            mySwipeController.onIndexChanged.removeListener(onSwipeIndexChange);
            mySwipeController.onScroll.removeListener(onSwipeScrollX);
        }
        for (PhoneInspectorPart part : myNameToPart.values()) {
            if (part.isAttached()) part.detach();
        }
        // Parts are detached before the cache is cleared, so no part still refers to this host.
        myNameToPart.clear();
        super.doBeforeChildrenDispose();
    }
}
