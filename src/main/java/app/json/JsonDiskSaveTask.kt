/*
 * Writes a JSON object to a file on a background executor or a new thread, replacing the target
 * through a temporary file and a backup. doStart serializes the JSON on the calling thread and
 * hands a SaveRunnable to executor or to a fresh Thread. The runnable writes path.newFile, then
 * renames it over path, keeping path.oldFile until that rename succeeds, and reports through
 * saveFinish. saveFinish posts onSaveFinish to threadController, where the task ends with done or
 * errorFinish.
 */
package app.json

import app.core.DebugLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import org.json.JSONObject
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.Task2

open class JsonDiskSaveTask(val path: String, private var json: JSONObject) : Task2() {

    var executor: Executor? = null

    init {
        name = "JsonDiskSaveTask, path=$path"
    }

    override fun doStart() {
        // The JSON is serialized here, so later changes to the JSONObject do not affect the bytes
        // written.
        val JSON = json.toString()
        val target = SaveRunnable(path, JSON)

        val executor = executor
        if (executor != null) {
            executor.execute(target)
        }
        else {
            // With no executor, DebugLog.startTime and DebugLog.lastFlushTime count started and
            // still running save threads; onSaveFinish decrements the second.
            DebugLog.startTime++
            DebugLog.lastFlushTime++
            val t: Thread
            try {
                t = Thread(target)
                t.start()
            } catch (e: OutOfMemoryError) {
                throw RuntimeException("""
    Looks like too many download threads, running=${DebugLog.lastFlushTime}, total=${DebugLog.startTime}
    caused by ${Log2.stackTraceToString(e)}
    """.trimIndent())
            }
        }
    }

    private inner class SaveRunnable(myPath: String, myJSON: String) : Runnable {
        private val path: String = myPath
        private val json: String = myJSON

        override fun run() {
            var stream: FileOutputStream? = null
            var error: RsError? = null
            try {
                val newFile = File(path + ".newFile")
                if (newFile.exists()) {
                    newFile.delete()
                }
                stream = FileOutputStream(newFile)
                stream.write(json.toByteArray())
                stream.flush()
                stream.close()
                // A false result means replaceTarget already posted its own error, so the return
                // skips the final saveFinish; the finally block still runs.
                if(!replaceTarget(newFile)) {
                    return
                }
            }
            catch (e: IOException) {
                error = RsError("error", LocaleStrings.translate("Error"), e.message)
                DebugLog.logSevere("Failed saving dom, path: $path, e...\n$e")
                closeQuietly(stream)
            }
            finally {
                closeQuietly(stream)
            }

            saveFinish(error)
        }

        @Throws(IOException::class)
        private fun replaceTarget(newFile: File): Boolean {
            val currentFile = File(path)
            var backupFile: File? = null
            // The current file is renamed to path.oldFile first, so a failed rename of the new
            // file can be rolled back.
            if (currentFile.exists()) {
                backupFile = File(path + ".oldFile")
                if (backupFile.exists() && !backupFile.delete()) {
                    saveFinish(RsError("error", "Problem removing old backup file ${backupFile.absolutePath}"))
                    return false
                }
                if (!currentFile.renameTo(backupFile)) {
                    saveFinish(RsError("error", "Problem creating backup file ${backupFile.absolutePath}"))
                    return false
                }
            }
            val targetFile = File(path)
            if (!newFile.renameTo(targetFile)) {
                // Rolls back by renaming the backup to path; if that also fails, the
                // RuntimeException leaves run without any finish being posted.
                if (backupFile != null && !backupFile.renameTo(targetFile)) {
                    throw RuntimeException("Problem restoring from old file " + backupFile.absolutePath)
                }
                saveFinish(RsError("error", "Problem renaming new file ${newFile.absolutePath}"))
                return false
            }
            backupFile?.delete()
            return true
        }

        private fun closeQuietly(stream: FileOutputStream?) {
            if (stream != null) {
                try {
                    stream.close()
                }
                catch (ignored: IOException) {}
            }
        }
    }

    private fun saveFinish(e: RsError?) {
        threadController.post(object : rs.lib.mp.Task2 {
            override fun run() {
                onSaveFinish(e)
            }
        })
    }

    private fun onSaveFinish(e: RsError?) {
        val lock = executor
        // The counter is decremented only for thread-based saves, matching the increment in
        // doStart.
        if (lock == null) {
            DebugLog.lastFlushTime--
        }
        if (e != null) {
            errorFinish(e)
        }
        else {
            done()
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

}
