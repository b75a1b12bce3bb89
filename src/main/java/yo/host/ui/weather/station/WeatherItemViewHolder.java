/*
 * Binds one WeatherItem to a row containing a WeatherTypeView, showing its icon and title, marking
 * highlighted items, and forwarding row clicks to a listener supplied by the adapter.
 */
package yo.host.ui.weather.station;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import yo.app.R;
import yo.host.ui.weather.view.WeatherTypeView;

public final class WeatherItemViewHolder extends RecyclerView.ViewHolder {

    private Function1<? super WeatherItem, Unit> clickListener;

    public WeatherItemViewHolder(View itemView) {
        super(itemView);
    }

    private final WeatherTypeView getTypeView() {
        return (WeatherTypeView) itemView.findViewById(R.id.weather_type);
    }

    /**
     * The normal icon is set first and replaced by the highlight icon only when the item is
     * highlighted and that icon is not -1.
     */
    public final void bind(final WeatherItem item) {
        getTypeView().setIconResId(item.getIconResId());
        getTypeView().setText(item.getTitle());
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The listener is read at click time, so a setClickListener call after binding
                // still takes effect.
                Function1<WeatherItem, Unit> listener = getClickListener();
                if (listener != null) {
                    listener.invoke(item);
                }

            }
        });
        getTypeView().setHighLighted(item.isHighlighted());
        if (item.isHighlighted() && item.getHighlightedIconResId() != -1) {
            getTypeView().setIconResId(item.getHighlightedIconResId());
        }

    }

    public final Function1<WeatherItem, Unit> getClickListener() {
        return (Function1<WeatherItem, Unit>) clickListener;
    }

    public final void setClickListener(Function1<? super WeatherItem, Unit> listener) {
        clickListener = listener;
    }
}
