package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** J14: a screenshot of the main screen is written and handed to the share chooser as a JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareControllerTest {

    @Test
    public void screenshotIsSharedAsAnImage() throws Exception {
        ActivityController<MainActivity> activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        MainFragment fragment = (MainFragment) activity.get().getFragment();

        fragment.getAppStateController().shareScreenshot("Weather", "Look at this");
        MainScreen.runUntil(() -> shadowOf(activity.get()).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertNotNull(activity.get().getContentResolver().openInputStream(image));
    }
}
