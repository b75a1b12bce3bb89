/*
 * Drives a radio-style ListView of weather providers for one location. initView builds the
 * provider id list and matching LabelText rows, wraps the rows in a WeatherItemAdapter and routes
 * both row clicks and adapter selection events into selectPosition. That path stores the chosen
 * id, records that the user made the choice, moves the adapter's radio mark and dispatches
 * providerEvent. setLocation must be called before initView, which reads the location's region
 * flag.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.event.Signal;

import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

import app.weather.current.WeatherServices;

import yo.app.R;
import yo.host.ui.weather.label.LabelText;
import yo.lib.mp.model.location.LocationInfo;

public class ProviderListController {
    /**
     * Dispatched with a null payload each time a row is chosen; listeners then read
     * getSelectedProviderId and isUserSelected.
     */
    public Signal providerEvent = new Signal();

    private final Activity activity;

    /**
     * Parallel to providers: index i of both lists refers to the same provider, so indexOf on this
     * list gives the adapter position.
     */
    private List<String> providerIds;

    private List<LabelText> providers;

    private WeatherItemAdapter adapter;

    private ListView listView;

    private LocationInfo location;

    /**
     * Currently selected provider id, empty for the default provider.
     */
    private String selectedProviderId;

    private String providerCode;

    /**
     * Set only by selectPosition, so it stays false when the selection comes from
     * setSelectedProviderId.
     */
    private boolean userSelected;

    public ProviderListController(Activity activity) {
        this.activity = activity;
    }

    private void onAdapterEvent(Event e) {
        int selectedPosition = this.adapter.getSelectedPosition();
        this.selectPosition(selectedPosition);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectPosition(position);
    }

    private void selectPosition(int position) {
        WeatherItemAdapter adapter = this.adapter;
        LabelText item = (LabelText) adapter.getItem(position);

        // The row's title holds the provider id, as filled in by buildProviderItems; the default
        // row yields the empty string.
        String selectedProviderId = item.title;
        userSelected = true;
        this.selectedProviderId = selectedProviderId;
        updateAdapterSelection();
        providerEvent.dispatch(null);
    }

    private void updateAdapterSelection() {
        int selectedPosition = 0;
        if (selectedProviderId != null) {
            // An empty id resolves to position 0, the default row, because buildProviderIds always
            // puts "" first.
            selectedPosition = providerIds.indexOf(selectedProviderId);
        }

        adapter.selectPosition(selectedPosition);
    }

    /**
     * Returns "" for the default provider, then the extended or the default id set depending on
     * Flags.intro, then "nws" when hasUsa is true; for example three base ids with hasUsa give
     * five entries.
     */
    public static List<String> buildProviderIds(boolean hasUsa) {
        String[] theProviderIds;
        String[] originalIds = WeatherServices.defaultProviderIds;
        if (Flags.intro) {
            theProviderIds = WeatherServices.extendedProviderIds;
        } else {
            theProviderIds = originalIds;
        }
        List<String> idsList = new ArrayList<>();
        idsList.add("");
        idsList.addAll(Arrays.asList(theProviderIds));
        if (hasUsa) {
            idsList.add("nws");
        }
        return idsList;
    }

    public static List<LabelText> buildProviderItems(String selectedProviderId, boolean hasUsa) {
        List<String> ids = buildProviderIds(hasUsa);
        List<LabelText> items = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            String label = WeatherServices.getProviderName(id);

            LabelText item = new LabelText();
            // Only the row with this id gets an attribution line in its text field.
            if (CommonUtils.safeEquals(id, "rallelix-nowcasting")) {
                item.text = "By Rallelix";
            }
            item.title = id;
            item.subtitle = label;
            // Row 0 is the empty default id, so its subtitle is the translated "Default" label
            // instead of a provider name.
            if (i == 0) {
                item.subtitle = LocaleStrings.translate("Default");
            }

            items.add(item);
        }
        return items;
    }

    public void notifyProviderListChanged() {
        providerEvent.removeAll();
    }

    public String getSelectedProviderId() {
        return this.selectedProviderId;
    }

    public void initView() {
        listView = activity.findViewById(R.id.provider_list);

        // Both lists are built from the same region flag, which keeps their indexes aligned.
        providerIds = buildProviderIds(location.isSpecialRegionSecond());
        List<LabelText> items = buildProviderItems(providerCode, location.isSpecialRegionSecond());
        this.providers = items;

        int selectedPosition = 0;
        // Without a prior setSelectedProviderId call the field is null and the first row is
        // marked.
        if (this.selectedProviderId != null) {
            selectedPosition = providerIds.indexOf(this.selectedProviderId);
        }
        WeatherItemAdapter adapter = new WeatherItemAdapter(items, selectedPosition, Collections.emptyMap());
        adapter.setShowWeatherInfo(false);
        adapter.setLayoutResId(R.layout.provider_list_item_layout);
        adapter.setRadioMode(true);

        adapter.selectionListeners.addListener(e -> onAdapterEvent((Event) e));
        listView.setAdapter(adapter);
        this.adapter = adapter;

        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    public boolean isUserSelected() {
        return this.userSelected;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public void setSelectedProviderId(String providerId) {
        this.selectedProviderId = providerId;
        // Null is stored as "", so a null request selects the default row.
        if (this.selectedProviderId == null) {
            this.selectedProviderId = "";
        }
        // Before initView there is no adapter; the stored id is then applied when initView
        // computes the initial position.
        if (adapter != null) {
            updateAdapterSelection();
        }
    }
}
