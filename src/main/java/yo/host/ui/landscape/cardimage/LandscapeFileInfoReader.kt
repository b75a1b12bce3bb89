/*
 * Reads the display name and MIME type of a content URI and classifies it as a landscape file
 * ending in .yla, as an image, or as neither. getInfo is the entry point, and it returns the
 * result of the cursor-based reader. Both private readers fill a fresh LandscapeFileInfo and
 * return null when the file is not one of the accepted kinds. Permission failures become null, and
 * argument failures become null on API 29 and above.
 */
package yo.host.ui.landscape.cardimage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import app.core.DebugLog
import util.CursorUtils
import rs.lib.mp.support.FileUtils

object LandscapeFileInfoReader {
    /**
     * Both flags can be true at once. For example, a name ending in .yla combined with an image
     * MIME type sets both.
     */
    class LandscapeFileInfo {
        var isYla: Boolean = false
        var isImage: Boolean = false
        var displayName: String = ""
        var mimeType: String? = null
    }

    /**
     * Accepts a file when its name has a known extension, when its name is empty, or when its MIME
     * type is the app's own type or an image type. With no cursor, or with no rows, ok stays true
     * and a blank info is returned: empty name, null mime, both flags false.
     */
    private fun readCursorInfo(
        context: Context,
        uri: Uri
    ): LandscapeFileInfo? {
        val cursor = context.contentResolver.query(
            uri,
            null, null, null, null
        )
        var ok = true
        val info = LandscapeFileInfo()
        var mimeType: String? = null
        var name: String? = ""
        if (cursor != null && cursor.moveToFirst()) {
            name =
                CursorUtils.getStringByColumn(cursor, MediaStore.MediaColumns.DISPLAY_NAME)
            mimeType =
                CursorUtils.getStringByColumn(cursor, MediaStore.MediaColumns.MIME_TYPE)
            // From here a row is rejected unless one of the later checks sets ok again. For
            // example, "scene.dat" with mime "application/yowindow" is still accepted as yla.
            ok = false
            if (!name.isNullOrEmpty()) {
                // Lowercasing lets "Photo.PNG" match ".png".
                val nameLower = name.lowercase()
                if (nameLower.endsWith(".yla")) {
                    info.isYla = true
                    ok = true
                }
                else if (nameLower.endsWith(".jpeg") || nameLower.endsWith(".jpg") || nameLower.endsWith(".png")) {
                    info.isImage = true
                    ok = true
                }
            }
            else {
                ok = true
            }
            if ("application/yowindow" == mimeType) {
                info.isYla = true
                ok = true
            }
            if (FileUtils.isImageMimeType(mimeType)) {
                info.isImage = true
                ok = true
            }
        }
        // The cursor is closed before returning, on both the accept path and the reject path.
        cursor?.close()
        if (ok) {
            info.displayName = name ?: ""
            info.mimeType = mimeType
            return info
        }
        else {
            return null
        }
    }

    /**
     * Classifies by file name only, keeping file.type unchecked. It returns null when the document
     * is missing, has no name, or has an unlisted extension.
     */
    private fun readDocumentInfo(
        context: Context,
        uri: Uri
    ): LandscapeFileInfo? {
        val file = DocumentFile.fromSingleUri(context, uri)
        if (file == null || !file.exists()) return null
        var ok = true
        val info = LandscapeFileInfo()
        val name = file.name ?: return null
        info.displayName = name
        info.mimeType = file.type
        val nameLower = name.lowercase()
        if (nameLower.endsWith(".yla")) {
            info.isYla = true
        }
        else if (nameLower.endsWith(".jpeg") || nameLower.endsWith(".jpg") || nameLower.endsWith(".png")) {
            info.isImage = true
        }
        else {
            ok = false
        }
        return if (ok) info else null
    }

    fun getInfo(context: Context, uri: Uri): LandscapeFileInfo?  {
        try {
            if (DocumentFile.isDocumentUri(context, uri)) readDocumentInfo(context, uri)
            return readCursorInfo(context, uri)
        }
        catch (e: SecurityException) {
            e.printStackTrace()
            DebugLog.logTagged("getInfoSafe", "getInfoSafe: error opening $uri")
            DebugLog.logTagged("getInfoSafe", "getInfoSafe: error $e")
            return null
        }
        catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // An IllegalArgumentException is rethrown to the caller on SDK levels below 29.
            if (Build.VERSION.SDK_INT >= 29) return null
            throw e
        }
    }
}
