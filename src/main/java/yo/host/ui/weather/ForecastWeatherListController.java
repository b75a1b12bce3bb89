/*
 * Drives a weather list adapter with two sections: a service section fed by a
 * CurrentWeatherProviderListController and a station section fed by a StationListController, whose
 * load status rewrites the station rows. Callers set the adapter and the WeatherSettingsController
 * first, then call setupListeners and load. setupListeners does nothing without the settings
 * controller, and load adds no rows without an adapter. A station chosen on the map comes back
 * through onActivityResult to the adapter and onSelected. Row taps go only to the adapter, and
 * selectLocation pushes a chosen item into the repository, the settings controller and the loader.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.map.LatLng2;

import yo.host.HostManager;
import yo.host.nav.UnlockNavigator;
import yo.host.startup.LicenseInfo;
import yo.host.ui.landscape.state.model.LoadStatus;
import yo.host.ui.weather.map.StationsMapActivity;
import yo.host.ui.weather.map.StationsMapFragment;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.Station;

public final class ForecastWeatherListController {
    private final LocationInfo locationInfo;
    /**
     * Created by load and null until then; addServiceSection throws while it is still null.
     */
    private CurrentWeatherProviderListController loader;
    /**
     * Created by setupListeners. renderState throws IllegalStateException while this is null or
     * while its station list is null.
     */
    private StationListController repository;
    private WeatherListAdapter view;
    /**
     * Invoked only from onActivityResult, after a station returned by the map is matched. dispose
     * clears it.
     */
    private Function1<? super ProviderWeatherItem, Unit> onSelected;
    /**
     * Supplies the station bundle and the map coordinates, and receives the choice made in
     * selectLocation. It must be set before setupListeners.
     */
    private WeatherSettingsController stationsProvider;
    /**
     * Request code for the map activity; onActivityResult ignores results that carry any other
     * code.
     */
    private final int requestCode;
    /**
     * Host for dialogs and activity launches. After dispose nulls it, onItemClick throws and
     * openMap starts nothing.
     */
    private Activity activity;

    /**
     * Adds the station-section header, titled with the location name and the translated section
     * label. It is tagged "s" so that renderState can remove it with removeByTag. Its visible Map
     * button is routed to openMap by the handler installed in setupListeners. Does nothing without
     * an adapter.
     */
    private final void addMapHeader() {
        WeatherListAdapter adapter = this.view;
        if (adapter != null) {
            String translate = LocaleStrings.translate("Weather stations");
            HeaderItem header = new HeaderItem(locationInfo.getNameOrServerName() + " - " + translate, "s");
            header.setButtonVisible(true);
            header.setButtonText(LocaleStrings.translate("Map"));
            Unit unit = Unit.INSTANCE;
            adapter.addItem(header);
        }

    }

    /**
     * Rebuilds the station part of the adapter for a load status. PROGRESS strips the "s" header
     * and the rows of types 6, 2 and 1, then appends an item built with position 2. ERROR drops
     * the header and type 2, then adds the header only if stations exist, followed by the stations
     * and items with positions 6 and 4. Any other status removes types 2 and 1 and appends the
     * stations, with the header first when the list is non-empty, and then an item with position
     * 6.
     */
    private final void renderState(LoadStatus status, WeatherListAdapter adapter) {
        StationListController stationList;
        if (status == LoadStatus.PROGRESS) {
            adapter.removeByType(6);
            adapter.removeByType(2);
            adapter.removeByTag("s");
            adapter.removeByType(1);
            adapter.addItem(new ForecastItem(2, null, 2, null));

        } else if (status == LoadStatus.ERROR) {
            adapter.removeByTag("s");
            adapter.removeByType(2);
            // The repository and its station list must both be present. A null at either point
            // ends in IllegalStateException, not in an empty list.
            stationList = this.repository;
            List<ProviderWeatherItem> stations;
            if (stationList != null) {
                stations = stationList.getStations();
            } else {
                stations = null;
            }

            if (stations == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                // Example: an error with zero stations leaves no header and only the two trailing
                // items.
                if (!stations.isEmpty()) {
                    this.addMapHeader();
                }

                adapter.addItems(stations);
                adapter.addItem(new ForecastItem(6, null, 2, null));
                adapter.addItem(new ForecastItem(4, null, 2, null));
            }
        } else {
            stationList = this.repository;
            List<ProviderWeatherItem> items;
            if (stationList != null) {
                items = stationList.getStations();
            } else {
                items = null;
            }

            if (items == null) {
                throw new IllegalStateException("Required value was null.");
            } else if (items.isEmpty()) {
                adapter.removeByType(2);
                adapter.removeByType(1);
                adapter.addItem(new ForecastItem(6, null, 2, null));
            } else {
                this.addMapHeader();
                stationList = this.repository;
                List<ProviderWeatherItem> currentItems;
                if (stationList != null) {
                    currentItems = stationList.getStations();
                } else {
                    currentItems = null;
                }

                if (currentItems == null) {
                    throw new IllegalStateException("Required value was null.");
                } else {
                    adapter.removeByType(2);
                    adapter.removeByType(1);
                    adapter.addItems(currentItems);
                    adapter.addItem(new ForecastItem(6, null, 2, null));
                }
            }
        }
    }

    /**
     * Opens StationsMapActivity for a result, centred on the settings controller's coordinates and
     * carrying the location's raw server landscape id in its arguments. The chosen station returns
     * through onActivityResult under requestCode. Nothing happens if the settings controller, its
     * coordinates or the activity is null.
     */
    private final void openMap() {
        WeatherSettingsController provider = this.stationsProvider;
        if (provider != null) {
            LatLng2 coordinates = provider.getCoordinates();
            if (coordinates != null) {
                Bundle bundle = StationsMapFragment.Companion.newArguments(coordinates.getLatitude(), coordinates.getLongitude(), this.locationInfo.getServerLandscapeIdRaw());
                Intent intent = new Intent(this.activity, StationsMapActivity.class);
                intent.putExtras(bundle);
                Activity activity = this.activity;
                if (activity != null) {
                    activity.startActivityForResult(intent, this.requestCode);
                }
            }
        }

    }

    /**
     * Appends the service header, tagged "p", followed by every item the loader currently holds,
     * in one addItems batch. Throws if load has not assigned the loader, and adds nothing without
     * an adapter.
     */
    private final void addServiceSection() {
        CurrentWeatherProviderListController controller = this.loader;
        if (controller == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            List items = new ArrayList<>();
            items.add(new HeaderItem(LocaleStrings.translate("Weather service"), "p"));
            items.addAll(controller.getItems());
            WeatherListAdapter adapter = this.view;
            if (adapter != null) {
                adapter.addItems(items);
            }

        }
    }

    /**
     * Clears the loader's items and the repository's listeners, then drops the activity and the
     * selection callback.
     */
    public final void dispose() {
        CurrentWeatherProviderListController controller = this.loader;
        if (controller != null) {
            controller.clearItems();
        }

        StationListController stationList = this.repository;
        if (stationList != null) {
            stationList.clearListeners();
        }

        this.activity = null;
        this.onSelected = null;
    }

    public final WeatherListAdapter getView() {
        return this.view;
    }

    public final CurrentWeatherProviderListController getLoader() {
        return this.loader;
    }

    public final StationListController getRepository() {
        return this.repository;
    }

    /**
     * Creates the loader for the given provider code and id, subscribes to its item signal, adds
     * the service section and only then starts loading weather.
     */
    public final void load(String providerCode, String providerId) {
        CurrentWeatherProviderListController controller = new CurrentWeatherProviderListController(this.locationInfo, providerCode, providerId);
        // Must be stored before addServiceSection runs, because that method reads this field and
        // throws when it is null.
        this.loader = controller;
        final class ProviderUpdateHandler extends Lambda implements Function1 {
            public final void handleProvider(ProviderItem item) {
                // A null update throws. A non-null update refreshes only that row in the adapter
                // current at the time of the call.
                if (item == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                WeatherListAdapter adapter = ForecastWeatherListController.this.getView();
                if (adapter != null) {
                    adapter.refreshItem(item);
                }
            }

            @Override
            public Object invoke(Object value) {
                handleProvider((ProviderItem) value);
                return Unit.INSTANCE;
            }

            ProviderUpdateHandler() {
                super(1);
            }
        }
        // The listener is attached before loadWeather, so updates produced by the load reach the
        // adapter.
        controller.itemsSignal.addListener(ListenerFactory.fromLambda(new ProviderUpdateHandler()));
        this.addServiceSection();
        Unit unit = Unit.INSTANCE;
        this.loader = controller;
        controller = this.loader;
        if (controller != null) {
            controller.loadWeather();
        }

    }

    /**
     * Builds the station repository from the settings controller's bundle and wires its status,
     * selection and load-complete callbacks to the adapter. It then starts loading stations and
     * installs the adapter's add-click and header-button handlers. Returns with no effect when the
     * settings controller or its bundle is null. The two adapter handlers are installed only if an
     * adapter is set at call time.
     */
    public final void setupListeners() {
        WeatherSettingsController provider = this.stationsProvider;
        if (provider != null) {
            Bundle bundle = provider.toBundle();
            if (bundle != null) {
                StationListController stationList = new StationListController(bundle);
                final class StatusHandler extends Lambda implements Function1 {
                    public final void handleStatus(LoadStatus status) {
                        Intrinsics.checkNotNullParameter(status, "status");
                        WeatherListAdapter adapter = ForecastWeatherListController.this.getView();
                        // A status that arrives while no adapter is set throws, so setView must
                        // come before any status callback.
                        if (adapter == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        ForecastWeatherListController.this.renderState(status, adapter);
                    }

                    @Override
                    public Object invoke(Object value) {
                        handleStatus((LoadStatus) value);
                        return Unit.INSTANCE;
                    }

                    StatusHandler() {
                        super(1);
                    }
                }
                stationList.setStatusListener(new StatusHandler());
                final class SelectionHandler extends Lambda implements Function1 {
                    public final void handleItem(ForecastItem it) {
                        Intrinsics.checkNotNullParameter(it, "it");
                        WeatherListAdapter adapter = ForecastWeatherListController.this.getView();
                        if (adapter != null) {
                            adapter.refreshItem(it);
                        }
                    }

                    @Override
                    public Object invoke(Object value) {
                        handleItem((ForecastItem) value);
                        return Unit.INSTANCE;
                    }

                    SelectionHandler() {
                        super(1);
                    }
                }
                stationList.setOnItemSelected(new SelectionHandler());
                final class RefreshHandler extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        refreshAdapter();
                        return Unit.INSTANCE;
                    }

                    public final void refreshAdapter() {
                        RecyclerView.Adapter adapter = ForecastWeatherListController.this.getView();
                        if (adapter != null) {
                            // A completed load redraws every row, not single items.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    RefreshHandler() {
                        super(0);
                    }
                }
                stationList.setOnLoadComplete(new RefreshHandler());
                Unit unit = Unit.INSTANCE;
                // Stored before loadStations because renderState reads this field and throws when
                // it is null; without this, a status reported during loading would fail.
                this.repository = stationList;
                stationList = this.repository;
                if (stationList != null) {
                    stationList.loadStations();
                }

                WeatherListAdapter adapter = this.view;
                if (adapter != null) {
                    final class PwsLinkHandler extends Lambda implements Function1 {
                        /**
                         * The clicked position is ignored. Any add click opens the same external
                         * web page through UnlockNavigator, provided the activity is still
                         * attached.
                         */
                        public final void handlePwsClick(int position) {
                            Activity activity = ForecastWeatherListController.this.activity;
                            if (activity != null) {
                                UnlockNavigator.openUri(activity, Uri.parse("https://www.pwsweather.com"));
                            }
                        }

                        @Override
                        public Object invoke(Object value) {
                            handlePwsClick(((Number) value).intValue());
                            return Unit.INSTANCE;
                        }

                        PwsLinkHandler() {
                            super(1);
                        }
                    }
                    adapter.setOnAddClick(new PwsLinkHandler());
                }

                adapter = this.view;
                if (adapter != null) {
                    final class ButtonClickHandler extends Lambda implements Function1 {
                        /**
                         * The handler does not check which header was clicked; it always opens the
                         * map.
                         */
                        public final void handleAddClick(HeaderItem it) {
                            Intrinsics.checkNotNullParameter(it, "it");
                            ForecastWeatherListController.this.openMap();
                        }

                        @Override
                        public Object invoke(Object value) {
                            handleAddClick((HeaderItem) value);
                            return Unit.INSTANCE;
                        }

                        ButtonClickHandler() {
                            super(1);
                        }
                    }
                    adapter.setOnButtonClick(new ButtonClickHandler());
                }
            }
        }

    }

    /**
     * Handles the map activity's reply. Returns true only when the code matches, data is present
     * and a loaded station has an id equal to the station_id extra; in that case it first selects
     * the station in the adapter and passes it to onSelected. Every other case returns false with
     * no side effects.
     */
    public final boolean onActivityResult(int requestCode, Intent data) {
        if (requestCode == this.requestCode && data != null) {
            String id = data.getStringExtra("station_id");
            StationListController stationList = this.repository;
            if (stationList != null) {
                Iterable<ProviderWeatherItem> stations = stationList.getStations();
                if (stations != null) {
                    Iterator<ProviderWeatherItem> iterator = stations.iterator();
                    ProviderWeatherItem found;
                    // A linear search that stops at the first match; found ends as null if nothing
                    // matches. areEqual is used, so a missing extra (a null id) matches only a
                    // station whose id is also null.
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = iterator.next();
                    } while (!Intrinsics.areEqual(found.getId(), id));

                    ProviderWeatherItem it = found;
                    if (it != null) {
                        WeatherListAdapter adapter = this.view;
                        if (adapter != null) {
                            adapter.selectStation(it);
                        }

                        Function1<? super ProviderWeatherItem, Unit> onSelected = this.onSelected;
                        if (onSelected != null) {
                            onSelected.invoke(it);
                        }

                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Handles a tap on a station row. Items whose isAeris() is true need an unlocked license;
     * otherwise the locked dialog shows and nothing is selected. Stations whose isPwsOrMadis() is
     * true are selected only through the confirm dialog's callback, and all others are selected in
     * the adapter at once. onSelected is not called here.
     */
    public final void onItemClick(final ProviderWeatherItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        Activity it = this.activity;
        // Requires an attached activity; a call after dispose throws IllegalStateException.
        if (it == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
        boolean isAeris = false;

        if (item.isAeris()) {
            isAeris = true;
        }

        if (isAeris && !licenseInfo.isUnlocked()) {
            ConfirmDialogs.Companion.showLockedDialog(it);
            return;
        }

        Station station = item.getLocation();
        final class SelectStationHandler extends Lambda implements Function0 {
            SelectStationHandler() {
                super(0);
            }

            @Override
            public Object invoke() {
                this.selectItem();
                return Unit.INSTANCE;
            }

            public final void selectItem() {
                WeatherListAdapter adapter = ForecastWeatherListController.this.getView();
                if (adapter != null) {
                    adapter.selectStation(item);
                }
            }
        }

        if (station != null && station.isPwsOrMadis()) {
            ConfirmDialogs.Companion.confirmStation(it, station, new SelectStationHandler());
            return;
        }

        WeatherListAdapter adapter = this.view;
        if (adapter != null) {
            adapter.selectStation(item);
        }

    }

    /**
     * Commits a chosen item in this order: the repository records the station id, the settings
     * controller receives the provider id and the station location, the loader clears its own
     * selection and the adapter revalidates its stations. The item must be a ProviderWeatherItem
     * and must not be an isAeris item while the license is locked; either violation throws
     * IllegalStateException.
     */
    public final void selectLocation(ForecastItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (!(item instanceof ProviderWeatherItem)) {
            throw new IllegalStateException("Check failed.");
        }

        LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
        ProviderWeatherItem weatherItem = (ProviderWeatherItem) item;
        if (weatherItem.isAeris() && !licenseInfo.isUnlocked()) {
            throw new IllegalStateException("Check failed.");
        }

        String stationId = null;
        String providerId;
        // An empty item id leaves both ids null, so the repository gets no station id and the
        // settings controller gets no provider id; the station location is still passed on.
        if (Intrinsics.areEqual("", weatherItem.getId())) {
            providerId = null;
        } else {
            stationId = weatherItem.getId();
            providerId = weatherItem.getProviderId();
        }

        Station location = weatherItem.getLocation();
        StationListController repository = this.repository;
        if (repository != null) {
            repository.setSelectedStationId(stationId);
        }

        WeatherSettingsController provider = this.stationsProvider;
        if (provider != null) {
            provider.selectStation(providerId, location, false);
        }

        CurrentWeatherProviderListController loader = this.loader;
        if (loader != null) {
            loader.clearSelection();
        }

        WeatherListAdapter view = this.view;
        if (view != null) {
            view.validateCurrentStations();
        }
    }

    public final void setView(WeatherListAdapter view) {
        this.view = view;
    }

    public final void setOnSelected(Function1<? super ProviderWeatherItem, Unit> onSelected) {
        this.onSelected = onSelected;
    }

    public final void setStationsProvider(WeatherSettingsController stationsProvider) {
        this.stationsProvider = stationsProvider;
    }

    /**
     * The activity may be null here, but locationInfo may not. The request code stays fixed for
     * the controller's lifetime.
     */
    public ForecastWeatherListController(Activity activity, LocationInfo locationInfo) {
        Intrinsics.checkNotNullParameter(locationInfo, "locationInfo");
        this.activity = activity;
        this.locationInfo = locationInfo;
        this.requestCode = 111;
    }
}
