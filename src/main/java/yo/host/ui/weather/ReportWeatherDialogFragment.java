/*
 * Shows a dialog where the user picks one of six weather items and how long the report should be
 * held: 15 minutes, 30 minutes or one hour. createDialog wraps a FrameLayout root, and buildView
 * inflates the content into it. buildView runs again when the orientation changes and restores the
 * highlighted item from selectedItemIndex. Clicking an item highlights it and writes it straight
 * into the shared WeatherServices.currentReport, while clicking the highlighted item again clears
 * that report and cancels queued report work. The Send button enqueues a ReportWeatherWorker job
 * carrying the weather id, hold time, current time and coordinates, then dismisses the dialog.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Iterator;
import java.util.List;

import app.core.DebugLog;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.host.BaseDialogFragment;
import app.weather.current.WeatherRequest;
import app.weather.current.WeatherServices;

import rs.lib.mp.Analytics2;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;

import yo.app.R;
import yo.host.HostManager;
import yo.host.options.UserWeatherPrefs;
import yo.host.ui.weather.station.WeatherItemAdapter;
import yo.host.ui.weather.station.WeatherItem;
import yo.host.worker.ReportWeatherWorker;
import yo.host.worker.WorkerWeatherData;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

public final class ReportWeatherDialogFragment extends BaseDialogFragment {
    /**
     * Set to true by sendReport once the job is enqueued; nothing in this class sets it back to
     * false.
     */
    public boolean sent;
    /**
     * Optional; onDismiss forwards the dismiss event to it after the base class handling.
     */
    public DialogInterface.OnDismissListener dismissListener;
    /**
     * Six items fixed by the constructor, in the order rain, overcast, partlyCloudy, clear,
     * thunderstorm, snow; selectedItemIndex indexes this list.
     */
    private List<WeatherItem> weatherItems;
    /**
     * Index into both intervalMillis and intervalLabels, which are kept parallel; buildView sets
     * it from the stored preference.
     */
    private int selectedIntervalIndex;
    private Long[] intervalMillis;
    private String[] intervalLabels;
    private ViewGroup rootView;
    private final static String TAG = "ReportWeatherDialogFragment";
    private boolean hasSelection;

    /**
     * For example, index 1 gives 1800000 ms, the 30 minute option.
     */
    private long getSelectedIntervalMillis() {
        return intervalMillis[selectedIntervalIndex];
    }

    /**
     * Every view lookup goes through rootView, so lookups only work after createDialog has set it
     * and buildView has inflated the content.
     */
    private RecyclerView getRecyclerView() {
        return (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }

    private TextView getDescriptionView() {
        return rootView.findViewById(R.id.weather_description);
    }

    /**
     * Clicking the already selected item clears the current report.
     */
    private void onWeatherItemClick(WeatherItem item) {
        // selected is false when the clicked item already sits at selectedItemIndex; for example,
        // clicking index 2 while index 2 is selected.
        int index = weatherItems.indexOf(item);
        boolean selected = index != selectedItemIndex;
        DebugLog.logTagged(TAG, "onWeatherItemClick: " + index + ", selected=" + selected);
        // A second click on the highlighted item clears the UI selection, the shared current
        // report and any queued report work.
        if (!selected) {
            resetSelection();
            WeatherServices.currentReport.clear();
            ReportWeatherWorker.Companion companion = ReportWeatherWorker.Companion;
            FragmentActivity activity = getActivity();
            if (activity == null) {
                throw new IllegalStateException("Required value was null.");
            }
            companion.cancel(activity);
            return;
        }

        // The UI selection is updated first because saveReportSelection reads selectedItemIndex to
        // decide what to send.
        selectWeatherItem(item);
        saveReportSelection();
    }

    /**
     * Returns to the no-selection state: the prompt text comes back, all highlights go off, the
     * index becomes -1 and Send is disabled, so sendReport cannot be reached without a choice.
     */
    private void resetSelection() {
        resetDescription();
        // reset selection
        for (WeatherItem i: weatherItems) {
            i.setHighlighted(false);
        }
        // The adapter is null only before buildView attaches one; the refresh redraws the cleared
        // highlights.
        RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        hasSelection = false;
        selectedItemIndex = -1;
        getSendButton().setEnabled(false);
    }

    /**
     * Each step looks the description view up again and skips it when absent, so this does nothing
     * before the layout exists.
     */
    private void resetDescription() {
        TextView view = getDescriptionView();
        if (view != null) {
            view.setText(LocaleStrings.translate("What is the weather outside?"));
        }
        view = getDescriptionView();
        if (view != null) {
            view.setTypeface(null, Typeface.NORMAL);
        }
        view = getDescriptionView();
        if (view != null) {
            view.setGravity(Gravity.START);
        }
    }

    /**
     * Shows the item's title in bold and centered, records its index and highlights only this
     * item, compared by identity; Send is enabled only if that item is found in the list.
     */
    private void selectWeatherItem(WeatherItem item) {
        TextView view = getDescriptionView();
        if (view != null) {
            view.setText(item.getTitle());
        }
        view = getDescriptionView();
        if (view != null) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        view = getDescriptionView();
        if (view != null) {
            view.setTypeface(null, Typeface.BOLD);
        }
        int index = weatherItems.indexOf(item);
        // True only when the index changes, for example from -1 to 3, and false when the same item
        // is selected again.
        hasSelection = index != selectedItemIndex;
        selectedItemIndex = index;
        DebugLog.logTagged(TAG, "selectWeatherItem: " + selectedItemIndex);
        for (WeatherItem i: weatherItems) {
            boolean selected = i == item;
            i.setHighlighted(selected);
            if (selected) {
                getSendButton().setEnabled(true);
            }
        }
        RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds and enqueues the background report. It throws when no item is selected, which the
     * disabled Send button normally prevents.
     */
    private void sendReport() {
        Analytics2.Companion.logEvent("ugc_weather_send", null);
        boolean selectionDefined = selectedItemIndex >= 0;
        if (!selectionDefined) {
            throw new IllegalStateException("Selection must me positive or 0");
        }
        int selection = selectedItemIndex;
        DebugLog.logTagged(TAG, "onSend: " + selection);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // The payload carries the item id, such as "rain", and the hold time in milliseconds from
        // the chosen interval.
        WorkerWeatherData data = new WorkerWeatherData();
        data.setWeather(weatherItems.get(selection).getId());
        data.setHoldForMs(getSelectedIntervalMillis());

        // Counts each sent report in the user preferences.
        UserWeatherPrefs.INSTANCE.setReportCount(UserWeatherPrefs.INSTANCE.getReportCount() + 1);
        HostManager host = HostManager.getInstance();
        LocationManager2 locationManager = host.getModel().getLocationModel();

        Long time2 = Clock.now();
        data.setUtcObserved(time2);
        // With location enabled, the coordinates, altitude and accuracy come from the IP location
        // source and no location id is sent. Otherwise the home location's position and server
        // elevation are used, accuracy is NaN and the home id is attached.
        if (locationManager.isEnabled()) {
            GeoLocationInfo geoInfo = locationManager.getIpLocationSource();
            data.setLat(geoInfo.getLatitude());
            data.setLon(geoInfo.getLongitude());
            data.setAltitude(geoInfo.getAltitude());
            data.setAccuracy(geoInfo.getAccuracy());
            data.setLocationId(null);
        } else {
            String homeId = locationManager.getHomeId();
            LocationInfo homeInfo = LocationInfoCollection.requireInfo(homeId);
            data.setLat(homeInfo.getEarthPosition().getLatitude());
            data.setLon(homeInfo.getEarthPosition().getLongitude());
            data.setAltitude(homeInfo.getServerInfo().getElevation());
            Float nan = Float.NaN;
            data.setAccuracy(nan.floatValue());
            data.setLocationId(homeId);
        }

        String gmt = Clock.formatUtc(data.getUtcObserved());
        LocationManager2.Companion coordinateFormatter = LocationManager2.Companion;
        double latitude = data.getLat();
        // Debug trace of the payload before it is queued.
        DebugLog.logTagged(TAG, "\ngmt=" + gmt + "\nlat=" + coordinateFormatter.formatCoordinate(latitude) + "\nlon=" + coordinateFormatter.formatCoordinate(data.getLon()) + "\naltitude=" + coordinateFormatter.formatCoordinate(data.getAltitude()) + "\naccuracy=" + data.getAccuracy() + "\nlocationId=" + data.getLocationId());

        ReportWeatherWorker.Companion companion = ReportWeatherWorker.Companion;
        // The job uses the activity checked above; sent is set only after enqueue returns.
        companion.enqueue(activity, data);
        sent = true;
    }

    /**
     * Opens a single-choice list with the current interval checked. A pick stores the interval in
     * the preferences, refreshes the section's label and closes the list; it does not rewrite
     * WeatherServices.currentReport.
     */
    private void showIntervalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(intervalLabels, selectedIntervalIndex, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int optionIndex) {
                selectedIntervalIndex = optionIndex;
                UserWeatherPrefs.INSTANCE.setKeepWeatherMs(intervalMillis[selectedIntervalIndex]);
                bindKeepWeatherSection();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebinding replaces the click listener and redraws the label for selectedIntervalIndex; for
     * example, index 1 shows the 30 minute label.
     */
    private void bindKeepWeatherSection() {
        rootView.findViewById(R.id.keep_weather_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showIntervalDialog();
            }
        });
        View view = rootView.findViewById(R.id.keep_weather_label);
        ((TextView) view).setText(LocaleStrings.translate("Keep the weather for"));
        view = rootView.findViewById(R.id.keep_weather_interval);
        ((TextView) view).setText(intervalLabels[selectedIntervalIndex]);
    }

    private void buildView() {
        FragmentActivity act2 = getActivity();
        if (act2 == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // Stored so onConfigurationChanged can tell whether the orientation really changed.
        orientation = act2.getResources().getConfiguration().orientation;
        // Old content is removed first, so a rebuild after rotation does not stack a second layout
        // in the root.
        rootView.removeAllViews();
        View content = LayoutInflater.from(act2).inflate(R.layout.report_weather_dialog, null, false);
        rootView.addView(content);


        // Send starts disabled; restoring a selection further down enables it again.
        getSendButton().setEnabled(false);
        getSendButton().setText(LocaleStrings.translate("Send"));
        getSendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The report is sent before the checkbox preference is saved and the dialog is
                // dismissed.
                sendReport();
                CheckBox checkbox = rootView.findViewById(R.id.show_weather_report_button);
                UserWeatherPrefs.INSTANCE.setReportButtonVisible(checkbox.isChecked());
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        View view = rootView.findViewById(R.id.title);
        ((TextView) view).setText(LocaleStrings.translate("Help YoWindow."));
        resetDescription();

        // Portrait lays the items out in three columns, which gives two rows for six items. Other
        // orientations use one column per item, putting all six in a single row.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getRecyclerView().setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        } else {
            getRecyclerView().setLayoutManager(new StaggeredGridLayoutManager(weatherItems.size(), StaggeredGridLayoutManager.VERTICAL));
        }
        RecyclerView recyclerView = getRecyclerView();
        WeatherItemAdapter adapter = new WeatherItemAdapter(weatherItems);
        // Function object the adapter calls on item clicks; it forwards to onWeatherItemClick and
        // returns Unit.
        final class ItemClickLambda extends Lambda implements Function1 {
            ItemClickLambda() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                invoke((WeatherItem) o);
                return Unit.INSTANCE;
            }

            public final void invoke(WeatherItem item) {
                onWeatherItemClick(item);
            }
        }
        adapter.setOnItemClickListener(new ItemClickLambda());
        recyclerView.setAdapter(adapter);

        // Restores the highlight after a rebuild or after a preselection made in onCreate; -1
        // means there is nothing to restore.
        int selection = selectedItemIndex;
        if (selection != -1) {
            WeatherItem weatherItem = weatherItems.get(selection);
            selectWeatherItem(weatherItem);
        }

        // bind "keep weather" section
        UserWeatherPrefs prefs = UserWeatherPrefs.INSTANCE;
        // Gives -1 if the stored value is not one of the three intervals; the first interval is
        // then used.
        int index = ArraysKt.indexOf(intervalMillis, prefs.getKeepWeatherMs());
        if (index == -1) {
            index = 0;
        }

        // Set before bindKeepWeatherSection, which reads it to pick the label.
        selectedIntervalIndex = index;
        bindKeepWeatherSection();

        // bind weather button checkbox
        View checkboxView = rootView.findViewById(R.id.show_weather_report_button);
        CheckBox checkbox = (CheckBox)checkboxView;
        checkbox.setText(LocaleStrings.formatString("Show \"{0}\" button", LocaleStrings.translate("Fix Weather")));
        // The box is set before its listener is attached, so this initial state does not write the
        // preference back.
        checkbox.setChecked(prefs.isReportButtonVisible(true));
        checkbox.setOnCheckedChangeListener(new KeepWeatherCheckListener(checkbox));
    }

    /**
     * Writes the selected weather id and interval into the shared current report and sends it;
     * with no selection, nothing happens.
     */
    private void saveReportSelection() {


        int selection = selectedItemIndex;
        if (selection == -1) {
             return;
        }
        WeatherRequest report = WeatherServices.currentReport;
        WeatherItem controlEvent = weatherItems.get(selection);
        report.setIntervalMillis(getSelectedIntervalMillis());
        report.setWeatherId(controlEvent.getId());
        report.send();
    }


    /**
     * Builds the six weather items and the three hold intervals. 900000, 1800000 and 3600000 ms
     * are 15 minutes, 30 minutes and one hour, matching the labels in the same order.
     */
    public ReportWeatherDialogFragment() {
        WeatherItem[] item = new WeatherItem[6];
        item[0] = new WeatherItem("rain");
        item[1] = new WeatherItem("overcast");
        item[2] = new WeatherItem("partlyCloudy");
        item[3] = new WeatherItem("clear");
        WeatherItem disableHighlightId = new WeatherItem("thunderstorm");
        // Only the thunderstorm item gets its own highlighted icon resource here.
        disableHighlightId.setHighlightedIconResId(R.drawable.weather_icons_large_15);
        Unit unit = Unit.INSTANCE;
        item[4] = disableHighlightId;
        disableHighlightId = new WeatherItem("snow");
        item[5] = disableHighlightId;
        weatherItems = CollectionsKt.listOf(item);
        intervalLabels = new String[]{"15 " + LocaleStrings.translate("m"), "30 " + LocaleStrings.translate("m"), "1 " + LocaleStrings.translate("h")};
        intervalMillis = new Long[]{900000L, 1800000L, 3600000L};
    }

    /**
     * One calculator is reused; isReportDue sets its time before each query.
     */
    private AstroCalculator eventHandler = new AstroCalculator();

    public final boolean isReportDueForCurrentLocation() {
        LocationInfo locationInfo = getCurrentLocationInfo();
        return isReportDue(Clock.now(), locationInfo);
    }

    /**
     * Always the home location, which must have info; the IP location source used by sendReport is
     * not consulted here.
     */
    private LocationInfo getCurrentLocationInfo() {
        HostManager host = HostManager.getInstance();
        LocationManager2 locationManager = host.getModel().getLocationModel();
        LocationInfo info = LocationInfoCollection.requireInfo(locationManager.getHomeId());
        return info;
    }

    /**
     * True when the calculated altitude at the given moment is below the horizon.
     */
    public final boolean isReportDue(long moment, LocationInfo locationInfo) {
        AstroCalculator astroCalculator = eventHandler;
        // The time must be set before the moon position is queried, because the query reads the
        // calculator's current time.
        astroCalculator.setTime(moment);
        return eventHandler.getMoonHorizontal(locationInfo.getEarthPosition()).altitude < 0;
    }

    private int orientation;

    /**
     * rootView is created before buildView because every lookup in buildView goes through it.
     */
    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {

        FragmentActivity act = this.getActivity();
        if (act == null) {
            throw new IllegalStateException("Required value was null.");
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(act);
        rootView = new FrameLayout(act);
        buildView();
        builder.setView(rootView);
        builder.setCancelable(true);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // The background behind the dialog is not dimmed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.logTagged("ReportWeatherDialogFragment", "onConfigurationChanged");
        // Only an orientation change rebuilds the content; other configuration changes keep the
        // current views.
        if (orientation != newConfig.orientation) {
            buildView();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics2.Companion.logEvent("ugc_weather_dialog_open", null);
        // Each item's icon variant is chosen from whether the moon is below the horizon at the
        // home location, recomputed for each of the six items.
        Iterator<WeatherItem> itemIterator = weatherItems.iterator();

        while(itemIterator.hasNext()) {
            WeatherItem weatherItem = itemIterator.next();
            weatherItem.updateIconResId(isReportDueForCurrentLocation());
        }

        WeatherRequest report = WeatherServices.currentReport;
        WeatherItem cur;
        // A saved weather id preselects its item only when the current report is valid.
        if (report.isValid()) {
            String weatherItemId = report.weatherItemId;
            if (weatherItemId != null) {
                cur = null;
                Iterator<WeatherItem> iterator = weatherItems.iterator();

                while(iterator.hasNext()) {
                    WeatherItem it = iterator.next();
                    if (Intrinsics.areEqual(it.getId(), weatherItemId)) {
                        cur = it;
                        break;
                    }
                }

                // When no item has the saved id, selectedItemIndex keeps its previous value, which
                // is -1 for a new fragment.
                if (cur != null) {
                    selectedItemIndex = weatherItems.indexOf(cur);
                }
            }
        }


        // Keeps a private copy of the shared report as it stood when the dialog was created.
        weatherReport.copyFrom(report);
    }

    @Override
    public void onDestroy() {
        DebugLog.logTagged("ReportWeatherDialogFragment", "onDestroy:");
        // Posts a no-op task to the main thread queue before the base teardown runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(EmptyRunnable.INSTANCE);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logTagged("ReportWeatherDialogFragment", "onDestroyView:");
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogInterface.OnDismissListener listener = dismissListener;
        if (listener != null) {
            listener.onDismiss(dialog);
        }
        DebugLog.logTagged("ReportWeatherDialogFragment", "onDismiss");
    }

    /**
     * The Send button inside the inflated layout, so it is only found after buildView has run.
     */
    private Button getSendButton() {
        return (Button) rootView.findViewById(R.id.button);
    }







    /**
     * Last selected item
     */
    private int selectedItemIndex = -1;
    /**
     * Filled only by the copyFrom call in onCreate.
     */
    private final WeatherRequest weatherReport = new WeatherRequest();
}
