package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.ViewModelProviders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import rs.lib.mp.deferred.ControllerRegistry;
import yo.host.HostManager;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.wallpaper.LoadedHost;

/**
 * J4: the organizer as the main screen opens it (the selected location's landscape id): it lists
 * the categories with the app's own landscapes, a landscape's card opens, and choosing one goes
 * back to the main screen as the result.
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

    private static CategoryViewItem findCategory(List<CategoryViewItem> categories, String id) {
        for (CategoryViewItem category : categories) {
            if (id.equals(category.categoryId)) return category;
        }
        return null;
    }
}
