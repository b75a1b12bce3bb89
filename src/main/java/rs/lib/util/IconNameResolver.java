package rs.lib.util;

/**
 * The name part of a weather icon resource for an icon id, e.g. 4 gives "04" as in
 * weather_icons_color_large_04.
 */
public final class IconNameResolver {
    public static final IconNameResolver instance = new IconNameResolver();

    private IconNameResolver() {
    }

    public String resolve(int iconId) {
        return TextUtil.formatNumber(iconId);
    }
}
