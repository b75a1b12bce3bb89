/*
 * Builds the list of landscape categories shown to the user by running several category sources in
 * turn and publishing the result through LiveData. The constructor registers each source under a
 * string id; sources flagged as categories are also kept in registration order, and loadItems
 * passes a growing list through each one's filter in that order. A showcase observer merges remote
 * categories into the published list and keeps the built-in ones. Change events from the author,
 * imported and native sources are re-sent through selectionNotifier. setOrganizerParams must run
 * before refreshing the "recent" category, and unsubscribe detaches the listeners and observer
 * added in the constructor.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.collect.ItemTest;
import app.event.Signal;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;
import storage.res.landscape.remote.paths.ShortIdCodec;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.support.BackgroundTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.CommonUtils;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.filter.LandscapeItemFilter;
import yo.host.ui.landscape.organizer.SingleEventLiveData;
import yo.host.ui.landscape.state.model.detail.CategoryState;
import yo.host.ui.landscape.state.model.detail.LandscapeEntry;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.model.location.LocationInfo;

public final class ViewItemRepository {
    public static final Companion Companion = new Companion(null);
    /**
     * Kept as a field so that unsubscribe can remove the same listener instance that the
     * constructor added.
     */
    private final EventListener<LandscapeEntry> authorChangeCallback;
    /**
     * Set only by setOrganizerParams; the "recent" branch of refreshCategoryViewItem throws if it
     * is still unset.
     */
    private LandscapeOrganizerParams organizerParams;
    /**
     * Lookup of category items by id, filled by loadItems, mergeCategories and addRecentCategory;
     * loadItems does not put "banner" here, so a banner can be in the published list but not in
     * this map.
     */
    private final Map<String, CategoryViewItem> categories;
    private final MutableLiveData<List<CategoryViewItem>> categoriesLiveData;
    private final MutableLiveData<CategoryState> loadStateLiveData;
    /**
     * Every registered source by id, including sources left out of the filter chain, so
     * getRepository can still reach them.
     */
    private final Map<String, LandscapeItemFilter> repositories;
    /**
     * Ids of sources registered with isCategory true, in registration order; loadItems runs their
     * filters in exactly this order.
     */
    private final List<String> repositoryNames;
    /**
     * Public signal that receives every change entry from the author, imported and native sources,
     * plus the extra native entries built by applyNativeSelection.
     */
    public Signal<LandscapeEntry> selectionNotifier;
    /**
     * Receives showcase results; kept as a field so unsubscribe can remove this exact observer.
     */
    private final Observer<Resource<List<CategoryViewItem>>> showcaseObserver;
    private final EventListener<LandscapeEntry> nativeChangeCallback;
    private final EventListener<LandscapeEntry> importedChangeCallback;

    public ViewItemRepository() {
        this.categories = new HashMap();
        this.categoriesLiveData = new SingleEventLiveData<List<CategoryViewItem>>();
        this.loadStateLiveData = new SingleEventLiveData<CategoryState>();
        this.repositories = new HashMap();
        this.repositoryNames = new ArrayList();
        this.selectionNotifier = new Signal();
        this.authorChangeCallback = ListenerFactory.fromLambda(new AuthorChangeListener());
        this.importedChangeCallback = ListenerFactory.fromLambda(new ImportedChangeListener());
        this.nativeChangeCallback = ListenerFactory.fromLambda(new NativeChangeListener());
        this.showcaseObserver = new Observer<Resource<List<CategoryViewItem>>>() {
            @Override
            public void onChanged(Resource<List<CategoryViewItem>> resource) {
                // A null resource is treated as an error, not as an empty result.
                if (resource == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // Intermediate loading states are ignored; only a finished resource is merged.
                if (resource.isLoading()) {
                    return;
                }
                List<CategoryViewItem> categoryViewItems = resource.getData();
                // Null data becomes an empty list, so the first result still merges if nothing has
                // been published yet.
                if (categoryViewItems == null) categoryViewItems = CollectionsKt.emptyList();
                // an empty showcase result does not replace categories that are already there
                if (categoryViewItems.isEmpty() && ViewItemRepository.this.categoriesLiveData.getValue() != null)
                    return;
                ViewItemRepository.this.mergeCategories(categoryViewItems);
            }
        };

        SystemUtils.processQueue();

        NativeLandscapeRepository nativeRepository = new NativeLandscapeRepository();
        // Registration order fixes the filter chain order: native, location, random, author,
        // imported, then showcase. On leanback devices random, author and imported are registered
        // but left out of the chain.
        registerRepository("NativeLandscapeRepository", nativeRepository, true);
        // The native source reports changes through its items observable, not through a changes
        // signal like author and imported.
        nativeRepository.getItemsObservable().addListener(this.nativeChangeCallback);

        registerRepository("LocationLandscapeRepository", new LocationLandscapeRepository(), true);
        registerRepository("RandomLandscapeViewItemProvider", new RandomLandscapeRepository(), !DeviceProfile.isLeanback);

        AuthorLandscapeRepository authorLandscapeRepository = AuthorLandscapeRepository.INSTANCE;
        registerRepository("AuthorLandscapeRepository", authorLandscapeRepository, !DeviceProfile.isLeanback);
        authorLandscapeRepository.getChanges().addListener(this.authorChangeCallback);

        ImportedLandscapeRepository importedLandscapeRepository = ImportedLandscapeRepository.INSTANCE;
        registerRepository("ImportedLandscapeRepository", importedLandscapeRepository, !DeviceProfile.isLeanback);
        importedLandscapeRepository.getChanges().addListener(this.importedChangeCallback);

        ShowcaseViewItemRepository showcaseViewItemRepository = new ShowcaseViewItemRepository();
        registerRepository("showcaseRepo", showcaseViewItemRepository, true);
        // observeForever has no lifecycle owner, so the observer stays attached until unsubscribe
        // removes it.
        showcaseViewItemRepository.getShowcaseLiveData().observeForever(this.showcaseObserver);
    }

    /**
     * Asks the random source to refresh the category thumbnail and publishes a CategoryState
     * marked unlocked only if the first item's preview url changed. It needs a "random" category
     * in the map with at least one item; an empty item list makes get(0) throw.
     */
    private final void reloadRandomCategory() {
        CategoryViewItem categoryViewItem = this.categories.get("random");
        if (categoryViewItem == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String prevPreviewUrl = categoryViewItem.items.get(0).previewUrl;
        RandomLandscapeRepository randomLandscapeRepository = (RandomLandscapeRepository) getRepository("RandomLandscapeViewItemProvider");
        if (randomLandscapeRepository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        randomLandscapeRepository.updateThumbnail(categoryViewItem);
        // Comparing before and after avoids a load-state emission when the thumbnail stayed the
        // same.
        if (!Intrinsics.areEqual(categoryViewItem.items.get(0).previewUrl, prevPreviewUrl)) {
            CategoryState categoryState = new CategoryState("random");
            categoryState.unlocked = true;
            this.loadStateLiveData.setValue(categoryState);
        }
    }

    /**
     * Adds an empty "recent" category to the map and to the published list, then re-sorts the
     * list. It expects the category to be absent; the check after the assertion covers the case
     * where the assertion returns instead of throwing.
     */
    private final void addRecentCategory() {
        boolean recentMissing = getCategory("recent") == null;
        StringCompanionObject stringCompatObject = StringCompanionObject.INSTANCE;
        String message = String.format("%s category already shown ", Arrays.copyOf(new Object[]{"recent"}, 1));
        Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
        CommonUtils.throwIfFalse(recentMissing, message);
        if (getCategory("recent") != null) {
            return;
        }
        CategoryViewItem categoryViewItem = new CategoryViewItem("recent", LocaleStrings.translate("Recent"));
        List emptyList = CollectionsKt.emptyList();
        categoryViewItem.items = emptyList;
        // On leanback the item is built but neither stored nor published because of the early
        // return below.
        if(!DeviceProfile.isLeanback) {
            categoryViewItem.collapsed = true;
        }
        if (DeviceProfile.isLeanback) {
            return;
        }
        this.categories.put(categoryViewItem.categoryId, categoryViewItem);

        // Requires a published list; the new category is added to that same list object, sorted
        // with CategoryComparator, and the same list is set again so observers are notified.
        Object mutableList = this.categoriesLiveData.getValue();
        if (mutableList == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ((List) mutableList).add(categoryViewItem);
        CollectionsKt.sortWith((List) mutableList, CategoryComparator.instance);
        this.categoriesLiveData.setValue((List) mutableList);
    }

    /**
     * Loads a category's items on a background task and publishes a CategoryState when it
     * finishes. Returns null, after logging, when the category id is not in the map. For
     * non-author categories, downloaded means no items were loaded, and unlocked is set only when
     * not downloaded. Example: "recent" with zero items gives downloaded true and unlocked false;
     * "author" with zero items gives downloaded false and unlocked true.
     */
    private final Task2 loadCategory(final String category) {
        final CategoryViewItem categoryViewItem = getCategory(category);
        CommonUtils.throwIfNull(categoryViewItem, "Category item missing");

        if (categoryViewItem == null) {
            DebugLog.logException(new IllegalStateException("Category item missing"));
            return null;
        }

        Task2 task = new BackgroundTask<CategoryState>() {
            @Override
            protected void doRun() {
                List<LandscapeViewItem> List;
                List = ViewItemRepository.this.loadCategoryItems(category);
                // A null item list leaves the result unset, so doFinish returns without publishing
                // any state.
                if (List == null) {
                    return;
                }
                CategoryState categoryState = new CategoryState(category);
                if (!Intrinsics.areEqual("author", categoryViewItem.categoryId)) {
                    categoryState.downloaded = List.isEmpty();
                }
                if (!categoryState.downloaded) {
                    categoryState.unlocked = true;
                }
                setResult(categoryState);
            }

            @Override
            protected void doFinish(TaskEvent e) {
                Intrinsics.checkNotNullParameter(e, "e");
                CategoryState state = getResult();
                if (state == null) {
                    return;
                }
                // Runs after the background work; it refreshes the view item from its source
                // before deciding whether it is expanded.
                CategoryViewItem categoryViewItem2 = categoryViewItem;
                categoryViewItem2.collapsed = false;
                for (LandscapeViewItem landscapeViewItem : categoryViewItem2.items) {
                    if (landscapeViewItem.starred) {
                        break;
                    }
                }
                ViewItemRepository.this.refreshCategoryViewItem(categoryViewItem);
                CategoryViewItem categoryViewItem3 = categoryViewItem;
                // Expanded when more than two items remain after the refresh, for example three
                // items gives true and two gives false.
                categoryViewItem3.expanded = categoryViewItem3.items.size() > 2;
                // A downloaded (empty) category is removed from the map and from the published
                // list in place; no new list is set here, so observers learn of it through the
                // load state set just after.
                if (state.downloaded) {
                    CategoryViewItem remove = ViewItemRepository.this.categories.remove(category);
                    if (remove != null) {
                        List list = ViewItemRepository.this.categoriesLiveData.getValue();
                        if (list != null) {
                            list.remove(remove);
                        }
                    }
                }
                ViewItemRepository.this.loadStateLiveData.setValue(state);
            }
        };
        task.start();
        return task;
    }

    /**
     * Copies the current items from the matching source into the category view item. "author"
     * delegates to its source and returns quietly if the source is absent; "recent" takes the
     * imported items and marks the selected landscape; any other id triggers an assertion failure.
     */
    private final void refreshCategoryViewItem(CategoryViewItem categoryViewItem) {
        SystemUtils.processQueue();
        DebugLog.logTagged("ViewItemRepository", "updateCategoryViewItem: " + categoryViewItem.categoryId);
        String categoryId = categoryViewItem.categoryId;

        switch (categoryId) {
            case "author":
                AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
                if (authorLandscapeRepository == null) return;
                authorLandscapeRepository.updateCategory(categoryViewItem);
                return;
            case "recent":
                ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
                if (importedLandscapeRepository == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                List<LandscapeViewItem> items = importedLandscapeRepository.getItems();
                // An empty imported list leaves the category's previous items in place.
                if (items.isEmpty()) {
                    return;
                }
                categoryViewItem.items = items;
                // organizerParams must have been set through setOrganizerParams before a "recent"
                // refresh.
                if (organizerParams == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("myLandscapeOrganizerParams");
                }
                if (organizerParams.getSelectedLandscapeId() == null) {
                    return;
                }

                // mark the currently selected landscape in the imported list
                LandscapeViewItem landscapeViewItem = null;
                // Only the first item whose landscapeId equals the selected id is marked; the
                // selected flag of other items is left as it is.
                for (LandscapeViewItem viewItem : items) {
                    String landscapeId = viewItem.landscapeId;
                    if (Intrinsics.areEqual(landscapeId, organizerParams.getSelectedLandscapeId())) {
                        landscapeViewItem = viewItem;
                        break;
                    }
                }

                if (landscapeViewItem != null) {
                    landscapeViewItem.selected = true;
                }
                return;
            default:
                String message = "reloadCategoryItems NOT implemented for " + categoryViewItem.categoryId;
                DebugLog.assertFailure(message);
                CommonUtils.throwIfFalse(false, message);
        }
    }

    /**
     * Mirrors a change entry into the "native" category. It finds the index of the first native
     * item that is purchased and has the same landscapeId, then dispatches a new entry with that
     * index and item, keeping the incoming selected and highlighted flags. Example: a match at the
     * third item gives index 2; no match sets the index to -1 and nothing is dispatched. Returns
     * without action when there is no native category.
     */
    private final void applyNativeSelection(LandscapeEntry e) {
        LandscapeViewItem item = e.item;
        CategoryViewItem categoryViewItem = this.categories.get("native");
        if (categoryViewItem == null) {
            return;
        }
        Iterator<LandscapeViewItem> iterator = categoryViewItem.items.iterator();
        int i2 = 0;
        boolean z = false;

        while (true) {
            if (iterator.hasNext()) {
                LandscapeViewItem next = iterator.next();
                if (next.purchased && Intrinsics.areEqual(next.landscapeId, item.landscapeId)) {
                    z = true;
                }
                if (z) {
                    break;
                }
                i2 += 1;
            } else {
                i2 = -1;
                break;
            }
        }

        if (i2 != -1) {
            LandscapeViewItem nativeItem = categoryViewItem.items.get(i2);
            Intrinsics.checkNotNullExpressionValue(nativeItem, "nativeItem");
            LandscapeEntry nativeEntry = new LandscapeEntry(i2, nativeItem, e.selected, e.highlighted);
            this.selectionNotifier.dispatch(nativeEntry);
        }
    }

    /**
     * Every source goes into the id map; only those with isCategory true join the ordered filter
     * chain.
     */
    private final void registerRepository(String id, LandscapeItemFilter repository, boolean isCategory) {
        this.repositories.put(id, repository);
        if (isCategory) {
            this.repositoryNames.add(id);
        }
    }

    /**
     * Builds a "random" view item whose preview url and sort key come from the short id parsed
     * from the landscape id; it is always marked non-premium.
     */
    private final LandscapeViewItem createRandomItem(String landscapeId) {
        LandscapeViewItem createRandomItem = new LandscapeViewItem("random", landscapeId);
        String parseShortId = PhotoLandscape.Companion.parseShortId(landscapeId);
        String encode = ShortIdCodec.toPreviewUrl(parseShortId);
        createRandomItem.previewUrl = encode;
        createRandomItem.premium = false;
        createRandomItem.sortKey = parseShortId;
        return createRandomItem;
    }

    /**
     * Returns the first item with an equal landscapeId that also passes test; a null test accepts
     * any id match, and null is returned when nothing matches.
     */
    private final LandscapeViewItem findLandscapeInList(List<? extends LandscapeViewItem> list, String landscapeId, ItemTest<LandscapeViewItem> test) {
        Iterator<? extends LandscapeViewItem> it = list.iterator();
        LandscapeViewItem t = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            LandscapeViewItem t2 = it.next();
            LandscapeViewItem it2 = t2;
            if (!Intrinsics.areEqual(it2.landscapeId, landscapeId) || (test != null && !test.test(it2))) {
                t2 = null;
            }
            if (t2 != null) {
                t = t2;
                break;
            }
        }
        return (LandscapeViewItem) t;
    }

    /**
     * Unchecked cast: a source of another type is only detected when the caller's own cast fails
     * with ClassCastException.
     */
    private final <T> T getRepository(String id) {
        return (T) this.repositories.get(id);
    }

    /**
     * Builds a new published list from the five built-in categories already published, in their
     * current order, followed by the incoming categories in their given order. Incoming categories
     * overwrite map entries with the same id; non-built-in categories that are dropped from the
     * list stay in the map. The extra capacity of five matches the five built-in ids.
     */
    private final void mergeCategories(List<CategoryViewItem> incoming) {
        List<CategoryViewItem> value = this.categoriesLiveData.getValue();
        if (value == null) {
            value = CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList(incoming.size() + 5);
        // only the built-in categories survive, the rest is replaced by the incoming list
        for (CategoryViewItem categoryViewItem : value) {
            switch (categoryViewItem.categoryId) {
                case "native":
                case "near":
                case "random":
                case "recent":
                case "author":
                    arrayList.add(categoryViewItem);
                    break;
                default:
                    break;
            }
        }
        for (CategoryViewItem categoryViewItem2 : incoming) {
            this.categories.put(categoryViewItem2.categoryId, categoryViewItem2);
            arrayList.add(categoryViewItem2);
        }
        this.categoriesLiveData.setValue(arrayList);
    }

    /**
     * Runs on the background thread of loadCategory. Only "author" and "recent" are supported; any
     * other id asserts and returns null, which makes loadCategory publish nothing.
     */
    private final List<LandscapeViewItem> loadCategoryItems(String categoryId) {
        String logMessage = "loadCategoryItems: " + categoryId;
        DebugLog.logTagged("ViewItemRepository", logMessage);
        switch (categoryId){
            case "author":
                AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
                if (authorLandscapeRepository == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return authorLandscapeRepository.loadLandscapes();
            case "recent":
                ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
                if (importedLandscapeRepository == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return importedLandscapeRepository.loadItems();
            default:
                String message = "loadCategoryItems NOT implemented for " + categoryId;
                DebugLog.assertFailure(message);
                CommonUtils.throwIfFalse(false, message);
                return null;
        }
    }

    /**
     * Starts a reload of one category and returns its task, or null for "random" (handled
     * synchronously) or for a category not in the map. A missing "recent" is created first. The
     * lookup happens before that, so for a new "recent" the collapsed branch is skipped and
     * loadCategory looks the category up again.
     */
    public final Task2 reloadCategoryItems(String category) {
        Intrinsics.checkNotNullParameter(category, "category");
        String string = "reloadCategoryItems: " + category;
        DebugLog.logTagged("ViewItemRepository", string);
        SystemUtils.processQueue();
        if (Intrinsics.areEqual("random", category)) {
            reloadRandomCategory();
            return null;
        }
        CategoryViewItem getCategory = getCategory(category);
        if (getCategory == null && Intrinsics.areEqual("recent", category)) {
            addRecentCategory();
        }
        // An existing category with no items is marked collapsed and the same list is set again so
        // observers redraw it before loading starts; this is skipped while no list has been
        // published.
        if (getCategory != null && getCategory.items.isEmpty() && this.categoriesLiveData.getValue() != null) {
            getCategory.collapsed = true;
            List<CategoryViewItem> value = this.categoriesLiveData.getValue();
            this.categoriesLiveData.setValue(value);
        }
        return loadCategory(category);
    }

    /**
     * Stores the params and passes them to each registered source that needs them. Random is
     * enabled only when scrollToLandscape equals "#random". The location source requires non-null
     * LocationInfo and throws otherwise.
     */
    public final void setOrganizerParams(LandscapeOrganizerParams landscapeOrganizerParams) {
        Intrinsics.checkNotNullParameter(landscapeOrganizerParams, "landscapeOrganizerParams");
        this.organizerParams = landscapeOrganizerParams;

        NativeLandscapeRepository nativeLandscapeRepository = (NativeLandscapeRepository) getRepository("NativeLandscapeRepository");
        if (nativeLandscapeRepository != null) {
            if (organizerParams == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myLandscapeOrganizerParams");
            }
            nativeLandscapeRepository.setParams(organizerParams);
        }

        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null) {
            if (organizerParams == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myLandscapeOrganizerParams");
            }
            authorLandscapeRepository.setOrganizerParams(organizerParams);
        }

        RandomLandscapeRepository randomLandscapeRepository = (RandomLandscapeRepository) getRepository("RandomLandscapeViewItemProvider");
        if (randomLandscapeRepository != null) {
            if (organizerParams == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myLandscapeOrganizerParams");
            }
            randomLandscapeRepository.setEnabled(Intrinsics.areEqual("#random", organizerParams.scrollToLandscape));
        }

        LocationLandscapeRepository locationLandscapeRepository = (LocationLandscapeRepository) getRepository("LocationLandscapeRepository");
        if (locationLandscapeRepository != null) {
            if (organizerParams == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myLandscapeOrganizerParams");
            }

            LocationInfo locationInfo = organizerParams.getLocationInfo();
            if (locationInfo == null) {
                throw new IllegalStateException("Required value was null.");
            }
            locationLandscapeRepository.setLocationInfo(locationInfo);
        }
    }

    /**
     * Author is checked before imported, so an id known to both maps to "author"; null is
     * returned, after logging, when neither source knows the id.
     */
    public final String getCategoryIdOf(String landscapeId) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null && authorLandscapeRepository.isAuthorLandscape(landscapeId)) {
            return "author";
        }
        ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
        if (importedLandscapeRepository != null && importedLandscapeRepository.isImported(landscapeId)) {
            return "recent";
        }
        DebugLog.logTagged("ViewItemRepository", "Could not find category for " + landscapeId);
        return null;
    }

    /**
     * Undoes the constructor's subscriptions: removes the showcase observer and its license
     * listener, removes the author and imported listeners, and disposes the native source. Each
     * step is skipped when its source is absent.
     */
    public final void unsubscribe() {
        ShowcaseViewItemRepository showcaseViewItemRepository = (ShowcaseViewItemRepository) getRepository("showcaseRepo");
        if (showcaseViewItemRepository != null) {
            LiveData<Resource<List<CategoryViewItem>>> showcaseLiveData = showcaseViewItemRepository.getShowcaseLiveData();
            if (showcaseLiveData != null) {
                showcaseLiveData.removeObserver(this.showcaseObserver);
            }
        }
        if (showcaseViewItemRepository != null) {
            showcaseViewItemRepository.removeLicenseListener();
        }
        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null) {
            Signal<LandscapeEntry> changes = authorLandscapeRepository.getChanges();
            if (changes != null) {
                changes.removeListener(this.authorChangeCallback);
            }
        }
        ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
        if (importedLandscapeRepository != null) {
            Signal<LandscapeEntry> changes2 = importedLandscapeRepository.getChanges();
            if (changes2 != null) {
                changes2.removeListener(this.importedChangeCallback);
            }
        }
        NativeLandscapeRepository nativeLandscapeRepository = (NativeLandscapeRepository) getRepository("NativeLandscapeRepository");
        if (nativeLandscapeRepository != null) {
            nativeLandscapeRepository.dispose();
        }
    }

    public final LiveData<CategoryState> getLoadStateLiveData() {
        return this.loadStateLiveData;
    }

    /**
     * Returns null when the random source has no current landscape id; otherwise builds a fresh
     * view item rather than reading the "random" category.
     */
    public final LandscapeViewItem getRandomLandscape() {
        RandomLandscapeRepository randomLandscapeRepository = (RandomLandscapeRepository) getRepository("RandomLandscapeViewItemProvider");
        if (randomLandscapeRepository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String currentLandscapeId = randomLandscapeRepository.getCurrentLandscapeId();
        if (currentLandscapeId == null) {
            return null;
        }
        return createRandomItem(currentLandscapeId);
    }

    public final LiveData<List<CategoryViewItem>> getCategoriesLiveData() {
        return this.categoriesLiveData;
    }

    /**
     * Locks on this object for the lookup.
     */
    public final synchronized CategoryViewItem getCategory(String category) {
        Intrinsics.checkNotNullParameter(category, "category");
        return this.categories.get(category);
    }

    /**
     * Returns the map itself, so changes made by callers affect this object.
     */
    public final Map<String, CategoryViewItem> getCategoryMap() {
        return this.categories;
    }

    /**
     * "author" is answered by the author source rather than the map; any other id is a linear
     * search of that category's items. Null is returned when the category or the landscape is not
     * found.
     */
    public final LandscapeViewItem findLandscapeInCategory(String categoryId, String landscapeId) {
        Object item3;
        Intrinsics.checkNotNullParameter(categoryId, "categoryId");
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");

       switch ( categoryId){
            case "author":
                    AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
                if (authorLandscapeRepository == null) {
                    return null;
                } else {
                    return authorLandscapeRepository.getLandscape(landscapeId);
                }
                default: CategoryViewItem categoryViewItem = this.categories.get(categoryId);
                    if (categoryViewItem == null) {
                        return null;
                    } else {
                        Iterator<LandscapeViewItem> iterator = categoryViewItem.items.iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                LandscapeViewItem item2 = iterator.next();
                                if (Intrinsics.areEqual(item2.landscapeId, landscapeId)) {
                                    item3 = item2;
                                } else {
                                    item3 = null;
                                }
                                if (item3 != null) {
                                    item3 = item2;
                                    break;
                                }
                            } else {
                                item3 = null;
                                break;
                            }
                        }
                }
        }
        return (LandscapeViewItem) item3;
    }

    /**
     * Requires a published list and throws otherwise; categories are searched in list order and
     * the first match wins, so a landscape in two categories is found in the earlier one.
     */
    public final LandscapeViewItem findLandscapeInCategories(String landscapeId, ItemTest<LandscapeViewItem> test) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        List<CategoryViewItem> value = this.categoriesLiveData.getValue();
        if (value == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LandscapeViewItem mItem = null;
        for (CategoryViewItem categoryViewItem : value) {
            List<LandscapeViewItem> items = categoryViewItem.items;
            Intrinsics.checkNotNullExpressionValue(items, "categoryViewItem.items");
            mItem = findLandscapeInList(items, landscapeId, test);
            if (mItem != null) {
                break;
            }

        }

        return mItem;
    }

    public final ShowcaseViewItemRepository getShowcaseRepository() {
        ShowcaseViewItemRepository showcaseViewItemRepository = (ShowcaseViewItemRepository) getRepository("showcaseRepo");
        if (showcaseViewItemRepository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return showcaseViewItemRepository;
    }

    /**
     * Returns the showcase resource's isLoading value; false when the source, its LiveData or its
     * current value is absent.
     */
    public final boolean isShowcaseLoaded() {
        Resource<List<CategoryViewItem>> value;
        ShowcaseViewItemRepository showcaseViewItemRepository = (ShowcaseViewItemRepository) getRepository("showcaseRepo");
        LiveData<Resource<List<CategoryViewItem>>> showcaseLiveData = showcaseViewItemRepository != null ? showcaseViewItemRepository.getShowcaseLiveData() : null;
        return (showcaseLiveData == null || (value = showcaseLiveData.getValue()) == null) ? false : value.isLoading();
    }

    /**
     * Builds the category list by passing it through each source's filter in chain order, each
     * result copied into a new ArrayList. Example: native gets an empty list and returns its
     * category; location then receives that list and may add its own, and so on. Each category is
     * then stored in the map (except "banner") and reloaded when needed, and the list is published
     * last.
     */
    public final void loadItems() {
        SystemUtils.processQueue();
        long currentTime = System.currentTimeMillis();
        List<CategoryViewItem> list = new ArrayList<>();

        for (String name : this.repositoryNames) {
            LandscapeItemFilter repository = this.repositories.get(name);
            if (repository == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Each filter receives the list built so far and may add, remove or reorder
            // categories.
            list = new ArrayList<CategoryViewItem>(repository.filter(list));
        }
        for (int i = 0; i < list.size(); i++) {
            CategoryViewItem categoryViewItem = list.get(i);
            if (!Intrinsics.areEqual("banner", categoryViewItem.categoryId)) {
                this.categories.put(categoryViewItem.categoryId, categoryViewItem);
            }

            // collapsed categories, and the author category while it holds a starred item, are reloaded
            boolean reload = categoryViewItem.collapsed;
            if (!reload && Intrinsics.areEqual("author", categoryViewItem.categoryId)) {
                for (LandscapeViewItem landscapeViewItem : categoryViewItem.items) {
                    if (landscapeViewItem.starred) {
                        reload = true;
                        break;
                    }
                }
            }

            // The new list is published only after this loop, so a reload started here works
            // against the previously published list, if any.
            if (reload) {
                reloadCategoryItems(categoryViewItem.categoryId);
            }
        }

        String format = "loadItems: finished in %d ms";
        DebugLog.logFormattedTagged("ViewItemRepository", format, System.currentTimeMillis() - currentTime);
        this.categoriesLiveData.setValue(list);
    }

    /**
     * The deleted items are used only for the log count; the whole category is reloaded from its
     * source.
     */
    public final void onLandscapesDeletedFromCategory(String category, List<? extends LandscapeViewItem> items) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(items, "items");
        String format = "onLandscapesDeletedFromCategory: cat=" + category + ", count=" + items.size();
        DebugLog.logTagged("ViewItemRepository", format);
        reloadCategoryItems(category);
    }

    /**
     * Handles author change entries: a null entry throws; otherwise the matching native item is
     * notified first, then the original entry is re-sent.
     */
    private final class AuthorChangeListener extends Lambda<Unit> implements Function1<LandscapeEntry, Unit> {
        AuthorChangeListener() {
            super(1);
        }

        @Override
        public Unit invoke(LandscapeEntry landscapeEntry) {
            onChange(landscapeEntry);
            return Unit.INSTANCE;
        }

        public final void onChange(LandscapeEntry landscapeEntry) {
            if (landscapeEntry != null) {
                ViewItemRepository.this.applyNativeSelection(landscapeEntry);
                ViewItemRepository.this.selectionNotifier.dispatch(landscapeEntry);
                return;
            }
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * Same handling as the author listener, for imported change entries.
     */
    private final class ImportedChangeListener extends Lambda<Unit> implements Function1<LandscapeEntry, Unit> {
        ImportedChangeListener() {
            super(1);
        }

        @Override
        public Unit invoke(LandscapeEntry landscapeEntry) {
            onChange(landscapeEntry);
            return Unit.INSTANCE;
        }

        public final void onChange(LandscapeEntry landscapeEntry) {
            if (landscapeEntry != null) {
                ViewItemRepository.this.applyNativeSelection(landscapeEntry);
                ViewItemRepository.this.selectionNotifier.dispatch(landscapeEntry);
                return;
            }
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * Re-sends native change entries unchanged; no native mirroring is needed since the entry
     * already comes from the native source.
     */
    private final class NativeChangeListener extends Lambda<Unit> implements Function1<LandscapeEntry, Unit> {
        NativeChangeListener() {
            super(1);
        }

        @Override
        public Unit invoke(LandscapeEntry landscapeEntry) {
            onChange(landscapeEntry);
            return Unit.INSTANCE;
        }

        public final void onChange(LandscapeEntry landscapeEntry) {
            if (landscapeEntry != null) {
                ViewItemRepository.this.selectionNotifier.dispatch(landscapeEntry);
                return;
            }
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * Holds no members beyond its constructors.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
