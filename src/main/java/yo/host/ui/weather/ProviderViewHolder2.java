/*
 * Binds weather-source rows into a title and an optional summary line. bind sends BaseWeatherItem
 * and ProviderItem to the matching bindStation overload and throws IllegalStateException for any
 * other item type; both overloads hide the summary view when its text is null or empty.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.TextView;

import k.a.o.view.ViewExtensionsKt;

import yo.app.R;

public class ProviderViewHolder2 extends ForecastItemHolder {
    public ProviderViewHolder2(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(int position, ForecastItem item) {
        if (item instanceof BaseWeatherItem) {
            bindStation(position, (BaseWeatherItem) item);
        } else if (!(item instanceof ProviderItem)) {
            throw new IllegalStateException("Check failed.");
        } else {
            bindStation(position, (ProviderItem) item);
        }
    }

    public void bindStation(int position, ProviderItem item) {
        this.getTitleView().setText(item.getName());
        CharSequence summary = item.getSummary();

        boolean isShow = false;
        // Example: a null or "" summary leaves isShow false and the view gone, while "3 km" makes
        // it visible.
        if (summary != null) {
            if (summary.length() > 0) {
                isShow = true;
            }
        }
        TextView descriptionView = this.getSummaryView();
        ViewExtensionsKt.setVisibleOrGone(descriptionView, isShow);

        CharSequence text = item.getSummary();
        if (text == null) {
            // The text is still set to "" when hidden, so a reused row keeps no earlier summary.
            text = "";
        }
        descriptionView.setText(text);
    }

    /** A station or other weather source row: its title and, when it has one, its summary. */
    public void bindStation(int position, BaseWeatherItem item) {
        this.getTitleView().setText(item.getTitle());
        CharSequence summary = item.getSummary();
        TextView descriptionView = this.getSummaryView();
        ViewExtensionsKt.setVisibleOrGone(descriptionView, summary != null && summary.length() > 0);
        descriptionView.setText(summary != null ? summary : "");
    }

    protected final TextView getSummaryView() {
        // Looks the view up by id on every call rather than caching it.
        return (TextView) this.itemView.findViewById(R.id.summary);
    }

    protected final TextView getTitleView() {
        return (TextView)this.itemView.findViewById(R.id.title);
    }
}
