/*
 * Holds the resource id that DeviceProfile.init reads as the tablet boolean.
 */
package app.core;

public final class ResIds {
    public static final int tabletFlagResId = 2131034122;
}
