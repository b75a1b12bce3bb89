/*
 * Holds one provider entry for a weather list: provider id, coordinates, subtitle, description,
 * sort rank, flag, distance and a Station location, with plain getters and setters around them.
 * Distance starts as NaN, which getDistanceText turns into an empty string, while a set distance
 * is formatted behind a translated label. Whether the provider id equals "aeris" is worked out on
 * the first isAeris call and then cached.
 */
package yo.host.ui.weather;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.UnitSystems;
import yo.lib.mp.model.location.Station;

public final class ProviderWeatherItem extends BaseWeatherItem {
    public boolean flagged;
    private double latitude;
    private double longitude;
    private final String providerId;
    private String subtitle;
    private String description;
    public int sortRank;
    /**
     * NaN marks an unknown distance until setDistance is called.
     */
    private float distance;
    private Station location;
    /**
     * Lazy Boolean computed at most once from providerId, which is final, so the cached value
     * cannot go stale.
     */
    private final Lazy isAerisLazy;

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setLocation(Station obj) {
        location = obj;
    }

    public final String getDistanceText() {
        if (Float.isNaN(distance)) return "";
        // The stored value is scaled by 1000 before formatting; for example, 2.5 is passed on as
        // 2500.
        String formatted = UnitSystems.formatAspect("distance", distance * 1000, true, null);
        return LocaleStrings.translate("Distance") + " - " + formatted;
    }

    public final boolean isAeris() {
        return ((Boolean) isAerisLazy.getValue());
    }

    @Override
    public String toString() {
        return super.toString() + ": " + getId() + "/" + providerId;
    }

    public final void setSubtitle(String v) {
        subtitle = v;
    }

    public final void setDistance(float f) {
        distance = f;
    }

    public final float getDistance() {
        return distance;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public final int getRank() {
        return sortRank;
    }

    public final void setRank(int i) {
        sortRank = i;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final void setLatitude(double d) {
        latitude = d;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setLongitude(double d) {
        longitude = d;
    }

    public final String getProviderId() {
        return providerId;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getDescription() {
        return description;
    }

    public final Station getLocation() {
        return location;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public ProviderWeatherItem(String id, String name, String providerId, Station location) {
        super(1, id, name, null);
        // Description starts empty rather than null, while subtitle stays null until it is set.
        description = "";
        this.providerId = providerId;
        this.location = location;
        distance = Float.NaN;
        final class IsAerisLambda extends Lambda implements Function0 {
            IsAerisLambda() {
                super(0);
            }

            @Override
            public Object invoke() {
                return isAerisProvider();
            }

            public final boolean isAerisProvider() {
                // areEqual accepts null, so a null provider id gives false instead of throwing.
                return Intrinsics.areEqual("aeris", ProviderWeatherItem.this.getProviderId());
            }
        }
        Lazy aerisLazy = LazyKt.lazy(new IsAerisLambda());
        isAerisLazy = aerisLazy;
    }
}
