package yo.wallpaper;

/**
 * The wallpaper settings as the app's own settings open them (with "inApp"), apart from the
 * screen the system's wallpaper picker opens, so that only that one is exported.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
