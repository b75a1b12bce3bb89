/*
 * Prepares a landscape for sharing and opens an Android share chooser for it. It writes a JPEG
 * cover into a "share" folder in the external cache, turns that file into a content URI, and gets
 * a short dynamic link for the landscape, except on the Huawei store. shareAsync runs this flow on
 * a Main-dispatcher scope and hands file work to IO through createCoverFile. Results go out
 * through the onBusyChanged, onError and onShareIntent callbacks, and onProgress and
 * onStartActivity are aliases for them. The share folder is kept between calls: a cover whose file
 * name already exists is reused, and the whole folder is emptied once it holds three or more
 * files.
 */
package yo.host.ui.landscape.card

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.core.DebugLog
import app.coroutine.CoroutineExceptions
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.squareup.picasso.NetworkPolicy
import app.res.session.landscape.LandscapeIdUtil
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import yo.valdero.ui.FileUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.locale.LocaleStrings
import yo.host.nav.PicassoUtil
import yo.host.nav.PicassoExtensionsKt
import yo.host.startup.HostModel
import yo.host.startup.StoreConfig
import yo.host.ui.landscape.cardimage.LandscapeCardImageLoader
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

private const val TAG = "LandscapeCardShareController"

class LandscapeCardShareController(
        internal val context: Context
) {
    /**
     * Receives null when no cover file could be made. Receives a message when FileProvider rejects
     * a cover file that does exist.
     */
    var onError: ((String?) -> Unit)? = null
    /**
     * Set to true before the cover is prepared and back to false right after, so the time spent
     * waiting for the dynamic link is not counted as busy.
     */
    var onBusyChanged: ((Boolean) -> Unit)? = null
    /**
     * Receives the finished chooser Intent. If it is unset, shareLandscape builds the Intent but
     * nothing is started.
     */
    var onShareIntent: ((Intent) -> Unit)? = null

    /** The card's names of the same callbacks. */
    var onProgress: ((Boolean) -> Unit)?
        get() = onBusyChanged
        set(value) {
            onBusyChanged = value
        }
    var onStartActivity: ((Intent) -> Unit)?
        get() = onShareIntent
        set(value) {
            onShareIntent = value
        }

    /**
     * Main dispatcher, so every callback runs on the main thread. Uncaught failures, such as the
     * IllegalStateException from shareLandscape, go to the shared exception handler.
     */
    private val scope = CoroutineScope(CoroutineExceptions.exceptionHandler + Dispatchers.Main)

    private fun getShareDir() = File(context.externalCacheDir, "share")

    // Empties the share folder once it holds three or more files
    internal fun trimShareCache() {
        val shareDir = getShareDir()
        if (!shareDir.exists()) return
        // listFiles returns null when the path is not a readable directory, and in that case
        // nothing is deleted.
        val files = shareDir.listFiles() ?: return
        if (files.size < 3) return
        // With two cached covers both are kept. A third file triggers deletion of every entry,
        // including covers that could have been reused, so later shares regenerate them.
        files.forEach { file ->
            file.delete()
        }
    }

    private fun saveBitmapAsJpeg(bitmap: Bitmap, file: File): Boolean {
        // Creates the share folder first, because FileUtils writes into the target's parent
        // directory.
        getShareDir().mkdirs()
        val byteStream = ByteArrayOutputStream()
        // Compresses at JPEG quality 60 into memory, then copies the bytes to the file.
        var result = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteStream)
        // The bitmap is recycled whether or not compression worked, so callers must not touch it
        // after this call.
        bitmap.recycle()
        byteStream.flush()
        if (!result) return false
        val inputStream = ByteArrayInputStream(byteStream.toByteArray())
        result = FileUtils.saveToFile(inputStream, file.parentFile, file.name)
        inputStream.close()
        byteStream.close()
        return result
    }

    private fun downloadCoverToFile(url: String, file: File): Boolean {
        // The OFFLINE policy lets Picasso serve the image only from its cache, without a network
        // fetch. A null bitmap from getSafe makes this return false.
        val requestCreator = PicassoUtil.getPicasso().load(url)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        val bitmap = PicassoExtensionsKt.getSafe(requestCreator) ?: return false
        val result = saveBitmapAsJpeg(bitmap, file)
        if (!result) {
            DebugLog.logTagged(TAG, "problem saving file ${file.name}")
        }
        return result
    }

    internal fun prepareHighResCoverFile(landscapeItem: LandscapeViewItem): File? {
        // The cached cover is named after the landscape id, so a file already in the share folder
        // is returned without loading it again.
        val shortId = LandscapeIdUtil.toFileName(landscapeItem.landscapeId)
        val file = File(getShareDir(), "${shortId}_cover.jpg")
        if (file.exists()) return file
        val uri = LandscapeCardImageLoader.getPhotoUri(landscapeItem)
        DebugLog.logTagged(TAG, "prepareHighResCoverFile: uri=$uri")

        return if (downloadCoverToFile(uri, file)) {
            file
        } else {
            null
        }
    }

    internal fun prepareLowResCoverFile(landscapeItem: LandscapeViewItem): File? {
        val shortId = LandscapeIdUtil.toFileName(landscapeItem.landscapeId)

        // Copies the cover bundled in the app assets. The "_lr" suffix keeps this file apart from
        // the high-res "_cover.jpg" of the same landscape.
        val entryName = "landscape/cover/$shortId.jpg"
        val inputStream = context.assets.open(entryName)
        val file = File(getShareDir(), "${shortId}_cover_lr.jpg")
        if (file.exists() || FileUtils.saveToFile(inputStream, getShareDir(), file.name)) {
            return file
        } else {
            DebugLog.logTagged(TAG, "problem saving file ${file.name}")
            return null
        }
    }


    internal fun preparePhotoCoverFile(landscapeItem: LandscapeViewItem): File? {
        val shortId = PhotoLandscape.parseShortId(landscapeItem.landscapeId)
        val file = File(getShareDir(), "${shortId}_cover.jpg")
        if (file.exists()) {
            return file
        }
        // Photo landscapes share their local photo.jpg, which must already be on the device, or no
        // cover is made.
        val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
        val photoFile = File(dir, "photo.jpg")
        if (!photoFile.exists()) return null
        val opts = BitmapFactory.Options()
        // Reads only the image size. A failed decode leaves outWidth or outHeight negative, which
        // returns null.
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(photoFile.absolutePath, opts)
        if (opts.outWidth < 0 || opts.outHeight < 0) return null
        val height = 760
        // A photo at most 760 px tall is shared as the original file, not as a copy in the share
        // folder.
        if (opts.outHeight <= height) {
            return photoFile
        }
        // Keeps the aspect ratio at a height of 760. For example, a 3000×2000 photo becomes
        // 760/2000×3000 = 1140 px wide.
        val width = (height.toFloat() / opts.outHeight.toFloat() * opts.outWidth).roundToInt()
        val requestCreator = PicassoUtil.getPicasso().load("file://${photoFile.absolutePath}").networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        val bitmap = PicassoExtensionsKt.getSafe(requestCreator.resize(width, height))
        if (bitmap == null) return null
        val result = saveBitmapAsJpeg(bitmap, file)
        if (result) return file
        return null
    }

    internal fun shareLandscape(info: LandscapeInfo, uri: Uri?, url: String) {
        // The subject becomes "app name | Landscape | landscape name", with each part passed
        // through LocaleStrings.
        var subject = "${LocaleStrings.get("YoWindow Weather")} | ${LocaleStrings.get("Landscape")}"
        // A manifest without a name makes sharing fail with IllegalStateException.
        val landscapeName = info.manifest.name ?: throw IllegalStateException("Required value was null.")
        subject += " | ${LocaleStrings.get(landscapeName)}"
        val text = "${LocaleStrings.get("Landscape")} \"${LocaleStrings.get(landscapeName)}\" $url\n#${LocaleStrings.get("YoWindow Weather")}\n"
        val html =
                """
            <a href="$url">${LocaleStrings.get("Landscape")} "${LocaleStrings.get(landscapeName)}"</a>
#${LocaleStrings.get("YoWindow Weather")}
            <br/>
            """.trimIndent()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        // With a cover, the Intent carries the image as EXTRA_STREAM under a custom MIME type.
        // Without one, only the text and HTML are sent.
        if (uri != null) {
            intent.type = "application/yowindow"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.type = "text/html"
        }
        // FLAG_ACTIVITY_NEW_TASK lets the Intent be started from a non-Activity context.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val shareIntent = Intent.createChooser(intent, LocaleStrings.get("Share"))
        onShareIntent?.invoke(shareIntent)
    }

    // Non-native landscapes share their photo; native ones try the high-res cover first, then the bundled one
    internal suspend fun createCoverFile(landscapeItem: LandscapeViewItem): File? {
        // The non-native branch trims the cache on IO together with the photo work.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            return withContext(Dispatchers.IO) {
                trimShareCache()
                preparePhotoCoverFile(landscapeItem)
            }
        }

        // This branch trims on the calling dispatcher before switching to IO. The low-res asset
        // copy is attempted only when the high-res download returns null.
        trimShareCache()
        val highResCoverFile = withContext(Dispatchers.IO) {
            prepareHighResCoverFile(landscapeItem)
        }
        if (highResCoverFile != null) {
            return highResCoverFile
        }

        return withContext(Dispatchers.IO) {
            prepareLowResCoverFile(landscapeItem)
        }
    }

    /**
     * Returns a Deferred started in the controller's scope. buildDynamicLink only starts the
     * Firebase task, so the link may still be pending when the Deferred completes.
     */
    internal suspend fun createDynamicLink(landscapeItem: LandscapeViewItem): Deferred<Task<ShortDynamicLink>> = scope.async {
        buildDynamicLink(landscapeItem)
    }

    /**
     * The landscape's link on the landscape server, made short by the dynamic links service; the
     * minimum app version is the first one that opens landscape links.
     */
    private fun buildDynamicLink(landscapeItem: LandscapeViewItem): Task<ShortDynamicLink> {
        val landscapeId = landscapeItem.landscapeId
        // Native ids are URL-encoded under the landscape server path. Any other id is used as the
        // link unchanged.
        val link = if (LandscapeInfo.isNative(landscapeId)) {
            "http://landscapes.example/l/" + Uri.encode(landscapeId)
        } else {
            landscapeId
        }
        return FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(link))
            .setDomainUriPrefix("https://links.example")
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(844).build())
            .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
    }

    /**
     * Returns the Job so callers can cancel the share or wait for it.
     */
    fun share(landscapeItem: LandscapeViewItem): Job = shareAsync(landscapeItem)

    /**
     * Resumes with the task itself, whatever its outcome, so the caller must check isSuccessful.
     */
    private suspend fun <T> Task<T>.awaitCompletion(): Task<T> = suspendCancellableCoroutine { cont ->
        addOnCompleteListener { cont.resume(it) }
    }

    /**
     * Clearing the three backing fields also nulls onProgress and onStartActivity, since those
     * read through to them.
     */
    fun clearCallbacks() {
        onError = null
        onBusyChanged = null
        onShareIntent = null
    }

    fun shareAsync(landscapeItem: LandscapeViewItem): Job {
        return scope.launch {
            onBusyChanged?.invoke(true)
            // createCoverFile switches to IO for the file work, so this call does not block the
            // main thread.
            val coverFile = createCoverFile(landscapeItem)

            onBusyChanged?.invoke(false)

            var uri: Uri? = null
            if (coverFile != null) {
                try {
                    // The authority must match the app's FileProvider declaration. FileProvider
                    // throws IllegalArgumentException for files outside its configured roots.
                    uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", coverFile)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    DebugLog.logTagged(TAG, "shareAsync: error getting uri from FileProvider")
                    DebugLog.logThrowable(e)
                    // A missing file is only reported to Crashlytics. In that case uri stays null
                    // and no error callback fires.
                    if (!coverFile.exists()) {
                        Crashlytics.setString("cover_file", coverFile.absolutePath)
                        Crashlytics.recordException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        onError?.invoke("Failed to find configured root")
                    }
                }
            }

            // The website URL is used unless a short link is obtained. This includes the Huawei
            // store and failed link tasks.
            var url = HostModel.getWebsiteUrl()
            if (StoreConfig.store != HostModel.Store.HUAWEI) {
                // Waits for the Deferred, then suspends until the Firebase task itself completes.
                val task = createDynamicLink(landscapeItem).await().awaitCompletion()
                if (task.isSuccessful) {
                    val data = task.result
                    val shortLink = data?.shortLink
                    @Suppress("ConstantConditionIf")
                    if (Flags.verboseLogEnabled) {
                        data?.previewLink
                    }
                    url = shortLink.toString()
                } else {
                    DebugLog.logTagged(TAG, "problem preparing a dynamic link")
                }
            }

            // Without a cover, only onError(null) is called and the link is discarded. With a
            // cover but no URI, nothing is shared.
            if (coverFile == null) {
                onError?.invoke(null)
            } else if (uri != null) {
                DebugLog.logTagged(TAG, "shareAsync: sending url=$url, cover=$uri")
                shareLandscape(LandscapeInfoCollection.get(landscapeItem.landscapeId) ?: throw IllegalStateException("Required value was null."), uri, url)
            }
        }
    }
}
