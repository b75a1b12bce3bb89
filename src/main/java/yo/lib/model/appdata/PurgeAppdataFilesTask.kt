/*
 * Purges expired appdata files as a task. Starting it loads the recorded file entities, collects
 * every file under the appdata folder, and matches each file's relative path against the entity
 * paths by prefix. Expired matches, and files with no matching entity, are queued as relative
 * paths. These go to a FilesDeleteTask with the appdata folder as source and a storage-dir folder
 * as destination. The task finishes when that task reports back, or at once if nothing is queued.
 */
package yo.lib.model.appdata

import app.landscape.AppdataFiles
import app.core.DebugLog
import app.core.SystemContext
import util.MemoryInfo
import app.download.FilesDeleteTask
import rs.lib.mp.Crashlytics
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import java.io.File
import java.io.FilenameFilter
import java.util.Arrays

class PurgeAppdataFilesTask : Task2() {
    /**
     * Assigned from the per-file expired list in onFileEntitiesReady and pruned by
     * cleanExpiredEntities only after a successful copy.
     */
    private var expiredEntities: ArrayList<AppdataFiles>? = null
    /**
     * When true, every entity a file matches by prefix counts as expired, whatever its expiration
     * time.
     */
    var debugPurgeAll = false

    /**
     * Removes in place, through the iterator, each entity whose parsed expiration time is strictly
     * before now; a null list is left alone.
     */
    private fun cleanExpiredEntities() {
        val now = Clock.now()
        expiredEntities?.let {
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                val expirationMs = Clock.parseTime(entity.expirationGmt)
                if (now > expirationMs) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Recurses through the tree, adding every non-directory to files. The filter is used only for
     * its side effect and returns false, so the array listFiles returns is empty and ignored. A
     * directory that cannot be listed adds nothing.
     */
    private fun deepCollectFiles(file: File, files: ArrayList<File>) {
        file.listFiles(object : FilenameFilter {
            override fun accept(dir: File?, name: String?): Boolean {
                if (name != null) {
                    val fullName = File(dir, name)
                    if (fullName.isDirectory) {
                        deepCollectFiles(fullName, files)
                    } else {
                        files.add(fullName)
                    }
                }
                return false
            }
        })
    }

    /**
     * Loading is asynchronous; the purge continues in onFileEntitiesReady from the finish
     * callback.
     */
    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    private fun onFileEntitiesReady(list: List<AppdataFiles>) {
        val contextApp = SystemContext.instance.context
        val t = Clock.now()
        val appdataDir = File(contextApp.filesDir, "appdata")
        val files: ArrayList<File> = ArrayList()
        deepCollectFiles(appdataDir, files)
        val expiredFiles: ArrayList<String> = ArrayList()
        DebugLog.logDebug("Purging AppData files...")
        val appdataDirPath: String = appdataDir.path
        for (file in files) {
            val mustExtBool: Boolean = file.path.startsWith(appdataDirPath)
            // The substring below assumes this prefix; a file outside it logs both paths to
            // Crashlytics, and check throws IllegalStateException.
            check(mustExtBool) {
                Crashlytics.setString("path", file.path)
                Crashlytics.setString("parentPath", appdataDirPath)
                "path doesn't start with parentPath"
            }
            // Skips the prefix plus its separator, e.g. appdata path /f/appdata and file
            // /f/appdata/land/a.jpg give land/a.jpg.
            val pathToEntry: String = file.path.substring(appdataDir.path.length + 1)
            var found = false
            val expired: ArrayList<AppdataFiles> = ArrayList()
            for (entity in list) {
                val path = entity.filePath
                // Matching goes both ways by prefix, and the first entity matching either way ends
                // the search. Only the case where the file lies under the entity path decides
                // expiry.
                var needExt: Boolean = pathToEntry.startsWith(path)
                var excludeExt: Boolean = path.startsWith(pathToEntry)
                if (needExt || excludeExt) {
                    val expirationTime: Long = Clock.parseTime(entity.expirationGmt)
                    val isExpired: Boolean = t > expirationTime || debugPurgeAll
                    if (pathToEntry.startsWith(path)) {
                        if (isExpired) {
                            expired.add(entity)
                            DebugLog.logDebug("$pathToEntry expired")
                            // If the entity path is a directory of the file, e.g. land for
                            // land/a.jpg, that directory is queued once; otherwise the file's own
                            // path is queued.
                            if (pathToEntry.startsWith("$path/")) {
                                if (!expiredFiles.contains(path)) {
                                    expiredFiles.add(path)
                                }
                            } else {
                                expiredFiles.add(pathToEntry)
                            }
                        } else {
                            // expiresIn is in milliseconds; dividing by Clock.DAY_MS gives days, so
                            // 43200000 ms prints 0.5.
                            val expiresIn: Long = expirationTime - t
                            DebugLog.logDebug("$pathToEntry expires in ${expiresIn * 1.0f / Clock.DAY_MS} days")
                        }
                    }
                    found = true
                    break
                }
            }
            expiredEntities = expired
            // A file with no matching entity that is not already queued under its own path is
            // reported and queued for purge too.
            if (found == false && expiredFiles.contains(pathToEntry) == false) {
                Crashlytics.setString("relativePath", pathToEntry)
                Crashlytics.setInt("installVersionCode", DebugLog.installVersionCode)
                Crashlytics.recordException(Exception("file entity not found"))
                DebugLog.logDebug("$pathToEntry file missing in records")
                expiredFiles.add(pathToEntry)
            }
        }
        val expiredFilesLength: Int = expiredFiles.size
        // With nothing queued, the task finishes here without starting the move.
        if (expiredFilesLength == 0) {
            DebugLog.logDebug("No files to purge. Done.")
            done()
            return
        }
        // Purged files are moved out of the appdata folder rather than deleted
        val srcDir = File(contextApp.filesDir, "appdata")
        val dstDir = File(MemoryInfo.getStorageDir(contextApp), "appdata")
        val relativePaths = expiredFiles.toTypedArray()
        val task = FilesDeleteTask(srcDir, dstDir, relativePaths)
        task.onFinishCallback = onMoveFiles
        task.start()
    }

    override fun doStart() {
        loadAppdataFileEntities()
    }

    /**
     * When the copy fails, it reports the paths and finishes without pruning expiredEntities; on
     * success it logs the move, prunes the entities, then finishes.
     */
    private val onMoveFiles: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.getTask() as FilesDeleteTask
            val okCopyFiles = task.isCopySuccess()
            val failed = !okCopyFiles
            if (failed) {
                Crashlytics.setString("copiedFiles", task.relativePaths.contentToString())
                Crashlytics.recordException(Exception("Failed to copy files"))
                done()
            } else {
                DebugLog.logDebug("""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=${task.isSuccess}
    srcDir=${task.srcDir}
    dstDir=${task.dstDir}
    paths=${Arrays.toString(task.relativePaths)}
    """.trimIndent())
                cleanExpiredEntities()
                done()
            }
        }

    }
}
