/*
 * Checks NotificationExtras.isFirebaseNotification against intents built in the test: it accepts a
 * main-action intent carrying the Firebase origin extra and rejects the others.
 */
package yo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: a launch from a pushed notification is told apart from a plain launch by its action and origin. */
@RunWith(RobolectricTestRunner.class)
public class NotificationExtrasTest {

    @Test
    public void mainLaunchFromAPushedNotificationIsRecognised() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(NotificationExtras.ORIGIN_EXTRA, NotificationExtras.FIREBASE_ORIGIN);
        assertTrue(NotificationExtras.isFirebaseNotification(intent));
    }

    @Test
    public void otherOriginsAndActionsAreNot() {
        // Each case changes one thing from the accepted intent: no origin, the origin "widget", or
        // ACTION_VIEW in place of ACTION_MAIN. So both the action and the origin must match.
        assertFalse(NotificationExtras.isFirebaseNotification(new Intent(Intent.ACTION_MAIN)));
        assertFalse(NotificationExtras.isFirebaseNotification(new Intent(Intent.ACTION_MAIN).putExtra(NotificationExtras.ORIGIN_EXTRA, "widget")));
        assertFalse(NotificationExtras.isFirebaseNotification(new Intent(Intent.ACTION_VIEW).putExtra(NotificationExtras.ORIGIN_EXTRA, NotificationExtras.FIREBASE_ORIGIN)));
    }
}
