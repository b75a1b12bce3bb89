/*
 * Shows weather stations on a map so the user can pick one and return its id to the calling
 * screen. An activity-scoped StationsMapViewModel owns the station list and selection; this
 * fragment observes its LiveData and registers callbacks through which the model asks it to move
 * the camera, show or hide the bottom-sheet details, swap selection markers, confirm, or finish.
 * The map is created in doCreateView, loaded once in onStart, and configured in setupMap only
 * after it reports ready, which is also when stations are requested. Two marker maps let clicks be
 * traced back to stations.
 */
package yo.host.ui.weather.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.host.BaseFragment;

import app.core.DebugLog;
import app.bitmap.BitmapUtils;
import k.a.o.view.ViewExtensionsKt;

import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.map.MapApi;
import rs.lib.mp.map.Marker;
import rs.lib.mp.map.MarkerOptions2;

import yo.app.R;
import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.startup.LicenseInfo;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.weather.ConfirmDialogs;
import yo.host.ui.weather.ProviderWeatherItem;

public final class StationsMapFragment extends BaseFragment {
	/**
	 * Argument builder exposed under the Kotlin companion name; its key strings must match the
	 * ones setupMap reads.
	 */
	public static final StationsMapArgs Companion = new StationsMapArgs(null);
	/**
	 * Taken from the activity's ViewModelProviders, so it outlives this fragment's views and is
	 * shared with anything else scoped to the same activity.
	 */
	private StationsMapViewModel viewModel;
	/**
	 * Null until doCreateView creates it; every map call here checks for null first.
	 */
	private MapApi mapView;
	/**
	 * Set once loadMapAsync has been called, so later onStart calls do not load the map again.
	 */
	private boolean mapLoaded;
	/**
	 * Inflated layout; getProgressBar and getStationDescription dereference it, so it must be set
	 * before either runs.
	 */
	private View rootView;
	/**
	 * Reverse lookup from a map marker id to its station id for the marker click listener; markers
	 * missing here, such as the position marker, are not treated as stations.
	 */
	private final Map<String, String> markerIdToStationId = new LinkedHashMap();
	/**
	 * Normal marker per station id, hidden while that station is selected.
	 */
	private final Map<String, Marker> stationMarkers = new LinkedHashMap();
	/**
	 * Highlight marker added for the latest selection, hidden again on deselection.
	 */
	private Marker selectedMarker;
	/**
	 * Assigned in setupBottomSheet, which must run before any collapse or show call.
	 */
	private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;

	public static final class StationsMapArgs {
		private StationsMapArgs() {
		}

		public StationsMapArgs(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Packs the coordinates under extra_lat and extra_long, the keys setupMap reads, and the
		 * location id under location_id.
		 */
		public final Bundle newArguments(double lat, double lon, String locationId) {
			Bundle args = new Bundle();
			args.putDouble("extra_lat", lat);
			args.putDouble("extra_long", lon);
			args.putString("location_id", locationId);
			return args;
		}
	}

	/**
	 * The child currently in the sheet's weather container, or null when none was added or it has
	 * been removed.
	 */
	private final WeatherFragment getWeatherFragment() {
		return (WeatherFragment) this.getChildFragmentManager().findFragmentById(R.id.weather_fragment);
	}

	/**
	 * Reacts to one station resource update: the progress bar is visible only while loading, an
	 * error shows a translated toast, and success draws markers for its data unless that data is
	 * null. Existing markers are not cleared here, so each success adds markers on top of earlier
	 * ones.
	 */
	private final void handleStationsUpdate(Resource<List<ProviderWeatherItem>> state) {
		DebugLog.logTagged("StationsMapFragment", "handleStationsUpdate: " + state);
		ViewExtensionsKt.setVisibleOrGone(this.getProgressBar(), state.isLoading());
		if (state.isError()) {
			Toast.makeText(this.getActivity(), LocaleStrings.translate("Error"), Toast.LENGTH_LONG).show();
		} else if (state.isSuccess()) {
			List<ProviderWeatherItem> data = state.getData();
			if (data != null) {
				this.showStations(data);
			}
		}
	}

	private final void collapseBottomSheet() {
		BottomSheetBehavior<ViewGroup> behavior = this.bottomSheetBehavior;
		// 4 = collapsed
		behavior.setState(4);
	}

	private final void setupBottomSheet() {
		// Having a click listener makes the sheet clickable, so taps on it are consumed by the
		// sheet instead of passing through to views beneath it.
		this.getStationDescription().setOnClickListener(NoOpClickListener.INSTANCE);
		BottomSheetBehavior<ViewGroup> behavior = BottomSheetBehavior.from(this.getStationDescription());
		behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}

			@Override
			public void onStateChanged(View bottomSheet, int newState) {
			}
		});
		this.bottomSheetBehavior = behavior;
		// Starts collapsed; only showStationDetails expands it.
		this.collapseBottomSheet();
	}

	/**
	 * Recenters on pos at the current zoom without animation; does nothing before the map exists.
	 */
	private final void moveCameraTo(LatLng2 pos) {
		MapApi map = this.mapView;
		if (map != null) {
			map.moveCamera(pos, map.getCameraPosition().getZoom(), false);
		}

	}

	/**
	 * Sheet visibility callback from the model. Showing fills the sheet for the model's selected
	 * station and leaves it untouched when none is selected; hiding collapses the sheet and
	 * removes the weather child fragment.
	 */
	private final void onPanelVisibilityChanged(boolean visible) {
		ProviderWeatherItem station;
		if (visible) {
			station = this.viewModel.getSelectedStation();
			if (station != null) {
				this.showStationDetails(station);
			}
		} else {
			this.collapseBottomSheet();
			this.removeWeatherFragment();
		}
	}

	/**
	 * Runs once the map reports ready: applies the night style when the night-mode resource is
	 * set, installs click listeners, centers on the requested position with a marker, enables zoom
	 * controls, and only then asks the model for stations, so markers are added to a ready map.
	 */
	private final void setupMap() {
		// Coordinates come from the hosting intent's extra_lat and extra_long, with fixed defaults
		// when those extras are absent.
		final LatLng2 position = new LatLng2(this.getIntent().getDoubleExtra("extra_lat", 40.705311), this.getIntent().getDoubleExtra("extra_long", -74.2581954));
		MapApi map = this.mapView;
		if (map != null) {
			if (this.getResources().getBoolean(R.bool.isNightMode)) {
				map.loadStyle(R.raw.mapstyle_night);
			}
			map.setOnMapClickListener(new Function1<LatLng2, Unit>() {
				@Override
				public Unit invoke(LatLng2 it) {
					// Any tap on the map itself asks the model to hide the details sheet.
					viewModel.hideStationDetails();
					return Unit.INSTANCE;
				}
			});
			map.moveCamera(position, 10.57F, false);
			LatLng2 markerPos = new LatLng2(position.getLatitude(), position.getLongitude());
			// Marker for the requested position; it is never put into markerIdToStationId, so
			// clicking it is not handled as a station.
			map.addMarkerFromResource(new MarkerOptions2(R.drawable.ic_map_marker_blue, markerPos, 0.9F));
			map.getUISettings().setZoomControlsEnabled(true);
			map.setOnMarkerClickListener(new Function1<Marker, Boolean>() {
				@Override
				public Boolean invoke(Marker marker) {
					// Returns true only for station markers, consuming the click; any other marker
					// reports the click as unhandled.
					String stationId = markerIdToStationId.get(marker.getId());
					boolean handled = stationId != null;
					if (handled) {
						viewModel.selectStationById(stationId);
					}

					return handled;
				}
			});
			this.viewModel.loadStations();
		}

	}

	/**
	 * Applies a selection change: selecting draws a highlight marker at the station with the
	 * selected icon, deselecting hides the last highlight marker, and either way the station's
	 * normal marker is visible only when unselected. On selection, a missing map, context or
	 * bitmap returns before the normal marker is touched.
	 */
	private final void updateStationSelection(ProviderWeatherItem station, boolean selected) {
		DebugLog.logTagged("StationsMapFragment", "onStationSelectionChange: " + station.getId() + ", selected=" + selected);
		if (selected) {
			MapApi map = this.mapView;
			if (map == null) {
				return;
			}
			LatLng2 pos = new LatLng2(station.getLatitude(), station.getLongitude());
			Context context = this.getContext();
			if (context == null) {
				return;
			}
			Bitmap bitmap = BitmapUtils.loadBitmap(context, R.drawable.ic_station_marker_selected);
			if (bitmap == null) {
				return;
			}
			// Each selection adds a new marker; only the newest reference is kept for hiding.
			this.selectedMarker = map.addMarkerFromBitmap(new MarkerOptions2(bitmap, pos, 1.0F));
		} else {
			Marker marker = this.selectedMarker;
			if (marker != null) {
				marker.setVisible(false);
			}
		}

		Marker stationMarker = this.stationMarkers.get(station.getId());
		if (stationMarker != null) {
			stationMarker.setVisible(!selected);
		}

	}

	private final void removeWeatherFragment() {
		WeatherFragment fragment = this.getWeatherFragment();
		if (fragment != null) {
			this.getChildFragmentManager().beginTransaction().remove(fragment).commit();
		}

	}

	/**
	 * Expands the sheet if needed and fills it with the station's title, description, distance and
	 * a translated Select button that hands the station back to the model, then puts a new
	 * WeatherFragment, given this fragment's own arguments, into the sheet's weather container.
	 * Throws when detached from its activity.
	 */
	private final void showStationDetails(final ProviderWeatherItem station) {
		BottomSheetBehavior<ViewGroup> bottomSheet = this.bottomSheetBehavior;
		// 3 = expanded
		if (bottomSheet.getState() != 3) {
			bottomSheet = this.bottomSheetBehavior;
			bottomSheet.setState(3);
		}

		Activity activity;
		if ((activity = this.getActivity()) == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			TextView title = this.getStationDescription().findViewById(R.id.title);
			// Example: title Central and description Airport give "Central (Airport)".
			String titleText = station.getTitle() + " (" + station.getDescription() + ")";
			title.setText(titleText);
			title.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_settings_input_antenna_24), null, null, null);
			title.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
			TextView summary = this.getStationDescription().findViewById(R.id.summary);
			summary.setText(station.getDistanceText());
			final Button button = this.getStationDescription().findViewById(R.id.button);
			button.setText(LocaleStrings.translate("Select"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View it) {
					viewModel.selectStation(station);
				}
			});
			Fragment fragment = new WeatherFragment();
			fragment.setArguments(this.getArguments());
			// Uses replace rather than add, so repeated selections keep a single weather child.
			this.getChildFragmentManager().beginTransaction().replace(R.id.weather_fragment, fragment).commit();
		}
	}

	/**
	 * Loads the normal and premium marker bitmaps once, then adds one marker per station and
	 * records it in both lookup maps. If the context or either bitmap is unavailable, nothing is
	 * drawn; a station id seen again overwrites its earlier entry in stationMarkers.
	 */
	private final void showStations(List<ProviderWeatherItem> stations) {
		DebugLog.logTagged("StationsMapFragment", "showStations: count=" + stations.size());
		Context context = this.getContext();
		if (context != null) {
			Bitmap icon = BitmapUtils.loadBitmap(context, R.drawable.ic_station_marker);
			if (icon != null) {
				Context premiumContext = this.getContext();
				if (premiumContext != null) {
					Bitmap premiumIcon = BitmapUtils.loadBitmap(premiumContext, R.drawable.ic_station_marker_premium);
					if (premiumIcon != null) {
						for (ProviderWeatherItem station : stations) {
							LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
							// Aeris stations get the premium marker when not licensed
							Bitmap bitmap = HostModel.overrideFlag && station.isAeris() && !licenseInfo.isUnlocked() ? premiumIcon : icon;
							LatLng2 pos = new LatLng2(station.getLatitude(), station.getLongitude());
							MarkerOptions2 markerOptions = new MarkerOptions2(bitmap, pos, 1.0F);
							MapApi map = this.mapView;
							if (map != null) {
								Marker marker = map.addMarkerFromBitmap(markerOptions);
								if (marker != null) {
									this.stationMarkers.put(station.getId(), marker);
									this.markerIdToStationId.put(marker.getId(), station.getId());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Result callback from the model: a non-null id finishes with RESULT_OK and the id, while null
	 * finishes without setting a result. Throws if the fragment is detached.
	 */
	private final void finishWithStation(String stationId) {
		Activity activity;
		if ((activity = this.getActivity()) == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			if (stationId != null) {
				Intent intent = new Intent();
				intent.putExtra("station_id", stationId);
				// The caller reads the chosen id from the "station_id" extra.
				this.finishWithResult(Activity.RESULT_OK, intent);
			} else {
				activity.finish();
			}

		}
	}

	private final ProgressBar getProgressBar() {
		View view = this.rootView;
		view = view.findViewById(R.id.progress);
		return (ProgressBar) view;
	}

	private final ViewGroup getStationDescription() {
		View view = this.rootView;
		view = view.findViewById(R.id.station_description_container);
		return (ViewGroup) view;
	}

	@Override
	public boolean doBackPressed() {
		// Returns the model's answer on whether it handled the back press.
		return this.viewModel.handleBackPressed();
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			// rootView is assigned before setupBottomSheet because that method finds the sheet
			// through it.
			View view = ViewExtensionsKt.getInflater(container).inflate(R.layout.stations_map_fragment, container, false);
			this.rootView = view;
			this.setupBottomSheet();
			final FragmentActivity activity;
			if ((activity = this.getActivity()) == null) {
				throw new IllegalStateException("Required value was null.");
			} else {
				// Activity scope keeps the model and its loaded stations across recreation of this
				// fragment within the same activity.
				ViewModel model = ViewModelProviders.of(activity).get(StationsMapViewModel.class);
				this.viewModel = (StationsMapViewModel) model;
				StationsMapViewModel stationsModel = this.viewModel;

				// With the fragment as lifecycle owner, updates arrive only while it is at least
				// started, and observation ends when it is destroyed.
				stationsModel.getStations().observe(this, new Observer<Resource<List<ProviderWeatherItem>>>() {
					@Override
					public void onChanged(Resource<List<ProviderWeatherItem>> it) {
						if (it != null) {
							handleStationsUpdate(it);
						}

					}
				});

				// These listeners are registered before onViewCreated below, so callbacks the
				// model makes from then on reach this fragment.
				this.viewModel.setPositionListener(new Function1<LatLng2, Unit>() {
					@Override
					public Unit invoke(LatLng2 pos) {
						moveCameraTo(pos);
						return Unit.INSTANCE;
					}
				});

				this.viewModel.setSheetVisibilityListener(new Function1<Boolean, Unit>() {
					@Override
					public Unit invoke(Boolean visible) {
						onPanelVisibilityChanged(visible);
						return Unit.INSTANCE;
					}
				});

				this.viewModel.setStationSelectionListener(new Function2<ProviderWeatherItem, Boolean, Unit>() {
					@Override
					public Unit invoke(ProviderWeatherItem station, Boolean selected) {
						updateStationSelection(station, selected);
						return Unit.INSTANCE;
					}
				});

				this.viewModel.setOnConfirmListener(new Function0<Unit>() {
					@Override
					public Unit invoke() {
						ConfirmDialogs.Companion.show(activity);
						return Unit.INSTANCE;
					}
				});

				this.viewModel.setStationIdListener(new Function1<String, Unit>() {
					@Override
					public Unit invoke(String it) {
						finishWithStation(it);
						return Unit.INSTANCE;
					}
				});
				// The map fragment goes into the map container; setupMap waits for the ready event
				// and ignores a false or null result.
				MapApi map = HostManager.getInstance().weatherProvider.createGoogleMap(activity);
				this.mapView = map;
				map.createMapFragment(R.id.map);
				map.getOnMapReady().addListener(ListenerFactory.fromLambda(new Function1<Boolean, Unit>() {
					@Override
					public Unit invoke(Boolean it) {
						if (it != null && it) {
							setupMap();
						}
						return Unit.INSTANCE;
					}
				}));

				StationsMapViewModel model2 = this.viewModel;
				Bundle arguments = this.getArguments();
				if (arguments == null) {
					throw new IllegalStateException("Required value was null.");
				} else {
					// Arguments reach the model last, after the observer, listeners and map are in
					// place; missing arguments throw.
					model2.onViewCreated(arguments);
					return this.rootView;
				}
			}
		}
	}

	/**
	 * On every start: loads the map at most once when a map exists, forwards onStart to it, and
	 * restarts model updates.
	 */
	@Override
	public void onStart() {
		super.onStart();
		boolean serviceAvailable = this.checkMapService();
		if (!this.mapLoaded && serviceAvailable) {
			MapApi map = this.mapView;
			if (map != null) {
				map.loadMapAsync();
				this.mapLoaded = true;
			}
		}

		MapApi map = this.mapView;
		if (map != null) {
			map.onStart();
		}

		this.viewModel.startUpdates();
	}

	@Override
	public void onStop() {
		// The map started in onStart stops with the screen; onStart starts it again.
		MapApi map = this.mapView;
		if (map != null) {
			map.onStop();
		}
		super.onStop();
	}

	/**
	 * Shows the map's error dialog when the service is reported unavailable, and returns false
	 * only when no map has been created.
	 */
	private final boolean checkMapService() {
		MapApi map = this.mapView;
		if (map != null) {
			if (map.isMapServiceAvailable()) {
				return true;
			} else {
				map.showErrorDialog();
				return true;
			}
		} else {
			return false;
		}
	}
}
