/*
 * Draws a clock as separate hour, colon, minute and am/pm text fields, with an optional date line,
 * laid out around the colon. The fields are created on the first stage-added from theme fonts.
 * update formats the moment's local time, recolours the fields and forces a relayout. A tick timer
 * repeats update and decides colon blinking while the moment is live; a second timer spins the
 * colon during second 59. Stage-added and stage-removed add and remove the same listeners.
 */
package yo.lib.gl.ui;

import java.util.Locale;
import java.util.Vector;

import app.core.DebugLog;
import app.core.format.DateFormatter;
import app.gl.ColoredQuad;
import app.gl.TextureSprite;
import app.text.field.TextField;

import rs.lib.gl.button.Control;
import rs.lib.gl.display.Shadow;
import rs.lib.mp.Flags;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleNames;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.theme.ViewHost;

public class TimeLabel extends Control {
    public boolean showAmpm = true;
    private TextField myLeftTxt;
    private TextField myColumnTxt;
    private boolean myIsMediumTimeSize;
    private TextField myDateTxt;
    private boolean myIsDateVisible = false;
    private TextField myRightTxt;
    /**
     * EXPAND reserves the am/pm width when centring the colon, and APPEND centres the colon in the
     * full width.
     */
    public int ampmStyle = AMPM_STYLE_EXPAND;
    private TextField myAmpmTxt;

    /**
     * Spin start; tickAnimate sets rotation to elapsed seconds × 2π, one full turn per second.
     */
    private long myAnimateStartMs;
    private boolean myAnimateColumn = true;

    private MinuteTimer myTickTimer;

    private MinuteTimer myTimer;

    private Moment myMoment;

    private static boolean SHOW_DEBUG_QUAD = false;
    public static int AMPM_STYLE_EXPAND = 0;
    public static int AMPM_STYLE_APPEND = 1;

    private ColoredQuad myDebugQuad;


    /**
     * validateTickTimer runs after each tick, so the timer stops once the moment is no longer live
     * or animation is switched off.
     */
    private EventListener tick = (e) -> {
        update();
        validateTickTimer();
    };

    private EventListener tickAnimate = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Example: 250 ms after the start gives 0.25 s and a rotation of π/2.
            float time = (System.currentTimeMillis() - myAnimateStartMs)/1000.f;
            myColumnTxt.setRotation((float) (time * Math.PI * 2));
        }
    };

    private EventListener onTimeFormatChange = (e) -> {
        update();
    };

    private EventListener onDebugGmtChange = (event) -> {
        getThreadController().post(() -> {
            update();
        });
    };

    private EventListener onMomentChange = (e) -> {
        update();
        validateTickTimer();
    };

    private EventListener onSchemeChange = (e) -> {
        updateTextColor();
    };


    public TimeLabel(Moment moment) {
        super();
        myMoment = moment;
        myTickTimer = new MinuteTimer(1000);
    }

    /**
     * The colon shows on even seconds or with animation off, and is hidden on odd seconds except
     * second 59, where it stays and spins. Rotation is reset and the spin timer stopped first, so
     * an earlier spin never carries over. Examples: 58 is steady, 57 is hidden, 59 spins.
     */
    private void updateColumn(int second, boolean noAnimate) {
        boolean visible = second % 2 == 0 || noAnimate;

        myColumnTxt.setVisible(true);
        myColumnTxt.setRotation(0.0f);
        myTimer.stop();

        if (!visible) {
            if (second == 59) {
                myAnimateStartMs = System.currentTimeMillis();
                myTimer.start();
            } else {
                myColumnTxt.setVisible(false);
            }
        }
    }

    private void updateFontStyles() {
        ThemeBase theme = getStage().getDisplayController().getTheme();
        FontSpec style = theme.getTimeFontStyle();
        FontSpec ampmStyle = theme.getAmpmFontStyle();

        // The medium font needs both the date and the medium size; am/pm then shares it.
        if (myIsDateVisible && myIsMediumTimeSize) {
            style = theme.getMediumFontStyle();
            ampmStyle = style;
        }

        myLeftTxt.setStyle(style);
        myColumnTxt.setStyle(style);
        myRightTxt.setStyle(style);

        myAmpmTxt.setStyle(ampmStyle);
    }

    private void updateTextColor() {
        ViewHost w = getStage().getDisplayController();

        int color = w.getInt("color");
        // A colour of −1 or a NaN alpha leaves the current values untouched.
        if (color != -1) {
            myLeftTxt.setColor(color);
            myColumnTxt.setColor(color);
            myRightTxt.setColor(color);
            myAmpmTxt.setColor(color);

            if (myDateTxt != null) {
                myDateTxt.setColor(color);
            }
        }

        float alpha = w.getFloat("alpha");
        if (!Float.isNaN(alpha)) {
            myLeftTxt.setAlpha(alpha);
            myColumnTxt.setAlpha(alpha);
            myRightTxt.setAlpha(alpha);
            myAmpmTxt.setAlpha(alpha);

            if (myDateTxt != null) {
                myDateTxt.setAlpha(alpha);
            }
        }
    }

    private void validateTickTimer() {
        myTickTimer.stop();
        boolean animate = myMoment.isLive() && !DebugLog.verbose && myAnimateColumn;
        // The second is taken within the current minute: 125000 ms % 60000 = 5000, then /1000
        // gives 5.
        int second = (int)Math.floor(myMoment.getLocalNow() % 60000/1000);
        updateColumn(second, !animate);
        // Without animation the colon stays steady and the tick timer stays stopped.
        if (!animate) return;
        myTickTimer.start();
    }

    @Override
    protected void doInit() {
        if (SHOW_DEBUG_QUAD) {
            myDebugQuad = new ColoredQuad();
            myDebugQuad.setColor(0xffff0000);
            addChild(myDebugQuad);
        }

        // updateColumn stops and starts this timer, so doInit must run before validateTickTimer.
        myTimer = new MinuteTimer(16);
        myTimer.onTick.addListener(tickAnimate);
    }

    @Override
    protected void doLayout() {
        if (SHOW_DEBUG_QUAD) {
            myDebugQuad.setSize(200, getHeight());
        }

        // The text fields exist only after stage-added, so layout stops here while off-stage.
        if (getStage() == null) return;

        TextField w;

        int contentHeight = 0;
        contentHeight += myLeftTxt.getHeight();
        if (myIsDateVisible) contentHeight += myDateTxt.getHeight();
        int height = contentHeight;
        // An explicit height changes only the centring box; contentHeight still positions the
        // rows.
        if (!Float.isNaN(explicitHeight)) height = (int)explicitHeight;

        w = myColumnTxt;
        float maxAmpmWidth = 0;
        if (myAmpmTxt.isVisible() && ampmStyle == AMPM_STYLE_EXPAND) {
            maxAmpmWidth = myAmpmTxt.getWidth();
        }

        // unit of spacing derived from the glyph height
        float px = w.getHeight()/51;
        // With a 102-high colon, px is 2 and gap is 4.
        float gap = px*2;
        float gap3 = 0*px;
        w.setPivotX((float)Math.floor(w.getWidth()/2));
        w.setPivotY((float)Math.floor(px*4 + w.getHeight()/2));

        float columnX;
        if (ampmStyle == AMPM_STYLE_EXPAND) {
            // Example: width 300, am/pm width 40 and gap 4 give columnX = 128.
            columnX = (actualWidth - maxAmpmWidth - gap)/2;
        } else {
            columnX = actualWidth/2;
        }
        int halfContentHeight = contentHeight/2;
        // This is the time row's vertical middle, which matches the pivots set below. Height 100
        // with content 80 (time 60 plus date 20): 50 − 40 + 30 = 40.
        float leftTxtY = height/2f - halfContentHeight + myLeftTxt.getHeight()/2;

        w = myColumnTxt;
        w.setX((float)Math.floor(columnX));
        w.setY((float)Math.floor(leftTxtY));

        w = myLeftTxt;
        // The hour's right edge meets the colon's left edge and the minutes start at its right
        // edge; gap3 is zero.
        w.setX((float)Math.floor(columnX - w.getWidth() - myColumnTxt.getWidth()/2 - gap3));
        w.setY((float)Math.floor(leftTxtY));
        w.setPivotY((float)Math.floor(myColumnTxt.getHeight()/2));
        w = myRightTxt;
        w.setX((float)Math.floor(columnX + myColumnTxt.getWidth()/2 + gap3));
        w.setY((float)Math.floor(leftTxtY));
        w.setPivotY((float)Math.floor(myColumnTxt.getHeight()/2));

        w = myAmpmTxt;
        w.getHeight();

        Vector<TextureSprite> sprites = w.getSprites();
        if (sprites.size() != 0) {
            TextureSprite bitmap = sprites.get(0);
            bitmap.getY();
            bitmap.getHeight();
        }

        // Am/pm sits one gap after the minutes, top-aligned with the content, and drops by a gap
        // unless the medium size is on.
        w.setX((int)Math.floor(myRightTxt.getX() + myRightTxt.getWidth() + gap));
        float ampmY = height/2 - halfContentHeight;
        if (!myIsMediumTimeSize) ampmY += gap;
        w.setY((int)ampmY);

        if (myIsDateVisible) {
            w = myDateTxt;
            w.setX(getWidth()/2 - w.getWidth()/2);
            // The date is centred horizontally and bottom-aligned to the content box.
            w.setY(height/2 + halfContentHeight - w.getHeight());
        }

        if (Float.isNaN(explicitHeight)) {
            // Without an explicit height, the control's height follows the content height.
            setSizeInternal(actualWidth, contentHeight, false);
        }

    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();

        ViewHost w = getStage().getDisplayController();
        w.getEvents().addListener(onSchemeChange);

        myTickTimer.onTick.addListener(tick);

        myMoment.onChanged.addListener(onMomentChange);
        ClockFormat.onChange.addListener(onTimeFormatChange);
        if (Flags.enabled) {
            Clock.onGmtChange.addListener(onDebugGmtChange);
        }

        // Only the first stage-added creates the fields; later ones restyle them. At creation the
        // medium font follows the date flag alone, whereas updateFontStyles also requires the
        // medium size.
        if (myLeftTxt == null) {
            ThemeBase theme = w.getTheme();
            FontSpec style = theme.getTimeFontStyle();
            FontSpec ampmStyle = theme.getAmpmFontStyle();

            if (myIsDateVisible){
                style = theme.getMediumFontStyle();
                ampmStyle = style;
            }

            TextField l = new TextField(style);
            addChild(l);
            myLeftTxt = l;
            TextField col = new TextField(style);
            addChild(col);
            myColumnTxt = col;
            col.setText(":");

            TextField r = new TextField(style);
            addChild(r);
            myRightTxt = r;

            TextField ampm = new TextField(ampmStyle);
            addChild(ampm);
            myAmpmTxt = ampm;


        } else {
            updateFontStyles();
        }

        // The colon field must exist before validateTickTimer, which shows, hides or spins it.
        validateTickTimer();

        update();
    }

    @Override
    protected void doStageRemoved() {
        ViewHost w = getStage().getDisplayController();
        w.getEvents().removeListener(onSchemeChange);

        myTickTimer.stop();
        myTickTimer.onTick.removeListener(tick);

        myMoment.onChanged.removeListener(onMomentChange);
        ClockFormat.onChange.removeListener(onTimeFormatChange);
        if (Flags.enabled) {
            Clock.onGmtChange.removeListener(onDebugGmtChange);
        }

        super.doStageRemoved();
    }

    public int getMaxHeight() {
        // Valid only after stage-added has created the fields.
        return (int)myLeftTxt.getHeight();
    }

    public boolean isAnimateColumn() {
        return myAnimateColumn;
    }

    public void setAnimateColumn(boolean value) {
        if (myAnimateColumn == value) return;
        myAnimateColumn = value;
        // Off-stage only the flag is stored; the next stage-added applies it through
        // validateTickTimer.
        if (getStage() == null) return;
        validateTickTimer();
    }

    public void setDateVisible(boolean value) {
        if (myIsDateVisible == value) return;
        myIsDateVisible = value;

        // Off-stage the change waits for stage-added, which restyles and updates.
        if (getStage() == null) return;

        updateFontStyles();
        update();
    }

    public void setMediumTimeSize(boolean value) {
        if (myIsMediumTimeSize == value) return;
        myIsMediumTimeSize = value;
        if (getStage() == null) return;
        updateFontStyles();
        update();
    }

    public void setShadow(Shadow value) {
        // The fields exist only after the first stage-added, so call this after it.
        myLeftTxt.setShadow(value);
        myColumnTxt.setShadow(value);
        myRightTxt.setShadow(value);
        myAmpmTxt.setShadow(value);
    }

    public void update() {

        TimeFormat format = ClockFormat.getFormat();
        long displayTime = myMoment.getLocalTimeMs();

        myLeftTxt.setText(format.formatHour(displayTime));

        // Example: 3,780,000 ms is minute 63, % 60 gives 3, shown as "03".
        int minute = (int)Math.floor(displayTime/60000) % 60;
        myRightTxt.setText(TimeUtil.formatTwoDigits(minute));

        boolean isAmpmVisible = false;
        if (showAmpm) {
            String timeStr = format.formatAmPm(displayTime);
            // An empty formatted string hides the am/pm field.
            isAmpmVisible = !"".equals(timeStr);
            if (isAmpmVisible) {
                myAmpmTxt.setText(timeStr.toLowerCase(Locale.getDefault()));
            }
        }

        myAmpmTxt.setVisible(isAmpmVisible);

        if (myIsDateVisible){
            // The date field is created on the first update that needs it, then kept and only
            // hidden.
            if (myDateTxt == null) {
                ViewHost w = getStage().getDisplayController();
                ThemeBase theme = w.getTheme();
                FontSpec style = theme.getSmallFontStyle();
                myDateTxt = new TextField(style);
                addChild(myDateTxt);
            }

            String language = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
            String day = Clock.getDayOfMonth(displayTime) + "";
            int monthIndex = Clock.getMonth(displayTime);
            String month = LocaleNames.getShortMonthNames().get(monthIndex);
            int weekDay = Clock.getDayOfWeek(displayTime);
            // The day-of-week value is shifted down by one to index the name list.
            String weekDayStr = LocaleNames.getTwoLetterDayNames().get(weekDay-1);

            String dateStr = DateFormatter.format(weekDayStr, month, day, language);
            myDateTxt.setText(dateStr);
        }

        if (myDateTxt != null) {
            myDateTxt.setVisible(myIsDateVisible);
        }

        updateTextColor();

        // invalidate followed by validate forces the layout to run now.
        invalidate();
        validate();
    }
}
