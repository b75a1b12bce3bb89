/*
 * Adapts a list of LabelText entries for list views. Each row shows the entry's subtitle as its
 * title and its text as an optional summary, and one row is marked as selected, either with a
 * radio button or by activating a selector view. When weather info is on and a map is given, each
 * row also shows an icon and temperature looked up by the entry's title, or a progress view until
 * that entry is present. Radio checks update selectedPosition, refresh the list and dispatch
 * selectionListeners.
 */
package yo.host.ui.weather;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.event.Signal;
import k.a.o.view.ViewExtensionsKt;

import yo.app.R;
import yo.host.ui.weather.label.LabelText;

public class WeatherItemAdapter extends BaseAdapter {
    private List<LabelText> items;
    /**
     * Moves the selected state from the previously remembered view to the clicked one, so only one
     * view remembered here stays selected.
     */
    private View.OnClickListener selectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            selectedView = v;
            selectedView.setSelected(true);
        }
    };
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private View selectedView;
    private int layoutResId = R.layout.current_provider_item_layout;
    private boolean showWeatherInfo;
    private Map<String, WeatherIcon2> weatherByProvider;
    public Signal selectionListeners = new Signal();
    private boolean showRadioButtons = false;

    public WeatherItemAdapter(List<LabelText> items, int selectedPosition, Map<String, WeatherIcon2> weatherByProvider) {
        this.selectedPosition = selectedPosition;
        this.weatherByProvider = weatherByProvider;
        this.items = items;
    }

    /**
     * Unchecks are ignored; the refresh from selectPosition redraws every other row's button
     * unchecked.
     */
    private void onRadioChecked(int position, CompoundButton compoundButton, boolean checked) {
        if (!checked) {
            return;
        }

        selectPosition(position);
        selectionListeners.dispatch(null);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void selectPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setRadioMode(boolean b) {
        showRadioButtons = b;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        // Recycled rows are reused as they are, so a changed layoutResId only affects rows
        // inflated later.
        if (v == null) {
            v = ViewExtensionsKt.getInflater(viewGroup).inflate(layoutResId, viewGroup, false);
        }

        LabelText item = (LabelText) getItem(position);

        TextView title = v.findViewById(R.id.title);
        String name = item.subtitle;
        title.setText(name);

        TextView summary = (TextView) v.findViewById(R.id.summary);
        // TextUtils.isEmpty also treats null as empty, so the summary is hidden for null or empty
        // text.
        summary.setVisibility(!TextUtils.isEmpty(item.text) ? View.VISIBLE: View.GONE);
        if (summary.getVisibility() == View.VISIBLE) summary.setText(item.text);

        if (showRadioButtons) {
            RadioButton btn = v.findViewById(R.id.radio_button);
            // The old listener is removed before setChecked, so rebinding a recycled row does not
            // fire a selection for the position it showed before.
            btn.setOnCheckedChangeListener(null);
            btn.setChecked(position == selectedPosition);
            btn.setOnCheckedChangeListener((compoundButton, checked) -> onRadioChecked(position, compoundButton, checked));
        }
        else {
            View selector = v.findViewById(R.id.selector);
            boolean isSelected = position == selectedPosition;
            selector.setActivated(isSelected);
            // Remembers the selected row's view so the click listener can later clear it.
            if (isSelected) selectedView = v;

        }

        // The map may be null; then no weather icon is looked up.
        WeatherIcon2 weatherIcon = weatherByProvider != null ? weatherByProvider.get(item.title) : null;
        TextView temperatureLabel = v.findViewById(R.id.temperature);
        ImageView icon = v.findViewById(R.id.weather_icon);
        if (showWeatherInfo && weatherByProvider != null) {
            // No entry for this title yet, so the progress view is shown in place of the icon and
            // temperature.
            if (weatherIcon == null) {
                temperatureLabel.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                v.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
            else {
                if (weatherIcon.title == null) {
                    temperatureLabel.setVisibility(View.GONE);
                } else {
                    temperatureLabel.setVisibility(View.VISIBLE);
                    temperatureLabel.setText(weatherIcon.title);
                }
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(weatherIcon.iconRes);
                v.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
        return v;
    }

    public void setLayoutResId(int layoutId) {
        this.layoutResId = layoutId;
    }

    public void setShowWeatherInfo(boolean b) {
        showWeatherInfo = b;
    }
}
