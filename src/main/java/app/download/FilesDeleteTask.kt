/*
 * Runs two background steps in sequence as children of a composite task: copying each relative
 * path from srcDir to dstDir, then removing those same paths from srcDir. doInit adds the copy
 * task. The copy task's finish callback records the outcome in success and adds the delete task
 * only when the copy reported true. If either step finishes with false, the composite finishes
 * with a translated error, so the sources are not removed after a failed copy.
 */
package app.download

import app.core.DebugLog
import app.timeout.ThreadTask
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.support.FileUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

// Copies relativePaths from srcDir to dstDir, then deletes them from srcDir
class FilesDeleteTask(val srcDir: File, val dstDir: File, val relativePaths: Array<String>) : CompositeTask() {

    /**
     * Copy outcome, written by copyFinishCallback and read back through isCopySuccess before the
     * delete step is queued.
     */
    private var success = false

    private val copyFinishCallback: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val copyTask = event.getTask() as ThreadTask<Boolean>
            // A null result from the copy thread throws here instead of counting as a failed copy.
            setCopySuccess(copyTask.result ?: throw IllegalStateException("Required value was null."))
            if(!isCopySuccess()) {
                errorFinish(RsError("error", LocaleStrings.translate("Error")))
                return
            }

            val deleteTask = object : ThreadTask<Boolean>() {
                override fun doRun() {

                    var allOk = true
                    // Every path is attempted even after an earlier one fails; allOk ends false if
                    // any single deletion returned false.
                    for(relativePath in relativePaths) {
                        val targetFile = File(srcDir.absolutePath, relativePath)
                        // Directories go through FileUtils.deleteRecursive because File.delete
                        // removes only empty directories.
                        val deleteOk = if(targetFile.isDirectory) {
                            FileUtils.deleteRecursive(targetFile)
                        } else {
                            targetFile.delete()
                        }

                        DebugLog.logDebug("File deleted: ${targetFile.absolutePath}, deleteOk=$deleteOk")
                        allOk = allOk && deleteOk
                    }
                    result = allOk
                }
            }
            deleteTask.onFinishCallback = deleteFinishCallback
            add(deleteTask)
        }
    }

    private val deleteFinishCallback: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val deleteTask = event.getTask() as ThreadTask<Boolean>
            val deleteOk = deleteTask.result ?: throw IllegalStateException("Required value was null.")

            if(!deleteOk) {
                errorFinish(RsError("error", LocaleStrings.translate("Error")))
            }
        }
    }

    fun isCopySuccess(): Boolean {
        return success
    }

    fun setCopySuccess(value: Boolean) {
        success = value
    }

    override fun doInit() {
        super.doInit()
        val copyTask = object : ThreadTask<Boolean>() {
            override fun doRun() {
                result = FileUtils.copyFiles(srcDir, dstDir, relativePaths)
            }
        }
        copyTask.onFinishCallback = copyFinishCallback
        add(copyTask)
    }
}
