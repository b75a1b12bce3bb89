/*
 * Shows a loading page with a location title, an optional temperature and weather icon, a fixed
 * caption, a task label and a progress bar that follow the screen's current task. Attaching
 * enables the moment model and subscribes to model, location and task signals, then refreshes
 * progress, title and weather. Detaching removes those subscriptions and disables the model. Each
 * listener updates its text, icon or bar and calls invalidate, and doLayout places everything
 * again. When the screen swaps tasks, doTaskChange moves the progress listener to the new task.
 */
package yo.lib.gl.ui.screen.wait;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.gl.TextureFrame;
import app.text.field.TextField;

import app.main.stage.WeatherSession;
import app.weather.current.TemperatureFormatter;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.SimpleProgressIndicator;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.task.Task2;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

public class ProgressWaitPage extends WaitScreenPage {
	private LocationSelector myLocation;
	private MomentModel myMomentModel;

	/**
	 * Registered only between doAttach and doDetach, so weather changes while detached are picked
	 * up by the refresh at the end of doAttach.
	 */
	private EventListener onMomentModelChange = (event) -> {
		reflectWeather();
	};
	private EventListener onLocationChange = (event) -> {
		updateTitle();
	};

	private EventListener onTaskProgress = (event) -> {
		reflectTaskProgress();
	};

	/**
	 * The label is re-centred straight away because its width changes with the text;
	 * layoutTaskLabel reads the stage scale, so it needs the page to be on a stage.
	 */
	private EventListener onTaskLabelChange = (event) -> {
		reflectTaskLabel();
		layoutTaskLabel();
	};

	/**
	 * Translated and shown as the title whenever no location info is selected.
	 */
	public String defaultMessage = "";

	private TextField myTitleTxt;

	private DisplayObjectContainer myWeatherContainer;

	private TextField myTemperatureTxt;
	private WeatherIcon myWeatherIcon;

	private TextField myYoWindowTxt;

	private TextField myTaskLabelTxt;

	/**
	 * Raised on attach and lowered on detach; used only in debug log lines.
	 */
	private int counter = 0;

	private SimpleProgressIndicator myProgressIndicator;

	public ProgressWaitPage(WaitScreen screen, LocationManager2 locationManager) {
		super(screen);

		// The selector and the moment model built on it belong to this page and are released in
		// doDispose.
		myLocation = new LocationSelector(locationManager, "progressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");

		TextField t = new TextField(screen.mediumFontStyle);
		// The width cap is given in density-independent units, e.g. density 2 gives a cap of 500.
		t.setMaxWidth(250 * DeviceProfile.density);
		myTitleTxt = t;
		this.addChild(myTitleTxt);

		myWeatherContainer = new DisplayObjectContainer();
		addChild(myWeatherContainer);

		t = new TextField(screen.temperatureFontStyle);
		// Placeholder until reflectWeather sets a formatted temperature or clears the text.
		t.setText("?");
		myTemperatureTxt = t;
		myWeatherContainer.addChild(myTemperatureTxt);

		SpriteAtlas atlas = WeatherSession.current().task;

		t = new TextField(screen.mediumFontStyle);
		myYoWindowTxt = t;
		t.setText(LocaleStrings.translate("YoWindow Weather"));
		t.setAlpha(0.7f);
		addChild(myYoWindowTxt);

		t = new TextField(screen.mediumFontStyle);
		myTaskLabelTxt = t;
		t.setAlpha(0.7f);
		addChild(myTaskLabelTxt);

		myProgressIndicator = new SimpleProgressIndicator();
		myProgressIndicator.setFillColor(0x498cc9);
		myProgressIndicator.setBackgroundColor(0x1f5d94);
		myProgressIndicator.setPadding(0);
		addChild(myProgressIndicator);

		this.setInteractive(true);

		// Reads the label of the screen's current task, so the screen needs a task set before this
		// page is constructed.
		reflectTaskLabel();

	}

	
	/**
	 * Centres the label horizontally and puts its bottom 8 scaled units above the top of the
	 * progress bar, e.g. scale 2, bar at y 1000 and label height 30 give y = floor(1000 - 16 - 30)
	 * = 954.
	 */
	private void layoutTaskLabel()
	{
		float ds = getStage().getDisplayController().scale;
		TextField t = myTaskLabelTxt;
		float x = (float)Math.floor(this.getWidth()/2 - t.getWidth()/2);
		float y = (float)Math.floor(myProgressIndicator.getY() - 8*ds - t.getHeight());
		t.setX(x);
		t.setY(y);
	}
	
	/**
	 * A task with no label shows the translated "Loading" followed by three dots.
	 */
	private void reflectTaskLabel ()
	{
		TextField t = myTaskLabelTxt;
		String loadingStr = LocaleStrings.translate("Loading") + "...";
		String label = myScreen.getTask().getLabel();
		String s = label != null ? label : loadingStr;
		t.setText(s);
	}
	
	/**
	 * The bar is hidden with no task or zero total units, which also keeps the division below from
	 * using zero. Units above the total are logged and clamped unless the total is -1. Example: 30
	 * of 120 units gives 0.25, passed as 25.
	 */
	private void reflectTaskProgress()
	{
		Task2 task = myScreen.getTask();
		boolean visible = task != null ? task.getTotalUnits() != 0 : false; 
		myProgressIndicator.setVisible(visible);
		if(!visible) return;

		float units = task.getUnits();
		if(units > task.getTotalUnits() && task.getTotalUnits() != -1)
		{
			DebugLog.logSevere("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
			units = task.getTotalUnits();
		}

		float progress = units/task.getTotalUnits();

		myProgressIndicator.setProgress(progress*100);
	}
	
	/**
	 * With no current location id the temperature is cleared and any icon hidden. Otherwise both
	 * show only when the temperature is not NaN and the model has weather. The icon is created on
	 * the first call that gets past the id check, from the "weather_icons_large" regions of the
	 * session atlas.
	 */
	private void reflectWeather()
	{
		if(myLocation.getCurrentId() == null)
		{
			myTemperatureTxt.setText("");
			if(myWeatherIcon != null) myWeatherIcon.setVisible(false);
			invalidate();
			return;
		}

		boolean visible = !Float.isNaN(myMomentModel.weather.temperature.getValue()) && myMomentModel.weather.hasWeather;
		myTemperatureTxt.setVisible(visible);
		if(visible)
		{
			String s = TemperatureFormatter.format(myMomentModel.weather, false, false);
			// A leading space is put before the formatted temperature.
			s = " " + s;

			myTemperatureTxt.setText(s);
		}

		if(myWeatherIcon == null) {
			TextureFrame[] textures = WeatherSession.current().task.getRegions("weather_icons_large");
			myWeatherIcon = new WeatherIcon(textures);
			myWeatherContainer.addChild(myWeatherIcon);
		}
		myWeatherIcon.setVisible(visible);
		if(visible) {
			myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		}
		// Triggers doLayout, which skips the temperature when its text is empty and the icon when
		// it is hidden.
		invalidate();
	}
	
	/**
	 * No selected info gives the default message, an empty location gives a blank title, and any
	 * other gives the full display name.
	 */
	private void updateTitle()
	{

		LocationInfo info = myLocation.getSelectedInfo();
		if(info == null)
		{
			myTitleTxt.setText(LocaleStrings.translate(defaultMessage));
			return;
		}
		
		String s = info.getFullDisplayName();
		myLocation.getLocationManager();
		if(myLocation.isEmptyLocation())
		{
			s = "";
		}
		
		myTitleTxt.setText(s);

	}


	/**
	 * The model is enabled before its listener is added. The three refresh calls run last because
	 * changes made while detached were not heard. Task signals are joined only if a task exists at
	 * this point.
	 */
	@Override
	protected void doAttach() {
		DebugLog.logDebug("ProgressWaitPage.doAttach(), " + counter++);
		
		invalidate();

		myMomentModel.setEnabled(true);
		
		myMomentModel.onChange.addListener(onMomentModelChange);
		myLocation.changeEvent.addListener(onLocationChange);



		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.addListener(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.addListener(onTaskLabelChange);
		}

		reflectTaskProgress();

		updateTitle();

		reflectWeather();
	}

	@Override
	protected void doDetach() {
		// Undoes doAttach: listeners are removed before the model is disabled, and task listeners
		// only if a task is still set.
		DebugLog.logDebug("ProgressWaitPage.doDetach(), " + counter--);

		myMomentModel.onChange.removeListener(onMomentModelChange);
		myLocation.changeEvent.removeListener(onLocationChange);
		
		myMomentModel.setEnabled(false);

		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.removeListener(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.removeListener(onTaskLabelChange);
		}
	}
	
	@Override
	protected void doDispose() {
		// The model is disposed before the selector it was created from, then the base container
		// disposal runs.
		myMomentModel.dispose();
		myMomentModel = null;

		myLocation.dispose();
		myLocation = null;
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		float ds = getStage().getDisplayController().scale;
		float m = 8 * ds;

		TextField t = myTitleTxt;
		float x = (float)Math.floor(this.getWidth()/2 - t.getWidth()/2);
		t.setX(x);
		// Puts the title's bottom m + 64 scaled units above the vertical centre, but never above
		// m. Example: scale 1, height 800, title height 40 gives max(8, 400 - 40 - 8 - 64) = 288.
		// From here y follows the bottom edge of the last placed item.
		float y = Math.max(m, this.getHeight() / 2 - t.getHeight() - m - 64 * ds);
		t.setY((float)Math.floor(y));
		y += t.getHeight();
		
		// Weather is hidden only on phones in portrait.
		boolean showWeather = !DeviceProfile.isPhone || getStage().isLandscape();
		myWeatherContainer.setVisible(showWeather);

		if (myWeatherContainer.isVisible())
		{
			t = myTemperatureTxt;

			if(t.getText() != null && !t.getText().equals(""))
			{
				x = (float)Math.floor(this.getWidth()/2 - t.getWidth()/2);
				t.setX(x);
				y += m;
				t.setY((float)Math.floor(y));
				y += t.getHeight();
			}
			
			if(myWeatherIcon != null && myWeatherIcon.isVisible()) {
				// The icon is drawn 1.4 times larger, so the scaled width is used to centre it.
				float iconScale = 1.4f;
				x = (float)Math.floor(this.getWidth()/2 - myWeatherIcon.getWidth()*iconScale/2);
				myWeatherIcon.setX(x);
				y += m;
				y = (float)Math.floor(y);
				myWeatherIcon.setY(y);
				myWeatherIcon.setScaleX(iconScale);
				myWeatherIcon.setScaleY(iconScale);
				myWeatherIcon.setAlpha(0.8f);
				y += myWeatherIcon.getHeight();
			}
		}

		SimpleProgressIndicator pi = myProgressIndicator;
		// The bar spans the middle half of the width with height m, 15 scaled units above the
		// bottom, e.g. width 1000 gives x 250 and width 500.
		x = getWidth()/4; 
		y = getHeight() - 15*ds;
		pi.setX(x);
		pi.setY(y);
		pi.setSize(getWidth()/2, m);

		
		TextField tf = myTaskLabelTxt;
		 // The task label ends m above the bar, and the caption below ends m above the task label.
		 y = y - tf.getHeight() - m;
		x = (float)Math.floor(this.getWidth()/2 - tf.getWidth()/2);
		tf.setX(x);
		tf.setY((float)Math.floor(y));
		
		tf = myYoWindowTxt;
		y = y - tf.getHeight() - m;
		x = (float)Math.floor(this.getWidth()/2 - tf.getWidth()/2);
		tf.setX(x);
		tf.setY((float)Math.floor(y));
		
	}
	
	/**
	 * Only the progress listener moves to the new task; the bar is refreshed and a new layout
	 * requested.
	 */
	@Override
	protected void doTaskChange(Task2 value, Task2 oldTask)
	{
		if(oldTask != null)
		{
			oldTask.onProgressSignal.removeListener(onTaskProgress);
		}
		if(value != null)
		{
			value.onProgressSignal.addListener(onTaskProgress);
		}
		reflectTaskProgress();
		invalidate();
	}
	
	public void resetLocation()
	{
		// The title follows through the location change event, which is only listened to while
		// attached.
		myLocation.reset();
	}
	
	/**
	 * Title and weather are refreshed in the selection callback, whether or not the page is
	 * attached.
	 */
	public void selectLocation(String id)
	{
		myLocation.selectWithCallback(id, new rs.lib.mp.Task2(){
			@Override
			public void run() 
			{
				updateTitle();
				reflectWeather();
			}
		});
	}
}
