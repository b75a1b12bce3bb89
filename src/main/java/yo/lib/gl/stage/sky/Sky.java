/*
 * Base container for a sky view. It owns a SkyModel built from the stage's model and disposes it
 * along with itself. It listens to that model only while its content is visible, and forwards each
 * change to doSkyModelChange, which subclasses override. layoutExpandChildren lets subclasses
 * stretch their Container children over the whole sky.
 */
package yo.lib.gl.stage.sky;

import rs.lib.gl.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.model.SkyModel;

public class Sky extends Container {
	protected SkyModel myModel;
	protected YoStage myYoStage;
	private EventListener<DeltaEvent> onSkyModelChange = (e) -> {
		Sky.this.doSkyModelChange((DeltaEvent)e);
	};

	public Sky(YoStage yoStage) {
		myYoStage = yoStage;
		myModel = new SkyModel(yoStage.getModel());
		myModel.useHackScreenGap = false;
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		// The stage reference and model are cleared only after the container's own disposal has
		// run.
		myYoStage = null;
		myModel.dispose();
		myModel = null;
	}

	public SkyModel getModel() {
		return myModel;
	}

	public YoStage getYoStage() {
		return myYoStage;
	}

	protected void layoutExpandChildren() {
		for (DisplayObject kid : this.getChildren()) {
			// Only Container children are resized to fill the sky; other children keep
			// their own bounds.
			if (kid instanceof Container) {
				Container container = (Container)kid;
				container.setBounds(0.0F, 0.0F, this.getWidth(), this.getHeight());
			}
		}

	}

	@Override
	protected void setContentVisible(boolean value) {
		// Changing the subscription only on a real visibility transition stops the listener from
		// being added twice, or removed when it was never added.
		if (this.isContentVisible() != value) {
			super.setContentVisible(value);
			if (value) {
				this.myModel.onChange.addListener(this.onSkyModelChange);
			} else {
				this.myModel.onChange.removeListener(this.onSkyModelChange);
			}
		}
	}

	protected void doSkyModelChange(DeltaEvent e) {
	}
}
