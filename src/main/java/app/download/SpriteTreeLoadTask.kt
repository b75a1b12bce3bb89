/*
 * Downloads a versioned zip of sprite files, unpacks it into a per-version directory and then
 * removes directories belonging to other versions. SpriteTreeLoadTask builds the URL and sets up a
 * FileDownloadClientTask whose factory supplies the inner SpriteTreeFileDownloadTask. That master
 * task first looks for an already unpacked directory. After a download it unpacks into targetDir,
 * deletes the zip, purges old versions and finishes. Any unpack problem goes through
 * reportLoadError, which removes the partial output and ends with an error. When the client task
 * finishes successfully, doFilesReady is called for subclasses.
 */
package app.download

import app.core.DebugLog
import util.MemoryInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import rs.lib.mp.AppContext
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask

open class SpriteTreeLoadTask(private val fileName: String, private val versionIndex: Int, serverDirUrl: String, localDirPath: String) : CompositeTask() {

    private val zipDownloadTask: FileDownloadClientTask

    /**
     * Reads the master task's directory; the cast holds because the factory below only creates
     * SpriteTreeFileDownloadTask, and reading it before checkExistingFile has assigned the
     * lateinit field throws.
     */
    val targetDir: File
        get() = (zipDownloadTask.masterTask as SpriteTreeFileDownloadTask).targetDir

    init {
        // The URL is serverDirUrl/fileName_versionIndex.zip, e.g. base "s", fileName "trees" and
        // version 3 give "s/trees_3.zip"; the local directory is localDirPath under the app files
        // dir.
        zipDownloadTask = FileDownloadClientTask(serverDirUrl + '/' + fileName + '_' + versionIndex + ".zip", File(AppContext.context.filesDir, localDirPath), object : FileDownloadMasterTask.MasterTaskFactory {
            override fun create(): FileDownloadMasterTask {
                return SpriteTreeFileDownloadTask()
            }
        })
        zipDownloadTask.fallbackDir = File(MemoryInfo.getCacheRoot(AppContext.context), localDirPath)
        zipDownloadTask.onFinishCallbackFun = {
            if (zipDownloadTask.isSuccess) {
                doFilesReady()
            }
        }

        name = "ZipDownloadTask()"
        // The optional timeout from FilePurgeManager is added ahead of the download task when one
        // is created.
        FilePurgeManager.instance.createTimeout()?.let { add(it, false, "successive") }
        add(zipDownloadTask)
    }

    override fun doStart() {
        val fileManager = FilePurgeManager.instance
        fileManager.addTask(this)
        super.doStart()
    }

    protected open fun doFilesReady() {

    }

    private inner class SpriteTreeFileDownloadTask : FileDownloadMasterTask() {

        /**
         * Set by reportLoadError and cleared by retryDownload before a new download starts.
         */
        private var unzipping: Boolean = false
        lateinit var targetDir: File

        /**
         * checks that we do not have other versions, deletes old ones
         */
        private fun purgeOldVersions() {
            val files = dir.listFiles() ?: return
            for (file in files) {
                val name = file.name

                DebugLog.logDebug("file: ${file.name}")

                // Only entries whose name begins with fileName are considered; with fileName
                // "trees" and versionIndex 3, "trees_3" is kept and "trees_2" is deleted.
                if (name.indexOf(fileName) == 0) {
                     // so fileName is in the beginning, check version
                    val versionIndexString = name.substring(fileName.length + 1)
                    val parsedVersionIndex: Int
                    // The part after fileName plus one separator character must be an integer; a
                    // name like "trees_x" is reported and skipped, never deleted.
                    parsedVersionIndex = try {
                        versionIndexString.toInt()
                    } catch (e: NumberFormatException) {
                        DebugLog.assertFailure("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString + "")
                        continue
                    }
                     // now check version and remove if needed
                    if (versionIndex != parsedVersionIndex) {
                        DebugLog.logDebug("old version file detected, name=" + name + ", purging...")
                        // deleteRecursively() removes the old version directory together with
                        // its contents.
                        file.deleteRecursively()
                    }
                }
            }
        }

        /**
         * Logs the failure, removes the downloaded zip and the partial versioned directory, then
         * finishes with a translated error; every unpack failure path returns right after calling
         * it.
         */
        private fun reportLoadError(errorMessage: String, debugMessage: String) {
            DebugLog.logSevereTagged(
                    "SpriteTreeServerLoadTask.unzipFiles(), " + errorMessage,
                    "zipUrl=" + resultFile + ", " + debugMessage)
            unzipping = true
            try {
                checkNotNull(resultFile).delete()
                val dir = File(dir, fileName + "_" + versionIndex)
                if (dir.exists()) {
                    dir.deleteRecursively()
                }
            } catch (e: URISyntaxException) {
                errorFinish(RsError("error", LocaleStrings.translate("Landscape load error") + " 2"))
                e.printStackTrace()
            }

            errorFinish(RsError("error", LocaleStrings.translate("Landscape load error")))
        }

        override fun checkExistingFile(): Boolean {
            val existingDirFileName = fileName + "_" + versionIndex
            var dir = File(dir, existingDirFileName)
            // targetDir is assigned before any return, so completeDownload can use it even when no
            // existing copy is found.
            targetDir = dir
            if (dir.exists()) {
                // A directory that exists but is empty is reported to Crashlytics and not accepted
                // here; the check moves on to the fallback location.
                if (checkNotNull(dir.listFiles()).isNotEmpty()) {
                    return true
                }
                else {
                    Crashlytics.setString("fileName", existingDirFileName)
                    Crashlytics.recordException(IllegalStateException("empty dir"))
                }
            }
            // The same versioned name is checked under fallbackDir, and targetDir is switched
            // there only if it exists.
            val fallbackDir = fallbackDir
            if (fallbackDir != null) {
                dir = File(fallbackDir, existingDirFileName)
            }
            val exists: Boolean = dir.exists()
            if (exists) {
                this.targetDir = dir
            }
            return exists
        }

        private fun finishNow() {
            done()
        }

        private fun purgeAndFinish() {
            purgeOldVersions()
            finishNow()
        }

        /**
         * unzips the downloaded zipFile into targetDir, then deletes zipFile
         */
        private fun unzipFiles(zipFile: File) {
            val zis: ZipInputStream
            try {
                zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
            } catch (e: FileNotFoundException) {
                reportLoadError("" + "FileNotFoundException", "zipFile=" + zipFile + "")
                return
            }

            var ze: ZipEntry?
            val buffer = ByteArray(8192)
            var unzippedFilesCount = 0
            try {
                while (true) {
                    ze = zis.nextEntry
                    if (ze == null) {
                        break
                    }

                    val outFileName = ze.name

                    val unzippedFile = File(targetDir, outFileName)
                    // entry names must not lead outside targetDir
                    if (!unzippedFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                        reportLoadError("invalid entry name", "outFileName=$outFileName")
                        return
                    }
                    // Unpacking never overwrites: a leftover file with the same name fails the
                    // whole load.
                    if (unzippedFile.exists()) {
                        reportLoadError("file already exists", "outFileName=$outFileName")
                        return
                    }
                    val fout = FileOutputStream(unzippedFile)
                    unzippedFilesCount++
                    try {
                        // Copies the current entry in 8192-byte chunks; read returns -1 at the end
                        // of this entry, not at the end of the archive.
                        while (true) {
                            val count = zis.read(buffer)
                            if (count == -1) {
                                break
                            }
                            fout.write(buffer, 0, count)
                        }
                    } finally {
                        fout.close()
                    }
                }
            } catch (e: FileNotFoundException) {
                reportLoadError("FileNotFoundException2", "zipFile=" + zipFile + "")
                return
            } catch (e: IOException) {
                reportLoadError("ioException", ("\n     e...\n     " + Log2.stackTraceToString(e) + "\n     ").trimIndent())
                return
            } finally {
                // Runs on every exit from the loop, including the early returns above, so the
                // stream is closed on those paths too.
                try {
                    zis.close()
                } catch (e: IOException) {
                    reportLoadError("zis.close()", ("\n     e...\n     " + Log2.stackTraceToString(e) + "\n     ").trimIndent())
                }

            }

            if (unzippedFilesCount == 0) {
                reportLoadError("No files found", "")
                return
            }
            // check throws IllegalStateException when the number of top-level entries now in
            // targetDir differs from the number of zip entries written.
            val resultFilesCount = checkNotNull(targetDir.listFiles()).size
            check(resultFilesCount == unzippedFilesCount)

            // The zip is removed and old versions purged only after a complete unpack.
            zipFile.delete()
            purgeAndFinish()
        }

        override fun retryDownload(resumeAllowed: Boolean) {
            if (unzipping) {
                unzipping = false
            }
            startDownload(resumeAllowed)
        }

        override fun completeDownload() {
            val zipUrl = checkNotNull(resultFile)
            DebugLog.logDebug("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + zipUrl.toString())
            // mkdir creates only the last path level, so the parent download directory must
            // already exist.
            if (!targetDir.exists()) {
                targetDir.mkdir()
            }
            unzipFiles(zipUrl)
        }
    }
}
