package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import yo.app.AppController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * J16: a notification's launch with a location id (Prague, which the stand-in server knows; home is London) goes
 * through MainProxyActivity to the main screen, and the main screen opens on that location (New York on its
 * landscape from the landscape server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = app.gl.ShadowGles20.class)
public class LocationLinkTest {
    private static final String PRAGUE = "3067696";

    private ActivityController<MainActivity> activity;

    @After
    public void finish() {
        MainScreen.finish(activity);
    }

    @Test
    public void locationLaunchOpensTheMainScreenOnThatLocation() throws Exception {
        Intent launch = ProxyIntents.createMainProxyIntent(RuntimeEnvironment.getApplication()).putExtra("locationId", PRAGUE);
        MainProxyActivity proxy = Robolectric.buildActivity(MainProxyActivity.class, launch).setup().get();
        Intent main = shadowOf(proxy).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        activity = MainScreen.launch(main);
        AppController app = MainScreen.app(activity);
        String resolvedId = app.getModel().getLocation().getResolvedId();
        assertEquals(LocationIds.normalizeId(PRAGUE), resolvedId);
        assertEquals("Prague", LocationInfoCollection.requireInfo(resolvedId).getNameOrServerName());
    }

    /** J16: a weather link to Tokyo, a demo location, opens the main screen cold with Tokyo's landscape. */
    @Test
    public void weatherLinkToTokyoOpensWithItsLandscape() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://weather.example/weather?location_id=1850147")));
        AppController app = MainScreen.app(activity);
        assertEquals("gn:1850147", app.getModel().getLocation().getResolvedId());
        assertEquals("com.yowindow.oriental", MainActivityTest.stageLandscapeId(app));
    }

    /** New York's landscape is one of the landscape server's: the main screen opens on it, a plain placeholder from the stand-in. */
    @Test
    public void newYorkOpensOnItsServerLandscape() throws Exception {
        activity = MainScreen.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("locationId", "5128581"));
        YoStage stage = MainScreen.app(activity).getStageView().view.yostage;
        MainScreen.runUntil(() -> stage.getLandscapeOrNull() instanceof PhotoLandscape && stage.getLandscape().getView() instanceof PhotoLandscapeView
                && ((PhotoLandscapeView) stage.getLandscape().getView()).getPhotoLand().getPhotoSprite() != null);
        PhotoLandscape landscape = (PhotoLandscape) stage.getLandscape();
        assertEquals("http://landscapes.example/l/640", landscape.info.getId());
        assertEquals("Empire State Building", landscape.info.getManifest().getName());
        assertNotNull(((PhotoLandscapeView) landscape.getView()).getPhotoLand().getPhotoSprite());
    }
}
