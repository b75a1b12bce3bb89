/*
 * Base for scripted playback that prepares a scene, can select a landscape and season, and starts
 * the subclass once the season has loaded. doStart pauses play, calls onPrepare, then starts a
 * chain on the controller's Deferrer. In that chain finish2, previous, next and skip each post the
 * next action, and the last one, PlayAction, calls play, which records startMillis and resumes
 * play. Separately, applySeason waits for any season load to finish before setting up daySwipe
 * video capture and calling onStart.
 */
package yo.app.script;

import app.core.script.PlayableScript;

import kotlin.Unit;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.Deferrer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;

import yo.app.AppController;
import yo.app.moment.LocationMoment;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.moment.MomentModel;

public class BaseScript extends PlayableScript {
    protected ScriptRunner runner;
    protected float startMillis;
    /**
     * When set, playSeason does nothing.
     */
    protected static boolean debugMode;
    private String seasonOverride;
    private EventListener seasonLoadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BaseScript.this.onSeasonEvent(event);
        }
    };

    private void onSeasonEvent(Event event) {
        applySeason();
    }

    public BaseScript(ScriptRunner runner) {
        this.runner = runner;
    }

    @Override
    protected void doStart() {
        super.doStart();
        setPlay(false);
        onPrepare();
        Deferrer controller = ControllerRegistry.getController().getDeferrer();
        controller.requestApply();
        controller.post(new SeasonFinishAction(this, controller));
    }

    protected void onStart() {
        throw null;
    }

    protected void onPrepare() {
        throw null;
    }

    private Unit startPlay() {
        this.startMillis = (float)System.currentTimeMillis();
        setPlay(true);
        return null;
    }

    /**
     * A null landscapeId skips selection. If selectLandscape returns no task, the season is
     * applied at once; otherwise it is applied only after that task finishes.
     */
    protected void playSeason(String landscapeId, String seasonId) {
        if (!debugMode) {
            AppController host = this.runner.getHost();
            this.seasonOverride = seasonId;
            if (landscapeId != null) {
                Task2 task = host.selectLandscape(landscapeId, true);
                if (task != null) {
                    // the season is applied once the landscape has finished loading
                    task.onFinishSignal.addListener(this.seasonLoadListener);
                    return;
                }
            }
            applySeason();
        }
    }

    /**
     * A null seasonOverride keeps the model's own season. If the landscape is still loading its
     * season, a one-shot listener waits and removes itself before calling setupVideoAndFinish, so
     * onStart runs once for that load.
     */
    private void applySeason() {
        AppController host = this.runner.getHost();
        if (!(this.seasonOverride == null)) {
            LocationMoment locationModel = host.getModel();
            locationModel.getLocation();
            MomentModel model = locationModel.getMomentModel();
            model.day.setDebugSeasonId(this.seasonOverride);
        }
        YoStage stage = host.getStageView().view.yostage;
        stage.getModel().apply();
        Landscape landscape = stage.getLandscape();
        if (!landscape.isSeasonLoading()) {
            setupVideoAndFinish();
            return;
        }
        landscape.onSeasonLoadFinish.addListener(new EventListener<Event>() {
            @Override
            public final void onEvent(Event it) {
                landscape.onSeasonLoadFinish.removeListener(this);
                BaseScript.this.setupVideoAndFinish();
            }
        });
    }

    public Unit play() {
        return startPlay();
    }

    public Unit skip(Deferrer deferrer) {
        deferrer.post(new PlayAction(this));
        return null;
    }

    public Unit next(Deferrer deferrer) {
        deferrer.post(new SeasonStartAction(this, deferrer));
        return null;
    }

    public Unit previous(Deferrer deferrer) {
        deferrer.post(new SeasonDebugAction(this, deferrer));
        return null;
    }

    /**
     * First link of the chain that doStart posts.
     */
    public Unit finish2(Deferrer deferrer) {
        deferrer.requestApply();
        deferrer.post(new SeasonStopAction(this, deferrer));
        return null;
    }

    private void setupVideoAndFinish() {
        this.runner.getHost().getStageView().view.yostage.getLandscape().setupVideoCapture("daySwipe");
        onStart();
    }
}
