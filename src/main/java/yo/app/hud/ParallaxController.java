/*
 * Builds and runs a debug HUD panel that overrides a photo landscape's parallax quality, focus,
 * radius and animation speed. attach subscribes to option changes and calls refreshVisibility.
 * refreshVisibility loads stored values from DebugSettings.parallax, creates the panel on first
 * show, syncs the widgets and pushes the values to the landscape through applyDebugSettings.
 * Slider onChange handlers update the in-memory fields and reapply them live. onRelease handlers
 * and toggles save to DebugSettings by posting work to the SystemContext controller. While the
 * override is off, the widgets show the landscape manifest's own ParallaxInfo values instead of
 * the stored ones.
 */
package yo.app.hud;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Locale;

import kotlin.Unit;

import org.json.JSONObject;

import app.core.DebugLog;
import app.core.SystemContext;
import app.json.JsonUtil;
import app.text.field.TextField;

import rs.lib.gl.button.Button2;
import rs.lib.gl.display.Container;
import rs.lib.gl.button.Slider;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.display.Point2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.FormatUtil;

import yo.app.AppController;
import yo.app.header.LandscapeScreen;
import yo.host.options.DebugSettings;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.repository.Options;

public class ParallaxController {
	private AppController app;

	private Container panel;
	/**
	 * Holds the speed slider and its reset button
	 */
	Container speedPanel;
	private Button2 animationToggle;
	private Button2 qualityLabel;
	private Button2 radiusLabel;
	private Button2 speedToggle;
	private Slider focusSlider;
	private Slider radiusXSlider;
	private Slider radiusYSlider;
	private Slider speedSlider;

	/**
	 * Reacts to any option change by posting refreshVisibility to the app thread controller, so
	 * the panel follows DebugSettings.parallax.isPanelVisible().
	 */
	private EventListener optionsListener = new EventListener<Event>() {
		private Unit apply() {
			refreshVisibility();
			return null;
		}

		@Override
		public void onEvent(Event e) {
			app.getThreadController().post(() -> {
				return run();
			});
		}

		public Unit run() {
			return apply();
		}
	};
	/**
	 * Bound to the on/off button: flips parallaxEnabled and updates the widgets at once, then
	 * saves the new flag through the system controller.
	 */
	private EventListener qualityChangeListener = new EventListener<Event>() {
		private Unit apply() {
			DebugSettings.parallax.setEnabled(parallaxEnabled);
			return null;
		}

		@Override
		public void onEvent(Event e) {
			parallaxEnabled = !parallaxEnabled;
			updateEnabledState();

			SystemContext.requireInstance().controller.post(() -> {
				return run();
			});
		}

		public Unit run() {
			return apply();
		}
	};
	private EventListener qualityLabelListener = (EventListener<Event>) (e) -> onQualityClicked(e);
	private EventListener radiusToggleListener = (EventListener<Event>) (e) -> onRadiusToggled(e);
	/**
	 * Shows or hides the speed row; it keeps this controller so it can reach speedPanel.
	 */
	private EventListener speedToggleListener = new SpeedVisibilityListener(this);
	/**
	 * logs the current parallax map as JSON
	 */
	private EventListener dumpListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			JSONObject json = new JSONObject();
			// Quality is written only above 1, so the default -1 and level 1 are left out of the
			// dump.
			if (quality > 1) {
				JsonUtil.putInt(json, "quality", quality);
			}
			JsonUtil.putString(json, "focus", FormatUtil.decimalFormat.format(focus));
			// A uniform radius is written as one number; otherwise it becomes an object with x and
			// y keys.
			if (radiusFactor.x == radiusFactor.y) {
				JsonUtil.putString(json, "radiusFactor", FormatUtil.decimalFormat.format(radiusFactor.x));
			} else {
				JSONObject rj = JsonUtil.getObjectOrCreate(json, "radiusFactor", true);
				JsonUtil.putString(rj, "x", FormatUtil.decimalFormat.format(radiusFactor.x));
				JsonUtil.putString(rj, "y", FormatUtil.decimalFormat.format(radiusFactor.y));
			}

			JsonUtil.putString(json, "speedRps", FormatUtil.decimalFormat.format(speedRps));

			String jsonString = JsonUtil.toPrettyString(json);

			// Formatted as a key and value ending in a comma, ready to sit among other JSON
			// members.
			String s = "\"parallaxMap\": " + jsonString + ",\n";
			DebugLog.logDebug("Parallax info...\n" + s);
		}
	};
	/**
	 * Live focus change: copies the slider value and reapplies it to the landscape without saving;
	 * saving happens on release in focusSetListener.
	 */
	private EventListener focusChangedListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			focus = focusSlider.getValue();
			applyDebugSettings();
		}
	};
	private EventListener focusSetListener = new EventListener<Event>() {
		private Unit apply() {
			DebugSettings.parallax.setFocus(focus);
			return null;
		}

		@Override
		public void onEvent(Event e) {
			SystemContext.requireInstance().controller.post(() -> {
				return run();
			});
		}

		public Unit run() {
			return apply();
		}
	};
	/**
	 * Re-reads both radius sliders when either of them changes.
	 */
	private EventListener radiusSliderListener = (EventListener<Event>) (e) -> onRadiusChanged(e);
	/**
	 * Runs on radius slider release and saves the shared radiusFactor point.
	 */
	private EventListener radiusDisplayListener = new EventListener<Event>() {
		private Unit apply() {
			DebugSettings.parallax.saveRadius(radiusFactor);
			return null;
		}

		@Override
		public void onEvent(Event e) {
			SystemContext.requireInstance().controller.post(() -> {
				return run();
			});
		}

		public Unit run() {
			return apply();
		}
	};
	private EventListener speedChangedListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			speedRps = speedSlider.getValue();
			applyDebugSettings();
		}
	};
	private EventListener speedSetListener = new EventListener<Event>() {
		private Unit apply() {
			DebugSettings.parallax.setSpeedRps(speedRps);
			return null;
		}

		@Override
		public void onEvent(Event e) {
			SystemContext.requireInstance().controller.post(() -> {
				return run();
			});
		}

		public Unit run() {
			return apply();
		}
	};
	/**
	 * Puts speed back to ParallaxInfo.SPEED_RPS, moves the slider to match, then saves that speed.
	 */
	private EventListener speedResetListener = new EventListener<Event>() {
		private Unit apply() {
			DebugSettings.parallax.setSpeedRps(speedRps);
			return null;
		}

		@Override
		public void onEvent(Event e) {
			speedRps = ParallaxInfo.SPEED_RPS;
			speedSlider.setValue(speedRps);
			SystemContext.requireInstance().controller.post(() -> {
				return run();
			});
		}

		public Unit run() {
			return apply();
		}
	};
	private EventListener landscapeListener = (EventListener<Event>) (e) -> onLandscapeChanged(e);
	private boolean parallaxEnabled = true;
	/**
	 * -1 means the default quality and is also the value sent when the override is off.
	 */
	private int quality = -1;
	private float focus = Float.NaN;
	/**
	 * One mutable point shared by loadRadius, readRadius, saveRadius and setDebugParallaxRadius;
	 * its fields are overwritten in place.
	 */
	private Point2 radiusFactor = new Point2();
	private float speedRps = Float.NaN;

	public ParallaxController(AppController app) {
		this.app = app;
	}

	/**
	 * Inverts the stored radius lock and saves it on the system controller, then re-reads the
	 * sliders, redraws the lock label and Y slider, and reapplies.
	 */
	private void onRadiusToggled(Event event) {
		boolean flag = !DebugSettings.parallax.isRadiusLocked();
		SystemContext.requireInstance().controller.post(() -> {
			DebugSettings.parallax.setRadiusLocked(flag);
			return null;
		});

		readRadius();
		updateRadius();
		applyDebugSettings();
	}

	private void onRadiusChanged(Event event) {
		readRadius();
		applyDebugSettings();
	}

	private void onLandscapeChanged(Event e) {
		applyDebugSettings();
	}

	private Unit onQualitySelected() {
		DebugLog.logDebug("Quality selected, quality=" + quality);
		applyDebugSettings();
		updateQualityLabel();
		return null;
	}

	/**
	 * The dialog index maps straight to the level: index 0, "Default", becomes -1, and picking "3"
	 * gives which 3 and quality 3. The setting is saved here, and the label and landscape update
	 * is posted to the app thread.
	 */
	private void onQualityChosen(DialogInterface dialog, int which) {
		quality = which;
		if (which == 0) {
			quality = -1;
		}
		DebugSettings.parallax.setQuality(quality);
		app.getThreadController().post(() -> {
			return runQualitySelected();
		});
		dialog.dismiss();
	}

	/**
	 * animationToggle is left out of this list, so it stays usable for switching the override back
	 * on.
	 */
	private void updateEnabledState() {
		focusSlider.setEnabled(parallaxEnabled);
		qualityLabel.setEnabled(parallaxEnabled);
		radiusXSlider.setEnabled(parallaxEnabled);
		radiusYSlider.setEnabled(parallaxEnabled);
		speedSlider.setEnabled(parallaxEnabled);
		updateQualityLabel();
	}

	/**
	 * Shows or hides the panel according to DebugSettings.parallax.isPanelVisible().
	 */
	private void refreshVisibility() {
		LandscapeScreen screen = app.getStageView().view;
		if (!DebugSettings.parallax.isPanelVisible()) {
			// The panel was never built, so there is nothing to hide or reset.
			if (panel == null) return;
			panel.setVisible(false);
			// Reapplied while hidden so that enabled turns false and the landscape gets neutral
			// values.
			applyDebugSettings();
			screen.invalidate();
			return;
		}
		// Stored values must be loaded before createPanel, which seeds the sliders from these
		// fields.
		quality = DebugSettings.parallax.getQuality();
		focus = DebugSettings.parallax.getFocus();
		speedRps = DebugSettings.parallax.getSpeedRps();
		DebugSettings.parallax.loadRadius(radiusFactor);

		if (panel == null) {
			panel = createPanel();
			screen.getHud().addChild(panel);
		}
		panel.setVisible(true);

		parallaxEnabled = DebugSettings.parallax.isEnabled();

		updateEnabledState();

		TextField label = animationToggle.getOrCreateLabel();
		animationToggle.invalidate();
		label.setText(getAnimationLabel());

		updateQualityLabel();
		updateFocus();
		updateRadius();
		updateSpeed();

		// Applied last, so the landscape gets the values that were just loaded.
		applyDebugSettings();
	}

	/**
	 * While the override is off, the slider shows the manifest focus, or 0 without landscape info.
	 * A NaN focus is shown as 0.
	 */
	private void updateFocus() {
		float f = this.focus;
		boolean enabled = parallaxEnabled;
		if (!enabled) {
			ParallaxInfo pi = getParallaxInfo();
			if (pi != null) {
				f = pi.getFocus();
			} else {
				f = 0f;
			}
		}
		if (Float.isNaN(f)) {
			f = 0f;
		}
		if (!Float.isNaN(f)) {
			focusSlider.setValue(f);
		}
	}

	/**
	 * Only a PhotoLandscape whose view is a PhotoLandscapeView takes overrides; any other
	 * landscape returns here. When the panel is hidden or the override is off, neutral values are
	 * sent instead: animation false, speed and focus NaN, quality -1 and radius null.
	 */
	private void applyDebugSettings() {
		Landscape landscape = app.getStageView().view.yostage.getLandscape();
		if (!(landscape instanceof PhotoLandscape)) return;
		boolean enabled = DebugSettings.parallax.isPanelVisible() && parallaxEnabled;

		PhotoLand photoLand;
		PhotoLandscape photoLandscape = (PhotoLandscape) landscape;
		if (!(photoLandscape.getView() instanceof PhotoLandscapeView)) return;
		PhotoLandscapeView pv = (PhotoLandscapeView) photoLandscape.getView();
		photoLand = pv.getPhotoLand();

		pv.setDebugParallaxAnimation(enabled);
		pv.setDebugParallaxSpeed(enabled ? this.speedRps : Float.NaN);

		photoLand.setDebugParallaxQuality(enabled ? this.quality : -1);
		photoLand.setDebugParallaxFocus(enabled ? this.focus : Float.NaN);
		photoLand.setDebugParallaxRadius(enabled ? this.radiusFactor : null);
	}

	/**
	 * The label is "Q" plus the level, or just "Q" for -1. For example, quality 3 shows "Q3", and
	 * with the override off and no manifest it shows "Q0".
	 */
	private void updateQualityLabel() {
		TextField label = qualityLabel.getOrCreateLabel();
		qualityLabel.invalidate();
		int q = this.quality;
		if (!parallaxEnabled) {
			q = 0;
			if (!parallaxEnabled) {
				ParallaxInfo pi = getParallaxInfo();
				if (pi != null) {
					q = pi.getQuality();
				}
			}
		}
		label.setText("Q" + ((q == -1) ? "" : q));
	}

	/**
	 * With the radius locked, Y copies X, so an X slider at 0.4 gives radiusFactor (0.4, 0.4).
	 */
	private void readRadius() {
		radiusFactor.x = radiusXSlider.getValue();
		if (DebugSettings.parallax.isRadiusLocked()) {
			radiusFactor.y = radiusFactor.x;
		} else {
			radiusFactor.y = radiusYSlider.getValue();
		}
	}

	private void updateRadius() {
		// Listeners are detached while the sliders are set so that they don't react
		radiusXSlider.onChange.removeListener(radiusSliderListener);
		radiusXSlider.onRelease.removeListener(radiusDisplayListener);
		radiusYSlider.onChange.removeListener(radiusSliderListener);
		radiusYSlider.onRelease.removeListener(radiusDisplayListener);
		radiusLabel.onPress.removeListener(radiusToggleListener);

		// While the override is off, the sliders show the manifest radius, or 0 and 0 when there
		// is no landscape info.
		float x = radiusFactor.x;
		float y = radiusFactor.y;
		if (!parallaxEnabled) {
			x = 0;
			y = 0;
			ParallaxInfo pi = getParallaxInfo();
			if (pi != null) {
				Point2 r = pi.getRadiusFactor();
				x = r.x;
				y = r.y;
			}
		}
		radiusXSlider.setValue(x);
		radiusYSlider.setValue(y);

		// The lock shows as "+" when locked and "-" when not. The Y slider is hidden while locked,
		// and its parent is invalidated so the layout is redone.
		boolean flag = DebugSettings.parallax.isRadiusLocked();
		TextField label = radiusLabel.getOrCreateLabel();
		radiusLabel.invalidate();
		String symbol = signSymbol(flag);
		label.setText(symbol);
		radiusYSlider.setVisible(!flag);
		((Container) radiusYSlider.parent).invalidate();

		// The listeners are reattached here. createPanel never attaches them, so the radius
		// controls only respond once this method has run.
		radiusXSlider.onChange.addListener(radiusSliderListener);
		radiusXSlider.onRelease.addListener(radiusDisplayListener);
		radiusYSlider.onChange.addListener(radiusSliderListener);
		radiusYSlider.onRelease.addListener(radiusDisplayListener);
		radiusLabel.onPress.addListener(radiusToggleListener);
	}

	/**
	 * While the override is off, the slider shows the manifest speed, or 0 without landscape info;
	 * a NaN speed leaves the slider unchanged.
	 */
	private void updateSpeed() {
		float speed =  this.speedRps;
		if (!parallaxEnabled) {
			speed = 0f;
			ParallaxInfo pi = getParallaxInfo();
			if (pi != null) {
				speed = pi.getSpeedRps();
			}
		}
		if (!Float.isNaN(speed)) {
			speedSlider.setValue(speed);
		}
	}

	private String signSymbol(boolean flag) {
		return (flag) ? "+" : "-";
	}

	/**
	 * Makes a slider with a 0–1 range that shows two decimals, so 0.5 displays as "0.50". The
	 * speed slider is built with it too, so speed shares that range.
	 */
	private Slider createRadiusSlider() {
		Slider slider = new Slider();
		slider.setFormatter(new Slider.Formatter() {
			@Override
			public String format(float value) {
				return String.format(Locale.US, "%.2f", value);
			}
		});
		slider.setMinValue(0.0f);
		slider.setMaxValue(1.0f);
		return slider;
	}

	/**
	 * All sizes are multiplied by the host display scale; at scale 2 the top padding is 40. The
	 * layout stacks a row with the on/off, quality, focus and dump controls, a row with radius X,
	 * the lock and the speed toggle, the Y slider alone, and the speed row.
	 */
	private Container createPanel() {
		ViewHost host = app.getStageView().getRootView().getDisplayController();
		float scale = host.scale;
		float paddingTop = 20 * scale;
		float paddingBottom = 10 * scale;
		float spacing = 10 * scale;
		VerticalLayout vl = new VerticalLayout();
		vl.setSpacing(12 * scale);
		vl.setPaddingBottom(paddingBottom);
		vl.setPaddingTop(paddingTop);
		Container result = new Container(vl);
		result.name = "Parallax Panel";
		HorizontalLayout l1 = new HorizontalLayout();
		l1.setSpacing(spacing);
		Container controlPanel = new Container(l1);
		result.addChild(controlPanel);

		Button2 button = new Button2();
		animationToggle = button;
		button.init();
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onPress.addListener(qualityChangeListener);
		controlPanel.addChild(button);

		button = new Button2();
		qualityLabel = button;
		button.init();
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onPress.addListener(qualityLabelListener);
		controlPanel.addChild(button);

		Slider slider = new Slider();
		slider.setFontStyle(host.getTheme().getSmallFontStyle());
		slider.setWidth(160 * scale);
		focusSlider = slider;
		slider.setLabel("Focus ");
		slider.setFormatter(new Slider.Formatter() {
			@Override
			public String format(float value) {
				return String.format(Locale.US, "%.2f", value);
			}
		});
		slider.setMinValue(0.0f);
		slider.setMaxValue(1.0f);
		// focus is still NaN if the panel is built before the settings are loaded, and then the
		// slider keeps its own default.
		if (!Float.isNaN(focus)) {
			slider.setValue(focus);
		}
		slider.onChange.addListener(focusChangedListener);
		slider.onRelease.addListener(focusSetListener);
		controlPanel.addChild(slider);

		button = new Button2();
		button.init();
		button.fontStyle = app.getStageView().view.yostage.smallFontStyle;
		button.getOrCreateLabel().setText("dump");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onPress.addListener(dumpListener);
		controlPanel.addChild(button);

		l1 = new HorizontalLayout();
		l1.setSpacing(spacing);
		controlPanel = new Container(l1);
		result.addChild(controlPanel);

		slider = createRadiusSlider();
		slider.setWidth(250 * scale);
		slider.setLabel("Radius ");
		radiusXSlider = slider;
		if (!Float.isNaN(radiusFactor.x)) {
			slider.setValue(radiusFactor.x);
		}
		controlPanel.addChild(slider);

		slider = createRadiusSlider();
		slider.setWidth(250 * scale);
		slider.setLabel("Radius.y ");
		radiusYSlider = slider;
		if (!Float.isNaN(radiusFactor.y)) {
			slider.setValue(radiusFactor.y);
		}
		result.addChild(slider);

		boolean radiusLocked = DebugSettings.parallax.isRadiusLocked();
		slider.setVisible(!radiusLocked);

		// No press listener is added to the lock button here; updateRadius adds it, and
		// refreshVisibility calls that right after creating the panel.
		button = new Button2();
		radiusLabel = button;
		button.init();
		button.setAlignment(Button2.ALIGN_CENTER);
		controlPanel.addChild(button);

		button = new Button2();
		speedToggle = button;
		button.init();
		button.setLabelText("s");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onPress.addListener(speedToggleListener);
		controlPanel.addChild(button);

		HorizontalLayout l2 = new HorizontalLayout();
		l2.setSpacing(spacing);
		speedPanel = new Container(l2);
		result.addChild(speedPanel);
		speedPanel.setVisible(DebugSettings.parallax.isSpeedVisible());

		slider = createRadiusSlider();
		slider.setWidth(250 * scale);
		slider.setLabel("Speed ");
		speedSlider = slider;
		slider.setValue(speedRps);
		speedPanel.addChild(slider);
		speedPanel.setVisible(DebugSettings.parallax.isSpeedVisible());
		slider.onChange.addListener(speedChangedListener);
		slider.onRelease.addListener(speedSetListener);

		button = new Button2();
		button.init();
		button.setLabelText("r");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onPress.addListener(speedResetListener);
		speedPanel.addChild(button);

		return result;
	}

	private String getAnimationLabel() {
		return parallaxEnabled ? "on" : "off";
	}

	/**
	 * Returns null when there is no landscape or no landscape info; otherwise it returns the
	 * parallax info from the default view's manifest.
	 */
	private ParallaxInfo getParallaxInfo() {
		Landscape landscape = app.getStageView().view.yostage.getLandscape();
		if (landscape == null) return null;
		LandscapeInfo info = landscape.info;
		if (info == null) return null;
		return info.getDefaultView().getManifest().getParallaxInfo();
	}

	private Unit showQualityDialogLater() {
		showQualityDialog();
		return null;
	}

	/**
	 * The dialog is not built here; it is posted to the system controller and shown from there.
	 */
	private void onQualityClicked(Event event) {
		SystemContext.requireInstance().controller.post(() -> {
			return runShowQualityDialog();
		});
	}
	
	/**
	 * Shows a dialog to select parallax quality
	 */
	public void showQualityDialog() {
		CharSequence[] items = {"Default", "1", "2", "3", "4", "5"};
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder.setTitle("Parallax quality");
		// The preselected row is the quality itself, except that -1 selects row 0, "Default".
		builder.setSingleChoiceItems(items, quality != -1 ? quality : 0, (dialog, which) -> {
			onQualityChosen(dialog, which);
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * refreshVisibility runs right after subscribing, so a panel that is already visible is built
	 * at once. The landscape listener reapplies the overrides whenever a new landscape is set.
	 */
	public void attach() {
		Options.getRead().onChange.addListener(optionsListener);
		refreshVisibility();
		app.getStageView().view.yostage.onLandscapeChange.addListener(landscapeListener);
	}

	/**
	 * Stops listening for option changes.
	 */
	public void detach() {
		Options.getRead().onChange.removeListener(optionsListener);
	}

	/**
	 * Null until the panel has been shown at least once.
	 */
	public Container getPanel() {
		return panel;
	}

	/**
	 * Handles quality selection
	 */
	public Unit runQualitySelected() {
		onQualitySelected();
		return null;
	}

	/**
	 * Shows the quality dialog
	 */
	public Unit runShowQualityDialog() {
		showQualityDialogLater();
		return null;
	}
}
