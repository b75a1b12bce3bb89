/*
 * Binds the widget configuration screen's theme tiles, icon set tiles and the two color boxes, and
 * writes the chosen theme into the current WidgetThemeConfig. Callers must set the default and
 * current configs and call bindViews before anything else, because the color boxes and initial
 * selection come from there. Picking a theme tile sets its preset colors and icon set, while
 * picking an icon set tile switches to theme 2, which keeps the current colors and only records
 * the icon set. Changes are announced through themeIdSignal and themeNameSignal.
 */
package yo.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import util.DrawableUtils;
import app.event.Signal;
import app.weather.current.TemperatureFormatter;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;
import yo.widget.view.ColorBoxTextView;

/**
 * Responds for binding views related to the widget theme config, UI actions, and model updates.
 */
public class WidgetThemePicker {
    /**
     * Dispatches the selected icon set name after an icon set tile is clicked.
     */
    public Signal<String> themeNameSignal = new Signal<>();
    /**
     * Dispatches the theme id after a theme tile is clicked.
     */
    public Signal<Integer> themeIdSignal = new Signal<>();
    private ColorBoxTextView backgroundColorBox;
    private ColorBoxTextView textColorBox;
    private WidgetThemeConfig defaultConfig;
    private WidgetThemeConfig currentConfig;
    private final Activity activity;
    /**
     * Only marks an icon tile as selected while the theme is 2.
     */
    private String selectedIconSet = "shape";
    // 0 = light, 1 = dark, 2 = dark with a hand-picked icon set, 3 = dark with bright colors
    private int selectedTheme = 1;

    public WidgetThemePicker(Activity a) {
        this.activity = a;
    }

    private void onBackgroundColorClick(View target) {
        showColorPicker(target.getId());
    }

    private void onTextColorClick(View target) {
        showColorPicker(target.getId());
    }

    /**
     * Clicking an icon set moves the selection to theme 2 first, so the theme tiles are rebound to
     * clear their highlight.
     */
    private void onIconColorItemClick(ViewGroup target, View clickTarget) {
        selectedIconSet = (String) target.getTag();
        if (selectedTheme != 2) {
            applyTheme(2);
            bindThemeItems();
        }
        bindIconColors();
        themeNameSignal.dispatch(selectedIconSet);
    }

    private void onThemeItemClick(int theme, View target) {
        // Entering theme 2 from the dark theme starts with shape icons, and from the light theme
        // with color icons; from theme 3 the previous icon set stays.
        if (theme == 2) {
            if (selectedTheme == 1) {
                setIconSet("shape");
            } else if (selectedTheme == 0) {
                setIconSet("color");
            }
        }
        applyTheme(theme);
        bindThemeItems();
        bindIconColors();
        themeIdSignal.dispatch(theme);
    }

    private void showColorPicker(int viewId) {
        int colorTarget;
        if (viewId == R.id.background_color) {
            colorTarget = currentConfig.backgroundColor;
        } else {
            colorTarget = currentConfig.textColor;
        }
        // Setting the top byte makes the picker's starting color fully opaque, for example
        // 0x66112233 becomes 0xFF112233.
        int color = colorTarget | 0xFF000000;

        // The dialog id is the clicked view's id, which is how the selected color is later matched
        // to its box; the activity must be a FragmentActivity.
        ColorPickerDialog.newBuilder().setDialogType(0).setAllowPresets(false).setDialogId(viewId).setColor(color).show((androidx.fragment.app.FragmentActivity) activity);
    }

    /**
     * Each tile is restyled, tagged with its theme id and given a click handler; a child with an
     * unknown id throws an Error.
     */
    private void bindThemeItems() {
        ViewGroup group = (ViewGroup) activity.findViewById(R.id.predefined_themes);
        for (int i = 0; i < group.getChildCount(); i++) {
            final ViewGroup child = (ViewGroup) group.getChildAt(i);
            View content = child.findViewById(R.id.content_container);
            content.setBackgroundResource(R.drawable.widget_theme_background);
            child.setOnFocusChangeListener((view, focus) -> child.setSelected(focus));
            TextView text = (TextView) child.findViewById(R.id.text);
            // The sample text shows 5 degrees formatted as the app's temperature.
            text.setText(TemperatureFormatter.formatTemperature(5.0F, false, true));
            text.setTextColor(Color.WHITE);
            ImageView iconView = (ImageView) child.findViewById(R.id.icon);
            int theme;
            switch (child.getId()) {
                case R.id.dark_theme_item:
                    theme = 1;
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    break;
                case R.id.dark_with_color_theme_item:
                    theme = 3;
                    break;
                case R.id.light_theme_item:
                    theme = 0;
                    content.setBackground(DrawableUtils.tintDrawableFromResource(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
                    text.setTextColor(-13619152);
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            child.setTag(theme);
            // Only the tile whose id equals selectedTheme is activated, so under theme 2 none of
            // these is.
            child.setActivated(theme == selectedTheme);
            final int finalTheme = theme;
            child.setOnClickListener(view -> onThemeItemClick(finalTheme, view));
        }
    }

    public void setBackgroundBoxColor(int color) {
        backgroundColorBox.setBoxColor(color);
    }

    public void setTextBoxColor(int color) {
        textColorBox.setBoxColor(color);
    }

    /**
     * Theme 2 and unknown values match no case, so colors, alpha and icon set stay as they are
     * while the theme id is still stored.
     */
    public void applyTheme(int theme) {
        switch (theme) {
            case 1:
                currentConfig.setBackgroundAlpha(0.4F);
                currentConfig.backgroundColor = -16639698;
                currentConfig.textColor = Color.WHITE;
                currentConfig.setIconSetId("shape");
                break;
            case 3:
                currentConfig.setBackgroundAlpha(0.4F);
                currentConfig.backgroundColor = -16639698;
                currentConfig.textColor = Color.WHITE;
                currentConfig.setIconSetId("colorBright");
                break;
            case 0:
                currentConfig.setBackgroundAlpha(0.6F);
                currentConfig.backgroundColor = Color.WHITE;
                currentConfig.textColor = -13619152;
                currentConfig.setIconSetId("color");
                break;
        }

        backgroundColorBox.setBoxColor(currentConfig.backgroundColor);
        textColorBox.setBoxColor(currentConfig.textColor);

        currentConfig.themeId = theme;
        selectedTheme = theme;
    }

    /**
     * Only the icon set signal is cleared; themeIdSignal keeps its listeners.
     */
    public void clearSelectionSignals() {
        themeNameSignal.removeAll();
    }

    /**
     * Themes 0, 1 and 3 map to fixed icon sets; theme 2 uses the picked icon set, with any
     * unrecognised name treated as "shape".
     */
    public String getSelectedThemeName() {
        switch (selectedTheme) {
            case 0:
                return "color";
            case 1:
                return "shape";
            case 3:
                return "colorBright";
        }

        if ("color".equals(selectedIconSet)) {
            return "color";
        } else {
            return "colorBright".equals(selectedIconSet) ? "colorBright" : "shape";
        }
    }

    public void bindViews() {
        backgroundColorBox = (ColorBoxTextView) activity.findViewById(R.id.background_color);
        textColorBox = (ColorBoxTextView) activity.findViewById(R.id.text_color);
        backgroundColorBox.setText(LocaleStrings.translate("Background color"));
        textColorBox.setText(LocaleStrings.translate("Text color"));

        backgroundColorBox.setOnClickListener(v -> onBackgroundColorClick(v));
        textColorBox.setOnClickListener(v -> onTextColorClick(v));

        // Initial selection and box colors come from defaultConfig, so setDefaultConfig must be
        // called first.
        selectedTheme = defaultConfig.themeId;
        bindThemeItems();
        bindIconColors();
        backgroundColorBox.setBoxColor(defaultConfig.backgroundColor);
        textColorBox.setBoxColor(defaultConfig.textColor);
    }

    public void setIconSet(String name) {
        selectedIconSet = name;
        bindIconColors();
    }

    public void setCurrentConfig(WidgetThemeConfig c) {
        currentConfig = c;
    }

    public void setDefaultConfig(WidgetThemeConfig c) {
        defaultConfig = c;
    }

    /**
     * Rebinds every icon tile, including its click handler, and activates the one matching
     * selectedIconSet only under theme 2.
     */
    public void bindIconColors() {
        ViewGroup group = (ViewGroup) activity.findViewById(R.id.icon_colors_items);
        for (int i = 0; i < group.getChildCount(); i++) {
            final ViewGroup childTarget = (ViewGroup) group.getChildAt(i);
            View content = childTarget.findViewById(R.id.content_container);
            childTarget.setOnFocusChangeListener((view, focus) -> childTarget.setSelected(focus));
            ImageView iconView = (ImageView) childTarget.findViewById(R.id.icon);

            String set;
            switch (childTarget.getId()) {
                case R.id.shape_icon_item:
                    set = "shape";
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    content.setBackgroundResource(R.drawable.widget_theme_background);
                    break;
                case R.id.color_icon_item:
                    set = "color";
                    content.setBackground(DrawableUtils.tintDrawableFromResource(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    break;
                case R.id.color_bright_icon_item:
                    set = "colorBright";
                    content.setBackground(DrawableUtils.tintDrawableFromResource(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    iconView.setImageResource(R.drawable.weather_icons_color_bright_large_10);
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            childTarget.setTag(set);
            childTarget.setOnClickListener(view -> onIconColorItemClick(childTarget, view));

            childTarget.setActivated(selectedTheme == 2 && set.equals(selectedIconSet));
        }
    }
}
