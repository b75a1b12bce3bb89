/*
 * Switches a heart decoration between lit and unlit looks according to the stage model's light.
 * attach finds the "light_on", "light_off" and "glow" children by name and subscribes to the
 * model's change event. On each change, on and glow are shown when it is dark for a human and off
 * is shown otherwise, and the visible pieces are tinted with the model's "light" color transform
 * at the heart's distance. detach unsubscribes.
 */
package yo.lib.gl.effects.valentine;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class ValentineHeart {
	public DisplayObjectContainer container;
	private DisplayObject myOn;
	private DisplayObject myOff;
	private DisplayObject myGlow;
	private YoStageModel myStageModel;
	/**
	 * Distance passed to findColorTransform on every update.
	 */
	private float myDistance;
	
	public ValentineHeart(YoStageModel stageModel, float distance) {
		myStageModel = stageModel;
		myDistance = distance;
	}
	
	public void attach(DisplayObjectContainer container) {
		this.container = container;
		myOn = container.getChildByNameOrNull("light_on");
		myOff = container.getChildByNameOrNull("light_off");
		myGlow = container.getChildByNameOrNull("glow");
		
		// attach itself sets no visibility or tint, so the pieces keep their initial state until
		// the model's first change event.
		myStageModel.onChange.addListener(onStageModelChange);
	}
	
	public void detach() {
		// Removal needs the same listener instance that attach added, which is why the listener is
		// kept in a field.
		myStageModel.onChange.removeListener(onStageModelChange);
		container = null;
	}
	
	private EventListener<Event> onStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			boolean isDark = myStageModel.light.isDarkForHuman();
			
			myOn.setVisible(isDark);
			myGlow.setVisible(isDark);
			myOff.setVisible(!isDark);
			
			if (isDark) {
				// The array taken from myOn is filled once and set on both myOn and myGlow, so the
				// two get an identical tint.
				float[] t = myOn.requestColorTransform();
				myStageModel.findColorTransform(t, myDistance, "light");
				myOn.setColorTransform(t);
				myOn.applyColorTransform();
				
				myGlow.setColorTransform(t);
				myGlow.applyColorTransform();
			}
			else {
				float[] t = myOff.requestColorTransform();
				myStageModel.findColorTransform(t, myDistance, "light");
				myOff.setColorTransform(t);
				myOff.applyColorTransform();
			}
		}
	};

}
