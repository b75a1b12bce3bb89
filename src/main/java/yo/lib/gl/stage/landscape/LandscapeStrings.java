/*
 * Fixed text used when sharing a landscape: a download link, the caption for that link, and a
 * notice that the app is needed to open the landscape.
 */
package yo.lib.gl.stage.landscape;

public class LandscapeStrings {
    public static final String SHARE_DOWNLOAD_YOWINDOW_URL = "https://weather-app.example/download";
    public static final String SHARE_DOWNLOAD_YOWINDOW_TEXT = "Download Example Weather";
    public static final String SHARE_APP_REQUIRED_TO_OPEN_LANDSCAPE = "Example Weather app required to open the landscape.";
}
