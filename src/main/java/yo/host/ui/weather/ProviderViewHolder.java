/*
 * Binds a weather provider row. After the base binding, it shows a progress view until the item
 * has a weather icon, then shows the icon and, when the icon has one, its title in the temperature
 * view. Clicks on the radio button or on the whole row report the holder's layout position through
 * onItemClick, which the owning list sets. The radio button reflects the item's selected flag.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import k.a.o.view.ViewExtensionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Crashlytics;

import yo.app.R;

public final class ProviderViewHolder extends ProviderViewHolder2 {
    /**
     * Set by the list that owns the holder; while it is null, clicks are ignored.
     */
    private Function1<? super Integer, Unit> onItemClick;

    public ProviderViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }

    /**
     * Views are looked up on each call, not cached.
     */
    private final View getProgressView() {
        View view = this.itemView.findViewById(R.id.progress);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.progress)");
        return view;
    }

    private final RadioButton getRadioButton() {
        View view = this.itemView.findViewById(R.id.radio);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.radio)");
        return (RadioButton) view;
    }

    private final TextView getTemperatureView() {
        View view = this.itemView.findViewById(R.id.temperature);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.temperature)");
        return (TextView) view;
    }

    private final ImageView getIconView() {
        View view = this.itemView.findViewById(R.id.weather_icon);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.weather_icon)");
        return (ImageView) view;
    }

    @Override
    public void bindStation(final int position, final ProviderItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        super.bindStation(position, item);
        WeatherIcon2 icon = item.getIcon();
        boolean hasIcon;
        if (icon != null) {
            hasIcon = true;
        } else {
            hasIcon = false;
        }

        // The progress view and the icon views are mutually exclusive: only one side is visible at
        // a time.
        ViewExtensionsKt.setVisibleOrGone(this.getProgressView(), !hasIcon);
        ViewExtensionsKt.setVisibleOrGone(this.getTemperatureView(), hasIcon);
        ViewExtensionsKt.setVisibleOrGone(this.getIconView(), hasIcon);
        // Without an icon, binding stops here, so the click listeners and the radio state stay as
        // an earlier bind of this holder left them.
        if (!hasIcon) {
            return;
        }

        if (icon == null) {
            throw new IllegalStateException("Required value was null.");
        }

        String title = icon.title;
        boolean hasTitle;
        // hasTitle ends true for a null or blank title and false otherwise. The temperature view
        // is shown only in the false case, so a title of three spaces hides it.
        if (title != null && !kotlin.text.StringsKt.isBlank(title)) {
            hasTitle = false;
        } else {
            hasTitle = true;
        }

        TextView temperatureView = this.getTemperatureView();
        ViewExtensionsKt.setVisibleOrGone(temperatureView, !hasTitle);
        String titleText = icon.title;
        // A null title still replaces any text left from an earlier bind.
        temperatureView.setText(titleText == null ? "" : titleText);
        this.getIconView().setImageResource(icon.iconRes);
        this.getRadioButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Function1<Integer, Unit> onItemClick;
                // A layout position of -1 (RecyclerView.NO_POSITION) means the holder is not laid
                // out. The click is then logged to Crashlytics with the item's text and is not
                // forwarded.
                if (ProviderViewHolder.this.getLayoutPosition() == -1) {
                    Crashlytics.Companion reporter = Crashlytics.Companion;
                    reporter.setString("providerListItem", item.toString());
                    reporter.recordException(new RuntimeException("Invalid position index"));
                } else {
                    onItemClick = ProviderViewHolder.this.getOnItemClick();
                    if (onItemClick != null) {
                        onItemClick.invoke(ProviderViewHolder.this.getLayoutPosition());
                    }
                }
            }
        });
        this.getRadioButton().setChecked(item.isSelected());
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Function1<Integer, Unit> onItemClick = ProviderViewHolder.this.getOnItemClick();
                if (onItemClick != null) {
                    onItemClick.invoke(ProviderViewHolder.this.getLayoutPosition());
                }

            }
        });
    }

    public final Function1<Integer, Unit> getOnItemClick() {
        return (Function1<Integer, Unit>) this.onItemClick;
    }

    public final void setOnItemClick(Function1<? super Integer, Unit> onItemClick) {
        this.onItemClick = onItemClick;
    }
}
