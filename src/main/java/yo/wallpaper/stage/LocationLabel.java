/*
 * A centered label that briefly shows the wallpaper location's name whenever it changes. The label
 * subscribes to the location selector's change event and shows the new name when it differs from
 * the current text. Each change restarts a timer whose tick hides the label again. Every change
 * invalidates the owning controller so its layout re-centers the label, and doDispose removes both
 * listeners.
 */
package yo.wallpaper.stage;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.LayoutAlgorithm;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.CommonUtils;

import app.text.field.TextField;

import yo.lib.mp.model.location.LocationSelector;

public class LocationLabel extends Container {
	public TextField label;
	private MinuteTimer timer;
	private BaseWallpaperViewController controller;

	public LocationLabel(BaseWallpaperViewController controller) {
		super(createRenderer());
		this.controller = controller;
		
		// The label's font comes from the stage theme's medium style. The text starts empty, so
		// the first location name always counts as a change.
		label = new TextField(controller.getStage().getDisplayController().getTheme().getMediumFontStyle());
		label.setText("");
		addChild(label);
		// The timer's tick hides the label; it is reset and restarted on each name change, so the
		// label stays up for a full interval after the latest change.
		timer = new MinuteTimer(2000, 1);
		timer.onTick.addListener(hideListener);
		
		LocationSelector location = controller.getWallpaper().getModel().getLocation();
		location.changeEvent.addListener(locationListener);
	}
	
	/**
	 * Field initializers run before the constructor body, so both listeners are already set when
	 * the constructor registers them.
	 */
	private EventListener hideListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			label.setVisible(false);
		}
	};

	private static LayoutAlgorithm createRenderer() {
		VerticalLayout renderer = new VerticalLayout();
		return renderer;
	}
	
	
	
	private EventListener locationListener = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			
			LocationSelector location = controller.getWallpaper().getModel().getLocation();
			String id = location.getCurrentId();
			// Changes are ignored while the stage lifecycle is paused. In that case the controller
			// is not invalidated either.
			if (getStage().getLifecycle().isPaused()) {
				return;
			}
			// Throws if the selector has no selected info, reporting both the current and resolved
			// ids.
			if (location.getSelectedInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + id + ", resolvedId=" + location.getResolvedId());
			}
			String resolvedName = location.getSelectedInfo().getNameOrServerName();
			if (!CommonUtils.safeEquals(label.getText(), resolvedName)) {
				label.setText(resolvedName);
				label.setVisible(true);
				updateColor();
				invalidate();
				LocationLabel.this.timer.reset();
				LocationLabel.this.timer.start();
			}
			controller.invalidate();
		}
	};

	/**
	 * Color and alpha come from the stage display controller's "color" and "alpha" values. Nothing
	 * happens while the label is not on a stage.
	 */
	private void updateColor() {
		if (getStage() == null) {
			return;
		}
		ViewHost ui = getStage().getDisplayController();
		int color = ui.getInt("color");
		float alpha = ui.getFloat("alpha");
		label.setColor(color);
		label.setAlpha(alpha);
	}

	@Override
	protected void doDispose() {
		LocationSelector location = this.controller.getWallpaper().getModel().getLocation();
		location.changeEvent.removeListener(this.locationListener);
		timer.onTick.removeListener(hideListener);
		timer.dispose();
		timer = null;
	}
}
