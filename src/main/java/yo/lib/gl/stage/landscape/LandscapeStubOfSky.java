/*
 * Paints a colored quad with the sky's color for as long as it is on stage. When added, it
 * subscribes to change events from the landscape view's stage model and paints once. When removed,
 * it unsubscribes. Under an overcast sky it uses the air color. Otherwise it asks the sky model
 * for the gradient color at ratio 255.
 */
package yo.lib.gl.stage.landscape;

import app.gl.ColoredQuad;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeStubOfSky extends ColoredQuad {
    private EventListener<Event> onStageModelChange = (EventListener<Event>) event -> {
        updateColor();
    };
    private final LandscapeView myLandscapeView;

    public LandscapeStubOfSky(LandscapeView landscapeView) {
        myLandscapeView = landscapeView;
    }

    private void updateColor() {
        YoStageModel model = myLandscapeView.getStageModel();
        int color = model.getWeather().sky.isOvercast() ? model.air.color : myLandscapeView.getSkyModel().findGradientColorForRatio(255);
        setColor(color);
    }

    @Override
    protected void doStageAdded() {
        // The immediate updateColor covers the model state at the moment of attachment. Later
        // changes arrive only through the listener.
        myLandscapeView.getStageModel().onChange.addListener(this.onStageModelChange);
        updateColor();
    }

    @Override
    protected void doStageRemoved() {
        myLandscapeView.getStageModel().onChange.removeListener(this.onStageModelChange);
    }
}
