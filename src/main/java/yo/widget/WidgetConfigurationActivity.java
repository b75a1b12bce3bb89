/*
 * Hosts the widget configuration screen: it reads the widget id from the launching intent, builds
 * a WidgetConfigurator for it, and forwards results, permission answers, color picks and lifecycle
 * events to it. Creation ends the activity early when no widget id is present. The configurator
 * field is null before creation and after destroy, and most forwarding methods check for that.
 * Leaving the screen (onStop) asks the configurator to save the widget if it is new.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.core.DebugLog;
import app.host.BaseActivity;

import yo.app.R;
import yo.host.HostManager;

public class WidgetConfigurationActivity extends BaseActivity implements ColorPickerDialogListener {
    /**
     * Passed unchanged to the configurator, which uses it when setting up its views.
     */
    private final int widgetType;
    /**
     * setSettings only takes effect if called before doCreate, since the value is handed to the
     * configurator there.
     */
    private SectionVisibility settings = new SectionVisibility();
    private WidgetConfigurator widgetConfigurator;

    public WidgetConfigurationActivity(int widgetType) {
        super(HostManager.getInstance().loadCallback);
        this.widgetType = widgetType;
    }

    private void handleNewIntent(final Intent intent) {
        setIntent(intent);
        DebugLog.logDebug("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        if (DebugLog.flagV) {
            DebugLog.logDebug("WidgetConfigurationActivity.onCreate()");
        }
        // The launcher extra "appWidgetId" is read with 0 as the fallback, so a missing id ends
        // the activity immediately.
        int widgetId = getIntent().getIntExtra("appWidgetId", 0);
        if (widgetId == 0) {
            finish();
            return;
        }
        setContentView(R.layout.widget_configuration_layout);
        handleNewIntent(getIntent());
        widgetConfigurator = new WidgetConfigurator(this);
        // A missing "extra_new_widget" extra counts as a new widget, so editing an existing one
        // must pass false explicitly.
        widgetConfigurator.setEditingExisting(!getIntent().getBooleanExtra("extra_new_widget", true));
        widgetConfigurator.setWidgetId(widgetId);
        widgetConfigurator.setSectionVisibility(settings);
        widgetConfigurator.setWidgetType(widgetType);
        // The setters above must run first, because view setup relies on the id, type and section
        // visibility.
        widgetConfigurator.setUpViews();
    }

    @Override
    protected void doDestroy() {
        if (DebugLog.flagV) {
            DebugLog.logDebug("WidgetConfigurationActivity.onDestroy()");
        }
        // Nulling the field makes later forwarded callbacks no-ops once the activity is destroyed.
        if (widgetConfigurator != null) {
            widgetConfigurator.onDestroy();
            widgetConfigurator = null;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * The dialog id identifies which color box opened the picker, so the configurator can route
     * the color.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (widgetConfigurator != null) {
            widgetConfigurator.onColorPicked(dialogId, color);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.logDebug("onActivityResult, requestCode=" + requestCode);
        // Results that arrive before the base activity is ready are dropped, and super is not
        // called for them.
        if (!isReady()) {
            return;
        }
        widgetConfigurator.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressLint({"NewApi"})
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Below API 11 no custom view is supplied and null is returned.
        if (Build.VERSION.SDK_INT >= 11) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (widgetConfigurator != null) {
            widgetConfigurator.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop, so saving happens whenever the screen leaves the foreground,
        // not only on destroy.
        if (widgetConfigurator != null) {
            widgetConfigurator.saveIfNew();
        }
        super.onStop();
    }

    public void setSettings(SectionVisibility sectionVisibility) {
        settings = sectionVisibility;
    }
}
