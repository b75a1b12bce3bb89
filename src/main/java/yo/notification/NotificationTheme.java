package yo.notification;

/**
 * The colors of the app's custom notifications for a theme id of NotificationOptions: "day" is
 * dark text on white, "night" white text on dark; "default" keeps the system's colors (null).
 */
public class NotificationTheme {
    public Integer backgroundColor;
    public Integer topColor;
    public Integer bottomColor;

    public static NotificationTheme from(String id) {
        NotificationTheme theme = new NotificationTheme();
        if ("day".equalsIgnoreCase(id)) {
            theme.backgroundColor = 0xFFFFFFFF;
            theme.topColor = 0xFF212121;
            theme.bottomColor = 0xFF616161;
        } else if ("night".equalsIgnoreCase(id)) {
            theme.backgroundColor = 0xFF212121;
            theme.topColor = 0xFFFFFFFF;
            theme.bottomColor = 0xFFBDBDBD;
        }
        return theme;
    }
}
