/*
 * Drives a widget configuration screen. setUpViews binds the activity's views, clones the global
 * widget settings into a working copy, and starts a preview controller whose RemoteViews are
 * inflated into a preview frame. Switches, the transparency bar and the colour and theme pickers
 * edit only the working copy, then redraw the preview through updatePreview. The setters for
 * widget id, type, fixed location, editing mode and section visibility must be called before
 * setUpViews, which reads them. Pressing Create, or a host calling saveIfNew, writes the working
 * values back into the global model through saveSettings. createWidgetAndFinish2 then either runs
 * onReady or returns an OK result intent and finishes the activity.
 */
package yo.widget;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.DebugLog;
import util.DensityUtils;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;

import yo.app.PermissionUiController;
import yo.app.R;
import yo.host.HostManager;
import yo.host.LocationPermissionFlow;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;
import yo.widget.forecast.ForecastWidgetController;

public class WidgetConfigurator {
	private final Activity activity;
	/**
	 * Preview controller. It is created once in createController with updates disabled and kept
	 * invisible, and it is disposed in onDestroy.
	 */
	private WidgetController controller;
	private int widgetType;
	private TextView locationText;
	private int widgetId;
	private boolean editingExisting;
	private LocationPermissionFlow locationPrompt;
	private YoSwitch boldFontSwitch;
	private YoSwitch showControlsSwitch;
	private PermissionUiController permissionHelper;
	/**
	 * When true, the location row and the controls switch are hidden, updateLocationText does
	 * nothing, and creating the widget runs onReady instead of returning a result intent.
	 */
	private boolean locationFixed;
	private SeekBar transparencySeekBar;
	private YoSwitch roundedCornersSwitch;
	/**
	 * Working clone of the global widget model. All preview edits land here until saveSettings
	 * copies them back.
	 */
	private WidgetThemeConfig widgetSettings;
	private final WidgetThemePicker styleController;
	/**
	 * The live global widget model, fetched in setUpViews; it supplies the starting state of the
	 * pickers and switches.
	 */
	private WidgetThemeConfig originalSettings;
	private YoSwitch showLocationSwitch;
	/**
	 * Selected location id; "#home" is the special home entry tested in several methods.
	 */
	private String locationId;
	/**
	 * The default instance has every flag false, so all optional sections stay hidden unless a
	 * caller supplies one.
	 */
	private SectionVisibility sectionVisibility = new SectionVisibility();


	public WidgetConfigurator(Activity activity) {
		this.activity = activity;
		permissionHelper = new PermissionUiController(activity);
		this.styleController = new WidgetThemePicker(activity);
	}

	private void onRoundedCornersChanged(CompoundButton view, boolean isChecked) {
		widgetSettings.roundedCorners = isChecked;
		refreshController();
		updatePreview();
	}

	/**
	 * Creation waits for a permission prompt only when all four conditions hold: API 29 or later,
	 * background location not granted, the widget follows "#home", and location detection is
	 * enabled or no fixed home exists. Otherwise the widget is created at once.
	 */
	private void checkPermissionThenCreate() {
		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		if (Build.VERSION.SDK_INT >= 29
				&& ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED
				&& "#home".equals(locationId)
				&& (locationManager.isEnabled() || !locationManager.hasFixedHome())) {
			showLocationPrompt();
			return;
		}
		createWidgetAndFinish2();
	}

	private void onLocationSelected(String locationId) {
		DebugLog.logDebug(locationId + " tapped");

		// Records the pick both in the field and in the working widget info, so the preview and
		// the saved widget agree.
		this.locationId = locationId;

		WidgetInfo info = widgetSettings.getWidgetInfo(widgetId);
		info.locationId = this.locationId;

		if (controller != null) {
			controller.onLocationSelected();
			// After the controller switches location, the loader's current-weather and forecast
			// tasks are turned off for the preview.
			LocationWeatherLoader w = controller.getLocation().getSelector().observer;
			w.currentTasks.setEnabled(false);
			w.forecastTasks.setForecastEnabled(false);
		}
		updateLocationText();
	}

	private void refreshController() {
		// Only a ForecastWidgetController is reset; for any other controller type this is a no-op.
		if (controller instanceof ForecastWidgetController) {
			((ForecastWidgetController) controller).onReset();
		}
	}

	private void refreshSavedController() {
		// Same reset, but on the controller the registry holds for widgetId rather than on the
		// preview controller.
		WidgetController controller = HostManager.getInstance().getWidgetHelper().getController(widgetId);
		if (controller instanceof ForecastWidgetController) {
			((ForecastWidgetController) controller).onReset();
		}
	}

	private Drawable loadWallpaperDrawable() {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
		try {
			Drawable wallpaperDrawable = wallpaperManager.getDrawable();
			return wallpaperDrawable;
		} catch (Exception e) {
			return null;
		}
	}

	private void openLocationPicker() {
		Intent intent = new Intent(activity, LocationPickerActivity.class);
		// Request code 2 is matched in onActivityResult, which reads the picked location id.
		activity.startActivityForResult(intent, 2);
		activity.overridePendingTransition(0, 0);
	}

	private void showLocationPrompt() {
		int requestCode = 2;
		// A new flow is built for each prompt; its single result reaches promptListener once.
		locationPrompt = new LocationPermissionFlow(permissionHelper, requestCode);
		locationPrompt.setAppName(LocaleStrings.translate("YoWindow widgets are not able to display your current location."));
		locationPrompt.resultSignal.addOnceListener(promptListener);
		locationPrompt.start();
	}

	private EventListener promptListener = new EventListener() {
		@Override
		public void onEvent(Object object) {
			int code = locationPrompt.getResult();
			// The flow is dropped as soon as its result is read.
			locationPrompt = null;
			// Result code 3 abandons creation; any other result goes on to create the widget.
			boolean ok = code != 3;
			if (!ok) {
				return;
			}
			createWidgetAndFinish2();
		}
	};

	private void updateLocationText() {
		// The early return leaves the label untouched when the location cannot be changed.
		if (locationFixed) return;

		LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
		LocationInfo locationInfo = LocationInfoCollection.findInfo(locationId);
		// An id with no known info leaves the text empty.
		String text = "";
		if (locationInfo != null) {
			text = locationInfo.getNameOrServerName();
		}

		// Example: with home resolved to a location named Paris, the label reads "Home (Paris)".
		// If the home id or its info is missing, it reads just "Home".
		if (locationId.equalsIgnoreCase("#home")) {
			text = LocaleStrings.translate("Home");

			String homeIdName = null;

			final String homeId = locationManager.getHomeId();
			if (homeId != null) {
				LocationInfo homeInfo = LocationInfoCollection.findInfo(homeId);
				if (homeInfo != null) {
					homeIdName = homeInfo.getNameOrServerName();
				}
			}

			if (homeIdName != null) {
				text = text + " (" + homeIdName + ")";
			}
		}


		locationText.setText(text);
	}

	/**
	 * Rebuilds the preview from scratch. The controller's RemoteViews are inflated into
	 * preview_holder, which is sized from the widget options, and the surrounding preview layout
	 * gets that height plus a margin on each side.
	 */
	private void updatePreview() {
		ViewGroup infoLayout = (ViewGroup) activity.findViewById(R.id.preview);
		ViewGroup previewHolder = (ViewGroup) activity.findViewById(R.id.preview_holder);

		RemoteViews remoteViews = controller.buildViews();
		if (remoteViews == null) {
			throw new IllegalStateException("remoteViews is null");
		}

		WidgetOptions options = null;
		WidgetRegistry h = HostManager.getInstance().getWidgetHelper();
		// The host's options for this widget id are used when present and valid; otherwise the
		// registry's defaults for the widget type apply.
		if (android.os.Build.VERSION.SDK_INT > 15) {
			AppWidgetManager manager = AppWidgetManager.getInstance(activity);
			Bundle bundle = manager.getAppWidgetOptions(widgetId);
			if (bundle != null) {
				options = new WidgetOptions(bundle);
			}
		}

		if (options == null || !options.isValid()) {
			options = h.getDefaultOptions(activity, widgetType);
		}

		controller.setWidgetOptions(options);

		View child = remoteViews.apply(activity.getApplicationContext(), previewHolder);

		// Portrait uses minimum width and maximum height; landscape uses maximum width and minimum
		// height.
		boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int widthDp = portrait ? options.minWidth : options.maxWidth;
		int heightDp = portrait ? options.maxHeight : options.minHeight;

		// Example: a height of 180 dp at density 2 gives 360 px for the holder; with a 16 px
		// margin the preview layout becomes 360 + 32 = 392 px tall.
		int widthPx = DensityUtils.dpToPxInt(activity, widthDp);
		int heightPx = DensityUtils.dpToPxInt(activity, heightDp);
		FrameLayout.LayoutParams holderLayoutParams = (FrameLayout.LayoutParams) previewHolder.getLayoutParams();
		holderLayoutParams.width = widthPx;
		holderLayoutParams.height = heightPx;
		previewHolder.setLayoutParams(holderLayoutParams);

		RelativeLayout.LayoutParams infoLayoutParams = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
		infoLayoutParams.height = heightPx + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
		infoLayout.setLayoutParams(infoLayoutParams);

		// Old content is cleared first, so repeated redraws do not stack views.
		previewHolder.removeAllViews();
		previewHolder.addView(child);
	}

	private void setBackgroundColor(int color) {
		// Stores the colour in the working copy and mirrors it in the picker's colour box before
		// redrawing.
		widgetSettings.backgroundColor = color;
		styleController.setBackgroundBoxColor(color);
		updatePreview();
	}

	private void setTextColor(int color) {
		widgetSettings.textColor = color;
		styleController.setTextBoxColor(color);
		updatePreview();
	}

	private void createController() {
		// Must run only once: a second call throws because controller is already set. It needs
		// widgetSettings, widgetId, widgetType and locationId to be ready, so setUpViews calls it
		// near its end.
		CommonUtils.throwIfNotNull(controller, "Widget controller NOT null");

		ImageView previewBackground = (ImageView) activity.findViewById(R.id.preview_background);
		Drawable wallpaper = loadWallpaperDrawable();
		if (wallpaper != null) {
			previewBackground.setImageDrawable(wallpaper);
		}

		WidgetInfo widgetInfo = widgetSettings.getWidgetInfo(widgetId);
		controller = HostManager.getInstance().getWidgetHelper().createController(activity, widgetType, widgetInfo);
		controller.setSettings(widgetSettings);
		// The controller only feeds the preview; each updateSignal redraws it through
		// onControllerUpdated.
		controller.setUpdateEnabled(false);
		controller.setVisible(false);
		controller.updateSignal.addListener((s) -> onControllerUpdated(s));
		controller.start();
		// Draws the first preview immediately rather than waiting for an update signal.
		updatePreview();
	}

	private void onControllerUpdated(Event e) {
		updatePreview();
	}

	private void onCreateClicked(View button) {
		checkPermissionThenCreate();
	}

	/**
	 * Builds the result intent returned to the widget host.
	 */
	private Intent buildResultIntent() {
		Intent intent = new Intent();
		intent.setClass(activity, WidgetConfigurationActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Next to the standard widget id, the extras carry the chosen location and the state of
		// both switches.
		intent.putExtra("selectedId", locationId);
		intent.putExtra("showControls", showControlsSwitch.isChecked());
		intent.putExtra("showLocation", showLocationSwitch.isChecked());
		return intent;
	}

	private void createWidgetAndFinish2() {
		if (DebugLog.debugEnabled) DebugLog.logDebug("createWidgetAndFinish(), widgetId=" + widgetId);
		// Saving comes first, so settings reach the global model and the registry on the
		// fixed-location path too.
		saveSettings();

		// Rejects an id that is empty once its prefix is stripped. This check runs after
		// saveSettings, so settings are already written when it throws.
		if ("".equals(LocationIds.stripIdPrefix(locationId))) throw new IllegalArgumentException("locationId is an empty string");
		if (locationFixed) {
			// onReady must be set by the caller before this path is taken; the activity is not
			// finished here.
			onReady.run();
			return;
		}

		WidgetRegistry h = HostManager.getInstance().getWidgetHelper();
		h.updateWidget(widgetType, widgetId, locationId, showControlsSwitch.isChecked());
		Intent intent = buildResultIntent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Non-OK results, such as a cancelled picker, are ignored. Only request code 2 is handled,
		// and a missing locationId extra throws.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 2: {
				String id = intent.getStringExtra("locationId");
				CommonUtils.throwIfNull(id, "locationId null");
				onLocationSelected(id);
				break;
			}
		}
	}

	/**
	 * Also wires the Create button. It is called from setUpViews after transparencySeekBar and
	 * widgetSettings are assigned.
	 */
	private void setupTransparencyAndButton() {
		// When editing an existing widget the location starts as "#home"; otherwise it comes from
		// the working widget info.
		locationId = "#home";
		if (!editingExisting) {
			locationId = widgetSettings.getWidgetInfo(widgetId).locationId;
		}
		updateLocationText();

		// initial transparency comes from the saved widget settings
		WidgetThemeConfig settings = HostManager.getInstance().getModel().getWidgetModel();

		transparencySeekBar.setVisibility(View.VISIBLE);
		// Example: a saved alpha of 0.7 gives progress 100 * 0.3 = 30, and onProgressChanged
		// inverts it back to 1 - 30/100 = 0.7.
		int progress = (int) (100 * (1 - settings.getBackgroundAlpha()));
		transparencySeekBar.setProgress(progress);
		widgetSettings.setBackgroundAlpha(settings.getBackgroundAlpha());

		// The listener is attached after the initial setProgress, so that call does not try to
		// redraw before the controller exists.
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float alpha = 1 - ((float) seekBar.getProgress()) / 100;
				widgetSettings.setBackgroundAlpha(alpha);
				refreshController();
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		Button createButton = (Button) activity.findViewById(R.id.create_widget_button);
		createButton.setText(LocaleStrings.translate("Create Widget"));
		createButton.setOnClickListener((v) -> onCreateClicked(v));
	}

	private void saveSettings() {
		// Copies the working values and the current switch states into the live global model,
		// resets both the preview and the registry controllers, then pushes the widget's location
		// and controls flag to the registry.
		WidgetThemeConfig settings = HostManager.getInstance().getModel().getWidgetModel();

		// Alpha is read from the seek bar, not from widgetSettings; both use the same 1 -
		// progress/100 mapping.
		float alpha = 1 - ((float) transparencySeekBar.getProgress()) / 100;
		settings.setBackgroundAlpha(alpha);
		// The icon set id stored is the picker's selected theme name.
		String name = styleController.getSelectedThemeName();
		settings.setIconSetId(name);
		settings.themeId = widgetSettings.themeId;
		settings.showControls = showControlsSwitch.isChecked();
		settings.backgroundColor = widgetSettings.backgroundColor;
		settings.textColor = widgetSettings.textColor;
		settings.iconColor = widgetSettings.iconColor;
		settings.roundedCorners = widgetSettings.roundedCorners;
		settings.boldFont = boldFontSwitch.isChecked();

		refreshController();
		refreshSavedController();

		WidgetRegistry h = HostManager.getInstance().getWidgetHelper();
		h.updateWidget(widgetType, widgetId, locationId, showControlsSwitch.isChecked());
	}

	private void onLocationClicked(View view) {
		openLocationPicker();
	}

	private void onBoldFontChanged(CompoundButton view, boolean isChecked) {
		widgetSettings.boldFont = isChecked;
		updatePreview();
	}


	private void onShowControlsChanged(CompoundButton view, boolean isChecked) {
		// Only the working widget info changes here; the global showControls flag is written in
		// saveSettings.
		WidgetInfo widgetInfo = widgetSettings.getWidgetInfo(widgetId);
		widgetInfo.setShowControls(isChecked);
		updatePreview();
	}

	public void onColorPicked(int id, int color) {
		refreshController();
		// Any id other than background_color is treated as the text colour.
		if (id == R.id.background_color) {
			setBackgroundColor(color);
		} else {
			setTextColor(color);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for request codes without a registered callback are ignored.
		if (!permissionHelper.hasCallback(requestCode)) {
			return;
		}
		permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}

	public void saveIfNew() {
		// When editing an existing widget nothing is saved here; saving then goes through the
		// Create path.
		if (!editingExisting) {
			saveSettings();
		}
	}

	public void setSectionVisibility(SectionVisibility value) {
		sectionVisibility = value;
	}

	public void setEditingExisting(boolean b) {
		editingExisting = b;
	}

	public void setWidgetType(int widgetType) {
		this.widgetType = widgetType;
	}

	public void setLocationFixed(boolean b) {
		locationFixed = b;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public void onDestroy() {
		// After this the instance is unusable: permissionHelper is null and the controller is
		// gone.
		if (DebugLog.debugEnabled) DebugLog.logDebug("WidgetConfigurationActivity.onDestroy()");

		if (controller != null) {
			controller.dispose();
			controller = null;
		}

		styleController.clearSelectionSignals();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
		if (wallpaperManager != null) wallpaperManager.forgetLoadedWallpaper();
		permissionHelper.release();
		permissionHelper = null;
	}

	/**
	 * Reads locationFixed, sectionVisibility, editingExisting, widgetId and widgetType, so their
	 * setters must be called first.
	 */
	public void setUpViews() {
		TextView locationTitle = (TextView) activity.findViewById(R.id.location_title);
		locationTitle.setText(LocaleStrings.translate("Location"));
		locationTitle.setVisibility(locationFixed ? View.GONE : View.VISIBLE);
		locationText = (TextView) activity.findViewById(R.id.location_name);
		locationText.setOnClickListener( (v) -> onLocationClicked(v));
		activity.findViewById(R.id.location_property).setVisibility(locationFixed ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.font_section).setVisibility(sectionVisibility.fontSectionVisible ? View.VISIBLE : View.GONE);
		boldFontSwitch = (YoSwitch) activity.findViewById(R.id.bold_font);
		boldFontSwitch.setText(LocaleStrings.translate("Bold font"));

		showLocationSwitch = (YoSwitch) activity.findViewById(R.id.show_location);
		showLocationSwitch.setVisibility(sectionVisibility.locationSwitchVisible ? View.VISIBLE : View.GONE);
		if (!locationFixed) {
			showLocationSwitch.setText(LocaleStrings.translate("Show Location"));
			showLocationSwitch.setChecked(true);
		}
		showControlsSwitch = (YoSwitch) activity.findViewById(R.id.show_controls_switch);
		showControlsSwitch.setText(LocaleStrings.translate("Show controls"));
		showControlsSwitch.setVisibility(sectionVisibility.controlsSwitchVisible ? View.VISIBLE : View.GONE);
		// A fixed location hides the controls switch even when sectionVisibility allows it.
		if (locationFixed) {
			showControlsSwitch.setVisibility(View.GONE);
		}

		TextView view = (TextView) activity.findViewById(R.id.weather_icons_label);
		view.setText(LocaleStrings.translate("Weather icons"));

		view = (TextView) activity.findViewById(R.id.theme_label);
		view.setText(LocaleStrings.translate("Theme"));

		originalSettings = HostManager.getInstance().getModel().getWidgetModel();

		WidgetInfo infoModel = originalSettings.getWidgetInfo(widgetId);
		// A widget with no stored info gets a fresh one for "#home" with the current type.
		if (originalSettings.getWidgetInfo(widgetId) == null) {
			infoModel = new WidgetInfo(widgetId, widgetType, "#home");
		}
		boldFontSwitch.setChecked(originalSettings.boldFont);
		boldFontSwitch.setOnCheckedChangeListener((v, isChecked) -> {
			onBoldFontChanged(v, isChecked);
		});

		// Edits go to a clone, so the global model stays unchanged until saveSettings. The info
		// stored in the clone is the result of infoModel.copy().
		widgetSettings = (WidgetThemeConfig) originalSettings.clone();
		infoModel = infoModel.copy();
		widgetSettings.putWidgetInfo(infoModel);

		styleController.setDefaultConfig(originalSettings);
		styleController.setCurrentConfig(widgetSettings);
		styleController.bindViews();
		if (editingExisting) {
			// show-controls follows the global widget settings
			boolean showControls = originalSettings.showControls;

			// Widget type 3 always starts with controls off when editing.
			if (widgetType == 3) {
				showControls = false;
			}

			showControlsSwitch.setChecked(showControls);

			// and is stored in the widget info as well
			infoModel.setShowControls(showControls);
		} else {
			showControlsSwitch.setChecked(infoModel.isShowControls());
		}

		showControlsSwitch.setOnCheckedChangeListener((v, isChecked) -> {
			onShowControlsChanged(v, isChecked);
		});

		transparencySeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);

		String iconSet = null;
		if (originalSettings.hasIconSet()) {
			iconSet = originalSettings.getIconSetId();
		}

		int pairCount = originalSettings.getIconSets().size();
		// Example: with two or more icon sets and none saved, "shape" is chosen; with a single set
		// and none saved, iconSet stays null.
		boolean detectMode = pairCount > 1;
		if (detectMode && iconSet == null) {
			iconSet = "shape";
		}

		styleController.setIconSet(iconSet);

		TextView alphaText = (TextView) activity.findViewById(R.id.background_alpha_label);
		alphaText.setText(LocaleStrings.translate("Transparency"));

		roundedCornersSwitch = (YoSwitch) activity.findViewById(R.id.rounded_corners);
		roundedCornersSwitch.setChecked(originalSettings.roundedCorners);
		roundedCornersSwitch.setText(LocaleStrings.translate("Rounded corners"));
		roundedCornersSwitch.setOnCheckedChangeListener((v, isChecked) -> {
			onRoundedCornersChanged(v, isChecked);
		});

		// Create is offered only when editing an existing widget.
		activity.findViewById(R.id.create_widget_button).setVisibility(editingExisting ? View.VISIBLE : View.GONE);

		// Order matters. This call sets locationId, which the controller and the label need;
		// createController then draws the first preview, and the picker listeners are added once a
		// controller exists.
		setupTransparencyAndButton();

		createController();

		styleController.themeNameSignal.addListener(themeChangeListener);
		styleController.themeIdSignal.addListener(alphaListener);
	}

	private EventListener<String> themeChangeListener = new EventListener<String>() {
		@Override
		public void onEvent(String s) {
			String name = s;
			// Stores the picked icon set name in the working copy and redraws.
			widgetSettings.setIconSetId(name);
			updatePreview();
		}
	};

	private EventListener<Integer> alphaListener = new EventListener<Integer>() {
		@Override
		public void onEvent(Integer s) {
			int viewId = s;
			// Any value but 2 brings the seek bar back in line with the working alpha. When the
			// progress actually changes, setProgress fires onProgressChanged, which also resets
			// and redraws.
			if (2 != viewId) {
				transparencySeekBar.setProgress((int) ((1 - widgetSettings.getBackgroundAlpha()) * 100));
			}

			// Signals arriving before createController only sync the seek bar.
			if (controller == null) {
				return;
			}
			refreshController();
			updatePreview();
		}
	};

	/**
	 * Run by createWidgetAndFinish2 when locationFixed is true; null by default.
	 */
	public Runnable onReady = null;
}
