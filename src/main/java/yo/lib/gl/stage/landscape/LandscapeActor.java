/*
 * An actor bound to a landscape view that follows the stage model's play state and ticker while it
 * is on stage. When added it copies the current play flag, subscribes to play changes and takes
 * the stage model's ticker. When removed it stops playing, unsubscribes and drops the ticker
 * before the base removal runs. The stage model, weather and vector scale are all read through the
 * landscape view.
 */
package yo.lib.gl.stage.landscape;

import app.weather.current.CurrentWeather;
import rs.lib.gl.actor.Dob;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeActor extends Dob {

    public LandscapeView landscapeView;
    private boolean myIsInsideStageAdded;
    private final EventListener<DeltaEvent> onStagePlayChange;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject displayObject) {
        super(displayObject);

        this.onStagePlayChange = new EventListener<DeltaEvent>() {
            @Override
            public void onEvent(DeltaEvent event) {
                // Events arriving after disposal are ignored, so a disposed actor is never set
                // playing again.
                if (isDisposed()) {
                    return;
                }
                LandscapeActor.this.handleStagePlayChange();
            }
        };

        this.landscapeView = landscapeView;
    }

    private final void handleStagePlayChange() {
        this.setPlay(this.landscapeView.getStageModel().isPlay());
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // getStageModel resolves to the landscape view's model, so the initial play state comes
        // from the same model that is then listened to.
        this.setPlay(this.getStageModel().isPlay());
        YoStageModel stageModel = this.landscapeView.getStageModel();
        stageModel.getOnPlayChange().addListener(this.onStagePlayChange);
        this.setTicker(stageModel.ticker);
    }

    @Override
    protected void doStageRemoved() {
        LandscapePart landscapeView = this.landscapeView;
        this.setPlay(false);
        landscapeView.getStageModel().getOnPlayChange().removeListener(this.onStagePlayChange);
        this.setTicker(null);
        super.doStageRemoved();
    }

    public final float getLandscapeVectorScale() {
        return this.landscapeView.getVectorScale();
    }

    public final YoStageModel getStageModel() {
        return this.landscapeView.getStageModel();
    }

    public CurrentWeather getWeather() {
        return this.landscapeView.getStageModel().getWeather();
    }
}
