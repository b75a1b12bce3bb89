/*
 * Screen for editing widget appearance. doCreate inflates the configuration layout into the config
 * section and drives a WidgetConfigurator with a fixed location, widget type 6 and widget id -100.
 * When the configurator reports ready, a WidgetPicker shows its picker. Font options are shown
 * only when some existing widget's location has a layout type other than 3 and the platform is
 * newer than Jelly Bean. Color picks and permission results go to the configurator while it
 * exists. onStop calls saveIfNew and unregisters the widget helper.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.host.BaseActivity;
import app.collect.ListUtil;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;
import yo.host.HostManager;
import yo.host.widget.WidgetPicker;
import yo.widget.SectionVisibility;
import yo.widget.WidgetConfigurator;
import yo.widget.WidgetController;

public class WidgetSettingsActivity extends BaseActivity implements ColorPickerDialogListener {
    private WidgetConfigurator settingsView;
    private WidgetPicker widgetRefresher;

    public WidgetSettingsActivity() {
        super(HostManager.getInstance().loadCallback);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("Widgets"));
        setContentView(R.layout.widget_settings_layout);
        ViewGroup container = (ViewGroup) findViewById(R.id.config_section);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.widget_configuration_layout, container, true);

        settingsView = new WidgetConfigurator(this);
        settingsView.setLocationFixed(true);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // Editing-existing mode is turned on only on Android O and later, and only when the
        // launcher supports pinning widgets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && widgetManager.isRequestPinAppWidgetSupported()) {
            settingsView.setEditingExisting(true);
        }
        settingsView.setWidgetType(6);
        settingsView.setWidgetId(-100);
        settingsView.onReady = new Runnable() {
            @Override
            public void run() {
                widgetRefresher.showWidgetPicker();
            }
        };
        SectionVisibility sections = new SectionVisibility();
        // The comparison with null turns the search result into a yes/no answer: does any widget's
        // location have a layout type other than 3?
        boolean haveAnyWidgets = ListUtil.find(HostManager.getInstance().getWidgetHelper().getWidgets(), new ListUtil.ListMatcher<WidgetController>() {
            @Override
            protected boolean matches() {
                return current.getLocation().getInfo().layoutType != 3;
            }
        }) != null;
        sections.fontSectionVisible = haveAnyWidgets;
        sections.fontSectionVisible = haveAnyWidgets && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
        settingsView.setSectionVisibility(sections);
        settingsView.setUpViews();
        widgetRefresher = new WidgetPicker(this);
    }

    @Override
    protected void doDestroy() {
        // Releases the configurator and sets it to null, so later callbacks such as
        // onColorSelected, onRequestPermissionsResult and onStop skip it.
        if (settingsView != null) {
            settingsView.onDestroy();
            settingsView = null;
        }
        super.doDestroy();
    }

    /**
     * @param dialogId The dialog id.
     * @param color    The selected color.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        // The dialog id is passed through unchanged so the configurator can match the color to its
        // own dialog.
        if (settingsView != null) {
            settingsView.onColorPicked(dialogId, color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (settingsView != null) {
            settingsView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // settingsView is null if doCreate has not run, or after doDestroy.
        if (settingsView != null) {
            settingsView.saveIfNew();
        }
        // The widget helper is unregistered on every stop, even when doCreate never ran.
        HostManager.getInstance().getWidgetHelper().unregister();
        super.onStop();
    }

}
