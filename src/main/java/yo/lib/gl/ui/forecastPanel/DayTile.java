/*
 * Renders one day of the forecast panel as a pressable tile. A forecast tile shows a date title, a
 * weather icon and an interpolated temperature. The today tile shows "Today" and uses the
 * temperature field for the date. doInit builds the child views, so isToday and the font styles
 * must be set before it runs. Content updates are deferred: myIsContentInvalid is set, and the
 * next doLayout rebuilds the text. While the tile is attached and visible, it listens for location
 * changes and touches. A tap moves the host's moment to live or to this tile's day and then
 * notifies the host.
 */
package yo.lib.gl.ui.forecastPanel;

import android.view.MotionEvent;

import app.core.DeviceProfile;
import app.color.ColorSpace;
import app.core.format.DateFormatter;
import app.gl.ColoredQuad;
import app.gl.TextureSprite;
import app.text.field.FontManager;
import app.text.field.TextField;

import app.main.stage.WeatherSession;
import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import app.weather.common.NumericValue;

import rs.lib.gl.button.Button;
import rs.lib.gl.button.Control;
import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.locale.LocaleNames;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitSystems;
import rs.lib.mp.theme.ViewHost;

import yo.lib.gl.ui.YoUiScheme;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.mp.model.location.LocationFlags;
import yo.lib.mp.model.location.weather.ForecastWeather;

public class DayTile extends Button {
    public static int HOLIDAY_RED_DARK = 10951424;
    public FontSpec mediumFontStyle;
    private ForecastPanel myHost;
    private DisplayObject myLimitedWeatherStub;
    private Moment myMoment;
    private Point2 myDragStartPoint;
    private HorizontalLayout myHackContentLayout;
    private DisplayObject mySelectedSkin;
    private DisplayObjectContainer mySelectedSkinRoundTop;
    private ColoredQuad mySelectionUnderline;
    private TextField myTemperatureTxt;
    private TextField myTitleTxt;
    private CurrentWeather myWeather;
    private WeatherIcon myWeatherIcon;
    public FontSpec smallFontStyle;
    /**
     * Every motion event is marked handled, even while the host is not interactive, so the tile
     * consumes it either way. Events are only routed to the down, move and up handlers while the
     * host is interactive.
     */
    private EventListener onMotionSignal = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            RsEvent e = (RsEvent) event;
            e.isHandled = true;
            if (DayTile.this.myHost.isInteractive()) {
                if (e.isDown()) {
                    DayTile.this.onTouchBegan(e);
                } else if (e.isMove()) {
                    DayTile.this.onTouchMove(e);
                } else if (e.isUp()) {
                    DayTile.this.onTouchEnd(e);
                }
            }
        }
    };
    private EventListener<Event> onSchemeChange = event -> handleSchemeChange(event);
    /**
     * Only a full change or a weather change rebuilds the content. Other location changes are
     * ignored.
     */
    private EventListener<Event> onLocationChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationFlags d = (LocationFlags) ((DeltaEvent) event).delta;
            if (d.all || d.weather != null) {
                DayTile.this.myIsContentInvalid = true;
                DayTile.this.invalidateAll();
            }
        }
    };
    private boolean myIsActive = false;
    private boolean myIsContentInvalid = false;
    private boolean myIsSelected = false;
    /**
     * A reused scratch value, so that computing a temperature does not allocate a new object each
     * time.
     */
    private NumericValue myTempYoNumber = new NumericValue();
    /**
     * When set, the temperature and the weather icon are hidden and the lock stub is shown
     * instead.
     */
    public boolean limitedDay = false;
    public boolean isToday = false;
    public boolean isTomorrow = false;
    public boolean firstTile = false;
    public boolean lastTile = false;

    public DayTile(ForecastPanel host) {
        // The content container is built before any field is set, which is why the layout comes
        // from a static helper.
        super(new Container(createLayout()));
        this.myHost = host;
        this.myMoment = new Moment();
        this.name = "dayTile";
        setInteractive(true);
        this.buttonMode = true;
    }

    private static VerticalLayout createLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setAlignment(5);
        layout.setJustify(2);
        return layout;
    }

    /**
     * A lock sprite drawn at 0.2 alpha. The matrix array from getV is filled with identity plus
     * that alpha and then applied as the colour transform.
     */
    private DisplayObject createLimitedWeatherStub() {
        DisplayObject result = new TextureSprite(WeatherSession.current().task.createTextureRegion("lock"));
        float[] ct = getStage().getV();
        ColorMatrix.INSTANCE.setIdentityWithAlpha(ct, 0.2f);
        result.setColorTransform(ct);
        return result;
    }

    /**
     * Returns NaN for a limited day, or when there is no interval or the interval has no weather.
     * Otherwise it starts from the interval's temperature. If a next interval exists, it
     * interpolates toward that interval's temperature by the fraction of this interval that has
     * passed at myMoment. For an interval from 12:00 to 15:00 with myMoment at 13:00, the fraction
     * is 1/3.
     */
    private float findForecastTemperature(ForecastInterval interval) {
        if (this.limitedDay) {
            return Float.NaN;
        }
        if (interval != null && interval.getWeather() != null) {
            NumericValue nv = this.myTempYoNumber;
            nv.copyFrom(interval.getWeather().temperature);
            if (interval.next != null) {
                nv.interpolate(interval.next.getWeather().temperature, ((float) (this.myMoment.getCurrentGmt() - interval.getStart())) / ((float) (interval.getEnd() - interval.getStart())));
            }
            return nv.getValue();
        }
        return Float.NaN;
    }

    private String formatTitle(long moment) {
        return LocaleNames.formatDate(moment, LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()));
    }

    private void handleSchemeChange(Event event) {
        updateColor();
    }

    private void onTouchBegan(RsEvent e) {
        this.myDragStartPoint = new Point2(e.getLocalX(), e.getLocalY());
        setPressed(true);
    }

    private void onTouchMove(RsEvent e) {
    }

    /**
     * Only acts when a press started on this tile. The press is cleared and the host updates tile
     * visibility before the tap is considered, and the tap fires only if the pointer is still over
     * the tile.
     */
    private void onTouchEnd(RsEvent e) {
        if (this.myIsPressed) {
            setPressed(false);
            this.myHost.updateTileVisibility(this);
            if (isHit()) {
                // A cancelled gesture does not trigger the tap action.
                if (e.getType2() != MotionEvent.ACTION_CANCEL) {
                    action();
                }
            }
        }
    }

    /**
     * The today tile switches the host moment to live; any other tile sets it to this tile's local
     * day. dispatchChange runs before onTileTap, so the host's moment listeners have seen the new
     * day by the time the host handles the tap.
     */
    private void action() {
        if (this.isToday) {
            this.myHost.getMoment().setLive();
            this.myHost.getMoment().dispatchChange();
        } else {
            this.myHost.getMoment().setLocalDay(getMoment().getLocalNow());
            this.myHost.getMoment().dispatchChange();
        }
        this.myHost.onTileTap(this);
    }

    /**
     * Does nothing until the tile is on a stage. Title and temperature start from the scheme's
     * minor colour and alpha, and focus overrides both with focusedColor and full alpha. The icon
     * gets a fixed colour at 90% of the scheme alpha.
     */
    private void updateColor() {
        if (getStage() != null) {
            ViewHost viewHost = getStage().getDisplayController();
            long wallClock = this.myMoment.getLocalNow();
            TextField titleTxt = this.myTitleTxt;
            int color = viewHost.getInt(YoUiScheme.MINOR_COLOR);
            int bgColor = viewHost.getInt("backgroundColor");
            float alpha = viewHost.getFloat("alpha");
            // When the forecast has an interval at the local wall-clock time, the title uses a
            // fixed colour instead of the minor colour. The HSL work on the host's scratch value
            // does not feed into this colour.
            if (this.myHost.getLocation().observer.forecastWeather.getIntervalAt(wallClock) != null) {
                ColorSpace.toHsl(bgColor, this.myHost.tempHsl);
                this.myHost.tempHsl.normalize();
                ColorSpace.toHsl(color, this.myHost.tempHsl);
                this.myHost.tempHsl.shiftHue(0.02f);
                color = 16702602;
                this.myHost.tempHsl.setSaturation(0.6f);
                this.myHost.tempHsl.setLightness(0.9f);
            }
            if (this.myIsFocused) {
                color = this.focusedColor;
                alpha = 1.0f;
            }
            titleTxt.setColor(color);
            titleTxt.setAlpha(alpha);
            TextField temperatureTxt = this.myTemperatureTxt;
            // Reloaded from the scheme, so that the title's forecast colour does not carry over to
            // the temperature.
            color = viewHost.getInt(YoUiScheme.MINOR_COLOR);
            alpha = viewHost.getFloat("alpha");
            if (this.myIsFocused) {
                color = this.focusedColor;
                alpha = 1.0f;
            }
            temperatureTxt.setColor(color);
            temperatureTxt.setAlpha(alpha);
            this.myWeatherIcon.setColor(16777215);
            this.myWeatherIcon.setAlpha(viewHost.getFloat("alpha") * 0.9f);
        }
    }

    private void updateContent() {
        if (this.isToday) {
            updateTodayTile();
        } else {
            updateForecastTile();
        }
    }

    /**
     * myWeather is reset first, so it is null unless an interval covers myMoment in GMT. The lock
     * stub always exists here, because it is created for every non-today tile, and only those
     * tiles reach this method.
     */
    private void updateForecastTile() {
        ForecastWeather forecast = this.myHost.getLocation().observer.forecastWeather;
        this.myWeather = null;
        ForecastInterval interval = forecast.getIntervalAt(this.myMoment.getCurrentGmt());
        if (interval != null) {
            this.myWeather = interval.getWeather();
        }
        long wallClockMoment = this.myMoment.getLocalNow();
        this.myTitleTxt.setText(formatTitle(wallClockMoment));
        updateTemperatureLabel(interval);
        updateSkyImage();
        this.myLimitedWeatherStub.setVisible(this.limitedDay);
        getContent().invalidate();
        ((Container) this.myLimitedWeatherStub.parent).invalidate();
    }

    /**
     * The icon is hidden for limited days and when there is no weather. Otherwise it shows
     * myWeather with a precipitation chance of 1.
     */
    private void updateSkyImage() {
        boolean iconVisible = true;
        if (this.limitedDay || this.myWeather == null) {
            iconVisible = false;
        }
        if (!iconVisible) {
            this.myWeatherIcon.setVisible(false);
            return;
        }
        this.myWeatherIcon.selectWeather(this.myWeather, false);
        this.myWeatherIcon.setPrecipitationChance(1.0f);
        ((Control) this.myWeatherIcon.parent).invalidate();
    }

    /**
     * The label is shown only when a temperature was found and the day is not limited. For
     * example, 21.4 in a system without plain units is formatted and then gets a degree sign
     * appended.
     */
    private void updateTemperatureLabel(ForecastInterval interval) {
        boolean visible;
        TextField c = this.myTemperatureTxt;
        float temperature = findForecastTemperature(interval);
        if (Float.isNaN(temperature) || this.limitedDay) {
            visible = false;
        } else {
            visible = true;
        }
        c.setVisible(visible);
        if (visible) {
            String text = UnitSystems.format("temperature", temperature, false);
            if (!UnitSystems.getCurrent().isPlainUnits()) {
                text = text + "°";
            }
            c.setText(text);
            ((Control) c.parent).invalidate();
        }
    }

    /**
     * Puts "Today" in the title and builds a date string that goes into the temperature field,
     * hiding the weather icon. The day-of-week value minus one is used as an index into the
     * two-letter names, and the month index comes straight from Clock.getMonth.
     */
    private void updateTodayTile() {
        String title;
        ViewHost vh = getStage().getDisplayController();
        float sf = vh.scale;
        TextField temperatureTxt = this.myTemperatureTxt;
        this.myTitleTxt.setText(LocaleStrings.translate("Today"));
        long wallClockMoment = this.myMoment.getLocalNow();
        int monthIndex = Clock.getMonth(wallClockMoment);
        String day = LocaleNames.getTwoLetterDayNames().get(Clock.getDayOfWeek(wallClockMoment) - 1);
        String date = "" + Clock.getDayOfMonth(wallClockMoment);
        // A locale with no short month names fails loudly here, instead of failing at the list
        // lookup below.
        if (LocaleNames.getShortMonthNames().size() == 0) {
            throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + LocaleStrings.getLanguage());
        }
        String month = LocaleNames.getShortMonthNames().get(monthIndex);
        String languageCode = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
        String formatted = DateFormatter.format(day, month, date, languageCode);
        // For Arabic and Farsi the title is just the day name and the day of month, and the
        // formatted result is not used.
        if ("ar".equals(languageCode) || "fa".equals(languageCode)) {
            title = day + " " + date;
        } else {
            title = formatted;
        }
        // Pushes the date text down a little; with a scale of 2 the padding is 5.
        this.myHackContentLayout.setPaddingTop(2.5f * sf);
        temperatureTxt.setX(0.0f);
        temperatureTxt.setText(title);
        this.myWeatherIcon.setVisible(false);
        ((Control) temperatureTxt.parent).invalidate();
        getContent().invalidate();
    }

    /**
     * A tile is active only while it has a parent and is visible. On becoming active it subscribes
     * to location changes and touches and schedules a content rebuild, because changes may have
     * been missed while it was inactive. On becoming inactive it unsubscribes from both.
     */
    private void validateActivity() {
        boolean active = this.parent != null && isVisible();
        if (this.myIsActive != active) {
            this.myIsActive = active;
            if (this.myIsActive) {
                this.myHost.getLocation().changeEvent.addListener(this.onLocationChange);
                startTouchListening();
                this.myIsContentInvalid = true;
                invalidateAll();
                return;
            }
            this.myHost.getLocation().changeEvent.removeListener(this.onLocationChange);
            stopTouchListening();
        }
    }

    /**
     * The location listener is only registered while active, so it is removed only in that case.
     * Host, moment and weather are nulled afterwards, so the tile cannot be used after disposal.
     */
    @Override
    protected void doDispose() {
        if (this.myIsActive) {
            this.myHost.getLocation().changeEvent.removeListener(this.onLocationChange);
        }
        stopTouchListening();
        this.myWeather = null;
        this.myHost = null;
        this.myMoment = null;
    }

    /**
     * Needs a stage and a host. The title uses the medium font for today or Leanback, and the
     * temperature uses it for forecast tiles or Leanback. The roles are swapped because the today
     * tile shows its date in the temperature field.
     */
    @Override
    protected void doInit() {
        float sf = getStage().getDisplayController().scale;
        ((VerticalLayout) ((Container) getContent()).getLayout()).setPaddingTop(this.myHost.topMargin);
        FontSpec titleFont = this.smallFontStyle;
        if (this.isToday || DeviceProfile.isLeanback) {
            titleFont = this.mediumFontStyle;
        }
        FontManager fm = (FontManager) getStage().getInputController();
        TextField c = new TextField(fm, titleFont);
        c.name = "title";
        this.myTitleTxt = c;
        getContent().addChild(c);
        HorizontalLayout contentLayout = new HorizontalLayout();
        Container contentContainer = new Container(contentLayout);
        contentContainer.name = "hc";
        contentLayout.setPaddingTop(0.0f);
        contentLayout.setPaddingBottom(0.0f);
        contentLayout.setAlignment(2);
        this.myHackContentLayout = contentLayout;
        getContent().addChild(contentContainer);
        WeatherIcon wi = new WeatherIcon(this.myHost.smallWeatherIconMc.getTextures());
        this.myWeatherIcon = wi;
        wi.name = "sky_icon";
        contentContainer.addChild(wi);
        FontSpec tempStyle = this.smallFontStyle;
        if (!this.isToday || DeviceProfile.isLeanback) {
            tempStyle = this.mediumFontStyle;
        }
        c = new TextField(fm, tempStyle);
        c.name = "temperature";
        this.myTemperatureTxt = c;
        // On non-phone devices, the today tile's date text is offset by a floored -5 * scale
        // pivot.
        if (this.isToday && !DeviceProfile.isPhone) {
            c.setPivotY((float) Math.floor((double) (-5.0f * sf)));
        }
        contentContainer.addChild(c);
        this.mySelectionUnderline = new ColoredQuad();
        this.mySelectionUnderline.setColor(16777215);
        this.mySelectionUnderline.setAlpha(0.5f);
        this.mySelectionUnderline.setHeight(3.0f * sf);
        // Only forecast tiles get the lock stub, which updateForecastTile relies on.
        if (!this.isToday) {
            DisplayObject createLimitedWeatherStub = createLimitedWeatherStub();
            this.myLimitedWeatherStub = createLimitedWeatherStub;
            contentContainer.addChild(createLimitedWeatherStub);
        }
        this.myIsContentInvalid = true;
        invalidateAll();
    }

    /**
     * Content is rebuilt before the superclass lays out, so sizes reflect the new text. Spacing is
     * 7 * scale, or 4 * scale on phones and compact stages; a scale of 2 gives 14 or 8. The
     * underline is stretched along the bottom edge.
     */
    @Override
    protected void doLayout() {
        if (this.myIsContentInvalid) {
            this.myIsContentInvalid = false;
            updateContent();
        }
        float sf = getStage().getDisplayController().scale;
        float padding = 7.0f * sf;
        if (DeviceProfile.isPhone || getStage().isCompact()) {
            padding = 4.0f * sf;
        }
        this.myHackContentLayout.setSpacing(padding);
        this.mySelectionUnderline.setY(getHeight() - this.mySelectionUnderline.getHeight());
        this.mySelectionUnderline.setWidth(getWidth());
        updateColor();
        super.doLayout();
    }

    /**
     * Skin precedence is focused, then the round-top selected skin when the host is round-top,
     * then the selected skin, then the default. A pressed tile counts as selected.
     */
    @Override
    protected DisplayObject doPickSkin() {
        boolean selected = true;
        if (!(this.myIsPressed || this.myIsSelected)) {
            selected = false;
        }
        if (this.myIsFocused && this.myFocusedSkin != null) {
            return this.myFocusedSkin;
        }
        if (selected && this.mySelectedSkinRoundTop != null && this.myHost.isRoundTop()) {
            return this.mySelectedSkinRoundTop;
        }
        if (selected && this.mySelectedSkin != null) {
            return this.mySelectedSkin;
        }
        return this.myDefaultSkin;
    }

    /**
     * Runs activity checks only after the superclass has attached the tile to the stage.
     */
    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        validateActivity();
        getStage().getDisplayController().getEvents().addListener(this.onSchemeChange);
    }

    /**
     * Listener removal and the activity check run before the superclass call, while getStage still
     * returns the stage.
     */
    @Override
    protected void doStageRemoved() {
        getStage().getDisplayController().getEvents().removeListener(this.onSchemeChange);
        validateActivity();
        super.doStageRemoved();
    }

    /**
     * A drag clears the press, so the following touch end does not fire the tap action.
     */
    @Override
    public void dragged() {
        super.dragged();
        setPressed(false);
    }

    public Moment getMoment() {
        return this.myMoment;
    }

    public boolean getSelected() {
        return this.myIsSelected;
    }

    public TextField getTemperatureLabel() {
        return this.myTemperatureTxt;
    }

    public TextField getTitleLabel() {
        return this.myTitleTxt;
    }

    /**
     * Lets callers request a rebuild; it happens in the next doLayout.
     */
    public void invalidateContent() {
        this.myIsContentInvalid = true;
        invalidate();
    }

    /**
     * Focus changes are passed on to the host after the button updates itself.
     */
    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        this.myHost.afterTileFocused(focused);
    }

    /**
     * The underline is shown only while the tile is not selected.
     */
    public void setSelected(boolean isSelected) {
        if (this.myIsSelected != isSelected) {
            this.myIsSelected = isSelected;
            this.mySelectionUnderline.setVisible(!isSelected);
            invalidateAll();
        }
    }

    public void setSelectedSkin(DisplayObject value) {
        if (this.mySelectedSkin != value) {
            this.mySelectedSkin = value;
            invalidateSkin();
        }
    }

    public void setSelectedSkinRoundTop(DisplayObjectContainer value) {
        if (this.mySelectedSkinRoundTop != value) {
            this.mySelectedSkinRoundTop = value;
            invalidateSkin();
        }
    }

    /**
     * Only a real change of visibility is applied, and each change re-checks whether the tile
     * should listen for events.
     */
    @Override
    public void setVisible(boolean b) {
        if (isVisible() != b) {
            super.setVisible(b);
            validateActivity();
        }
    }

    public void startTouchListening() {
        getOnMotion().addListener(this.onMotionSignal);
    }

    public void stopTouchListening() {
        getOnMotion().removeListener(this.onMotionSignal);
    }

    /**
     * Hidden tiles skip validation, so a pending content rebuild waits until the tile is shown
     * again.
     */
    @Override
    public void validate() {
        if (isVisible()) {
            super.validate();
        }
    }
}
