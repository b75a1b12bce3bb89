/*
 * Keeps the in-memory list of imported landscapes. loadItems fills it from the imported-files
 * directory and from the "recent" local repository. deleteLandscapeAsync removes items from that
 * list and announces each removal through the changes signal. filter adds an empty, collapsed
 * "Recent" category to a category list. Call loadItems before deleting, because deletions look up
 * items in the list that loadItems stored.
 */
package yo.host.ui.landscape.repository

import app.core.DebugLog
import app.core.SystemContext
import app.coroutine.CoroutineExceptions
import app.event.Signal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.LocaleStrings
import yo.host.HostManager
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.actionmode2.LandscapeDeleter
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.host.ui.landscape.filter.LandscapeItemFilter
import yo.host.ui.landscape.state.model.detail.LandscapeEntry
import yo.valdero.core.PhotoLandscapeHelper

object ImportedLandscapeRepository : LandscapeItemFilter {
    /**
     * loadItems replaces this list wholesale, and deleteLandscapeAsync removes from it on the Main
     * dispatcher.
     */
    var items: MutableList<LandscapeViewItem> = ArrayList()
        private set
    private val registry = LandscapeDeleter()
    private val appContext = SystemContext.getInstance().context
    private val recentLoader = LocalLandscapeRepository("recent")
    private val fileLoader = PhotoLandscapeRepository("recent")
    private val photoLandscapeHelper = PhotoLandscapeHelper(appContext)


    fun isImported(landscapeId: String): Boolean {
        val hostManager = HostManager.getInstance()
        val s = hostManager.model.landscapeManager
        if (s.isStorageAvailable) {
            return s.containsUri(landscapeId, LandscapeStorage.DirType.IMPORTED)
        } else {
            // 4 selects the imported files storage
            val file = PhotoLandscapeHelper(appContext).getDirectoryPath(4)
            return landscapeId.startsWith("file://" + file)
        }
    }

    /**
     * Appends to the caller's list and returns that same list, so each call adds one more "Recent"
     * category.
     */
    override fun filter(source: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val result: MutableList<CategoryViewItem> = source

        val recent = CategoryViewItem("recent", LocaleStrings.translate("Recent"))
        recent.items = ArrayList()
        recent.collapsed = true
        result.add(recent)

        return result
    }

    /**
     * Items from the directory come first, followed by the recent repository's items. Every item
     * is marked installed and not ready.
     */
    fun loadItems(): List<LandscapeViewItem> {
        val startTime = System.currentTimeMillis()
        val dir: File = File(photoLandscapeHelper.getDirectoryPath(4))
        val result: MutableList<LandscapeViewItem> = ArrayList()

        result.addAll(fileLoader.loadFromFile(dir))
        result.addAll(recentLoader.loadItems())

        for (item in result) {
          item.installed = true
          item.isReady = false
        }

        // The assignment creates a new list, so any reference to the old list keeps the items from
        // before this load.
        items = result

        val elapsed = System.currentTimeMillis() - startTime
        DebugLog.logTagged("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with ${result.size} items in $elapsed ms")

        return result
    }

    /**
     * Calls callback on the Main dispatcher with the result of the delete, which runs on IO.
     */
    fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {


        GlobalScope.launch(CoroutineExceptions.exceptionHandler + Dispatchers.Main) {
            // The index is taken before removal, because indexOf returns -1 once the item is gone.
            // It is also -1 if the item was never in the list.
            val index = items.indexOf(landscapeItem)
            val deleted = withContext(Dispatchers.IO) {
                registry.delete2(landscapeItem)
            }
            DebugLog.logTagged(
                "ImportedLandscapeRepository",
                "deleteLandscape: $landscapeItem deleted $deleted"
            )

            if (deleted) {
                items.remove(landscapeItem)
                changes.dispatch(LandscapeEntry(index, landscapeItem, false, true))
            }

            callback(deleted)
        }
    }

    /**
     * Each event carries the removed item and its former position.
     */
    var changes = Signal<LandscapeEntry>()
        private set

}
