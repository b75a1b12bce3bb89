/*
 * Supplies the "author" category of the landscape organizer and keeps the author landscape items
 * that fill it. setOrganizerParams must be called before filter, updateCategory or loadLandscapes,
 * because all three read the organizer params. loadLandscapes runs any pending migration, then
 * loads items from the author directory and sets landscapeItems at once, while itemsById is
 * replaced later on the main handler. deleteLandscapeAsync removes an item from both collections
 * and dispatches it on changes, and updateLandscapeReferences rewrites landscape ids stored in
 * locations, the IP location source and the wallpaper settings after migration.
 */
package yo.host.ui.landscape.repository

import android.Manifest
import android.text.TextUtils
import app.core.DebugLog
import app.core.SystemContext
import util.AppPermissions
import util.MemoryInfo
import app.coroutine.CoroutineExceptions
import app.event.Signal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.util.SystemUtils
import rs.lib.util.CommonUtils
import yo.host.HostManager
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.actionmode2.LandscapeDeleter
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.host.ui.landscape.category2.PlaceholderItemFactory
import yo.host.ui.landscape.filter.LandscapeItemFilter
import yo.host.ui.landscape.state.model.detail.LandscapeEntry
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.valdero.core.PhotoLandscapeHelper
import yo.wallpaper.model.settings.WallpaperSettings

/**
 * Author landscape repository
 */
object AuthorLandscapeRepository: LandscapeItemFilter {

    /**
     * Declared lateinit, so reading it before setOrganizerParams throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myOrganizerParams: LandscapeOrganizerParams
    private val authorLoader = LandscapeDeleter()

    /**
     * Read once, when the object is first accessed.
     */
    private val appContext = SystemContext.requireInstance().context

    private val directory = LocalLandscapeRepository("author")
    private val itemFactory = PhotoLandscapeRepository("author")
    private val photoLandscapeHelper =
        yo.valdero.core.PhotoLandscapeHelper(appContext)

    /**
     * Replaced as a whole through mainHandler by loadLandscapes, read by getLandscape, and trimmed
     * by deleteLandscapeAsync.
     */
    private var itemsById: MutableMap<String, LandscapeViewItem> = HashMap()

    private val mainHandler = SystemContext.requireInstance().handler
    /**
     * updateCategory hands this same list to the category, so a deletion here also removes the
     * item from that category's items.
     */
    private var landscapeItems: MutableList<LandscapeViewItem> = java.util.ArrayList()

    /**
     * Each event carries the index the item had before it was removed.
     */
    var changes = Signal<LandscapeEntry>()
        private set

    /**
     * Builds the selected landscape's item followed by two placeholders with ids "0" and "1".
     * checkNotNull throws IllegalStateException if no landscape is selected or its info is
     * missing.
     */
    private fun buildAuthorCategory(): CategoryViewItem {
        val categoryViewItem = CategoryViewItem("author", LocaleStrings.translate("My landscapes"))
        categoryViewItem.enabled = true
        categoryViewItem.adsFree = false
        categoryViewItem.featured = false
        categoryViewItem.expanded = false
        categoryViewItem.items = java.util.ArrayList()

        var selectedId = checkNotNull(myOrganizerParams.selectedLandscapeId)
        var info = checkNotNull(LandscapeInfoCollection.get(selectedId))

        val h = PhotoLandscapeHelper(appContext)
        var item = PhotoLandscapeRepository.companion.createItem("author", info, h)
        categoryViewItem.items.add(item)

        for (i in 0..1) {
            item = PlaceholderItemFactory.createPlaceholder("author", i.toString())
            categoryViewItem.items.add(item)
        }
        return categoryViewItem
    }

    private fun buildNoPermissionCategory(): CategoryViewItem {
        val categoryViewItem = CategoryViewItem("author", LocaleStrings.translate("My landscapes"))
        categoryViewItem.enabled = true
        categoryViewItem.adsFree = true
        categoryViewItem.featured = true
        categoryViewItem.expanded = false
        categoryViewItem.pinned = false
        return categoryViewItem
    }

    private fun buildPermissionRequestCategory(): CategoryViewItem {
        val categoryViewItem = CategoryViewItem("author", LocaleStrings.translate("My landscapes"))
        categoryViewItem.collapsed = true
        return categoryViewItem
    }

    /**
     * True only when the id is non-null, belongs to the author storage, and has info with a
     * manifest.
     */
    private fun isValidLandscape(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isAuthorLandscape(landscapeId)) return false
        val info = LandscapeInfoCollection.get(landscapeId)
        return info?.hasManifest() ?: false
    }

    override fun filter(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        // In strict mode, available storage counts the same as having the write permission.
        var relations = MemoryInfo.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (DebugLog.strictMode) {
            val storage = HostManager.getInstance().model.landscapeManager
            relations = relations or storage.isStorageAvailable()
        }

        // Permission and a valid selected landscape give the populated category. Permission
        // without a valid selection gives a collapsed category. No permission gives an ads-free
        // featured category with no items set here.
        var categoryViewItem: CategoryViewItem? = when {
            relations -> {
                if (isValidLandscape(myOrganizerParams.selectedLandscapeId)) {
                    buildAuthorCategory()
                } else {
                    buildPermissionRequestCategory()
                }
            }
            else -> buildNoPermissionCategory()
        }

        CommonUtils.throwIfNull(categoryViewItem, "Category view item not initialized")
        list.add(categoryViewItem!!)
        return list
    }

    /**
     * Starts on Main and captures the index before deleting, which is -1 if the item is not in
     * landscapeItems. The deletion runs on IO, and the collections are updated back on Main only
     * when it succeeds. The callback gets the result either way, but if delete2 throws, the
     * callback is never reached.
     */
    fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        GlobalScope.launch(CoroutineExceptions.exceptionHandler + Dispatchers.Main) {
            val index = landscapeItems.indexOf(landscapeItem)
            val deleted = withContext(Dispatchers.IO) {
                authorLoader.delete2(landscapeItem)
            }
            DebugLog.logTagged("AuthorLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                itemsById.remove(landscapeItem.landscapeId)
                landscapeItems.remove(landscapeItem)
                changes.dispatch(LandscapeEntry(index, landscapeItem, false, true))
            }
            callback(deleted)
        }
    }

    /**
     * Points the category at the shared landscapeItems list and marks it pinned only if that list
     * has items.
     */
    fun updateCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.enabled = true
        categoryViewItem.collapsed = false

        categoryViewItem.items = landscapeItems
        categoryViewItem.pinned = categoryViewItem.items.isNotEmpty()
        categoryViewItem.featured = true
        categoryViewItem.adsFree = true

        if (myOrganizerParams.landscapeSelectionMode) {
            categoryViewItem.adsFree = false
            categoryViewItem.pinned = false
            categoryViewItem.featured = false
        }

        // Outside strict mode, a granted read permission un-features the category.
        if (!DebugLog.strictMode) {
            if (AppPermissions.hasPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                categoryViewItem.featured = false
            }
        }

        // Marks only the first matching item as selected and never clears selected on other items.
        if (myOrganizerParams.selectedLandscapeId != null) {
            landscapeItems.firstOrNull {
                it.landscapeId == myOrganizerParams.selectedLandscapeId
            }?.let{
                it.selected = true
            }
        }

        // adsFree is forced back to true here, so the final values depend only on selection mode.
        // Outside it, adsFree is true and pinned follows non-emptiness; in selection mode,
        // adsFree, pinned and featured are all false.
        categoryViewItem.adsFree = true
        if (myOrganizerParams.landscapeSelectionMode) {
            categoryViewItem.adsFree = false
            categoryViewItem.pinned = false
            categoryViewItem.featured = false
        }
    }

    /**
     * itemsById changes only when a mainHandler post runs, so a call right after loadLandscapes
     * may still see the previous map.
     */
    fun getLandscape(landscapeId: String): LandscapeViewItem? {
        SystemUtils.processQueue()
        return itemsById[landscapeId]
    }

    fun isAuthorLandscape(landscapeId: String): Boolean {
        val storage = HostManager.getInstance().model.landscapeManager
        return if (storage.isStorageAvailable()){
            storage.containsUri(landscapeId, LandscapeStorage.DirType.MY)
        } else {
            val helper = PhotoLandscapeHelper(appContext)
            val categoryId = 1
            val prefix = "file://" + helper.getDirectoryPath(categoryId)
            return landscapeId.contains(prefix, false)
        }
    }

    /**
     * Loads author landscapes into landscape view items
     */
    fun loadLandscapes(): MutableList<LandscapeViewItem> {
        val startTime = System.currentTimeMillis()
        val migrationHelper = LandscapeMigrationHelper()
        // Migration runs before loading, so the directory scans below see the migrated layout.
        if (migrationHelper.hasLegacyLandscapes()) {
            DebugLog.logTagged("AuthorLandscapeRepository", "loadInfoAndViewItems: performing migration")
            val res = migrationHelper.migrate(appContext)
            DebugLog.logTagged("AuthorLandscapeRepository", "loadInfoAndViewItems: finished ok=$res")
            // A failed migration is only recorded, and loading still goes on.
            if (!res) {
                Crashlytics.recordException(IllegalStateException("Landscape migration failed"))
            }
            val idMap = migrationHelper.getMigratedPaths()
            // Reference updates run later on the main handler, after this method has returned.
            if (!idMap.isEmpty()) {
                mainHandler.post { updateLandscapeReferences(idMap) }
            }
        }
        val items = java.util.ArrayList<LandscapeViewItem>()
        // Strict mode adds items from the local repository; items from directory path 1 are always
        // added.
        if (DebugLog.strictMode) {
            items.addAll(directory.loadItems())
        }
        val file = File(photoLandscapeHelper.getDirectoryPath(1))
        items.addAll(itemFactory.loadFromFile(file))
        val map = HashMap<String, LandscapeViewItem?>()
        // Every item is reset to hidden, not ready, installed and premium, and only the currently
        // selected id is marked selected. With duplicate ids both items stay in the list, but the
        // map keeps the later one.
        for (item in items) {
            item.isReady = false
            item.hidden = true
            item.installed = true
            item.premium = true
            item.selected = item.landscapeId == myOrganizerParams.selectedLandscapeId
            map[item.landscapeId] = item
        }
        // landscapeItems is replaced at once on the calling thread, while itemsById follows only
        // once the post runs.
        landscapeItems = items

        mainHandler.post { itemsById = map as MutableMap<String, LandscapeViewItem> }
        val spendTime = System.currentTimeMillis() - startTime
        DebugLog.logTagged(
            "AuthorLandscapeRepository",
            "loadInfoAndViewItems: finished with ${items.size} items in $spendTime ms"
        )
        return items
    }

    fun setOrganizerParams(landscapeOrganizerParams: LandscapeOrganizerParams) {
        myOrganizerParams = landscapeOrganizerParams
    }

    fun updateLandscapeReferences(migratedIdMap: Map<String, String>) {
        Log2.info("updateLandscapeReferences()")
        SystemUtils.processQueue()
        var hasChanges = false
        // Walks a copied list of the location ids and rewrites each stored landscape id that
        // appears as a key in the map.
        for (locationId in LocationInfoCollection.getInfos().keys.toList()) {
            val info = LocationInfoCollection.requireInfo(locationId)
            val landscapeId = info.getLandscapeId()
            if (landscapeId in migratedIdMap) {
                // A null landscape id is skipped.
                landscapeId?.let {
                    info.setLandscapeId(migratedIdMap[landscapeId])
                    Log2.info(
                        "updateLandscapeReferences: " +
                                "updating landscapeId=$landscapeId, locationId=$locationId"
                    )
                    info.dispatchChange()
                    hasChanges = true
                }
            }
        }
        val locationManager = HostManager.getInstance().model.locationModel
        val geo = locationManager.ipLocationSource
        val landscapeId = geo.getLandscape()
        if (landscapeId in migratedIdMap) {
            landscapeId?.let {
                geo.landscape = migratedIdMap.getValue(it)
                Log2.info("updateLandscapeReferences: updating landscapeId=$landscapeId in geolocation")
                geo.fireChanges()
                hasChanges = true
            }
        }
        // The location model is notified once, after both the per-location and geolocation passes,
        // and only if something changed.
        if (hasChanges) {
            locationManager.notifyUpdated()
            locationManager.flushPendingEvent()
        }
        val id = WallpaperSettings.getSelectedLandscapeId()
        // The empty check skips a null or empty wallpaper selection before the map lookup.
        if (!TextUtils.isEmpty(id) && id in migratedIdMap) {
            WallpaperSettings.setSelectedLandscapeId(migratedIdMap[id] as String)
        }
    }
}
