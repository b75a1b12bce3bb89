package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.radar.tile.RadarLayer;
import app.radar.tile.TileParams;
import app.radar.tile.TimeMoment;
import app.tile.repository.TileCacheImpl;
import app.tile.repository.TileData;
import server.StandInServer;
import yo.activity.MainActivity;
import yo.activity.MainScreenAccess;
import yo.app.R;
import yo.host.HostManager;
import yo.radar.view.TimeLineSeekBar;
import yo.wallpaper.LoadedHost;

/**
 * J12: the radar opens for a location, loads the radar service's time line, shows the tiles of the
 * live frame around the location, moves to another frame when the time line is dragged, and shows
 * the error state when the service can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarFragmentTest {
    private static final double LAT = 40.7128;
    private static final double LON = -74.0060;
    private final List<ActivityController<RadarActivity>> radars = new ArrayList<>();

    /** The radar opens from the main screen, with the host loaded. */
    @Before
    public void startHost() throws Exception {
        LoadedHost.start();
    }

    /** The radar is left, as a user leaves it: its model stops, so no tile it loads reaches the next test's host. */
    @After
    public void leaveRadars() {
        for (ActivityController<RadarActivity> radar : radars) radar.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        testing.MainLooperWait.until(condition);
    }

    private RadarActivity open(String baseUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("extra_base_url", baseUrl)
                .putExtra("extra_network_id", "radar-user")
                .putExtra("extra_content_provider_id", "radar-secret")
                .putExtra("extra_lat", LAT)
                .putExtra("extra_long", LON)
                .putExtra("extra_loc_cat", "usa")
                .putExtra("extra_resolved_location_id",
                        HostManager.getInstance().getModel().getLocationModel().getHomeId());
        return setUp(intent);
    }

    private RadarActivity setUp(Intent intent) {
        ActivityController<RadarActivity> radar = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        radars.add(radar);
        return radar.get();
    }

    /** The tile of the moment under the location at the map's zoom, as the map asked for it. */
    private static TileData tileAtLocation(RadarFragment fragment, TimeMoment moment) {
        TileParams params = new TileParams(18, 24, 6, moment, moment.api);
        return TileCacheImpl.INSTANCE.getTile(params);
    }

    private static boolean loaded(TileData tile) {
        return tile != null && tile.isLoaded();
    }

    @Test
    public void showsTheLiveFrameAroundTheLocationAndMovesThroughTheTimeLine() throws Exception {
        RadarActivity activity = open(StandInServer.start().baseUrl + "/radar/");
        RadarFragment fragment = activity.getFragment();
        waitFor(() -> fragment.radarModel != null && fragment.radarModel.getTimeMoments().size() > 1);

        List<TimeMoment> moments = fragment.radarModel.getTimeMoments();
        TimeMoment live = null;
        for (TimeMoment moment : moments) {
            if (moment.isNow) live = moment;
        }
        TimeMoment liveMoment = live;
        // read once: a derived tile is briefly absent from the cache while Dispatchers.Default stores it
        waitFor(() -> loaded(tileAtLocation(fragment, liveMoment)));

        TimeLineSeekBar timeLine = activity.findViewById(R.id.sb_current_time);
        assertEquals(moments.size() - 1, timeLine.getSeekBarWithLabel().getSeekBar().getMax());

        // drag the time line to its end: the last moment's tiles are asked for and shown
        View touch = activity.findViewById(R.id.touch_interceptor);
        int[] at = new int[2];
        timeLine.getLocationOnScreen(at);
        float x = at[0] + timeLine.getWidth() - 1;
        float y = at[1] + timeLine.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        TimeMoment last = moments.get(moments.size() - 1);
        waitFor(() -> loaded(tileAtLocation(fragment, last)));
        assertEquals(moments.size() - 1, timeLine.getSeekBarWithLabel().getProgress());
    }

    /** Above the time line the bar's badge names the frame it sits at: the live one, as the radar opens. */
    @Test
    public void theTimeLineBadgeNamesTheLiveFrame() throws Exception {
        RadarActivity activity = open(StandInServer.start().baseUrl + "/radar/");
        RadarFragment fragment = activity.getFragment();
        waitFor(() -> fragment.radarModel != null && fragment.radarModel.getTimeMoments().size() > 1);
        TimeMoment live = fragment.radarModel.getTimeMoments().stream().filter(moment -> moment.isNow).findFirst().get();
        waitFor(() -> loaded(tileAtLocation(fragment, live)));

        TimeLineSeekBar timeLine = activity.findViewById(R.id.sb_current_time);
        ViewGroup badge = timeLine.getSeekBarWithLabel().findViewById(R.id.badge_section);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("LIVE", String.valueOf(((TextView) badge.getChildAt(0)).getText()));
    }

    /** The main screen's menu opens the radar on its location (home, London), its country's radar, from the app's own server. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = app.gl.ShadowGles20.class)
    public void opensFromTheMainScreenMenu() throws Exception {
        ActivityController<MainActivity> main = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN));
        try {
            shadowOf(main.get()).clickMenuItem(R.id.radar);
            Intent radar = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            RadarFragment fragment = setUp(radar).getFragment();
            waitFor(() -> fragment.radarModel != null && fragment.radarModel.getTimeMoments().size() > 1);
            TimeMoment live = fragment.radarModel.getTimeMoments().stream().filter(moment -> moment.isNow).findFirst().get();
            // the radar of London's country, Europe's
            assertEquals(RadarLayer.RALLELIX_EU_RADAR, live.api);
            // the live frame's tile at London at the map's zoom
            waitFor(() -> loaded(TileCacheImpl.INSTANCE.getTile(new TileParams(31, 21, 6, live, live.api))));
        } finally {
            MainScreenAccess.finish(main);
        }
    }

    @Test
    public void showsTheErrorStateWhenTheServiceCannotBeReached() throws Exception {
        RadarActivity activity = open(StandInServer.start().baseUrl + "/no-radar/");
        View retry = activity.findViewById(R.id.retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }
}
