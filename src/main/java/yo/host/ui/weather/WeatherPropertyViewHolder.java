/*
 * Binds one provider row of a weather-source list. It builds a one-line description through a
 * shared formatter into a per-holder builder, then shows either a progress view or the temperature
 * and weather icon. It also sets the radio's checked state, shows a lock badge for premium
 * providers and sets the provider icon. Taps on the radio and taps on the row both call the same
 * optional listener with the holder's binding adapter position.
 */
package yo.host.ui.weather;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import k.a.o.view.ViewExtensionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import rs.lib.mp.units.UnitSystems;

import yo.app.R;
import yo.host.HostManager;
import yo.host.startup.LicenseInfo;

@SuppressLint("ClickableViewAccessibility")
public final class WeatherPropertyViewHolder extends ProviderViewHolder2 {
    /**
     * Only this instance can exist, because the constructor is private. It keeps no state of its
     * own and writes into whatever builder it is given.
     */
    public static final DescriptionFormatter descriptionFormatter = new DescriptionFormatter();
    /**
     * Reused on every bind, so each bind must clear it before the new description is written.
     */
    private final SpannableStringBuilder description = new SpannableStringBuilder();

    public static final class DescriptionFormatter {
        private DescriptionFormatter() {
        }

        /**
         * Clears the builder, then appends the summary, the subtitle after a space, and the
         * distance after " - ", with each separator added only when text already precedes it.
         * Example: summary "Rain", subtitle "ABC" and distance 2.5 give "Rain ABC - " followed by
         * the formatted 2500. A NaN distance adds nothing. The same builder is returned.
         */
        public final CharSequence format(SpannableStringBuilder stringBuilder, ProviderWeatherItem item) {
            stringBuilder.clear();
            CharSequence summary = item.getSummary();
            if (summary != null) {
                stringBuilder.append(summary);
            }
            String subtitle = item.getSubtitle();
            if (subtitle != null) {
                boolean separate = stringBuilder.length() > 0;
                if (separate) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(subtitle);
                if (item.isFlagged()) {
                    // The span starts at length minus subtitle length, so it covers only the
                    // subtitle. For "Rain ABC" it spans positions 5 to 8.
                    stringBuilder.setSpan(new StyleSpan(1), stringBuilder.length() - subtitle.length(), stringBuilder.length(), 33);
                }
            }
            float distance = item.getDistance();
            if (!Float.isNaN(distance)) {
                // The distance is scaled by 1000 before formatting, so 2.5 is passed as 2500.0.
                String distanceText = UnitSystems.format("distance", distance * 1000, true, null, 8, null);
                boolean separate = stringBuilder.length() > 0;
                if (separate) {
                    stringBuilder.append(" - ");
                }
                stringBuilder.append(distanceText);
            }
            return stringBuilder;
        }
    }

    private Function1<? super Integer, Unit> clickListener;

    public WeatherPropertyViewHolder(View itemView) {
        super(itemView);
    }

    private final ImageView getIconView() {
        return (ImageView) this.itemView.findViewById(R.id.icon);
    }

    private final View getLockedView() {
        return this.itemView.findViewById(R.id.locked);
    }

    private final View getProgressView() {
        return this.itemView.findViewById(R.id.progress);
    }

    private final RadioButton getRadioButton() {
        return (RadioButton) this.itemView.findViewById(R.id.radio);
    }

    private final TextView getTemperatureView() {
        return (TextView) this.itemView.findViewById(R.id.temperature);
    }

    private final ImageView getWeatherIconView() {
        return (ImageView) this.itemView.findViewById(R.id.weather_icon);
    }

    private final void bindDescription(ProviderWeatherItem item) {
        this.description.clear();
        WeatherPropertyViewHolder.descriptionFormatter.format(this.description, item);
    }

    /**
     * The superclass binds first. Any item that is not a ProviderWeatherItem fails fast with an
     * IllegalStateException, because the casts below depend on it.
     */
    @Override
    public void bindStation(int index, BaseWeatherItem item) {
        super.bindStation(index, item);
        if (!(item instanceof ProviderWeatherItem)) {
            throw new IllegalStateException("Check failed.");
        }
        bindDescription((ProviderWeatherItem)item);
        // An empty description hides the summary view completely instead of leaving a blank line.
        boolean showSummary = description.length() > 0;
        ViewExtensionsKt.setVisibleOrGone(getSummaryView(), showSummary);
        if (showSummary) {
            getSummaryView().setText(description);
        }
        // The temperature and weather icon appear only when an icon exists and its title is
        // non-blank. The progress view shows only while the icon is null, so an icon with a blank
        // title shows neither.
        boolean showTemperature = false;
        if (item.getIcon() != null) {
            String title = item.getIcon().title;
            showTemperature = !(title == null || StringsKt.isBlank(title));
        }
        ViewExtensionsKt.setVisibleOrGone(getProgressView(), item.getIcon() == null);
        ViewExtensionsKt.setVisibleOrGone(getTemperatureView(), showTemperature);
        ViewExtensionsKt.setVisibleOrGone(getWeatherIconView(), showTemperature);
        if (item.getIcon() != null) {
            getTemperatureView().setText(item.getIcon().title);
            getWeatherIconView().setImageResource(item.getIcon().iconRes);
        }
        getRadioButton().setChecked(item.isSelected());
        // Returning true consumes every touch, so the radio never toggles itself. Its checked
        // state changes only on the next bind from item.isSelected().
        getRadioButton().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // The click fires once per tap rather than on every touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Function1<Integer, Unit> clickListener = WeatherPropertyViewHolder.this.getClickListener();
                    if (clickListener != null) {
                        clickListener.invoke(WeatherPropertyViewHolder.this.getBindingAdapterPosition());
                    }
                }
                return true;
            }
        });
        // A tap on the row reports the same position as a tap on the radio. Both handlers read the
        // listener at tap time, so a listener set after binding still takes effect.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Function1<Integer, Unit> clickListener = WeatherPropertyViewHolder.this.getClickListener();
                if (clickListener != null) {
                    clickListener.invoke(WeatherPropertyViewHolder.this.getBindingAdapterPosition());
                }
            }
        });
        HostManager host = HostManager.getInstance();
        LicenseInfo licenseInfo = host.getModel().getInfoRegistry();
        // The lock badge shows only when the provider is premium and the license is not unlocked.
        boolean showLocked = ((ProviderWeatherItem)item).isPremium() && !licenseInfo.isUnlocked();
        ViewExtensionsKt.setVisibleOrGone(getLockedView(), showLocked);
        Drawable drawable = null;
        // An icon id of 0 means no icon. Setting a null drawable then clears an icon left over
        // from a previous bind.
        if (((ProviderWeatherItem)item).getIconId() != 0) {
            View view = this.itemView;
            drawable = ViewExtensionsKt.getDrawableResource(view, ((ProviderWeatherItem)item).getIconId());
        }
        getIconView().setImageDrawable(drawable);
    }

    public final Function1<Integer, Unit> getClickListener() {
        return (Function1<Integer, Unit>) this.clickListener;
    }

    /**
     * A null listener turns both tap handlers into no-ops.
     */
    public final void setClickListener(Function1<? super Integer, Unit> listener) {
        this.clickListener = listener;
    }
}
