/*
 * Saves whether the report button should be shown each time the held check box changes.
 */
package yo.host.ui.weather;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import yo.host.options.UserWeatherPrefs;

final class KeepWeatherCheckListener implements CompoundButton.OnCheckedChangeListener {
    KeepWeatherCheckListener(CheckBox box) {
        this.box = box;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Reads the stored box rather than the callback's arguments.
        UserWeatherPrefs.INSTANCE.setReportButtonVisible(box.isChecked());
    }

    private final CheckBox box;
}
