/*
 * Feeds WeatherItem rows into a RecyclerView, inflating the report item layout for each holder and
 * binding items by position from the list passed in.
 */
package yo.host.ui.weather.station;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import k.a.o.view.ViewExtensionsKt;

import yo.app.R;

public final class WeatherItemAdapter extends RecyclerView.Adapter<WeatherItemViewHolder> {

    private final List<WeatherItem> items;
    private Function1<? super WeatherItem, Unit> onItemClickListener;

    /**
     * Holds the caller's list, so later changes to it show only after the usual adapter notify
     * calls.
     */
    public WeatherItemAdapter(List<WeatherItem> items) {
        super();
        this.items = items;
    }

    @Override
    public void onBindViewHolder(WeatherItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public WeatherItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = ViewExtensionsKt.getInflater(parent).inflate(R.layout.report_weather_item, parent, false);
        WeatherItemViewHolder holder = new WeatherItemViewHolder(view);
        // The listener is handed to each holder when it is created, so set it before the list is
        // first laid out; holders made earlier keep the old value.
        holder.setClickListener(onItemClickListener);
        return holder;
    }

    public final void setOnItemClickListener(Function1<? super WeatherItem, Unit> listener) {
        onItemClickListener = listener;
    }
}
