package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProviders;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.support.ExecutorHolder;
import storage.res.landscape.remote.paths.ShortIdCodec;
import yo.app.R;
import yo.host.DownloadRandomLandscapeWorker;
import yo.host.HostManager;
import yo.host.RandomLandscapeScheduler;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.wallpaper.LoadedHost;

/**
 * J4: the organizer as the main screen opens it (the selected location's landscape id): it lists
 * the categories with the app's own landscapes, a landscape's card opens, and choosing one goes
 * back to the main screen as the result. A showcase landscape's card loads it from the landscape server, and
 * the random landscape's work gets the next one there.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
    @Test
    public void listsCategoriesOpensACardAndSelects() throws Exception {
        HostManager host = LoadedHost.start();
        String selectedId = host.getSessionHelper().resolveLandscapeId(host.getModel().getLocationModel().getSelectedId());
        Intent intent = new Intent().putExtra("selectedLandscapeId", selectedId);
        ActivityController<LandscapeOrganizerActivity> organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LoadedHost.runUntil(() -> organizer.get().getFragment() != null && organizer.get().getFragment().getView() != null);
        LandscapeOrganizerViewModel model = ViewModelProviders.of(organizer.get().getFragment()).get(LandscapeOrganizerViewModel.class);
        LoadedHost.runUntil(() -> model.getCategories().getValue() != null && findCategory(model.getCategories().getValue(), "native") != null);

        CategoryViewItem nativeCategory = findCategory(model.getCategories().getValue(), "native");
        assertFalse(nativeCategory.items.isEmpty());
        LandscapeViewItem first = nativeCategory.items.get(0);

        // a click opens the landscape's card
        model.onItemClick(0, first);
        LaunchRequest request = model.getLaunchRequests().getValue();
        assertNotNull(request);
        assertEquals(16, request.type);
        Intent started = shadowOf(organizer.get()).getNextStartedActivity();
        assertEquals(LandscapeCardActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LandscapeCardActivity> card = Robolectric.buildActivity(LandscapeCardActivity.class, started).setup();
        assertFalse(card.get().isFinishing());

        // choosing it answers the main screen with its id
        model.onLandscapeSelected(first);
        LoadedHost.runUntil(() -> organizer.get().isFinishing());
        Intent result = shadowOf(organizer.get()).getResultIntent();
        assertEquals(first.landscapeId, result.getStringExtra("selectedLandscapeId"));
        assertTrue(organizer.get().isFinishing());
    }

    /** A showcase landscape (group 1 of the stand-in's showcase) opens its card, with its photo from the landscape server. */
    @Test
    public void showcaseLandscapeCardLoadsFromTheLandscapeServer() throws Exception {
        HostManager host = LoadedHost.start();
        Intent intent = new Intent().putExtra("selectedLandscapeId", host.getSessionHelper().resolveLandscapeId("#home"));
        ActivityController<LandscapeOrganizerActivity> organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LoadedHost.runUntil(() -> organizer.get().getFragment() != null && organizer.get().getFragment().getView() != null);
        LandscapeOrganizerViewModel model = ViewModelProviders.of(organizer.get().getFragment()).get(LandscapeOrganizerViewModel.class);
        LoadedHost.runUntil(() -> model.getCategories().getValue() != null && findCategory(model.getCategories().getValue(), "1") != null);

        LandscapeViewItem showcase = findCategory(model.getCategories().getValue(), "1").items.get(0);
        model.onItemClick(0, showcase);
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, shadowOf(organizer.get()).getNextStartedActivity()).setup().get();
        File photo = new File(ShortIdCodec.getLocalDirPath(ShortIdCodec.toShortId(showcase.landscapeId)), "photo.jpg");
        LoadedHost.runUntil(photo::exists);
        assertTrue(photo.exists());
        // and the card shows it
        LoadedHost.runUntil(() -> ((ImageView) card.findViewById(R.id.card)).getDrawable() != null);
        assertNotNull(((ImageView) card.findViewById(R.id.card)).getDrawable());
    }

    /** Opened, left with Back and opened again, the organizer lists the showcase's groups, also when they are prepared while its list is built. */
    @Test
    public void showcaseIsListedAtEachOpening() throws Exception {
        HostManager host = LoadedHost.start();
        Intent intent = new Intent().putExtra("selectedLandscapeId", host.getSessionHelper().resolveLandscapeId("#home"));
        PrintStream log = ShadowLog.stream;
        // a category's reload while the list is built (logged as it starts) waits until the background work queued before it is done
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("D/ViewItemRepository: reloadCategoryItems:")) {
                    CountDownLatch done = new CountDownLatch(1);
                    ExecutorHolder.COMPANION.getInstance().getExecutor().execute(done::countDown);
                    try {
                        done.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        try {
            for (int opening = 0; opening < 2; opening++) {
                ActivityController<LandscapeOrganizerActivity> organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
                LandscapeOrganizerViewModel model = ViewModelProviders.of(organizer.get().getFragment()).get(LandscapeOrganizerViewModel.class);
                LoadedHost.runUntil(() -> model.getCategories().getValue() != null && findCategory(model.getCategories().getValue(), "1") != null);
                assertNotNull(findCategory(model.getCategories().getValue(), "1"));
                organizer.get().onBackPressed();
                organizer.pause().stop().destroy();
            }
        } finally {
            ShadowLog.stream = log;
        }
    }

    /** Opened at the random landscape (as the main screen's card opens it), the Random category shows its preview from the landscape server. */
    @Test
    public void randomCategoryShowsTheRandomLandscapesPreview() throws Exception {
        LoadedHost.start();
        Intent intent = new Intent().putExtra("selectedLandscapeId", "#random").putExtra("extra_scroll_to_landscape", "#random");
        ActivityController<LandscapeOrganizerActivity> organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LoadedHost.runUntil(() -> organizer.get().getFragment() != null && organizer.get().getFragment().getView() != null);
        LandscapeOrganizerViewModel model = ViewModelProviders.of(organizer.get().getFragment()).get(LandscapeOrganizerViewModel.class);
        LoadedHost.runUntil(() -> model.getCategories().getValue() != null && findCategory(model.getCategories().getValue(), "random") != null);
        // the picture the Random row loads is an image that the landscape server serves
        String preview = findCategory(model.getCategories().getValue(), "random").items.get(0).previewUrl;
        assertTrue(preview, preview.startsWith("http://127.0.0.1:"));
        try (java.io.InputStream in = new java.net.URL(preview).openStream()) {
            assertNotNull(preview, android.graphics.BitmapFactory.decodeStream(in));
        }
    }

    /** The random landscape's work, run on a cold start (before the host is loaded), gets the next one from the landscape server with its files. */
    @Test
    public void randomLandscapeWorkFetchesTheNextOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launcher.WorkDevice.prepare(app);
        WorkManager.getInstance(app).enqueue(DownloadRandomLandscapeWorker.companion.createWorkRequest().build());
        RandomLandscapeScheduler scheduler = LoadedHost.start().getSessionHelper().getRandomLocations();
        LoadedHost.runUntil(() -> scheduler.getNextId() != null
                && new File(ShortIdCodec.getLocalDirPath(ShortIdCodec.toShortId(scheduler.getNextId())), "photo.jpg").exists());
        assertTrue(ShortIdCodec.hasShortId(scheduler.getNextId()));
        assertTrue(new File(ShortIdCodec.getLocalDirPath(ShortIdCodec.toShortId(scheduler.getNextId())), "photo.jpg").exists());
    }

    private static CategoryViewItem findCategory(List<CategoryViewItem> categories, String id) {
        for (CategoryViewItem category : categories) {
            if (id.equals(category.categoryId)) return category;
        }
        return null;
    }
}
