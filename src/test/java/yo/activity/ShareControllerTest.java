package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.landscape.local.LocalLandscapeLoader;
import yo.app.AppController;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.save.FileStorageSaver;

/**
 * J14: a screenshot of the main screen is written and handed to the share chooser as a JPEG; the menu's Share offers a
 * photo landscape's "Landscape file": a server landscape's is its link, a local one's its file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = app.gl.ShadowGles20.class)
public class ShareControllerTest {
    private ActivityController<MainActivity> activity;

    @After
    public void finish() {
        MainScreen.finish(activity);
    }

    @Test
    public void screenshotIsSharedAsAnImage() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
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

    /** Picks an option of the main menu's Share dialog and returns the share intent that the chooser got. */
    private Intent share(String option) throws Exception {
        shadowOf(activity.get()).clearNextStartedActivities();
        shadowOf(activity.get()).clickMenuItem(R.id.share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(option));
        MainScreen.runUntil(() -> shadowOf(activity.get()).peekNextStartedActivity() != null);
        return shadowOf(activity.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The screenshot's text names the place, its temperature and its sky in the provider's words (London's July noon is clear). */
    @Test
    public void screenshotTextCarriesTheSkysWords() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        String text = share("Screenshot").getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("London\n") && text.contains(", Clear\n"));
    }

    /** Cancelling the wait while the screenshot is made leaves Share working: its options come up again. */
    @Test
    public void shareOffersItsOptionsAgainAfterTheScreenshotIsCancelled() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.get()).clickMenuItem(R.id.share);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf("Screenshot"));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.get()).clickMenuItem(R.id.share);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(progress, again);
        assertTrue(Arrays.asList(shadowOf(again).getItems()).contains("Screenshot"));
    }

    /** New York's landscape is the landscape server's 640: its file is shared as its address there. */
    @Test
    public void serverLandscapeIsSharedAsItsLink() throws Exception {
        activity = MainScreen.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("locationId", "5128581"));
        AppController app = MainScreen.app(activity);
        MainScreen.runUntil(() -> "http://landscapes.example/l/640".equals(MainActivityTest.stageLandscapeId(app)));
        String text = share("Landscape file").getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("http://landscapes.example/l/640/landscape.yla"));
    }

    /** A photo landscape saved on the device, chosen in the organizer, is shared as its file. */
    @Test
    public void localPhotoLandscapeIsSharedAsItsFile() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = MainScreen.app(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.deserialize("{\"type\":\"picture\",\"name\":\"lake\"}");
        LandscapeInfo info = new LandscapeInfo("#new");
        info.setManifest(manifest);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lake.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoData data = new PhotoData(info, Uri.fromFile(photo));
        data.resultBitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        new FileStorageSaver(data).save();
        // the organizer lists it among the local landscapes
        LandscapeInfo saved = new LocalLandscapeLoader().loadLandscapes(new PhotoLandscapeHelper(activity.get()).getDirectory(1)).get(0);
        LandscapeInfoCollection.put(saved);
        String lake = saved.getId();

        shadowOf(activity.get()).clickMenuItem(R.id.landscapes);
        Intent organizer = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", lake));
        MainScreen.runUntil(() -> lake.equals(MainActivityTest.stageLandscapeId(app)));
        Intent send = share("Landscape file");
        assertEquals("application/yowindow", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(activity.get().getContentResolver().openInputStream(file));
        // home's landscape as it was, for the next tests (the app's storage stays between them)
        String home = organizer.getStringExtra("selectedLandscapeId");
        app.getModel().getLocation().applyLandscapeId(home);
        MainScreen.runUntil(() -> home.equals(MainActivityTest.stageLandscapeId(app)));
    }
}
