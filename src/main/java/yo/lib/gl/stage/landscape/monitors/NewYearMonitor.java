/*
 * Works out whether the holiday snowman and garlands should show, from the stage model's current
 * moment, season, region and haveFun setting. setStageModel subscribes to model changes and runs
 * update at once. After that, each change with the all or day flag reruns update. update fires the
 * matching signal only when a visibility flag actually flips. dispose unsubscribes and drops the
 * model.
 */
package yo.lib.gl.stage.landscape.monitors;

import app.event.Signal;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.Clock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewYearMonitor {
    public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";
    public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
    public static boolean DEBUG = false;
    private static long TEST_DATE = Clock.toMillis(2020, 3, 30);
    private boolean myShowGarlands = false;
    private boolean myShowSnowman = false;
    private YoStageModel myStageModel;
    /**
     * Only deltas marked all or day recompute, because visibility depends only on date and season.
     */
    private EventListener<Event> onStageChange = (EventListener<Event>) event -> {
        YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
        if (delta.all || delta.day) {
            update();
        }
    };
    public Signal onGarlandsVisibleChange = new Signal<>();
    public Signal onSnowmanVisibleChange = new Signal<>();

    public NewYearMonitor(YoStageModel stage) {
        setStageModel(stage);
    }

    public void dispose() {
        if (this.myStageModel != null) {
            this.myStageModel.onChange.removeListener(this.onStageChange);
            this.myStageModel = null;
        }
    }

    public boolean getShowSnoman() {
        return this.myShowSnowman;
    }

    /**
     * A null value only clears the reference and does not subscribe.
     */
    public void setStageModel(YoStageModel value) {
        this.myStageModel = value;
        if (this.myStageModel != null) {
            this.myStageModel.onChange.addListener(this.onStageChange);
            update();
        }
    }

    public boolean toShowGarlands() {
        return this.myShowGarlands;
    }

    /**
     * Requires a stage model. Nothing changes until the location has info.
     */
    public void update() {
        if (this.myStageModel.getLocation().getInfo() != null) {
            boolean haveFun = this.myStageModel.haveFun();
            long time = this.myStageModel.moment.getCurrentGmt();
            long date = Clock.addOffset(time, Clock.getOffset(this.myStageModel.moment.getTimeZone()));
            int dateSign = date < 0 ? -1 : date == 0 ? 0 : 1;
            long nyEnd = NewYear.NY_END;
            // Special regions use the later CIS_NY_END, which extends the garland window.
            if (this.myStageModel.getLocation().getInfo().isSpecialRegion()) {
                nyEnd = NewYear.CIS_NY_END;
            }
            boolean isAdultChristmas = Clock.compareDays(time, NewYear.CHRISTMAS_START, false) >= 0;
            boolean isAdultNY = Clock.compareDays(time, nyEnd, false) <= 0;
            boolean isAdultSummer = Clock.compareDays(time, NewYear.AVERAGE_SUMMER_START, false) <= 0;
            boolean isWinter = this.myStageModel.getDay().getSeasonId().equals("winter");
            // Needs the winter season and haveFun, plus either the Christmas window having started
            // or the moment being on or before the summer start.
            boolean newYearSnowman = isWinter && ((isAdultChristmas || isAdultSummer) && haveFun);
            // DEBUG forces both decorations on, which still fires a signal if a flag was false.
            if (DEBUG) {
                newYearSnowman = true;
            }
            if (this.myShowSnowman != newYearSnowman) {
                this.myShowSnowman = newYearSnowman;
                this.onSnowmanVisibleChange.dispatch(new Event(EVENT_SNOWMAN_VISIBLE_CHANGE));
            }
            // Garlands ignore the season: haveFun plus either Christmas having started or the
            // moment being on or before the New Year end.
            boolean secondTypeMechanismGarlands = haveFun && (isAdultChristmas || isAdultNY);
            if (DEBUG) {
                secondTypeMechanismGarlands = true;
            }
            if (this.myShowGarlands != secondTypeMechanismGarlands) {
                this.myShowGarlands = secondTypeMechanismGarlands;
                this.onGarlandsVisibleChange.dispatch(new Event(EVENT_GARLANDS_VISIBLE_CHANGE));
            }
        }
    }
}
