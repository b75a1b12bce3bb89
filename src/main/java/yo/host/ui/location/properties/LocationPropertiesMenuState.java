/*
 * Two flags that say whether the rename and set-as-home menu items are offered; both start false.
 */
package yo.host.ui.location.properties;

public final class LocationPropertiesMenuState {
    private boolean rename;
    private boolean setAsHome;

    public final boolean getRename() {
        return this.rename;
    }

    public final boolean getSetAsHome() {
        return this.setAsHome;
    }

    public final void setRename(boolean rename) {
        this.rename = rename;
    }

    public final void setSetAsHome(boolean setAsHome) {
        this.setAsHome = setAsHome;
    }
}
