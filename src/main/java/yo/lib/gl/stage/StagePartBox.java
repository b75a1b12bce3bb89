/*
 * Base container for stage parts that react to changes in the stage model. It listens to the
 * model's onChange only while its content is visible. Each change arrives at doStageChange, which
 * subclasses override. The model and the sound manager are both reached through the owning
 * YoStage.
 */
package yo.lib.gl.stage;

import app.sound.SoundManager;

import rs.lib.gl.display.Container;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends Container {
    protected YoStage yostage;
    private final EventListener<Event> onStageModelChange;

    public StagePartBox(YoStage stage) {
        super();
        this.yostage = stage;
        onStageModelChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // The cast assumes every model change event is a DeltaEvent; any other event type
                // would throw here.
                doStageChange((DeltaEvent) event);
            }
        };
    }

    public final YoStageModel getModel() {
        return yostage.getModel();
    }

    public final SoundManager getSoundManager() {
        return getModel().soundManager;
    }

    protected void doStageChange(DeltaEvent dev) {
    }

    @Override
    public boolean isContentVisible() {
        return super.isContentVisible();
    }

    @Override
    protected void setContentVisible(boolean v) {
        // Returning early when the state is unchanged keeps the listener from being added twice or
        // removed when it was never added.
        if (super.isContentVisible() == v) return;
        super.setContentVisible(v);
        if (v) {
            getModel().onChange.addListener(onStageModelChange);
        } else {
            getModel().onChange.removeListener(onStageModelChange);
        }
    }
}
