/*
 * Feeds a RecyclerView from a mutable list of ForecastItem rows of mixed kinds. Each item's
 * getPosition() value is its view type, and onCreateViewHolder turns that number into a layout and
 * holder: 0 provider, 1 station, 2 loading, 4 error, 5 header, 6 link. Clicks come back through
 * optional Kotlin function fields that are invoked only when set, and each is read at click time.
 * Selection is kept per view type: selectItem clears the earlier selected item of the same type
 * before marking the new one, and each list change here is followed by a notify call.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import k.a.o.view.ViewExtensionsKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;

public final class WeatherListAdapter extends RecyclerView.Adapter<ForecastItemHolder> {
    public static final Companion companion = new Companion(null);
    /**
     * Owned by the adapter: addItems adds the given elements rather than keeping the caller's
     * list, and each mutation below is followed by a notify call; changing the list elsewhere
     * without one would leave the view out of step.
     */
    private List<ForecastItem> items;
    /**
     * Receives the adapter position of a newly selected item; it is not called when the tapped
     * item was already selected.
     */
    private Function1<? super Integer, Unit> onItemSelected;
    private Function1<? super ForecastItem, Unit> onItemBound;
    private Function0<Unit> onRetryClick;
    private Function1<? super Integer, Unit> onAddClick;
    private Function1<? super HeaderItem, Unit> onButtonClick;
    /**
     * Receives the position the station holder reports for a station row click.
     */
    private Function1<? super Integer, Unit> onStationClick;

    /**
     * Holds no members; it is reached through the static companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public WeatherListAdapter() {
        this.items = new ArrayList();
    }

    /**
     * Marks the item at position as selected within its view type and tells onItemSelected; a
     * position outside the list throws IndexOutOfBoundsException from List.get.
     */
    private final void selectItem(int position) {
        ForecastItem selectedItem = (ForecastItem) this.items.get(position);
        int type = selectedItem.getPosition();
        // Tapping an already selected item is a no-op: no redraw and no callback.
        if (selectedItem.isSelected()) {
            return;
        }
        Iterator<ForecastItem> iterator = items.iterator();
        int index = 0;
        boolean found = false;
        while (true) {

            if (!iterator.hasNext()) {
                break;
            }

            ForecastItem item = iterator.next();
            // Only an item of the same type is unselected, so a selected provider and a selected
            // station can coexist; the search stops at the first match, relying on at most one
            // selected item per type.
            if (item.isSelected() && item.getPosition() == type) {
                found = true;
                break;
            }

            index++;
        }

        int selectedIndex = -1;
        if (found) {
            selectedIndex = index;
        }
        // Example: with rows [provider A selected, station, provider B], selecting 2 finds index
        // 0, clears it and redraws row 0, then marks and redraws row 2 and reports 2.
        if (selectedIndex != -1) {
            this.items.get(selectedIndex).setSelected(false);
            notifyItemChanged(selectedIndex);
        }
        this.items.get(position).setSelected(true);
        notifyItemChanged(position);
        if (position >= 0) {
            Function1 function1 = this.onItemSelected;
            if (function1 != null) {
                function1.invoke(position);
            }
        }
    }


    public final void setOnItemBound(Function1<? super ForecastItem, Unit> listener) {
        this.onItemBound = listener;
    }

    public final void setOnAddClick(Function1<? super Integer, Unit> listener) {
        this.onAddClick = listener;
    }

    public final void setOnRetryClick(Function0<Unit> listener) {
        this.onRetryClick = listener;
    }

    public final void setOnItemSelected(Function1<? super Integer, Unit> listener) {
        this.onItemSelected = listener;
    }

    /**
     * Redraws the row holding this exact instance, found by reference rather than equals; an item
     * not in the list is ignored.
     */
    public final void refreshItem(ForecastItem item) {
        Iterator<ForecastItem> iterator = items.iterator();

        int index = 0;
        boolean found = false;
        while (true) {

            if (!iterator.hasNext()) {
                break;
            }

            ForecastItem singleItem = iterator.next();
            if (singleItem == item) {
                found = true;
                break;
            }

            index++;
        }

        int itemIndex = -1;
        if (found) {
            itemIndex = index;
        }

        if (itemIndex == -1) {
            return;
        }
        notifyItemChanged(itemIndex);
    }

    public final void refreshAll() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ForecastItem) this.items.get(position)).getPosition();
    }

    public final void addItem(ForecastItem item) {
        items.add(item);
        // The new element is last, so its index is size minus one.
        notifyItemInserted(this.items.size() - 1);
    }

    public final void addItems(List<? extends ForecastItem> items) {
        this.items.addAll(items);
        // A full refresh, because the inserted range is not reported.
        notifyDataSetChanged();
    }

    /**
     * Builds the holder for view type 4: every bind wires the retry button to onRetryClick and
     * sets the translated "Retry" and "Error" texts.
     */
    private final ForecastItemHolder createErrorViewHolder(View view) {
        return ForecastItemHolder.Companion.create(view, new Function3<Integer, ForecastItem, View, Unit>() {

            @Override
            public Unit invoke(Integer integer, ForecastItem item, View itemView) {
                invokeTyped(integer.intValue(), item, itemView);
                return Unit.INSTANCE;
            }

            public final void invokeTyped(int position, ForecastItem forecastItem, View itemView) {
                Button buttonView = view.findViewById(R.id.button);

                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        // The listener is read when the click happens, so a callback set after
                        // binding is still used.
                        Function0 retryClickListener = WeatherListAdapter.this.getOnRetryClick();
                        if (retryClickListener != null) {
                            retryClickListener.invoke();
                        }
                    }
                });

                buttonView.setText(LocaleStrings.translate("Retry"));

                TextView messageView = view.findViewById(R.id.message);
                messageView.setText(LocaleStrings.translate("Error"));
            }
        });
    }

    /**
     * Builds the holder for view type 6: an underlined translated link that reports its bound
     * position to onAddClick.
     */
    private final ForecastItemHolder createLinkViewHolder(View view) {
        return ForecastItemHolder.Companion.create(view, new Function3<Integer, ForecastItem, View, Unit>() {

            @Override
            public Unit invoke(Integer integer, ForecastItem item, View itemView) {
                invokeTyped(integer.intValue(), item, itemView);
                return Unit.INSTANCE;
            }

            public final void invokeTyped(int position, ForecastItem item, View itemView) {
                TextView textView = view.findViewById(R.id.link);
                String translated = LocaleStrings.translate("Add your weather station");
                SpannableString spannableString = new SpannableString(translated);
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                textView.setText(spannableString);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        Function1 function1 = WeatherListAdapter.this.getOnAddClick();
                        if (function1 != null) {
                            // This is the position passed to bind, captured when the row was
                            // bound.
                            function1.invoke(position);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asserts that fewer than two items are selected in the whole list, throwing
     * IllegalStateException otherwise. The count is not split by view type: one selected provider
     * plus one selected station gives 2 and throws, while a single selected item or none passes.
     */
    public final void validateCurrentStations() {
        boolean valid;
        Iterable items = this.items;

        Collection destination = new ArrayList();
        Iterator iterator1 = items.iterator();
        Object element;
        while (true) {
            if (!iterator1.hasNext()) {
                break;
            }
            element = iterator1.next();
            if (((ForecastItem) element).isSelected()) {
                destination.add(element);
            }
        }
        if (((List) destination).size() < 2) {
            valid = true;
        } else {
            valid = false;
        }

        if (valid) {
            return;
        }
        throw new IllegalStateException("Check failed.");
    }

    /**
     * Finds the index of this exact instance by reference, or -1 when it is not in the list.
     */
    public final int indexOfItem(ForecastItem item) {
        Iterator iterator1 = items.iterator();
        int index = 0;
        boolean found = false;
        while (true) {
            if (!iterator1.hasNext()) {
                break;
            }
            Object next = iterator1.next();
            if ((ForecastItem) next == item) {
                found = true;
                break;
            }
            index++;
        }
        int result;
        if (found) {
            result = index;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Plain List.get, so an index outside 0 to getItemCount() minus 1 throws.
     */
    public final ForecastItem getItem(int index) {
        return items.get(index);
    }

    public final Function1<HeaderItem, Unit> getOnButtonClick() {
        return (Function1<HeaderItem, Unit>) this.onButtonClick;
    }

    public final void setOnButtonClick(Function1<? super HeaderItem, Unit> onItemHeaderButtonClick) {
        this.onButtonClick = onItemHeaderButtonClick;
    }

    public final Function1<Integer, Unit> getOnStationClick() {
        return (Function1<Integer, Unit>) this.onStationClick;
    }

    public final void setOnStationClick(Function1<? super Integer, Unit> onStationClick) {
        this.onStationClick = onStationClick;
    }

    public final Function1<Integer, Unit> getOnAddClick() {
        return (Function1<Integer, Unit>) this.onAddClick;
    }

    public final Function0<Unit> getOnRetryClick() {
        return this.onRetryClick;
    }

    @Override
    public void onBindViewHolder(ForecastItemHolder holder, int position) {
        // The holder binds first and onItemBound then sees the same item, so the listener runs
        // after the row's views hold the new data.
        holder.bind(position, items.get(position));
        Function1 function1 = this.onItemBound;
        if (function1 != null) {
            function1.invoke(items.get(position));
        }
    }

    @Override
    public ForecastItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ForecastItemHolder holder;
        // Any type outside 0, 1, 2, 4, 5 and 6 ends in an Error, including 3.
        if (viewType != 0) {
            if (viewType != 1) {
                if (viewType != 2) {
                    if (viewType != 4) {
                        if (viewType != 5) {
                            if (viewType == 6) {
                                LayoutInflater inflater = ViewExtensionsKt.getInflater(parent);

                                View view = inflater.inflate(yo.app.R.layout.link_item_layout, parent, false);
                                holder = createLinkViewHolder(view);
                            } else {
                                throw new Error("Not implemented");
                            }
                        } else {
                            View headerView = ViewExtensionsKt.getInflater(parent).inflate(R.layout.header_item_with_button_layout, parent, false);
                            ForecastItemHolder.Companion creator = ForecastItemHolder.Companion;
                            holder = creator.create(headerView, new Function3<Integer, ForecastItem, View, Unit>() {

                                @Override
                                public Unit invoke(Integer integer, ForecastItem item, View itemView) {
                                    invokeTyped(integer.intValue(), item, itemView);
                                    return Unit.INSTANCE;
                                }

                                public final void invokeTyped(int position, ForecastItem item, View itemView) {
                                    // Padding is set on every bind because the same header view
                                    // can be rebound at another position; start padding is the
                                    // double margin, end the base margin and bottom 0.
                                    Context parentContext = parent.getContext();
                                    // The first header gets a smaller top padding than the following ones.
                                    ViewCompat.setPaddingRelative(headerView, parentContext.getResources().getDimensionPixelSize(R.dimen.double_content_margin), position == 0 ? parent.getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin) : parent.getContext().getResources().getDimensionPixelSize(R.dimen.triple_content_margin), parent.getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin), 0);
                                    TextView titleView = headerView.findViewById(R.id.title);
                                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                                    titleView.setTextColor(ViewExtensionsKt.getColorResource(headerView, R.color.yobrand_text_color));
                                    // A header row must carry a HeaderItem; any other item throws
                                    // IllegalStateException.
                                    if (!(item instanceof HeaderItem)) {
                                        throw new IllegalStateException("Check failed.");
                                    } else {
                                        HeaderItem headerItem = (HeaderItem) item;
                                        titleView.setText(headerItem.getTitle());
                                        TextView buttonView = headerView.findViewById(R.id.button);
                                        ViewExtensionsKt.setVisibleOrGone(buttonView, headerItem.isButtonVisible());
                                        SpannableString buttonText = new SpannableString(headerItem.getButtonText());
                                        buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
                                        buttonView.setText(buttonText);

                                        buttonView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public final void onClick(View clickedView) {
                                                Function1 function1 = WeatherListAdapter.this.getOnButtonClick();
                                                if (function1 != null) {
                                                    // Passes the item bound at that time to
                                                    // onButtonClick, which is read when the click
                                                    // happens.
                                                    function1.invoke(item);
                                                }
                                            }
                                        });

                                        // The map icon, its padding and its tint are applied only
                                        // when the button is visible.
                                        if (headerItem.isButtonVisible()) {
                                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(buttonView, ContextCompat.getDrawable(headerView.getContext(), R.drawable.ic_map_grey600_24dp), (Drawable) null, (Drawable) null, (Drawable) null);
                                            Context viewContext = headerView.getContext();
                                            buttonView.setCompoundDrawablePadding(viewContext.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
                                            TextViewCompat.setCompoundDrawableTintList(buttonView, ColorStateList.valueOf(ContextCompat.getColor(headerView.getContext(), R.color.default_icon_color)));
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        View view = ViewExtensionsKt.getInflater(parent).inflate(yo.app.R.layout.error_item_layout, parent, false);
                        holder = createErrorViewHolder(view);
                    }
                } else {
                    View view = ViewExtensionsKt.getInflater(parent).inflate(yo.app.R.layout.loading_item_layout, parent, false);
                    // The same inflated view is passed both as the loading view and as the
                    // holder's item view.
                    holder = (ForecastItemHolder) (new LoadingViewHolder(view, view));
                }
            } else {
                View view = ViewExtensionsKt.getInflater(parent).inflate(R.layout.station_item_layout, parent, false);
                Object descriptionFormatter = WeatherPropertyViewHolder.descriptionFormatter;
                WeatherPropertyViewHolder stationHolder = new WeatherPropertyViewHolder(view);
                // Station clicks go to onStationClick, looked up at click time, with the position
                // the holder reports.
                stationHolder.setClickListener(new Function1<Integer, Unit>() {

                    @Override
                    public Unit invoke(Integer position) {
                        invokeTyped(position.intValue());
                        return Unit.INSTANCE;
                    }

                    public final void invokeTyped(int position) {
                        Function1 listener = WeatherListAdapter.this.getOnStationClick();
                        if (listener != null) {
                            listener.invoke(position);
                        }
                    }
                });
                holder = stationHolder;
            }
        } else {
            View providerView = ViewExtensionsKt.getInflater(parent).inflate(R.layout.current_provider_item_layout, parent, false);
            ProviderViewHolder providerholder = new ProviderViewHolder(providerView);
            // Provider taps go through selectItem, so they update the selection within type 0 and
            // then reach onItemSelected.
            providerholder.setOnItemClick(new Function1<Integer, Unit>() {

                @Override
                public Unit invoke(Integer position) {
                    invokeTyped(position.intValue());
                    return Unit.INSTANCE;
                }

                public final void invokeTyped(int position) {
                    selectItem(position);
                }
            });
            holder = providerholder;
        }
        return holder;
    }

    /**
     * Removes every item whose tag equals the given one and refreshes the whole list only when at
     * least one was removed.
     */
    public final void removeByTag(String tag) {
        if (CollectionsKt.removeAll(items, new TagMatcher(tag))) {
            notifyDataSetChanged();
        }
    }

    /**
     * Same as removeByTag but compares getPosition(), the view type, with the given number.
     */
    public final void removeByType(int position) {
        if (CollectionsKt.removeAll(items, new TypeMatcher(position))) {
            notifyDataSetChanged();
        }
    }

    /**
     * Selects the given instance through selectItem, found by reference; an item not in the list
     * is ignored.
     */
    public final void selectStation(ProviderWeatherItem item) {
        boolean found = false;
        int index = 0;
        Iterator iterator1 = items.iterator();
        while (true) {
            if (!iterator1.hasNext()) {
                break;
            }
            Object next = iterator1.next();
            if ((ForecastItem) next == item) {
                found = true;
                break;
            }
            index++;
        }

        int position = -1;
        if (found) {
            position = index;
        } else {
            position = -1;
        }
        if (position < 0) {
            return;
        }
        selectItem(position);
    }
}
