/*
 * Loads the cover picture for a landscape card and hands it to listeners through bitmapState, with
 * isLoading set to true when a load begins. loadPhoto picks one of three paths by landscape id.
 * Remote ids are downloaded first and then decoded with Picasso. Native ids are fetched from the
 * cover URL and sized to the display. Any other id with landscapeInfo is read from the landscape's
 * zip archive, as photo.jpg plus an optional mask.png. Decoding runs on Dispatchers.Default, while
 * results are dispatched from the scope on the main dispatcher. dispose cancels that scope and
 * clears every listener.
 */
package yo.host.ui.landscape.cardimage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.core.DebugLog
import app.core.SystemContext
import app.bitmap.BitmapUtils
import app.coroutine.CoroutineExceptions
import app.download.FileDownloadClientTask
import app.event.ObservableProperty
import app.event.Signal
import yo.valdero.graphics.RotationHelper
import yo.valdero.ui.FileUtils
import app.landscape.local.LandscapeThumbnailHelper.powerOfTwoAtLeast
import app.res.session.landscape.LandscapeIdUtil
import storage.res.landscape.remote.paths.ShortIdCodec
import rs.lib.mp.Crashlytics
import rs.lib.mp.x.ListenerFactory
import rs.lib.util.DisplayUtil
import yo.host.nav.PicassoUtil
import yo.host.nav.PicassoExtensionsKt
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import yo.valdero.core.source.InputSource
import yo.valdero.core.source.InputStreamHelper
import yo.valdero.core.source.ZipUriInputSource
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class LandscapeCardImageLoader {

    /**
     * Results are dispatched on the main thread, and uncaught coroutine errors go to the shared
     * exception handler.
     */
    private val scope = CoroutineScope(CoroutineExceptions.exceptionHandler + Dispatchers.Main)
    val isLoading = ObservableProperty(false)
    val bitmapState = Signal<Bitmap?>()
    /**
     * Set only while a remote download is running, and cleared when it finishes or on dispose.
     */
    private var downloadTask: FileDownloadClientTask? = null
    private val context = SystemContext.getInstance().context

    fun dispose() {
        bitmapState.removeAll()
        downloadTask?.let {
            // Listeners are removed before the cancel, so a task that finishes during cancellation
            // cannot reach loadPhotoIntoCard or bitmapState.
            it.onFinishSignal.removeAll()
            it.cancel()
            downloadTask = null
        }
        // Cancelling stops any pending decode from dispatching a bitmap after the listeners are
        // gone.
        scope.cancel()
        isLoading.removeAll()
    }

    fun loadPhoto(item: LandscapeViewItem) {
        DebugLog.logTagged("LandscapeCardImageLoader", "loadPhoto: ${item.landscapeId}")
        isLoading.value = true
        when {
            LandscapeInfo.isRemote(item.landscapeId) -> startDownload(item)
            LandscapeInfo.isNative(item.landscapeId) -> {
                val displaySize = context.resources.displayMetrics
                scope.launch {
                    val url = getCoverUrl(item)
                    val bitmap = withContext(Dispatchers.Default) {
                        var bitmap: Bitmap?
                        val picasso = PicassoUtil.getPicasso()
                        var requestCreator = picasso.load(Uri.parse(url))
                        requestCreator = when {
                            // A zero in Picasso's resize keeps the aspect ratio. On a 1080x1920
                            // portrait screen this becomes resize(0, 1920), so the cover is scaled
                            // to the screen height. On a landscape screen it is scaled to the
                            // width.
                            displaySize.heightPixels > displaySize.widthPixels -> requestCreator.resize(0, displaySize.heightPixels)
                            else -> requestCreator.resize(displaySize.widthPixels, 0)
                        }
                        bitmap = PicassoExtensionsKt.getSafe(requestCreator)
                        bitmap
                    }
                    isLoading.value = false
                    bitmapState.dispatch(bitmap)
                }
            }
            // Returns without launching a load or dispatching any bitmap.
            item.landscapeInfo == null -> return
            else -> {
                scope.launch {
                    val bitmap = withContext(Dispatchers.Default) {
                        loadPhotoBitmap(item)
                    }
                    isLoading.value = false
                    bitmapState.dispatch(bitmap)
                }
            }
        }
    }

    private fun startDownload(item: LandscapeViewItem) {
        // Throws IllegalStateException if loadPhoto is called for a remote id while an earlier
        // download is still pending.
        check(downloadTask == null)
        val task = PhotoLandscapeView.createFileDownloadTask(item.landscapeId, "photo.jpg")
        // The listener runs once. It clears loading state and the task reference before deciding
        // between decoding the downloaded file and dispatching null.
        task.onFinishSignal.addOnceListener(ListenerFactory.fromLambda {
            isLoading.value = false
            downloadTask = null
            if (task.isSuccess) {
                loadPhotoIntoCard(task.resultUri.toString())
            } else {
                bitmapState.dispatch(null)
            }
        })
        task.start()
        downloadTask = task
    }

    private fun loadPhotoIntoCard(uri: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.Default) {
                val picasso = PicassoUtil.getPicasso()
                val requestCreator = picasso.load(uri)
                PicassoExtensionsKt.getSafe(requestCreator)
            }
            // isLoading was already reset by the download listener, so only the bitmap is
            // dispatched here.
            bitmapState.dispatch(bitmap)
        }
    }

    /**
     * Returns null when photo.jpg cannot be read. With a mask, RotationHelper combines the photo,
     * the mask and landscapeInfo. Without one, the plain photo is returned.
     */
    private fun loadPhotoBitmap(item: LandscapeViewItem): Bitmap? {
        var photoBitmap: Bitmap? = null
        val landscapeId = item.landscapeId
        val bitmap = loadBitmapFromZip(landscapeId, "photo.jpg")
        if (bitmap != null) {
            photoBitmap = loadBitmapFromZip(landscapeId, "mask.png")
            if (photoBitmap != null) {
                photoBitmap = RotationHelper.rotateBitmap(item.landscapeInfo, bitmap, photoBitmap)
            } else {
                photoBitmap = bitmap
            }
        }
        return photoBitmap
    }

    private fun loadBitmapFromZip(source: String, entryName: String): Bitmap? {
        val bitmap: Bitmap?
        if (source.startsWith("content://")) {
            val stream = InputStreamHelper.openInputStreamOrNull(context, Uri.parse(source))
            if (stream == null) {
                Crashlytics.setString("landscape_uri", source)
                Crashlytics.recordException(IllegalStateException("Can't open file for uri"))
                return null
            }
            val zis = ZipInputStream(stream)
            //read bitmap and close streams
            bitmap = decodeStream(ZipUriInputSource(context, Uri.parse(source), entryName))
            zis.close()
            return bitmap
        }
        val filePath = source.replace("file://", "")
        if (!File(filePath).exists()) {
            Crashlytics.setString("landscape_path", filePath)
            Crashlytics.recordException(IllegalStateException("File does NOT exist"))
            return null
        }
        val file = ZipFile(filePath)
        //get zip entry
        val photoEntry = file.getEntry(entryName)
        bitmap = if (photoEntry != null) {
            decodeZipEntry(file, photoEntry)
        } else null
        file.close()
        return bitmap
    }

    @Throws(IOException::class)
    private fun resetOrReopenStream(stream: InputStream, zipFile: ZipFile, zipEntry: ZipEntry): InputStream {
        return try {
            stream.reset()
            stream
        } catch (e: IOException) {
            IoUtils.closeSilently(stream)
            zipFile.getInputStream(zipEntry)
        }
    }

    @Throws(IOException::class)
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? { //get stream
        var stream = zipFile.getInputStream(zipEntry)
        //setup options
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        //if stream does not support resetting (after decoding) we should wrap it in buffered stream
        if (!stream.markSupported()) stream = BufferedInputStream(stream)
        //set mark on stream and fill bitmap options
        stream.mark(1048576)
        BitmapFactory.decodeStream(stream, null, options)
        //re-read stream and decode
        val screenSize = DisplayUtil.getScreenSize(SystemContext.getInstance().context)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight
        val options1 = BitmapFactory.Options()
        // Example: a 4000x3000 image on a 1080x1920 screen gives 4000 / 1080 = 3.70, floored to 3,
        // which is passed to powerOfTwoAtLeast. Any image whose longer side is smaller than the
        // screen's shorter side gives a ratio of 0.
        options1.inSampleSize = powerOfTwoAtLeast(floor(max(imageWidth, imageHeight) / min(screenWidth, screenHeight).toDouble()).roundToInt())
        stream = resetOrReopenStream(stream, zipFile, zipEntry)
        val bitmap = try {
            BitmapFactory.decodeStream(stream, null, options1)
        } catch (e: OutOfMemoryError) {
            // Running out of memory is turned into an IOException so callers handle it like any
            // other read failure. A null decode returns null instead.
            throw IOException("Unable decode image")
        } ?: return null
        //read exif data and close streams
        stream = resetOrReopenStream(stream, zipFile, zipEntry)
        val rotation = ExifUtils.getRotation(stream)
        IoUtils.closeSilently(stream)
        //rotate if needed
        return BitmapUtils.rotateBitmap2(bitmap, rotation)
    }

    @Throws(IOException::class)
    fun decodeStream(streamProvider: InputSource): Bitmap? { //read into buffer and wrap in ByteArrayInputStream
        val sourceStream = streamProvider.openStream()
        val bytes = FileUtils.readBytes(sourceStream, true)
        val stream: InputStream = ByteArrayInputStream(bytes)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        //decode scaled down to the screen size
        val context = SystemContext.getInstance().context
        val screenSize = DisplayUtil.getScreenSize(context)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight
        val options1 = BitmapFactory.Options()
        options1.inSampleSize = powerOfTwoAtLeast(floor(max(imageWidth, imageHeight) / min(screenWidth, screenHeight).toDouble()).roundToInt())
        val bitmap = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options1)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        } ?: return null
        //read exif data
        val rotation = ExifUtils.getRotation(stream)
        return BitmapUtils.rotateBitmap2(bitmap, rotation)
    }

    companion object {
        /** The full-size cover a share attaches: the same picture the card shows. */
        fun getPhotoUri(item: LandscapeViewItem): String = getCoverUrl(item)

        /**
         * Builds the cover path from the file-name form of the landscape id, then passes it
         * through ShortIdCodec.toServerUrl to get the final address.
         */
        fun getCoverUrl(item: LandscapeViewItem): String {
            return ShortIdCodec.toServerUrl("http://appdata.landscapes.example/landscape/cover/" + LandscapeIdUtil.toFileName(item.landscapeId) + ".jpg")
        }
    }
}
