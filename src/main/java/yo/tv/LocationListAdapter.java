/*
 * Shows a mutable list of LocationItem entries in a RecyclerView, one row per item with a home
 * icon and a label. Clicks and focus changes on rows are forwarded to the owning
 * LocationListFragment. The add, move and remove methods change the list and then send the
 * matching RecyclerView notification, so rows update in place. Each item's label comes from its
 * cachedName, or else from the location info looked up by id; ids starting with "#" are headers
 * and have no location info.
 */
package yo.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.lib.util.CommonUtils;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * Adapter for the navigation location list.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    /**
     * The constructor stores the caller's list itself, and getLocations returns that same list, so
     * changes made through it skip the notify calls.
     */
    private List<LocationItem> locations;

    private final LocationListFragment navigation;
    /**
     * One field shared by all rows: each onCreateViewHolder overwrites it with the focus listener
     * the newly inflated view had before focusListener replaced it.
     */
    private View.OnFocusChangeListener focusChangeListener;

    public LocationListAdapter(LocationListFragment navigation, List<LocationItem> locations) {
        this.navigation = navigation;
        this.locations = locations;
    }

    private void onItemClicked (LocationItem item, View view) {
	    navigation.onItemSelected(item);
    }

    @Override
    public int getItemCount() {
        return this.locations.size();
    }


    public void addLocation(LocationItem item, int index) {
        this.locations.add(index, item);
        notifyItemInserted(index);
    }

    /**
     * Linear scan that returns the first index whose id matches, so with duplicate ids the lower
     * index wins; -1 means no match.
     */
    public int indexOfLocation(final String id) {
	    int size = locations.size();

	    for (int i = 0; i < size; i++) {
		    if (CommonUtils.safeEquals(locations.get(i).id, id)) {
		        return i;
            }
        }
        return -1;
    }

    public LocationItem getLocation(int i) {
        return locations.get(i);
    }

    public List<LocationItem> getLocations() {
        return locations;
    }

    /**
     * Example: [A, B, C] with source 0 and destination 2 becomes [B, A, C] after the removal and
     * then [B, C, A] after the insert.
     */
    public void moveLocation(int source, int destination) {
        if (destination == source) return;
        LocationItem locationInfo = this.locations.get(source);
        this.locations.remove(source);
        // Destination is the item's index after the move, as notifyItemMoved takes it: moving 1
        // to 2 swaps the two items.
        this.locations.add(destination, locationInfo);
	    notifyItemMoved(source, destination);
    }

    /**
     * The fragment is told first, then the listener the item view originally carried, so neither
     * loses focus events.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			navigation.onItemFocusChanged(v, hasFocus);
            if (focusChangeListener != null) focusChangeListener.onFocusChange(v, hasFocus);
		}
	};

    @Override
	public void onBindViewHolder(LocationViewHolder holder, int pos) {
        LocationItem item = locations.get(pos);
        holder.homeIcon.setVisibility(item.home ? View.VISIBLE : View.INVISIBLE);
        holder.label.setText(item.toString());
        // A new click listener is set on every bind so that it captures the item now at this
        // position, not one bound earlier to a recycled view.
        holder.itemView.setOnClickListener((v) -> onItemClicked(item, v));
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup container, int viewType) {

        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.navigation_location_item, container, false);
        focusChangeListener = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener(focusListener);

        return new LocationViewHolder(v);

    }

    public void removeLocation(int pos) {
        locations.remove(pos);
        notifyItemRemoved(pos);
    }

    public static class LocationItem {
        public boolean home;
    	public String id;
        public String cachedName;
        
        public LocationItem(String id) {
        	this.id = id;
        }

        /**
         * Resolve location item by id.
         */
        public LocationInfo resolveLocation() {
            // Header items return null here, so a header must carry cachedName, or getDisplayName
            // dereferences this null.
            if (isHeader()) return null;
            LocationInfo result = LocationInfoCollection.requireInfo(this.id);
        	return result;
        }
        
	    public String getDisplayName() {
            if (cachedName != null) return cachedName;
	        return resolveLocation().getNameOrServerName();
        }

        public boolean isHeader() {
            // True only when "#" is the first character, e.g. "#recent"; a "#" later in the id
            // does not count.
            return id.indexOf("#") == 0;
        }

        @Override
        public String toString () {
            return getDisplayName();
        }
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
	    public TextView label;
        public final ImageView homeIcon;

        public LocationViewHolder(View v) {
		    super(v);
		    homeIcon = (ImageView) v.findViewById(R.id.location_home_icon);
		    label = (TextView) v.findViewById(R.id.location_label);
	    }
    }
}
