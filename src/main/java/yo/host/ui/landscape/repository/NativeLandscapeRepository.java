/*
 * Builds the "native" category of landscape items for the landscape organizer. filter calls
 * loadItems, which turns each built-in descriptor with known info into a view item and, when
 * setParams asked for it, puts a restored selected item first. Thumbnail addresses come from
 * createThumbnailUrl, and lock flags come from Companion.updateItemFlags. If the selected
 * landscape's info is not yet in the shared collection, a listener waits for it, fills in the
 * preview once, and sends the updated item with its index through itemsObservable. dispose
 * detaches that listener and all observers.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.event.Signal;

import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

import app.res.landscape.builtin.info.NativeLandscapes;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.locale.LocaleStrings;

import yo.host.HostManager;
import yo.host.startup.LicenseInfo;
import yo.host.options.DebugSettings;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.filter.LandscapeItemFilter;
import yo.host.ui.landscape.state.model.detail.LandscapeEntry;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

public final class NativeLandscapeRepository implements LandscapeItemFilter {
    public static final Companion companion = new Companion();

    /**
     * Set from showDefaultLandscape; when false, loadItems adds no leading selected item.
     */
    private boolean restoreSelection;
    private Signal<LandscapeEntry> itemsObservable;
    /**
     * Only tested for null: loadItems adds the selected item only when both this and
     * selectedLandscapeId are non-null.
     */
    private String selectedFilter;
    private final PhotoLandscapeHelper photoLandscapeHelper;
    private final EventListener<Event> collectionListener;
    private final Context context;
    /**
     * Replaced on each loadItems call, so an index dispatched by onCollectionChanged refers to the
     * most recently loaded list.
     */
    private List<LandscapeViewItem> items;
    private String selectedLandscapeId;
    /**
     * The leading selected item from the last load, whose preview onCollectionChanged may fill in
     * later.
     */
    private LandscapeViewItem currentItem;

    public NativeLandscapeRepository() {
        // One listener instance is kept, so the object added in loadItems is the same one removed
        // in onCollectionChanged and dispose.
        collectionListener = ListenerFactory.fromLambda(new CollectionChangeListener());
        Context appContext = SystemContext.companion.getInstance().getContext();
        context = appContext;
        photoLandscapeHelper = new PhotoLandscapeHelper(appContext);
        items = new ArrayList();
        itemsObservable = new Signal();
    }

    private final String createThumbnailUrl(LandscapeInfo info) {
        String landscapeId = info.getId();
        if (landscapeId == null) {
            throw new IllegalStateException("Required value was null.");
        } else if (LandscapeInfo.Companion.isNative(landscapeId)) {
            return companion.getThumbnailAssetUrl(landscapeId);
        } else {
            // 3 selects the thumbnail cache directory
            String homeDir = this.photoLandscapeHelper.getDirectoryPath(3);
            String lastPathSegment = Uri.parse(landscapeId).getLastPathSegment();
            String thumbUrl = "file://" + new File(homeDir + File.separator + lastPathSegment + ".thumb_new2").getAbsolutePath();
            return (StringsKt.startsWith(landscapeId, "http", false) || StringsKt.startsWith(landscapeId, "https", false)) ? landscapeId + "/thumb.jpg" : thumbUrl;
        }
    }

    /**
     * Runs on every collection change but acts only once the current item's id is in the
     * collection. The listener is removed at that point, so later changes are ignored.
     */
    private final void onCollectionChanged() {
        LandscapeViewItem item = this.currentItem;
        if (item != null) {
            LandscapeInfoCollection collection = LandscapeInfoCollection.INSTANCE;
            if (collection.has(item.landscapeId)) {
                collection.getOnChange().removeListener(this.collectionListener);
                LandscapeInfo info = LandscapeInfoCollection.get(item.landscapeId);
                // Only an item still lacking a preview gets one, so nothing is dispatched when
                // loadItems already set it.
                if (info != null && item.previewUrl == null) {
                    item.previewUrl = createThumbnailUrl(info);
                    DebugLog.logTagged("NativeLandscapeRepository", "handleCollectionInfoChange: info update for " + item.landscapeId);
                    int index = this.items.indexOf(item);
                    // An item no longer in items, for example after a reload, gets its preview but
                    // causes no dispatch.
                    if (index > -1) {
                        this.itemsObservable.dispatch(LandscapeEntry.Companion.createSelected(index, item));
                    }
                }
            }
        }
    }

    private final List<LandscapeViewItem> loadItems() {
        String previewUrl;
        DebugLog.logTagged("NativeLandscapeRepository", "loadItems: started");
        long startMs = System.currentTimeMillis();
        // Only the descriptors' ids are used, and the descriptor order sets the order of the
        // predefined items.
        NativeLandscapes.Descriptor[] descriptors = NativeLandscapes.INSTANCE.descriptors();
        String[] predefinedIds = new String[descriptors.length];
        for (int i = 0; i < descriptors.length; i++) predefinedIds[i] = descriptors[i].getId();
        List predefinedLandscapeIds = CollectionsKt.listOf((String[]) Arrays.copyOf(predefinedIds, predefinedIds.length));
        // The extra slot is for the optional leading selected item.
        ArrayList result = new ArrayList(predefinedLandscapeIds.size() + 1);
        String selectedId = this.selectedLandscapeId;
        if (!(selectedId == null || this.selectedFilter == null)) {
            if (this.restoreSelection) {
                // The id is first resolved through the session helper; a null result throws
                // NullPointerException with this message.
                String resolvedLandscapeId = HostManager.getInstance().getSessionHelper().resolveLandscapeId(selectedId);
                java.util.Objects.requireNonNull(resolvedLandscapeId, "landscapeId can NOT be null");
                LandscapeInfo info = LandscapeInfoCollection.get(resolvedLandscapeId);
                String selectedTitle = LocaleStrings.translate("Default");
                // With no info or no manifest, the title is just the translated "Default"; a
                // manifest whose name is null throws instead.
                if (info == null || !info.hasManifest()) {
                    // Despite its name, this value holds the title text that is later stored as
                    // the item title, for example "Default (Village)".
                    previewUrl = selectedTitle;
                } else {
                    String name = info.getManifest().getName();
                    if (name != null) {
                        previewUrl = selectedTitle + " (" + LocaleStrings.translate(name) + ")";
                    } else {
                        throw new IllegalStateException("Required value was null.");
                    }
                }
                LandscapeViewItem selectedLandscapeViewItem = new LandscapeViewItem("native", resolvedLandscapeId);
                selectedLandscapeViewItem.landscapeInfo = info;
                // Titles are stored in the title field here and for predefined items.
                selectedLandscapeViewItem.title = previewUrl;
                // The restored item is always marked premium and purchased, so it is never
                // presented as locked.
                selectedLandscapeViewItem.premium = true;
                selectedLandscapeViewItem.purchased = true;
                if (info != null) {
                    selectedLandscapeViewItem.previewUrl = createThumbnailUrl(info);
                } else {
                    // The info is not loaded yet, so the preview stays null until
                    // onCollectionChanged fills it in.
                    LandscapeInfoCollection.INSTANCE.getOnChange().addListener(this.collectionListener);
                }
                LandscapeInfo.Companion landscapeInfoCompanion = LandscapeInfo.Companion;
                // Local and content-URL ids are marked not ready; any other id is ready.
                selectedLandscapeViewItem.setReady(!(landscapeInfoCompanion.isLocal(resolvedLandscapeId) || landscapeInfoCompanion.isContentUrl(resolvedLandscapeId)));
                result.add(selectedLandscapeViewItem);
                this.currentItem = selectedLandscapeViewItem;
            }
        }
        Iterator it = predefinedLandscapeIds.iterator();
        while (it.hasNext()) {
            String landscapeId = (String) it.next();
            // Predefined ids with no info in the collection are skipped; those with info but a
            // null manifest name or id throw.
            LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
            if (info != null) {
                String thumbTitle = info.getManifest().getName();
                if (thumbTitle != null) {
                    String title = LocaleStrings.translate(thumbTitle);
                    String id = info.getId();
                    if (id != null) {
                        LandscapeViewItem viewItem = new LandscapeViewItem("native", id);
                        viewItem.landscapeInfo = info;
                        viewItem.title = title;
                        viewItem.previewUrl = createThumbnailUrl(info);
                        viewItem.premium = true;
                        // Sets enabled and exclusive from the license and trial state; the
                        // returned change flag is ignored here.
                        NativeLandscapeRepository.companion.updateItemFlags(viewItem);
                        // An exclusive item is shown as not premium except on leanback devices,
                        // where it stays premium.
                        if (viewItem.exclusive & (!DeviceProfile.isLeanback)) {
                            viewItem.premium = false;
                        }
                        result.add(viewItem);
                    } else {
                        throw new IllegalStateException("Required value was null.");
                    }
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
            }
        }
        DebugLog.logFormattedTagged("NativeLandscapeRepository", "loadItems: finished in %d ms", Long.valueOf(System.currentTimeMillis() - startMs));
        // Stored so that onCollectionChanged can find the index of currentItem.
        this.items = result;
        return result;
    }

    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        CategoryViewItem nativeMenuItem = new CategoryViewItem("native", LocaleStrings.translate("Live landscapes"));
        nativeMenuItem.items = loadItems();
        list.add(nativeMenuItem);
        return list;
    }

    public final void dispose() {
        LandscapeInfoCollection.INSTANCE.getOnChange().removeListener(this.collectionListener);
        this.itemsObservable.removeAll();
    }

    public final Signal<LandscapeEntry> getItemsObservable() {
        return this.itemsObservable;
    }

    /**
     * Must be called before filter for the selected item to appear, since loadItems reads these
     * three fields.
     */
    public final void setParams(LandscapeOrganizerParams params) {
        this.restoreSelection = params.showDefaultLandscape;
        this.selectedLandscapeId = params.locationId;
        this.selectedFilter = params.resolvedLocationId;
    }

    /**
     * Adapts onCollectionChanged to a one-argument Kotlin function for ListenerFactory; the event
     * is ignored and Unit is returned.
     */
    private final class CollectionChangeListener extends Lambda implements Function1 {
        CollectionChangeListener() {
            super(1);
        }

        @Override
        public Object invoke(Object event) {
            invoke((Event) event);
            return Unit.INSTANCE;
        }

        public final void invoke(Event it) {
            onCollectionChanged();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Updates the item's lock flags from the license and trial state.
         * Returns true when a flag differs from its previous value.
         */
        public final boolean updateItemFlags(LandscapeViewItem viewItem) {
            LandscapeInfo landscapeInfo = viewItem.landscapeInfo;
            if (landscapeInfo != null) {
                boolean landscapesLockingDisabled = DebugSettings.isLandscapesLockingDisabled();
                LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
                // Locked means locking is on, the landscape is premium, and either it isn't native
                // or the license isn't unlocked; a native premium landscape under an unlocked
                // license is therefore never locked.
                boolean locked = licenseInfo.isLockingEnabled() && landscapeInfo.isPremium()
                        && (!landscapeInfo.isNative() || !licenseInfo.isUnlocked());
                // A locked item with trial days left becomes enabled, and one with a counter of 0
                // becomes exclusive instead, so the two computed values are never both true.
                boolean enabled = locked && landscapeInfo.getTrialDaysCounter() != 0;
                // Compares the computed value with the stored one, which may already carry the
                // debug override.
                boolean changed = viewItem.enabled != enabled;
                viewItem.enabled = enabled && !landscapesLockingDisabled;
                boolean exclusive = locked && landscapeInfo.getTrialDaysCounter() == 0;
                if (exclusive != viewItem.exclusive) {
                    changed = true;
                }
                // When locking is disabled in debug settings, both flags are stored as false.
                viewItem.exclusive = exclusive && !landscapesLockingDisabled;
                return changed;
            }
            throw new IllegalStateException("Required value was null.");
        }

        public final String getThumbnailAssetUrl(String landscapeId) {
            // Takes the text after the last dot, e.g. "a.b.village" gives ".../thumb/village.jpg";
            // with no dot, lastIndexOf gives -1 and the whole id is used.
            String resourceName = landscapeId.substring(StringsKt.lastIndexOf(landscapeId, ".", StringsKt.getLastIndex(landscapeId), false) + 1, landscapeId.length());
            return "file:///android_asset/landscape/thumb/" + resourceName + ".jpg";
        }
    }
}
