package yo.notification.style;

/**
 * Colors the notifications and widgets share.
 */
public class NotificationColors {
    /**
     * The app's blue, RGB without alpha.
     */
    public static final int primaryColor = 0x1976D2;
}
