package yo.host.ui.landscape.category2;

/**
 * A landscape that the location server lists for the location ("near" category), with what the
 * server tells about it.
 */
public class LocationViewItem extends LandscapeViewItem {
    /** The landscape's id on the server. */
    public String shortId;
    public boolean hasNightView;
    public boolean available;
    /** Its info and manifest are already known. */
    public boolean loaded;

    public LocationViewItem(String landscapeId) {
        super("near", landscapeId);
    }
}
