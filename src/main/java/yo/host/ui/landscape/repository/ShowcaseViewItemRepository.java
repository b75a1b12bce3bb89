/*
 * Turns the stored landscape showcase into category view items for the landscape picker and
 * publishes them through a LiveData of Resource values that move from loading to success or error.
 * loadMore builds one CompositeTask, kept in loadTask while it runs, and its steps depend on the
 * repository state: it joins a running showcase reload, reads the showcase from the database, or
 * builds results from the in-memory model at once. prepareResults builds the results inside a task
 * from createCacheTask, and that task's doFinish publishes them. A change of the unlock state
 * rebuilds the list, and as a LandscapeItemFilter the class appends its items to a given category
 * list.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.support.BackgroundTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.util.SystemUtils;

import app.core.DebugLog;
import app.core.DeviceProfile;
import storage.res.landscape.remote.paths.ShortIdCodec;

import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.startup.LicenseInfo;
import yo.host.startup.StoreConfig;
import yo.host.options.DebugSettings;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.organizer.SingleEventLiveData;
import yo.host.ui.landscape.filter.LandscapeItemFilter;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ServerGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;

public final class ShowcaseViewItemRepository implements LandscapeItemFilter {
    /**
     * Shared factory that turns ShowcaseLandscapeModel entries into LandscapeViewItem objects for
     * createGroupItem.
     */
    public static final ShowcaseItemFactory factory = new ShowcaseItemFactory();
    /**
     * Total group count reported by the server model; hasMore treats the list as partial while
     * items holds fewer entries than this.
     */
    private int totalCount;
    /**
     * Composite task of the load in progress, or null when idle. loadMore refuses to start while
     * it is set, and LoadTaskFinished, ClearLoadTask or a failed update clear it.
     */
    CompositeTask loadTask;
    /**
     * Last seen unlock state. createGroupItem unlocks every landscape when it is true, and
     * onLicenseChange reloads only when the registry value differs from it.
     */
    private boolean licensed;
    /**
     * Subscribed to the registry's onChange in the constructor and removed only by
     * removeLicenseListener.
     */
    private final EventListener<Event> licenseListener = ListenerFactory.fromLambda(new LicenseSignal());
    /**
     * Last built list of groups and banners; prepareResults replaces it and onUpdateTaskFinished
     * empties it before a rebuild.
     */
    List<CategoryViewItem> items = new ArrayList();
    /**
     * Holds null until the first load starts, which lets filter and hasMore tell a never-loaded
     * state apart from loading, success or error.
     */
    final MutableLiveData<Resource<List<CategoryViewItem>>> liveData = new SingleEventLiveData();
    /**
     * A single listener instance, attached once to each showcase reload task so that its finish
     * reaches onUpdateTaskFinished.
     */
    final EventListener<Event> updateListener = ListenerFactory.fromLambda(new UpdateSignal());

    public static final class ShowcaseItemFactory {
        private ShowcaseItemFactory() {
        }

        /**
         * Builds one landscape item. The numeric model id becomes the sortKey and goes through
         * ShortIdCodec to give the landscape id and the preview URL; the item's lastUpdated field
         * receives the model's download count.
         */
        public final LandscapeViewItem createLandscape(String category, ShowcaseLandscapeModel landscapeModel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(category, "category");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(landscapeModel, "landscapeModel");
            String id = Integer.toString(landscapeModel.id);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(id, "shortId");
            String shortId = ShortIdCodec.toLandscapeId(id);
            LandscapeViewItem item = new LandscapeViewItem(category, shortId);
            item.sortKey = id;
            item.title = landscapeModel.name;
            item.premium = false;
            item.previewUrl = ShortIdCodec.toPreviewUrl(id);
            item.lastUpdated = landscapeModel.downloads;
            // The match ignores case, so only category id "13" marks items as downloaded; the same
            // id pins the group in createGroupItem.
            item.downloaded = StringsKt.equals("13", category, true);
            boolean favorite = false;
            String[] views = landscapeModel.views;
            // binarySearch requires views to be sorted. The item is flagged favorite only when the
            // night view id is found, and a null views array leaves it false.
            if (!(views == null || Arrays.binarySearch(views, LandscapeViewInfo.ID_NIGHT) < 0)) {
                favorite = true;
            }
            item.favorite = favorite;
            return item;
        }
    }

    /**
     * Forwards the finish of a showcase reload task to onUpdateTaskFinished.
     */
    private final class UpdateSignal extends Lambda implements Function1 {
        UpdateSignal() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((Event) o);
            return Unit.INSTANCE;
        }

        public void invoke(Event it) {
            onUpdateTaskFinished();
        }
    }

    /**
     * Reacts to any registry change event; onLicenseChange decides whether the unlock state really
     * changed.
     */
    private final class LicenseSignal extends Lambda implements Function1 {
        LicenseSignal() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            onSignal(o);
            return Unit.INSTANCE;
        }

        public void onSignal(Object e) {
            onLicenseChange();
        }
    }

    /**
     * Releases loadTask once the cache task queued by onUpdateTaskFinished finishes, so a later
     * loadMore can start.
     */
    private final class ClearLoadTask extends Lambda implements Function1 {
        ClearLoadTask() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((Event) o);
            return Unit.INSTANCE;
        }

        public void invoke(Event it) {
            loadTask = null;
        }
    }

    /**
     * Finish listener of the whole composite built by loadMore; clearing owner.loadTask here ends
     * the guard that makes loadMore return early.
     */
    private static final class LoadTaskFinished extends Lambda implements Function1 {
        final ShowcaseViewItemRepository owner;

        LoadTaskFinished(ShowcaseViewItemRepository owner) {
            super(1);
            this.owner = owner;
        }

        @Override
        public Object invoke(Object o) {
            invoke((Event) o);
            return Unit.INSTANCE;
        }

        public void invoke(Event it) {
            DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: loadTask finished");
            owner.loadTask = null;
        }
    }

    /**
     * Runs after the database read in loadMore and picks the next step of the same composite. If
     * the read gave no loaded model, it requests a showcase load; otherwise it builds results from
     * the model and then requests a fresh load.
     */
    private static final class ReadTaskCallback extends Lambda implements Function1 {
        final ShowcaseViewItemRepository owner;
        final LandscapeShowcaseRepository.ReadTask readTask;
        final CompositeTask loadMoreTask;
        final LandscapeShowcaseRepository repository;

        ReadTaskCallback(ShowcaseViewItemRepository owner, LandscapeShowcaseRepository.ReadTask readTask,
                CompositeTask loadMoreTask, LandscapeShowcaseRepository repository) {
            super(1);
            this.owner = owner;
            this.readTask = readTask;
            this.loadMoreTask = loadMoreTask;
            this.repository = repository;
        }

        @Override
        public Object invoke(Object o) {
            invoke((Event) o);
            return Unit.INSTANCE;
        }

        public void invoke(Event it) {
            // The read task must have produced a model; a null result throws IllegalStateException
            // inside the finish handler.
            Object result = readTask.getResult();
            if (result == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (!((ShowcaseModel) result).isLoaded()) {
                DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
                // updateListener sees this load finish, and onUpdateTaskFinished then either
                // rebuilds the list or publishes an error.
                Task2 updateTask = repository.requestLoadShowcaseTask();
                updateTask.onFinishSignal.addOnceListener(owner.updateListener);
                loadMoreTask.add(updateTask, false, "successive");
            } else {
                DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
                // The model is already usable, so results are published from it first;
                // CacheFinished then appends a fresh load to the same composite.
                Task2 cacheTask = owner.createCacheTask();
                cacheTask.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new CacheFinished()));
                loadMoreTask.add(cacheTask);
            }
        }

        /**
         * Same step as CacheCallback, using the repository and composite held by the enclosing
         * callback.
         */
        private final class CacheFinished extends Lambda implements Function1 {
            CacheFinished() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                invoke((Event) o);
                return Unit.INSTANCE;
            }

            public void invoke(Event it) {
                // Cached results are out, now request a fresh showcase load
                LoadShowcaseTask task = repository.requestLoadShowcaseTask();
                loadMoreTask.add(task, false, "successive");
            }
        }
    }

    /**
     * Reads the current unlock state and subscribes to registry changes; the subscription lasts
     * until removeLicenseListener is called.
     */
    public ShowcaseViewItemRepository() {
        HostManager host = HostManager.getInstance();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        this.licensed = host.getModel().getInfoRegistry().isUnlocked();
        HostManager host2 = HostManager.getInstance();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(host2, "Host.geti()");
        host2.getModel().getInfoRegistry().onChange.addListener(this.licenseListener);
    }

    /**
     * Converts one showcase group into a category item holding one landscape item per server
     * landscape. Badges, locks and new marks come from server flags, local timestamps and the
     * license state.
     */
    private final CategoryViewItem createGroupItem(GroupModel groupModel) {
        String categoryId = String.valueOf(groupModel.getGroupId());
        ServerGroupModel serverGroupModel = groupModel.getServerModel();
        LocalGroupModel localGroupModel = groupModel.getLocalModel();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(serverGroupModel.name, "showcaseGroupInfo.name");
        // The server group name goes through LocaleStrings.translate to form the displayed title.
        String translate = LocaleStrings.translate(serverGroupModel.name);
        CategoryViewItem item = new CategoryViewItem(categoryId, translate);
        item.sponsored = serverGroupModel.isPremium;
        // Groups and landscapes count as new for two weeks
        long sponsoredInterval = TimeUnit.DAYS.toMillis(14);
        long age = System.currentTimeMillis() - localGroupModel.timestamp;
        // Example: a group stored 3 days ago with isNew set gets the badge; at 15 days, or with
        // isNew cleared, it does not.
        item.showNewBadge = age < sponsoredInterval && localGroupModel.isNew;
        if (item.showNewBadge) {
            // timestamp receives the age in milliseconds, not the stored time, and is set only for
            // badged groups.
            item.timestamp = age;
        }
        List<LandscapeViewItem> items = new ArrayList();
        // When this debug setting is on, every landscape below is left unlocked.
        boolean lockAll = DebugSettings.isLandscapesLockingDisabled();
        Collection collection = serverGroupModel.landscapes;
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(collection, "showcaseGroupInfo.landscapes");
        int n = collection.size();
        for (int i = 0; i < n; i++) {
            ShowcaseLandscapeModel landscapeModel = (ShowcaseLandscapeModel) serverGroupModel.landscapes.get(i);
            ShowcaseItemFactory showcaseItemFactory = factory;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(landscapeModel, "landscape");
            LandscapeViewItem landscapeItem = showcaseItemFactory.createLandscape(categoryId, landscapeModel);
            Boolean isPremium = landscapeModel.isPremium;
            boolean z = true;
            // A landscape without its own premium flag takes exclusivity from a sponsored group,
            // while an explicit flag always wins. For example, isPremium false in a sponsored
            // group gives false, and null in an unsponsored group also gives false.
            if (isPremium != null || !item.sponsored) {
                z = isPremium != null ? isPremium.booleanValue() : false;
            }
            landscapeItem.exclusive = z;
            // The first landscape of a group is always free
            if (i == 0 || lockAll || this.licensed) {
                landscapeItem.exclusive = false;
            }
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId);
            // A landscape gets its own new mark only when the group has no badge, its info is
            // known and its timestamp is under 14 days old; the info's isNew then decides.
            landscapeItem.markedNew = !item.showNewBadge && landscapeInfo != null && System.currentTimeMillis() - landscapeInfo.getTimestamp() < sponsoredInterval;
            if (landscapeItem.markedNew && landscapeInfo != null) {
                landscapeItem.markedNew = landscapeInfo.isNew();
            }
            items.add(landscapeItem);
        }
        item.items = items;
        // Category id "13" is the pinned group, the same one whose landscapes count as downloaded.
        item.pinned = kotlin.jvm.internal.Intrinsics.areEqual(categoryId, "13");
        return item;
    }

    /**
     * Inserts ad banner items into the list in place and returns that list. Banners appear only
     * when ads are supported and the app is not unlocked, outside the HUAWEI store and not on
     * leanback devices.
     */
    private final List<CategoryViewItem> addBanners(List<CategoryViewItem> list) {
        HostManager host = HostManager.getInstance();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        LicenseInfo licence = host.getModel().getInfoRegistry();
        if (licence.isAdSupported() && !licence.isUnlocked()) {
            Object huawei = HostModel.Store.HUAWEI;
            Object store = StoreConfig.store;
            if (!(huawei == store || DeviceProfile.isLeanback)) {
                if (list.size() > 0) {
                    // The top banner goes after the first group. With four groups the list grows
                    // to five, and the bottom banner then goes before the last entry: g0, top, g1,
                    // g2, bottom, g3.
                    list.add(1, createBannerItem("YOUR_AD_UNIT_ID_TOP"));
                }
                // Checked after the top insert, so at least three groups are needed for a bottom
                // banner.
                if (list.size() > 3) {
                    list.add(list.size() - 1, createBannerItem("YOUR_AD_UNIT_ID_BOTTOM"));
                }
            }
        }
        return list;
    }

    private final CategoryViewItem createBannerItem(String id) {
        // Category id "banner" marks banner items so that filter can drop them before inserting
        // banners again; the ad unit id is carried in thumbnailUrl.
        CategoryViewItem item = new CategoryViewItem("banner", "");
        item.thumbnailUrl = id;
        return item;
    }

    /**
     * Called for every registry change, but it rebuilds only when the unlock state flipped;
     * loadMore itself returns early if a load is already under way.
     */
    final void onLicenseChange() {
        DebugLog.logTagged("ShowcaseViewItemRepository", "onLicenseChange");
        HostManager host = HostManager.getInstance();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        boolean newValue = host.getModel().getInfoRegistry().isUnlocked();
        if (newValue != this.licensed) {
            this.licensed = newValue;
            loadMore();
        }
    }

    /**
     * Builds a task whose doRun calls prepareResults and whose doFinish publishes the resulting
     * items as success; the caller must add it to a composite or start it.
     */
    final Task2 createCacheTask() {
        return new BackgroundTask<Object>() {
            @Override
            protected void doFinish(TaskEvent e) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
                // setValue is used rather than postValue, so this step must run on the main
                // thread, as LiveData requires.
                liveData.setValue(Resource.companion.success(items));
            }

            @Override
            protected void doRun() {
                prepareResults();
            }
        };
    }

    /**
     * Finish handler for showcase reload tasks. On success it drops the old results and queues a
     * rebuild in the running composite; on failure it ends the load and publishes an error.
     */
    final void onUpdateTaskFinished() {
        boolean ok = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel().isLoaded();
        DebugLog.logTagged("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=" + ok);
        if (ok) {
            // Clearing items and totalCount first makes hasMore report more data until
            // prepareResults refills them.
            this.items.clear();
            this.totalCount = 0;
        }
        if (!ok) {
            // Clearing loadTask lets a later loadMore retry after the error.
            this.loadTask = null;
            this.liveData.setValue(Resource.companion.error(null));
            return;
        }
        Task2 cacheTask = createCacheTask();
        // ClearLoadTask frees loadTask once the rebuilt results are out.
        cacheTask.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new ClearLoadTask()));
        // If no composite is running at this point, the cache task is not added and so never runs.
        CompositeTask taskSnapshot = this.loadTask;
        if (taskSnapshot != null) {
            taskSnapshot.add(cacheTask, false, "successive");
        }
    }

    /**
     * Builds category items for every group in model order, records that order in count, sorts
     * with new-badged groups first and adds banners. For example, groups A, B and C with only B
     * badged end up as B, A, C before banners are inserted.
     */
    final void prepareResults() {
        long startTime = System.currentTimeMillis();
        ShowcaseModel model = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        List result = new ArrayList(model.getGroups().size());
        int n = model.getGroups().size();
        int i = 0;
        while (i < n) {
            CategoryViewItem item = createGroupItem((GroupModel) model.getGroups().get(i));
            item.count = i;
            result.add(item);
            i++;
        }
        kotlin.collections.CollectionsKt.sortWith(result, ItemOrderComparator.instance);
        this.items = addBanners(result);
        // Taken from the server model, not from the built list, so the count excludes banners.
        this.totalCount = model.getServerModel().getTotalGroupCount();
        long passed = System.currentTimeMillis() - startTime;
        DebugLog.logFormat("ShowcaseViewItemRepository", "prepareResults: finished in " + passed + " ms");
    }

    /**
     * Appends the current showcase groups to the given list, changing it in place, and then adds
     * banners for the combined list. While loading, after an error or when there is no data, the
     * list is returned unchanged.
     */
    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "list");
        List<CategoryViewItem> result = null;
        Resource<List<CategoryViewItem>> value = (Resource) getShowcaseLiveData().getValue();
        if (value != null && value.isSuccess()) {
            List<CategoryViewItem> data = (List) value.getData();
            if (data != null) {
                result = list;
                int n = data.size();
                for (int i = 0; i < n; i++) {
                    // Banners of the published list are skipped because addBanners places new ones
                    // for the combined list.
                    if (!"banner".equals(data.get(i).categoryId)) {
                        result.add(data.get(i));
                    }
                }
                result = addBanners(result);
            }
        } else if (value == null) {
            // No value means no load has ever started, so the first filter call starts one.
            loadMore();
        }
        return result != null ? result : list;
    }

    /**
     * Must be called when the repository is discarded, since otherwise the subscription made in
     * the constructor stays in place.
     */
    public final void removeLicenseListener() {
        HostManager host = HostManager.getInstance();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        host.getModel().getInfoRegistry().onChange.removeListener(this.licenseListener);
    }

    public final LiveData<Resource<List<CategoryViewItem>>> getShowcaseLiveData() {
        return this.liveData;
    }

    /**
     * More is available when nothing has been published yet, when the last load failed, or when
     * fewer items exist than the server's group total.
     */
    public final boolean hasMore() {
        boolean hasMore = false;
        Resource<List<CategoryViewItem>> value = this.liveData.getValue();
        boolean notLoaded = value == null || value.isError();
        boolean partlyLoaded = this.items.size() < this.totalCount;
        if (notLoaded || partlyLoaded) {
            hasMore = true;
        }
        return hasMore;
    }

    /**
     * Starts one composite load unless one is already running. A running reload gets
     * updateListener. An unloaded model is read from the database first, and ReadTaskCallback
     * chooses the next step. A loaded model is turned into results at once, and CacheCallback then
     * appends a fresh load.
     */
    public final void loadMore() {
        DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore:");
        SystemUtils.processQueue();
        Resource<List<CategoryViewItem>> value = this.liveData.getValue();
        // Either the published loading state or a stored composite counts as a load in progress.
        boolean loading = (value != null && value.isLoading()) || this.loadTask != null;
        if (loading) {
            DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: Already loading");
            return;
        }
        // A loading state or a still running task is handled by the early return.
        if (this.loadTask == null) {
            // Published before any task runs, so observers can show progress and further calls see
            // isLoading.
            this.liveData.setValue(Resource.companion.loading());
            final CompositeTask loadMoreTask = new CompositeTask();
            final LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
            if (repository == null) {
                throw new IllegalStateException("Required value was null.");
            }
            Task2 reloadTask = repository.getLoadShowcaseTask();
            boolean isReloading = false;
            // A reload that is already running is joined rather than started again.
            if (reloadTask != null && reloadTask.isRunning()) {
                isReloading = true;
            }
            if (isReloading) {
                DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
                if (reloadTask != null) {
                    reloadTask.onFinishSignal.addOnceListener(this.updateListener);
                    loadMoreTask.add(reloadTask);
                }
            } else if (!repository.getShowcaseModel().isLoaded()) {
                DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: loading showcase from DB");
                final LandscapeShowcaseRepository.ReadTask readTask = new LandscapeShowcaseRepository.ReadTask(repository);
                readTask.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new ReadTaskCallback(this, readTask, loadMoreTask, repository)));
                loadMoreTask.add(readTask, false, "successive");
            } else {
                DebugLog.logTagged("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
                final Task2 cacheTask = createCacheTask();
                cacheTask.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new CacheCallback(repository, loadMoreTask)));
                loadMoreTask.add(cacheTask, false, "successive");
            }
            // LoadTaskFinished clears loadTask when the whole composite ends, whichever path was
            // taken.
            loadMoreTask.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(new LoadTaskFinished(this)));
            // Stored before start, so calls made while the composite starts see it and return
            // early.
            this.loadTask = loadMoreTask;
            loadMoreTask.start();
            return;
        }
        throw new IllegalStateException("Task already running");
    }

    /**
     * Writes the badge state shown on a category item back to its group, marks the group as
     * notified and saves it through UpdateGroupTask.
     */
    public final void updateGroup(CategoryViewItem categoryItem) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(categoryItem, "item");
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        try {
            // Non-numeric ids such as "banner" throw NumberFormatException, which is caught and
            // printed, and the model stays untouched.
            final int groupId = Integer.parseInt(categoryItem.categoryId);
            Iterator<GroupModel> iterator = showcaseModel.getGroups().iterator();
            GroupModel groupModel = null;
            while (iterator.hasNext()) {
                GroupModel candidate = iterator.next();
                if (candidate.getGroupId() == groupId) {
                    groupModel = candidate;
                    break;
                }
            }
            // When no group has the id, nothing is changed or saved.
            if (groupModel != null) {
                groupModel.getLocalModel().isNew = categoryItem.showNewBadge;
                groupModel.getLocalModel().isNotified = true;
                new UpdateGroupTask(groupModel).start();
            }
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
    }
}
