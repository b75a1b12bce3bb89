/*
 * Lets the user pick how to share the current landscape and then runs that share through an
 * Android chooser. The choices are a full or square screenshot, a picture landscape's local file,
 * or a link to a server landscape. The screenshot path goes share() → showShareChooser →
 * exportLandscape. That starts ExportLocationScreenshotTask, which runs the description,
 * screenshot and optional short-link tasks. taskFinishListener then builds the message and calls
 * shareImage. The fields sharing, cancelled, progressDialog, currentTask and captureMode hold the
 * state for one share at a time: showProgress sets it up and resetSharing tears it down.
 */
package yo.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import app.core.DebugLog
import app.core.SystemContext
import app.bitmap.BitmapUtils
import storage.res.landscape.remote.paths.ShortIdCodec
import app.weather.current.TemperatureFormatter
import rs.lib.mp.RsError
import rs.lib.mp.Flags
import rs.lib.mp.x.EventListener
import rs.lib.mp.locale.LocaleNames
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.time.Clock
import rs.lib.mp.units.UnitSystems
import rs.lib.mp.util.SystemUtils
import rs.lib.util.CommonUtils
import yo.app.ActivityResultController.ActivityResultEvent
import yo.host.HostManager
import yo.host.startup.HostModel
import yo.host.startup.StoreConfig
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.moment.MomentModel

/**
 * Runs at most one share at a time for the given fragment, using its app controller, stage view
 * and activity result controller.
 */
class ShareController(private val fragment: MainFragment) {
    /**
     * Holds the export started by exportLandscape so the progress dialog's cancel listener can
     * cancel it.
     */
    private var currentTask: Task2? = null
    /**
     * Set by showProgress and cleared by resetSharing; share() skips new requests while it is
     * true.
     */
    private var sharing = false
    /**
     * Cleared by showProgress and set by cancelListener; captureScreenshot reads it between its
     * steps to stop early.
     */
    private var cancelled = false
    private var progressDialog: AlertDialog? = null
    /**
     * Set only by markFinished.
     */
    private var detached = false

    // 1 - full screenshot, 2 - square screenshot
    private var captureMode = 1

    /**
     * A cancelled task clears the sharing state without an error and returns, since the progress
     * dialog was already closed by the cancel.
     */
    private val taskFinishListener = object : Task2.FinishCallback {
        // Reads the results of the finished composite export and turns them into a subject, a
        // message and an image URI. An error ends with a toast from resetSharing and nothing is
        // shared.
        override fun onFinish(event: TaskEvent) {
            val task = event.task as ExportLocationScreenshotTask
            if (task.isCancelled) {
                resetSharing(null)
                return
            }
            val error = task.error
            resetSharing(error)
            if (error != null) {
                return
            }
            // The description, main landscape info and screenshot URI must all be present here; a
            // missing one throws instead of sharing partial content.
            val description = task.descriptionTask.description ?: throw IllegalStateException("Required value was null.")
            val landscapeInfo = fragment.appController.model.location.getMainInfo()
                ?: throw IllegalStateException("Required value was null.")
            val name = landscapeInfo.nameOrServerName
            val subject = LocaleStrings.translate("YoWindow Weather") + ": " + name
            // The store link is the default, and the short link replaces it only when a short-link
            // task was added and succeeded.
            var link = HostModel.getStoreLink()
            val linkTask = task.shortLinkTask
            if (linkTask != null && linkTask.isSuccess) {
                link = linkTask.shortLink ?: throw IllegalStateException("Required value was null.")
            }
            // For example, a description of "Paris" and a short link L give "Paris", a line break,
            // then the translated download phrase, a space and L.
            val message = description + "\n" + LocaleStrings.translate("Download YoWindow Weather") + " " + link
            shareImage(task.screenshotTask.resultUri ?: throw IllegalStateException("Required value was null."), subject, message)
        }
    }

    /**
     * Runs when the cancelable progress dialog is dismissed by the user. It cancels the running
     * export and raises the cancelled flag, which captureScreenshot checks between its steps.
     */
    private val cancelListener = DialogInterface.OnCancelListener {
        val task = currentTask
        task?.cancel()
        cancelled = true
    }

    /**
     * Closes the progress dialog and clears the sharing flag, so the next share() is accepted. A
     * toast appears only when an error is passed; success and cancel both pass null.
     */
    private fun resetSharing(error: RsError?) {
        progressDialog?.dismiss()
        progressDialog = null
        sharing = false
        if (error != null) {
            Toast.makeText(fragment.activity, LocaleStrings.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getMainActivity(): MainActivity {
        return fragment.mainActivity
    }

    /**
     * Sets sharing before the dialog exists, so a second share() during the wait is skipped. Each
     * call must later be matched by resetSharing to close the dialog.
     */
    private fun showProgress() {
        sharing = true
        cancelled = false
        // The dialog is built on the main activity, and its cancel listener is the only way the
        // user can stop an export.
        var builder = AlertDialog.Builder(getMainActivity())
        builder.setMessage(LocaleStrings.translate("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Builds two lists in step, tags and translated labels, so the tapped index selects a tag. For
     * example, a ready device in portrait showing a picture landscape gives the tags square,
     * screenshot and file in that order.
     */
    private fun showShareChooser() {
        val tags = mutableListOf<String>("screenshot")
        val options = mutableListOf(LocaleStrings.translate("Screenshot"))
        val configuration = fragment.resources.configuration
        val orientation = configuration.orientation
        // Square capture is offered only in portrait with a ready device, and it is inserted at
        // the front of both lists.
        if (SystemContext.getInstance().isDeviceReady() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            tags.add(0, "square")
            options.add(0, LocaleStrings.translate("Square"))
        }
        var info = fragment.appController.stageView.view.yostage.landscape.info
            ?: throw IllegalStateException("Required value was null.")
        // The file entry appears only for landscapes whose manifest type is picture.
        if (CommonUtils.safeEquals(info.manifest.type, "picture")) {
            tags.add("file")
            options.add(LocaleStrings.translate("Landscape file"))
        }
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        // A server landscape's id shares a link built from the id. Any other id shares the local
        // file.
        val isRemote = LandscapeInfo.isRemote(id)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(LocaleStrings.translate("Share"))
        var options2 = options.toTypedArray()
        // Index i of the labels always matches index i of the tags, because both lists were
        // changed together above.
        builder.setItems(options2) { _, index ->
            val tag = tags.get(index)
            if ("file" == tag) {
                if (isRemote) {
                    shareLandscapeLink(info)
                }
                else {
                    shareLocalFile()
                }
            } else if ("square" == tag) {
                // The conditions are checked again at tap time. If they no longer hold, square
                // falls back to full capture mode 1.
                captureMode = 1
                if (SystemContext.getInstance().isDeviceReady() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    captureMode = 2
                }
                exportLandscape()
            } else if ("screenshot" == tag) {
                captureMode = 1
                exportLandscape()
            }
        }
        builder.show()
    }

    /**
     * Shares a JPEG through ACTION_SEND with the image as EXTRA_STREAM plus subject and text,
     * wrapped in a translated chooser.
     */
    private fun shareImage(imageUri: Uri, subject: String, text: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/jpeg"
        share.putExtra(Intent.EXTRA_SUBJECT, subject)
        share.putExtra(Intent.EXTRA_STREAM, imageUri)
        share.putExtra(Intent.EXTRA_TEXT, text)
        var extra = mutableListOf<Intent>()
        val chooser = Intent.createChooser(share, LocaleStrings.translate("Share"))
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extra.toTypedArray())
        fragment.resetForCapture()
        val controller = fragment.activityResultController
        // The result event carries a Boolean in args[0]; only true calls the fragment's
        // onShareCompleted.
        controller.resultEvent.addListener(object : EventListener<ActivityResultEvent> {
            override fun onEvent(event: ActivityResultEvent?) {
                if (event != null) {
                    var resultCode = event.args[0] as Boolean
                    if (resultCode)
                    {
                        fragment.onShareCompleted()
                    }
                }
            }
        })
        // Launching through the activity result controller is what makes its resultEvent fire when
        // the chooser returns.
        controller.startWithDefaultCode(fragment, chooser)
    }

    /**
     * Returns null if sharing was cancelled.
     */
    private fun captureScreenshot(): Bitmap? {
        val appController = fragment.appController
        val stageView = appController.stageView
        val landscapeScreen = stageView.view
        val renderer = stageView.renderer
        landscapeScreen.setViewMode(captureMode)
        landscapeScreen.apply()
        renderer.onDrawFrame(null)
        // The view goes back to mode 0 right after the frame is drawn; the pixels read below still
        // hold the capture layout.
        landscapeScreen.setViewMode(0)
        // A cancel during rendering returns null before any pixels are read.
        if (cancelled) {
            return null
        }
        val stage = stageView.rootView
        val width = stage.width
        val height = stage.height
        // Square mode reads a width-by-width block from the origin. For example, a 1080×1920 stage
        // gives a 1080×1080 bitmap in mode 2 and the full 1080×1920 in mode 1.
        val bitmap = BitmapUtils.readPixelsToBitmap(0, 0, width, if (captureMode == 2) width else height)
        if (cancelled) {
            return null
        }
        // Marks the bitmap opaque, matching the JPEG output it is written to later.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Sends a landscape file URI with a custom MIME type and plain and HTML text that both carry a
     * download link. The send goes through a chooser launched by the activity result controller.
     */
    private fun shareByUri(subject: String?, uri: Uri?) {
        DebugLog.logDebug("shareLandscapeByUri: " + uri)
        SystemUtils.processQueue()
        var text = LocaleStrings.translate("YoWindow Weather app required to open the landscape.") + "\n" + LocaleStrings.translate("Download YoWindow Weather") + " https://links.example/download\n"
        var htmlText = """
            ${LocaleStrings.translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/download">Download YoWindow Weather</a>
            <br/>
            """.trimIndent()
        val title = LocaleStrings.translate("Share")
        var intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        intent.type = "application/yowindow"
        // FLAG_ACTIVITY_NEW_TASK is added to the inner send intent before it is wrapped in the
        // chooser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val controller = fragment.activityResultController
        controller.resultEvent.addListener(object : EventListener<ActivityResultEvent> {
            override fun onEvent(event: ActivityResultEvent?) {
                if (event != null) {
                    var resultCode = event.args[0] as Boolean
                    if (resultCode)
                    {
                        fragment.onShareCompleted()
                    }
                }
            }
        })
        var chooser = Intent.createChooser(intent, title)
        controller.startWithDefaultCode(fragment, chooser)
    }

    private fun shareLocalFile() {
        showProgress()
        SystemUtils.processQueue()
        var info = fragment.appController.stageView.view.yostage.landscape.info
            ?: throw IllegalStateException("Required value was null.")
        if (info.manifest.type != "picture") throw IllegalStateException("Not a picture")
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        if (id.contains("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val uri: Uri?
        if (id.contains("file://")) {
            val file = File(info.localPath ?: throw IllegalStateException("Required value was null."))
            uri = this.toContentUri(file)
            // A null URI means toContentUri failed, so sharing is reset with an error and no
            // chooser opens.
            if (uri == null) {
                resetSharing(RsError("error", LocaleStrings.translate("Error")))
                return
            }
        }
        else {
            uri = Uri.parse(id)
        }
        val landscapeName = info.manifest.name
        var subject: String = LocaleStrings.translate("YoWindow Weather") + " | " + LocaleStrings.translate("Landscape")
        subject += " | " + landscapeName
        // The progress dialog is closed before the chooser opens, so the share state is already
        // clear when the user picks a target.
        resetSharing(null)
        this.shareByUri(subject, uri)
    }

    /**
     * Shares a server landscape as text only, with no stream. The text holds a download link and a
     * file URL built from the landscape's short id, in both plain and HTML form.
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        SystemUtils.processQueue()
        var subject: String = LocaleStrings.translate("YoWindow Weather") + " | " + LocaleStrings.translate("Landscape")
        var landscapeName = info.manifest.name
        // The landscape name is appended to the subject only when the manifest has one.
        if (landscapeName != null) {
            subject += " | " + landscapeName
        }
        var id = info.id ?: throw IllegalStateException("Required value was null.")
        // The id is turned into its short form by ShortIdCodec; a short id "abc" gives a URL
        // ending in /l/abc/landscape.yla.
        var fileUrl = "http://landscapes.example/l/" + ShortIdCodec.toShortId(id) + "/landscape.yla"
        var text: String = LocaleStrings.translate("YoWindow Weather app required to open the landscape.") + "\n" +
            LocaleStrings.translate("Download YoWindow Weather") + " https://links.example/download\n" +
            LocaleStrings.translate("Landscape file") + " " + fileUrl +
            "\n        \n"
        var html = """
            ${LocaleStrings.translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/download">${LocaleStrings.translate("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="${fileUrl}">${LocaleStrings.translate("Landscape file")}</a>
            """.trimIndent()
        val title = LocaleStrings.translate("Share")
        var intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        // The text/plain type matches this intent, which carries only text and no stream.
        intent.type = "text/plain"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val controller = fragment.activityResultController
        controller.resultEvent.addListener(object : EventListener<ActivityResultEvent> {
            override fun onEvent(event: ActivityResultEvent?) {
                if (event != null) {
                    var resultCode = event.args[0] as Boolean
                    if (resultCode)
                    {
                        fragment.onShareCompleted()
                    }
                }
            }
        })
        var chooser = Intent.createChooser(intent, title)
        controller.startWithDefaultCode(fragment, chooser)
    }

    /**
     * Sets the detached flag.
     */
    fun markFinished() {
        detached = true
    }

    /**
     * Calls the system controller's prepare first, then refuses to start while another share is in
     * progress.
     */
    fun share() {
        SystemContext.getInstance().controller.prepare()
        if (sharing) {
            DebugLog.logStackTrace("Share requested while sharing, skipped")
            return
        }
        showShareChooser()
    }

    /**
     * Shows progress, resolves the landscape for the selected location through the session helper
     * and starts the composite export. The task is kept in currentTask so the dialog's cancel can
     * reach it. A landscape id with no entry in the collection throws.
     */
    fun exportLandscape() {
        showProgress()
        val hostManager = HostManager.getInstance()
        val locationId = hostManager.model.locationModel.selectedId
        val sessionHelper = HostManager.getInstance().sessionHelper
        val landscapeId = sessionHelper.resolveLandscapeId(locationId)
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: throw IllegalStateException("Required value was null.")
        var task = ExportLocationScreenshotTask(landscapeInfo)
        task.onFinishCallback = taskFinishListener
        task.start()
        currentTask = task
    }

    /**
     * Exports only a screenshot and shares it with the given subject and message. A cancelled task
     * returns at once, while an error ends with resetSharing and its toast.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task = ExportScreenshotFileTask()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task = event.task as ExportScreenshotFileTask
                if (task.isCancelled) {
                    return
                }
                val error = task.error
                resetSharing(error)
                if (error != null) {
                    return
                }
                shareImage(task.resultUri ?: throw IllegalStateException("Required value was null."), subject, message)
            }
        }
        showProgress()
        task.start()
    }

    /**
     * Below Android N a plain file URI is returned. From N on, FileProvider with the app's
     * authority builds a content URI. If FileProvider throws IllegalArgumentException, a toast is
     * shown, the path and existence flags are reported to analytics, and null is returned.
     */
    private fun toContentUri(file: File): Uri? {
        var uri: Uri? = null
        var error = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file)
        }
        else {
            try {
                uri = FileProvider.getUriForFile(fragment.context ?: throw IllegalStateException("Required value was null."), "yo.app.fileprovider", file)
            }
            catch (e: IllegalArgumentException) {
                error = true;
            }
        }
        if (!error) {
            return uri;
        }
        Toast.makeText(fragment.getActivity(), LocaleStrings.translate("Error"), Toast.LENGTH_SHORT).show()
        var message = String.format("file=%s,exists=%b,isFile=%b", file.absolutePath, file.exists(), file.isFile);
        DebugLog.analyticsAssert2("Unable to share landscape", message)
        return null
    }

    /**
     * Works in two hops: captureScreenshot runs in work posted to the app controller's
     * threadController, then saving runs on ThreadController.main. isCancelled is checked at the
     * start of each hop.
     */
    private inner class ExportScreenshotFileTask : Task2() {
        var resultUri: Uri? = null
            private set

        override fun doStart() {
            var appController = fragment.appController
            appController.threadController.post(object : rs.lib.mp.Task2 {
                override fun run() {
                    if (isCancelled) {
                        return
                    }
                    val screenshot = captureScreenshot()
                    ThreadController.main.post {
                        if (isCancelled) {
                            return@post
                        }
                        // A null screenshot here means captureScreenshot saw the cancelled flag;
                        // it throws instead of saving.
                        val bitmap = screenshot ?: throw IllegalStateException("Required value was null.")
                        saveScreenshot(bitmap)
                    }
                }
            })
        }

        /**
         * Writes the bitmap as JPEG into the external cache directory, or the internal one when
         * there is no external cache. It then builds a shareable URI the same way toContentUri
         * does. Finishes with done() and resultUri set, or with errorFinish when FileProvider
         * rejects the file.
         */
        private fun saveScreenshot(bitmap: Bitmap) {
            val activity = fragment.activity ?: throw IllegalStateException("Required value was null.")
            val cacheDir = activity.externalCacheDir ?: activity.cacheDir
                    ?: throw IllegalStateException("Required value was null.")
            // The fixed file name means each export deletes and replaces the previous screenshot.
            val file = File(cacheDir, "/yowindow_screenshot.jpg")
            if (file.exists()) {
                file.delete()
            }
            try {
                writeJpeg(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                DebugLog.logSevere("file save error...\n$e")
            }
            // The bitmap is recycled here and must not be used after this call.
            bitmap.recycle()
            val imageFile = File(file.absolutePath)
            val uri :Uri
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(imageFile)
            } else {
                try {
                    uri = FileProvider.getUriForFile(activity, "yo.app.fileprovider", imageFile)
                } catch (e: IllegalArgumentException) {
                    val message = String.format("file=%s,exists=%b,isFile=%b", imageFile.absolutePath, imageFile.exists(), imageFile.isFile);
                    DebugLog.analyticsAssert2("Unable to share screenshot", message)
                    errorFinish(RsError("error", LocaleStrings.translate("Error")))
                    return
                }
            }
            resultUri = uri
            done()
        }

        /**
         * Compresses at the given quality (100 as called above) straight into a FileOutputStream,
         * then flushes and closes it. Exceptions pass to saveScreenshot.
         */
        @Throws(IOException::class)
        private fun writeJpeg(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, path: String) {
            val file = FileOutputStream(path)
            bitmap.compress(format, quality, file)
            file.flush()
            file.close()
        }

    }

    /**
     * Groups the description, screenshot and optional short-link tasks; taskFinishListener reads
     * their public fields once the whole group finishes. The children are built in init but added
     * only in doInit.
     */
    private inner class ExportLocationScreenshotTask(info: LandscapeInfo) : CompositeTask() {
        private val mLandscape: LandscapeInfo = info
        val descriptionTask: LandscapeDescriptionTask
        val screenshotTask: ExportScreenshotFileTask
        var shortLinkTask: CreateShortLinkTask? = null
            private set

        init {
            val task = LandscapeDescriptionTask()
            descriptionTask = task
            val task2 = ExportScreenshotFileTask()
            screenshotTask = task2
        }

        /**
         * The short-link child is added for every store except the one compared here, and only for
         * remote or native landscape ids.
         */
        override fun doInit() {
            add(descriptionTask)
            add(screenshotTask)
            if (StoreConfig.store != HostModel.Store.HUAWEI) {
                val id = mLandscape.id ?: throw IllegalStateException("Required value was null.")
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    val task = CreateShortLinkTask(mLandscape)
                    add(task, true)
                    shortLinkTask = task
                }
            }
        }

        /**
         * Builds the share text in work posted to the app controller's threadController, then
         * calls done() through the system controller's post. isCancelled is checked before each
         * step.
         */
        inner class LandscapeDescriptionTask : Task2() {
            var description: String? = null

            /**
             * Starts from the selected location's name. For a live moment the name stays as is;
             * otherwise it becomes a today or tomorrow forecast phrase or a dated phrase. If the
             * model has weather, a second line with temperature and sky description is appended.
             */
            private fun describeFor(model: MomentModel): String {
                val moment = model.moment
                val location = model.location
                val info = location.getSelectedInfo() ?: throw IllegalStateException("Required value was null.")
                var position = info.nameOrServerName
                if (!moment.isLive) {
                    position = when {
                        moment.isToday -> LocaleStrings.formatString("Today in {0} (forecast)", position)
                        moment.isTomorrow -> LocaleStrings.formatString("Tomorrow in {0} (forecast)", position)
                        else -> {
                            val now = moment.localNow
                            val currentGmt = moment.currentGmt
                            // The date text is the long month name at index Clock.getMonth(now), a
                            // space, then the day of month.
                            val time = LocaleNames.getLongMonthNames()[Clock.getMonth(now)] + " " + Clock.getDayOfMonth(now)
                            val forecast = location.observer.forecastWeather.getForecastRangeValue()
                            // The weekday forecast wording is used only when the forecast range
                            // contains the current GMT time; otherwise the text is the name, a
                            // comma and the date.
                            if (forecast != null && forecast.contains(currentGmt)) {
                                // The day-of-week value is lowered by one to index the long
                                // day-name array.
                                val weekDay = LocaleNames.getLongDayNames()[Clock.getDayOfWeek(now) - 1]
                                LocaleStrings.formatString("Weather forecast for {0} in {1}", "$weekDay ($time)", position)
                            }
                            else position + ", " + time
                        }
                    }
                }
                val weather = model.weather
                if (weather.hasWeather) {
                    var temperatureText = ""
                    val temperature = weather.temperature
                    if (temperature.hasValue()) {
                        temperatureText = "" + UnitSystems.format("temperature", temperature.value.toDouble(), true)
                    }
                    // trimIndent drops the blank first and last lines, leaving a line break
                    // followed by the weather text. So "Paris" becomes "Paris", a line break, then
                    // the temperature and the sky description.
                    position += """

                ${if (weather.sky.cover.hasValue()) temperatureText + ", " + TemperatureFormatter.describe(weather) else temperatureText}
                """.trimIndent()
                }
                return position
            }

            /**
             * The moment model comes from the fragment's glController and is read inside the
             * posted work.
             */
            override fun doStart() {
                val model = fragment.glController
                val momentModel = model.momentModel
                var appController = fragment.appController
                var preloadTask = appController.threadController
                preloadTask.post(object : rs.lib.mp.Task2 {
                    override fun run() {
                        if (isCancelled) {
                            return
                        }
                        description = describeFor(momentModel)
                        SystemContext.getInstance().controller.post {
                            if (isCancelled) {
                                return@post
                            }
                            done()
                        }
                    }
                })
            }
        }

    }

    /**
     * Wraps a Firebase short dynamic link request as a Task2. The request is made in init when the
     * task object is built, and doStart only attaches the completion listener.
     */
    inner class CreateShortLinkTask(info: LandscapeInfo) : Task2() {
        var shortLink: String? = null
        private val landscape: LandscapeInfo
        private val landscapeId: String
        private val linkTask: Task<ShortDynamicLink>

        init {
            landscape = info
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            landscapeId = id
            this.linkTask = createShortLink(landscapeId)
        }

        override fun doStart() {
            // The listener is scoped to the main activity, and a Play services task that has
            // already completed still calls a listener added later.
            this.linkTask.addOnCompleteListener(getMainActivity(), object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    if (isCancelled) {
                        return
                    }
                    // A failed request ends this task with an error and does not set shortLink.
                    if (!task.isSuccessful) {
                        errorFinish(RsError("error", LocaleStrings.translate("Error")))
                        return
                    }
                    val fullLink = task.result?.shortLink
                    if (Flags.enabled) {
                        task.result?.previewLink
                    }
                    shortLink = fullLink.toString()
                    done()
                }
            })
        }
    }

    /**
     * Turns a landscape id into a short dynamic link request. A native id is URL-encoded into the
     * landscape path; any other id is used as the link as it stands.
     */
    companion object DynamicLinkFactory {
        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            val landscapeLink = if (LandscapeInfo.isNative(landscapeId)) {
                "http://landscapes.example/l/" + Uri.encode(landscapeId)
            } else {
                landscapeId
            }

            // The link uses the app's domain prefix, minimum Android and iOS app parameters, and
            // the SHORT suffix option.
            return FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(landscapeLink))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(844).build())
                .setIosParameters(DynamicLink.IosParameters.Builder("com.example.ios.app").build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        }
    }

}
