/*
 * Hosts a weather radar map screen. doCreateView reads the launch extras, stores the API
 * credentials, builds the legend and time-line controls, and asks the host's map wrapper to create
 * a map. When the map reports it is ready, initMap builds a RadarModel on top of a web client,
 * session and tile factory, then wires the model's signals back into this fragment. From then on
 * the model drives the seek bar, time badge, loading indicator and play button, while drags and
 * taps call back into the model through selectMoment, play, pause, refresh and retryTile. The
 * fields radarModel, map and timeControlBar are shared by all these callbacks, so isDestroyed and
 * the null checks stop late callbacks from running after onDestroyView has disposed of the model
 * and map.
 */
package yo.radar;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import yo.valdero.ui.FileUtils;
import yo.app.animation.ViewAnimator;
import app.host.BaseFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.core.DebugLog;
import app.core.DeviceProfile;
import util.DensityUtils;
import k.a.o.view.ProgressBarKt;
import k.a.o.view.ViewExtensionsKt;
import app.collect.ListUtil;
import app.rallelix.web.RallelixCache;
import app.rallelix.web.RallelixSession;
import app.rallelix.web.RallelixWebClient;
import app.radar.log.RadarLog;
import app.map.projection.TileBounds;
import app.radar.request.RallelixTileFactory;
import app.rallelix.settings.RallelixCredentials;
import app.radar.tile.CountryCode;
import app.radar.tile.CountryLookup;
import app.radar.tile.RadarModel;
import app.radar.tile.RadarSource;
import app.radar.tile.StatefulTileParams;
import app.radar.tile.TimeMoment;
import app.tile.repository.TileState;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.LatLngBounds2;
import rs.lib.mp.map.MapApi;
import rs.lib.mp.map.Projection;
import rs.lib.mp.map.MarkerOptions2;
import rs.lib.mp.map.ScreenPoint;
import rs.lib.mp.time.Clock;
import rs.lib.util.StringPairs;
import rs.weather.radar.rallelix.model.AuthenticationData;
import rs.weather.radar.rallelix.model.CapabilitiesData;

import yo.host.HostManager;
import yo.host.nav.UnlockNavigator;
import yo.host.startup.LicenseInfo;
import yo.lib.utils.GsonUtils;
import yo.radar.weather.WeatherCellsController;
import yo.radar.tile.CheckerboardDrawable;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.SeekValue;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.WeatherCellsBar;

public class RadarFragment extends BaseFragment {
	/**
	 * Kept as one instance so that onDestroyView can remove exactly the listener that initMap
	 * added to stateSignal.
	 */
	private final EventListener<Object> stateListener = new RadarSetupListener(this);
	private View controlWrapper;
	/**
	 * Created in doCreateView and disposed and nulled in onDestroyView. initMap gives it the model
	 * as its overlayController.
	 */
	WeatherCellsController radarHelper;
	private RadarPlayButton topPlayButton;
	RadarTimeControlBar timeControlBar;
	/**
	 * Starts out as the same view as topPlayButton. In landscape, when interactions are enabled,
	 * bindViews replaces it with the control bar's own button.
	 */
	RadarPlayButton playButton;
	private View legendView;
	private TextView timeBadge;
	/**
	 * Base URL of the radar API.
	 */
	private String baseUrl = null;
	/**
	 * Radar API version.
	 */
	private int apiVersion = 1;

	String locationId;

	/**
	 * Null until initMap runs and again after onDestroyView, so any callback that reads it has to
	 * run inside that window.
	 */
	RadarModel radarModel;
	/**
	 * Cleared in doCreateView and set in onDestroyView. The one-second stats loops and the
	 * time-line callbacks check it so they stop once the view is gone.
	 */
	private boolean isDestroyed;
	/**
	 * A Handler built with no Looper argument posts to the looper of the thread that creates the
	 * fragment. It carries the delayed stats refreshes, which onDestroyView removes.
	 */
	private final Handler handler = new Handler();
	private TextView memInfoView;
	private TextView tileInfoView;
	/**
	 * Overwritten in doCreateView from the extra_loc_cat extra before initMap passes it to
	 * RadarModel.
	 */
	private CountryCode locationCategory = CountryCode.UNITED_STATES;
	private boolean isLandscape;
	/**
	 * Never set to true in this class, so the local RallelixCache in initMap is installed only if
	 * this changes.
	 */
	private boolean needsAuthentication = false;
	/**
	 * Set by the touch hit test when a touch lands on a tile in the error state. onMapTouched
	 * consumes it and then clears it.
	 */
	private StatefulTileParams interceptedTile;
	private MapApi map;
    /**
     * Set at the end of initMap's camera setup and reset in onDestroyView. onStart asks for an
     * asynchronous map load only while it is false.
     */
    private boolean isMapReady;
    private Projection projection;
    private MapTouchInterceptView touchInterceptView;

	public RadarFragment() {
		// Because the instance is not retained, a configuration change builds a new fragment, so
		// isLandscape and the orientation-specific views are read again each time.
		setRetainInstance(false);
		setLogTag("RadarFragment");
	}

	private void onTimeLineProgress(Object event) {
		// Reads the seek bar's current progress and ignores the event payload, so the badge
		// follows whatever frame the bar shows.
		int index = timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress();
		showTimeAt(index);
	}

	private void showTimeAt(int index) {
		// The index must be valid in the moment list. The time is shifted by the location's
		// time-zone offset before formatting. The badge shows the translated LIVE only when the
		// moment is flagged now and the source is not NWS_RADAR; in every other case it shows the
		// formatted clock time.
		TimeMoment item = (TimeMoment) radarModel.getTimeMoments().get(index);
		String timeString = TimeLineSeekBar.formatTime(Clock.applyTimeZone(item.getTimeMillis(), radarHelper.location.getMainInfo().getTimeZoneOffset()));
		String label = radarModel.getSource() == RadarSource.NWS_RADAR || !item.isNow ? timeString : LocaleStrings.translate("LIVE");
		timeBadge.setText(label);
		timeBadge.setVisibility(View.VISIBLE);
	}

	private void setupTimeLine() {
		TimeLineSeekBar seekBarView = timeControlBar.getTimeLineSeekBar();
		List<TimeMoment> capabilities = radarModel.getTimeMoments();
		// With no moments the method returns early, so the bar keeps its previous max, values and
		// listener.
		if (capabilities.isEmpty()) {
			return;
		}
		String live = LocaleStrings.translate("LIVE");
		// The index of the moment flagged isNow becomes both the initial progress and the
		// listener's starting lastProgress.
		int selectedIndex = ((ListUtil) null).indexOf(capabilities, new ListUtil.ListMatcher<TimeMoment>() {
			@Override
			protected boolean matches() {
				return getCurrent().isNow;
			}
		});
		// Progress runs from 0 to size-1, so each progress value is a direct index into the moment
		// list.
		seekBarView.setMax(capabilities.size() - 1);
		List<SeekValue> values = new ArrayList<>();
		((ListUtil) null).forEach(capabilities, new ListUtil.IndexedItem<TimeMoment>() {
			@Override
			public void run() {
				TimeMoment it = item;
				String text = it.isNow ? live : TimeLineSeekBar.formatTime(
								Clock.applyTimeZone(it.getTimeMillis(), radarHelper.location.getMainInfo().getTimeZoneOffset()));

				// The last argument is the value's fraction along the bar. With 5 moments, index 2
				// gives 2/4 = 0.5 and index 4 gives 1.0.
				values.add(new SeekValue(text,
								item.isNow,
								item.getTimeMillis(),
								index / (float) (capabilities.size() - 1)));
			}
		});

		seekBarView.setValues(values);
		seekBarView.setProgress(selectedIndex);

		seekBarView.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
			// Remembers the last progress that was handled, so repeated callbacks for the same
			// step are dropped. For example, several drag moves inside one step cause only one
			// selectMoment.
			private int lastProgress = selectedIndex;

			@Override
			public void onStartTracking(SeekBar seekBar) {
				onTimeLineTouchStart(seekBar);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (lastProgress == progress) {
					return;
				}
				lastProgress = progress;
				onTimeLineProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				onTimeLineTouchStop(seekBar);
			}
		});
	}

	/**
	 * Re-entry point for the delayed memory loop. After destruction it returns without
	 * rescheduling, which ends the loop.
	 */
	private void startMemoryStats() {
		if (isDestroyed) {
			return;
		}
		showMemoryStats();
	}

	private static void tintBackground(View view, Drawable drawable, int color) {
		// Copying through the constant state and calling mutate keeps setColor from recoloring
		// other drawables that share the same resource. Results that are not a GradientDrawable
		// leave the view's background unchanged.
		Drawable clone = drawable.getConstantState().newDrawable().mutate();
		if (clone instanceof GradientDrawable) {
			GradientDrawable gradientDrawable = (GradientDrawable) clone;
			gradientDrawable.setColor(color);
			view.setBackground(gradientDrawable);
		}
	}

	/**
	 * Checks if the map service is available and shows an error dialog if it is not.
	 * @return always true.
	 */
	private boolean checkMapService() {
		if (map.isMapServiceAvailable()) {
			return true;
		}

		map.showErrorDialog();
		return true;
	}

	/**
	 * Re-entry point for the delayed tile-stats loop, with the same stop-on-destroy rule as
	 * startMemoryStats.
	 */
	private void startTileStats() {
		if (isDestroyed) {
			return;
		}
		showTileStats();
	}

	private CapabilitiesData loadCapabilities() {
		try {
			// Reads the bundled JSON asset and parses it with Gson. An IOException is rethrown as
			// an Error, which ordinary catch blocks for Exception will not catch. Only the local
			// cache in initMap calls this.
			byte[] data = FileUtils.readBytes(getActivity().getAssets().open("radar/capabilities_response.json"));
			return GsonUtils.fromJson(new String(data), CapabilitiesData.class);
		}
		catch (IOException e) {
			throw new Error(e);
		}
	}

	final void initRadarViews() {
		// Marks the seek bar as loaded and sets its time zone before setupTimeLine, so labels are
		// formatted in the location's zone. It then links playSignal to play and pauseSignal to
		// pause on the model.
		TimeLineSeekBar seekBarView = timeControlBar.getTimeLineSeekBar();
		seekBarView.setState(TimeLineSeekBar.State.LOADED);
		seekBarView.setTimeZone(radarHelper.location.getMainInfo().getTimeZoneOffset());
		setupTimeLine();
		playButton.playSignal.addListener(event -> onReloadRequested(event));
		playButton.pauseSignal.addListener(event -> onRefreshTiles(event));
		WeatherCellsBar barView = seekBarView.getWeatheCellsBar();
		radarHelper.applyCellLayout(barView);

		// Forces the control wrapper to measure again now that the bar has content.
		findViewById(yo.app.R.id.control_wrapper).requestLayout();
	}

	private void hideTimeBadge() {
		// Fades only a visible badge, so repeated calls do not restart the animation.
		if (timeBadge.getVisibility() == View.VISIBLE) {
			ViewAnimator.fadeOut(timeBadge);
		}
	}

	private void bindViews() {
		timeControlBar = (RadarTimeControlBar) findViewById(yo.app.R.id.control_bar);
		View bottomSection = findViewById(yo.app.R.id.bottom_section);
		bottomSection.setVisibility(View.VISIBLE);
		// The landscape badge replaces the portrait one. Later code such as tintBackground and
		// showTimeAt uses whichever view was chosen here.
		timeBadge = (TextView) findViewById(yo.app.R.id.portrait_time_badge);
		if (isLandscape) {
			timeBadge = (TextView) findViewById(yo.app.R.id.landscape_time_badge);
		}
		TimeLineSeekBar seekBarView = timeControlBar.getTimeLineSeekBar();
		radarHelper.weatherCellsBar = seekBarView.getWeatheCellsBar();

		LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
		// Interactions count as paid when the debug flag is on or the license is unlocked.
		// Portrait and unlocked gives a hidden control-bar play button and a visible top button,
		// and playButton stays as the top button.
		boolean paid = Flags.enabled || licenseInfo.isUnlocked();
		boolean enableInteractions = isLandscape && paid;
		timeControlBar.setPlayVisible(enableInteractions);
		if (enableInteractions) {
			playButton = timeControlBar.getPlayButton();
		}

		// Needs topPlayButton, which doCreateView assigns before calling this method.
		topPlayButton.setVisibility(!isLandscape && paid ? View.VISIBLE : View.GONE);


		// Runs the seek-bar update only after the bottom section has been laid out, so its
		// measured sizes are available.
		ViewExtensionsKt.performAfterLayoutFinishes(bottomSection, new SeekBarUpdateAction(this, seekBarView));

		RadarLog.debug("YoRadar::RadarFragment", "onRetry");
		// A retry on the time line reloads radar frames, while a retry on the weather cells
		// reloads weather data through the helper.
		seekBarView.retryEvent.addListener(event -> onFrameRequested(event));
		seekBarView.weatherRetryEvent.addListener(event -> onMapStateChanged(event));
	}

	private boolean isOutsidePlayButton(MotionEvent event) {
		Rect rect = new Rect();
		playButton.getGlobalVisibleRect(rect);
		// Returns true when the raw touch point lies outside the play button's global visible
		// rectangle.
		return !rect.contains((int)event.getRawX(), (int)event.getRawY());
	}

	private void openBuyPage(View v) {
		UnlockNavigator.openUnlockScreen(getActivity(), 3);
	}

	/**
	 * Reverse color array if the current layout is right to left, used in legend coloring
	 */
	private void reverseIfRtl(int[] colorsArray) {
		boolean isRtl = getResources().getBoolean(yo.app.R.bool.is_rtl);
		if (!isRtl) {
			return;
		}
		int colorCount = colorsArray.length;
		// Swaps in place for length/2 iterations, so [a,b,c,d,e] becomes [e,d,c,b,a] and the
		// middle element stays put. setupLegend builds new arrays on every call, so no array is
		// reversed twice.
		for (int i = 0; i < colorCount / 2; i++) {
			int leftColor = colorsArray[colorsArray.length - 1 - i];
			colorsArray[colorsArray.length - 1 - i] = colorsArray[i];
			colorsArray[i] = leftColor;
		}

	}

	private void onMapReadyCallback(Boolean o) {
		// Ignores the flag it receives and sets up the map already held in the field.
		initMap(map);
	}

	final void setLoading(boolean isLoading) {
		ProgressBar progressBar = (ProgressBar) findViewById(yo.app.R.id.progress_bar);
		ProgressBarKt.changeProgressColor(progressBar, yo.app.R.color.radar_progress_color);
		ViewExtensionsKt.setVisibleOrGone(progressBar, isLoading);
		FragmentActivity activity = getActivity();
		View horizontalProgress = findViewById(yo.app.R.id.horizontal_progress_section);

		// The grey translucent background is applied only for unlocked users. Otherwise the color
		// is 0, which in Android color ints is fully transparent.
		int bg = HostManager.getInstance().getModel().getInfoRegistry().isUnlocked() ? ContextCompat.getColor(activity, yo.app.R.color.radar_grey_transparent) : 0;
		horizontalProgress.setBackgroundColor(bg);
	}

	private void setupLegend(View section) {
		// Each index ties a section view to its color stops and its label: Rain, Sleet and Snow in
		// that order.
		int[] sectionIds = new int[]{yo.app.R.id.section_1, yo.app.R.id.section_2, yo.app.R.id.section_3};

		int[][] colorsArray = new int[][]{
			{
				0xFF00E182, 0xFF00C855, 0xFF00A541,
				0xFF008737, 0xFF006E32, 0xFF005F28,
				0xFFFFEB00, 0xFFF56400, 0xFFEB008C,
				0xFF7C007C
			},
			{0xFFFFC8DE, 0xFF8C0A69},
			{0xFF3CF0FA, 0xFF050055}

		};
		String[] labels = new String[]{LocaleStrings.translate("Rain"), LocaleStrings.translate("Sleet"), LocaleStrings.translate("Snow")};
		for (int i = 0; i < 3; i++) {
			View sectionView = section.findViewById(sectionIds[i]);
			View image = sectionView.findViewById(yo.app.R.id.image);
			int[] sectionColors = colorsArray[i];
			reverseIfRtl(sectionColors);
			GradientDrawable gradientDrawable = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT,
							sectionColors);
			gradientDrawable.setCornerRadius(getResources().getDimensionPixelSize(yo.app.R.dimen.radar_legend_corner_radius));
			image.setBackground(gradientDrawable);

			TextView title = (TextView) sectionView.findViewById(yo.app.R.id.title);
			title.setText(labels[i]);

			// On phones the second section's image is widened to the larger of 60dp and the title
			// width minus both side margins. For example, a 200px title with 16px margins gives
			// 168px, unless 60dp is wider.
			if (i == 1 && DeviceProfile.isPhone) {
				title.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int titleWidth = title.getMeasuredWidth();
				ViewGroup.LayoutParams imageParams = image.getLayoutParams();
				int sidePadding = getResources().getDimensionPixelSize(yo.app.R.dimen.base_content_margin);
				imageParams.width = Math.max(DensityUtils.dpToPxInt(getActivity(), 60), titleWidth - sidePadding * 2);
				image.setLayoutParams(imageParams);
			}
		}
	}

	private void onReloadRequested(Object e) {
		radarModel.play();

	}

	final void updateLegendHeight() {
		// The local variable hides the field. The height is read from the laid-out control_wrapper
		// view and copied onto the field, which holds the touch interceptor, so this must run
		// after layout or the height will be 0.
		View controlWrapper = findViewById(yo.app.R.id.control_wrapper);
		ViewGroup.LayoutParams legendViewLayout = this.controlWrapper.getLayoutParams();
		legendViewLayout.height = controlWrapper.getHeight();
		this.controlWrapper.setLayoutParams(legendViewLayout);
		if(isLandscape) legendView.setVisibility(View.VISIBLE);
	}

	private void showMemoryStats() {
		long mb = 1024 * 1024;
		// Integer division truncates to whole megabytes, so 268435456 bytes shows as 256MB.
		String memInfoString = "Memmory stats.\nTotal: " + Runtime.getRuntime().maxMemory() / mb + "MB"
						+ "\nConsumed: " + Runtime.getRuntime().totalMemory() / mb + "MB\nAcmeweather support team.";
		memInfoView.setText(memInfoString);
		// Reschedules itself through startMemoryStats every 1000 ms until the view is destroyed.
		handler.postDelayed(() -> startMemoryStats(), 1000);
	}

	private void onRefreshTiles(Object e) {
		radarModel.pause();
	}

	private void showTileStats() {
		// Shows zero counts while no model exists, both before initMap and after destruction.
		int totalTiles = radarModel == null ? 0 : radarModel.getTileCount();
		int requestedTiles = radarModel == null ? 0 : radarModel.getRequestCount();
		String tileInfoString = "Tiles stats.\ntotal count: " + totalTiles + "\nrequest count: " + requestedTiles;
		tileInfoView.setText(tileInfoString);
		handler.postDelayed(() -> startTileStats(), 1000);
	}

	/**
	 * Returns null as its Unit value so it fits Kotlin function types. It lays out the cells and
	 * then fills them with placeholders.
	 */
	private Unit applyWeatherCells(TimeLineSeekBar seekBarView) {
		WeatherCellsBar cellsBar = seekBarView.getWeatheCellsBar();
		radarHelper.applyCellLayout(cellsBar);
		cellsBar.fillPlaceholderCells();
		return null;
	}

	private void onFrameRequested(Object event) {
		radarModel.refresh();
	}

	private void onMapStateChanged(Object event) {
		radarHelper.loadWeather();
	}

	private Unit showZoomToast(Integer zoom) {
		// Shows the toast only when verbose logging is on.
		if (Flags.verboseLogEnabled) {
			Toast.makeText(getActivity(), "Zoom changed to " + zoom.toString(), Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	private void onMapTouched(MotionEvent event) {
		// Retries only when the raw point of the click still lies inside the intercepted tile's
		// screen bounds. The tile is cleared either way, so each interception is used at most
		// once.
		if (TileBounds.instance.tileBounds(projection, interceptedTile.getBaseParams()).contains(event.getRawX(), event.getRawY())) {
			radarModel.retryTile(interceptedTile);
		}
		interceptedTile = null;
	}

	private void showNetworkError() {
		Toast toast = Toast.makeText(getActivity(), LocaleStrings.translate("Network error"), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void onLoadError(Object event) {
		// A detached fragment has no activity for views or toasts, so the error is dropped.
		if (getActivity() == null) return;
		setLoading(false);
		timeControlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR);
		// Posting to the control bar shows the toast after the current UI work finishes.
		timeControlBar.post(() -> showNetworkError());
	}

	private void onLoadingStarted(String tag) {
		RadarLog.debug("YoRadar::RadarFragment", "onLoadingStarted: %s", tag);
		setLoading(true);
	}

	private void onLoadingFinished(Object event) {
		RadarLog.debug("YoRadar::RadarFragment", "onLoadingFinished");
		setLoading(false);
	}

	private void onResetTilesClicked(View v) {
		radarModel.resetTiles();
	}

	private void onShowDebugTilesClicked(View v) {
		radarModel.toggleDebugTiles();
	}

	private void onZoomInClicked(View v) {
		radarModel.zoomIn();
	}

	private void onZoomOutClicked(View v) {
		radarModel.zoomOut();
	}

	private void onTest1Clicked(View v) {
		radarModel.debugOptions.enabled = false;
	}

	private void onDumpStateClicked(View v) {
		radarModel.dumpState();
	}

	private void onZoomChanged(Integer zoom) {
		// Linked to frameIndexSignal in initMap, so each frame index the model sends moves the
		// seek bar.
		setTimeLineProgress(zoom);
	}
	
	private void onTileStateChanged(Object event) {
		// Linked to playbackFinishedSignal. It hides the badge and puts the play button back in
		// action state 0.
		hideTimeBadge();
		if (timeControlBar != null) playButton.setActionState(0);
	}

	public void initMap(MapApi _map) {
        map = _map;
        map.getUISettings().setZoomControlsEnabled(false);
        // The projection is cached for the touch hit test and onMapTouched.
        projection = map.getMapProjection();
        
        
        if (getResources().getBoolean(yo.app.R.bool.isNightMode)) {
            map.loadStyle(yo.app.R.raw.mapstyle_night);
        }

        // Without an intent, setup stops here: no camera move, no model, and isMapReady stays
        // false.
        if (getIntent() == null) return;
		LatLng2 center = new LatLng2(getIntent().getDoubleExtra("extra_lat", 40.705311), getIntent().getDoubleExtra("extra_long", -74.2581954));
		// The camera centers on the lat/long extras, or on the built-in defaults, at zoom 6, and
		// the marker is placed at that same point.
		map.moveCamera(center,6);

		RadarLog.debug("YoRadar::RadarFragment", "onMapReady: locationCat=%s",this.locationCategory);
        isMapReady = true;
        
        LatLng2 markerLatLng = new LatLng2(center.getLatitude(), center.getLongitude());
        MarkerOptions2 mOptions = new MarkerOptions2(yo.app.R.drawable.ic_map_marker_blue, markerLatLng, 0.9F);
        map.addMarkerFromResource(mOptions);
        
		// When the flag is set, a cache that never hits the network is installed. It returns a
		// fresh token and the bundled capabilities.
		RallelixWebClient webClient = new RallelixWebClient(this.baseUrl);
		if (this.needsAuthentication) {
			webClient.setCache(new RallelixCache() {

				@Override
				public AuthenticationData getAuthentication() {
					AuthenticationData authentication = new AuthenticationData();
					authentication.accessToken = UUID.randomUUID().toString();
					// 24*60*60 gives 86400, and each call creates a new random token.
					authentication.expiresIn = 24 * 60 * 60;
					// Now in millis.
					authentication.timestamp = System.currentTimeMillis();
					return authentication;
				}

				@Override
				public CapabilitiesData getCapabilities() {
					return RadarFragment.this.loadCapabilities();
				}
			});
		}
		RallelixSession session = new RallelixSession(webClient);
		RallelixTileFactory tileFactory = new RallelixTileFactory(session, this.map.getApplyTransparencyToTiles());

		boolean verboseLog = Flags.verboseLogEnabled;
		// The model is built with the map, location category, API version and tile factory. The
		// checkerboard images it receives next are shown for tiles that are loading and tiles that
		// failed.
		this.radarModel = new RadarModel(this.map, this.locationCategory, this.apiVersion, tileFactory);
		radarModel.setLoadingImage(CheckerboardDrawable.createIconBytes(getActivity(), false));
		radarModel.setErrorImage(CheckerboardDrawable.createIconBytes(getActivity(), true));
		radarModel.frameIndexSignal.addListener(v -> onZoomChanged(v));
		radarModel.playbackFinishedSignal.addListener(v -> onTileStateChanged(v));
		radarModel.frameChangedSignal.addListener(v -> onTimeLineProgress(v));
		radarModel.setZoomChangeAction(new ReserveButtonAction(this));
		// Intercepts touches on tiles that failed to load, so they can be retried.
		touchInterceptView.hitTest = new Function1<MotionEvent, Boolean>() {
			private final Point touchPoint = new Point();

			@Override
			public Boolean invoke(MotionEvent event) {
				// The view-local touch point, rounded into a reused Point, finds the tile under
				// the finger. The raw screen point is then checked against that tile's bounds,
				// matching the check in onMapTouched.
				touchPoint.set(Math.round(event.getX()), Math.round(event.getY()));
				LatLng2 touchLatLng = projection.fromScreenLocation(new ScreenPoint(touchPoint.x, touchPoint.y));

				LatLngBounds2 bounds = map.getVisibleRegion().getBounds();
				StatefulTileParams tile = radarModel.findTileAt(touchLatLng, bounds);

				// Only tiles in the error state are intercepted. Any other touch falls through to
				// the map.
				if (tile == null || tile.getState() != TileState.STATE_ERROR) {
					return false;
				}
				else {
					RadarLog.trace("YoRadar::RadarFragment", "hasInterceptingTile: tile=${params}");
					if (TileBounds.instance.tileBounds(projection, tile.getBaseParams()).contains(event.getRawX(), event.getRawY())) {
						RadarFragment.this.interceptedTile = tile;
						RadarLog.trace("YoRadar::RadarFragment", "intercepting tile touch");
						return true;
					} else {
						return false;

					}
				}
			}
		};
		// The click handler relies on the hit test having stored interceptedTile first.
		touchInterceptView.clickSignal.addListener(event -> onMapTouched(event));
        
		radarModel.errorSignal.addListener(v -> onLoadError(v));
		radarModel.loadingStartedSignal.addListener(v -> onLoadingStarted(v));
		radarModel.loadingFinishedSignal.addListener(v -> onLoadingFinished(v));
		radarModel.stateSignal.addListener(stateListener);
        
        radarModel.getOnTilesChanged().addListener(new EventListener<Object>() {
			@Override
			public void onEvent(Object event) {
			}
		});
        
        radarModel.getOnTimesChanged().addListener(new EventListener<Object>() {
			@Override
			public void onEvent(Object event) {
			}
		});
        
        // Starts the first load. After that the weather helper gets the model as its overlay
        // controller and the debug buttons are wired to model actions.
        radarModel.refresh();
        radarHelper.overlayController = radarModel;
        findViewById(yo.app.R.id.reset_tiles).setOnClickListener(v -> onResetTilesClicked(v));
        findViewById(yo.app.R.id.show_debug_tiles).setOnClickListener(v -> onShowDebugTilesClicked(v));
        findViewById(yo.app.R.id.zoom_in).setOnClickListener(v -> onZoomInClicked(v));
        findViewById(yo.app.R.id.zoom_out).setOnClickListener(v -> onZoomOutClicked(v));
        findViewById(yo.app.R.id.test1).setOnClickListener(v -> onTest1Clicked(v));
        findViewById(yo.app.R.id.dump_state).setOnClickListener(v -> onDumpStateClicked(v));
    }

	/**
	 * Sets the time line progress.
	 */
	public void setTimeLineProgress(int progress) {
		// Does nothing after destruction or before bindViews has set timeControlBar.
		if (isDestroyed) return;
		if (timeControlBar != null) timeControlBar.getTimeLineSeekBar().setProgress(progress);
	}

	/**
	 * Called when the time line progress changes.
	 */
	public void onTimeLineProgressChanged(SeekBar seekBar, int newTimestamp, boolean fromUser) {
		if (isDestroyed) return;
		// Only user drags select a moment and reset the play button. Progress set by the code only
		// refreshes the badge while playback runs.
		if (fromUser) {
			TimeMoment timeItem = (TimeMoment) radarModel.getTimeMoments().get(newTimestamp);
			radarModel.selectMoment(timeItem);
            playButton.setActionState(0);
		}
		
		if (radarModel == null) return;
		if (radarModel.isPlaying() || fromUser) {
			showTimeAt(newTimestamp);
		}
	}

	public void onTimeLineTouchStart(SeekBar seekBar) {
		RadarLog.debug("YoRadar::RadarFragment", "onStartTackingTouch");
		// Tells the model a drag has begun. onTimeLineTouchStop hides the badge and then ends the
		// drag.
		radarModel.onSeekStart();
	}

	public void onTimeLineTouchStop(SeekBar seekBar) {
		RadarLog.debug("YoRadar::RadarFragment", "onStopTrackingTouch");
		hideTimeBadge();
		radarModel.onSeekStop();
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters here: credentials are set before the map and model exist, isLandscape
		// is known before the views are chosen, and topPlayButton is assigned before bindViews
		// reads it.
		isDestroyed = false;
		Intent intent = getIntent();
		// The API version defaults to 1 when the extra is missing.
		apiVersion = intent.getIntExtra("extra_api", 1);
		locationId = intent.getStringExtra("extra_resolved_location_id");
		baseUrl = intent.getStringExtra("extra_base_url");
		String networkId = intent.getStringExtra("extra_network_id");
		String contentProviderId = intent.getStringExtra("extra_content_provider_id");

		RallelixCredentials.INSTANCE.setCredentials(baseUrl, networkId, contentProviderId);

		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		radarHelper = new WeatherCellsController();

		radarHelper.setReserveActionButton(isLandscape);

		// When extra_loc_cat is absent, the United States code is used, and CountryLookup turns
		// that code into the category.
		String locationCatCode = intent.hasExtra("extra_loc_cat")
						? intent.getStringExtra("extra_loc_cat")
						: CountryCode.UNITED_STATES.getCode();
		locationCategory = CountryLookup.findCountry(locationCatCode);
		DebugLog.printIfEnabled(StringPairs.joinPairs(
						"radarApi=", Integer.toString(apiVersion),
						"locationCat=", locationCatCode,
						"locationId=", locationId
		));

		Button buyButton = (Button) findViewById(yo.app.R.id.buy_button);

		if (!HostManager.getInstance().getModel().getInfoRegistry().isUnlocked()) {
			buyButton.setText(LocaleStrings.translate("Get Full Version"));
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener(v -> openBuyPage(v));
		}
		FragmentActivity hostActivity = getActivity();
		// The host supplies the map wrapper. The map-ready signal is what eventually calls
		// initMap.
		this.map = HostManager.getInstance().weatherProvider.createGoogleMap(hostActivity);
        map.createMapFragment(yo.app.R.id.map);
        map.getOnMapReady().addListener(o -> onMapReadyCallback(o));
        this.touchInterceptView = (MapTouchInterceptView) findViewById(yo.app.R.id.map_toch_intercept_view);
		RadarLog.enabled = true;
		// Verbose radar logging follows the same debug flag that shows the stats panel.
		RadarLog.verbose = Flags.enabled;
		RadarLog.debug("YoRadar::RadarFragment", "onCreate: api url: %s", this.baseUrl);
		// Starts both one-second stats loops, which run only in the debug panel.
		if (Flags.enabled) {
			findViewById(yo.app.R.id.debug_info).setVisibility(View.VISIBLE);
			memInfoView = (TextView) findViewById(yo.app.R.id.tv_meminfo);
			showMemoryStats();
			tileInfoView = (TextView) findViewById(yo.app.R.id.tv_tile_info);
			showTileStats();
		}

		setLoading(false);

		// Both fields point to the top button at first. bindViews may later point playButton at
		// the control bar's button.
		playButton = topPlayButton = (RadarPlayButton) findViewById(yo.app.R.id.top_button);

		legendView = findViewById(yo.app.R.id.control_bar_legend);
        // Landscape uses the bottom legend and hides the top button.
        if (isLandscape) {
            legendView = findViewById(yo.app.R.id.landscape_mode_bottom_legend);
            topPlayButton.setVisibility(View.GONE);
        }
		legendView.setVisibility(View.VISIBLE);
		setupLegend(legendView);
		bindViews();
		Drawable shape = ContextCompat.getDrawable(hostActivity, yo.app.R.drawable.ic_round_rect);
		int bg = ContextCompat.getColor(getActivity(), yo.app.R.color.radar_grey_transparent);
		tintBackground(timeBadge, shape, bg);
		TimeLineSeekBar seekBarView = timeControlBar.getTimeLineSeekBar();

		View touchInterceptor = findViewById(yo.app.R.id.touch_interceptor);
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			private boolean touching;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A drag starts only on ACTION_DOWN outside the play button and away from the
				// weather retry area. While dragging, MOVE seeks and UP ends the drag and hides
				// the label. Other actions during a drag are consumed, and everything else returns
				// false so it reaches the views underneath.
				if (event.getAction() == MotionEvent.ACTION_DOWN || touching) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (isOutsidePlayButton(event)) {
								if(seekBarView.isTouchOnWeatherRetry(event)) {
									return false;
								}
								touching = true;
                                seekBarView.showLabel();
                                seekBarView.seekToTouch(event);
								return true;
							}
							return false;
						case MotionEvent.ACTION_MOVE:
							seekBarView.seekToTouch(event);
							return true;
						case MotionEvent.ACTION_UP:
							touching = false;
                            seekBarView.hideLabel();
							return true;
						default:
							return true;
					}
				}
				return false;
			}
		});
		// The interceptor becomes the view whose height updateLegendHeight sets.
		controlWrapper = touchInterceptor;
        
        // The play button starts disabled.
        playButton.disable();
        
		return null;
	}

	@Override
	public void onDestroyView() {
		RadarLog.debug("YoRadar::RadarFragment", "onDestroyView");
		// The flag is set first so pending callbacks bail out, then queued stats posts are
		// removed.
		isDestroyed = true;
		handler.removeCallbacksAndMessages(null);
		Crashlytics.setBool("myIsDestroyed", true);

		if (radarModel != null) {
			// The state listener is removed before dispose, and the model is nulled so the guarded
			// callbacks skip it.
			radarModel.stateSignal.removeListener(stateListener);
			radarModel.dispose();
			radarModel = null;
		}
        touchInterceptView.clickSignal.removeAll();
        // Clearing the hit test stops touches from reaching a model that no longer exists.
        touchInterceptView.hitTest = null;
        
		if(map!=null) map.dispose();
		map = null;
        isMapReady = false;

		if (radarHelper != null) {
			radarHelper.dispose();
			radarHelper = null;
		}
        super.onDestroyView();
    }

	@Override
	public void onStart() {
		super.onStart();
		boolean mapServiceOk = checkMapService();
        // An asynchronous load is requested only while no ready callback has completed setup. The
        // map wrapper then receives onStart either way.
        if (!isMapReady && mapServiceOk) map.loadMapAsync();
		this.map.onStart();
	}

	@Override
	public void onStop() {
		// Stopping pauses playback and resets the play button before the map wrapper is stopped.
		if (radarModel != null) radarModel.pause();
		if (timeControlBar != null) playButton.setActionState(0);
		map.onStop();
		super.onStop();
	}

	/**
	 * Returns null as Unit for Kotlin callers, delegating to applyWeatherCells.
	 */
	public Unit updateWeatherCells(TimeLineSeekBar seekBarView) {
		applyWeatherCells(seekBarView);
		return null;
	}

	/**
	 * Returns null as Unit for Kotlin callers. The toast appears only when verbose logging is on.
	 */
	public Unit onZoomLevelChanged(Integer zoom) {
		showZoomToast(zoom);
		return null;
	}
}
