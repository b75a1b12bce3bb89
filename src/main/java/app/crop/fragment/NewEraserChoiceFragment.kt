/*
 * Lets the user choose how the sky is cut out of the photo: by hand through goNext, on the device
 * with MaskGenerator, or by server detection. The server path runs in order: onServerDetectClick
 * starts a PhotoPreparationTask on photoData.sourceUri, onPreparingPhotoFinished passes its bytes
 * to a ServerDetectTask, and onMaskReceived tints the returned mask, scales it and opens the
 * preview. Both automatic paths write the mask into the shared photoData.previewBitmap, recycling
 * the previous bitmap first. They keep the progress indicator shown until their task finishes.
 * Server failures open a retry dialog that restarts the whole server path.
 */
package app.crop.fragment

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.crop.PhotoPreparationTask
import app.crop.ServerDetectTask
import yo.valdero.ui.ValdeRoLog
import yo.app.animation.EraserFragmentLauncher
import app.mask.MaskGenerator
import rs.lib.mp.Flags
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.support.BackgroundTask
import yo.app.R

class NewEraserChoiceFragment : EraserBaseFragment("NewEraserChoiceFragment") {

    override fun initViews(rootView: View) {
        val manuallyButton = rootView.findViewById<Button>(R.id.manually)!!
        manuallyButton.text = LocaleStrings.translate("Вручную")
        manuallyButton.setOnClickListener(View.OnClickListener { goNext() })

        // The whole autodetect section is visible only when Flags.extraFlag is set. Inside it, the
        // on-device button is also hidden when MaskGenerator.isAvailable() is false.
        val autoDetectSection = rootView.findViewById<View>(R.id.autodetect)!!
        val fritz = rootView.findViewById<Button>(R.id.fritz)!!
        fritz.setOnClickListener(View.OnClickListener { startMaskGeneration() })
        fritz.visibility = (if (MaskGenerator.isAvailable()) View.VISIBLE else View.GONE)

        val tensorflow = rootView.findViewById<Button>(R.id.server)!!
        tensorflow.setOnClickListener(View.OnClickListener { onServerDetectClick() })

        tensorflow.text = LocaleStrings.translate("Автоматически")
        autoDetectSection.visibility = (if (Flags.extraFlag) View.VISIBLE else View.GONE)
        val labelPrompt = rootView.findViewById<TextView>(R.id.label_prompt)!!
        labelPrompt.text = LocaleStrings.translate("Хотите, чтобы небо") + " " +
            LocaleStrings.translate("отражало погоду?") + "\n" +
            LocaleStrings.translate("Для этого нужно") + " " + LocaleStrings.translate("вырезать небо на") + " " + LocaleStrings.translate("фотографии")
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called; the forward
        // item they add does the same as the manual button.
        setHasOptionsMenu(true)

        rootView.findViewById<TextView>(R.id.live_sky)!!.text = LocaleStrings.translate("Живое небо")
        rootView.findViewById<TextView>(R.id.eraser_sky)!!.text = LocaleStrings.translate("Вырезать небо")
        rootView.findViewById<TextView>(R.id.eraser_sky_automatically)!!.text = LocaleStrings.translate("Быстро, но может быть неточно")
        rootView.findViewById<TextView>(R.id.eraser_sky_manually)!!.text = LocaleStrings.translate("Вырезать небо самостоятельно")
    }

    /**
     * Runs on a background thread from startMaskGeneration. A live mask from before is recycled
     * and replaced by the new one. Returns null when the fragment has no context.
     */
    private fun generateMask(): Bitmap? {
        val data = this.photoData

        // An existing mask is recycled; a new one is generated below
        if (data.previewBitmap != null && !(data.previewBitmap!!).isRecycled) {
            (data.previewBitmap!!).recycle()
        }

        data.previewBitmap = null

        // A missing context returns after the old mask is cleared, so previewBitmap is left null.
        val context = this.context ?: return null

        val maskGenerator = MaskGenerator(context)

        val photo = data.resultBitmap
        data.previewBitmap = maskGenerator.createMask(photo)
        return data.previewBitmap
    }

    private fun startMaskGeneration() {
        showProgress()
        // The result is read in the finish listener on task.result. A null result, from no context
        // or from createMask, only hides the progress and shows no error.
        val task = object : BackgroundTask<Bitmap?>() {
            override fun doRun() {
                result = generateMask()
            }
        }
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                hideProgress()
                val bitmap = task.result
                if (bitmap != null) {
                    photoData.previewBitmap = bitmap
                    EraserFragmentLauncher.openPreviewMode2(fragmentManager, false)
                }
            }
        })
        task.start()
    }

    private fun onMaskReceived(bytes: ByteArray) {
        // decodeByteArray gives null for bytes it cannot decode, which leads to the retry dialog
        // instead of a crash.
        var maskBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (maskBitmap == null) {
            showDetectionError()
            return
        }
        ValdeRoLog.info(logTag, "onMaskReceived: ${maskBitmap.width}x${maskBitmap.height}")
        // A mutable ARGB_8888 copy is needed as the canvas target. Drawing the original through an
        // SRC_IN color filter gives each pixel the filter's fixed color with the mask's own alpha,
        // so the mask becomes a single-color overlay.
        var out = maskBitmap.copy(Bitmap.Config.ARGB_8888, true)
        var canvas = Canvas(out)
        var paint = Paint()
        paint.colorFilter =  PorterDuffColorFilter(-0x240000, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(maskBitmap, Matrix(), paint)
        maskBitmap.recycle()
        val photoData = this.photoData
        val width = photoData.resultBitmap.width
        val height = photoData.resultBitmap.height
        // The mask is scaled to the exact size of resultBitmap so that it lines up pixel for pixel
        // with the photo; for example, a 512x512 mask on a 4000x3000 photo is stretched to
        // 4000x3000. With filter set to false, pixels are sampled without smoothing.
        val scaledMask = Bitmap.createScaledBitmap(out, width, height, false)
        out.recycle()
        // The old preview is recycled only after the new mask exists, so a failed decode above
        // leaves it intact.
        val mask = photoData.previewBitmap
        if (mask != null && !mask.isRecycled) mask.recycle()
        ValdeRoLog.info(logTag, "onMaskReceived: mask scaled to ${scaledMask.width}x${scaledMask.height}")
        photoData.previewBitmap = scaledMask
        EraserFragmentLauncher.openPreviewMode2(fragmentManager, false)
    }

    private fun onPreparingPhotoFinished(task: PhotoPreparationTask) {
        val data = task.getPhotoBytes()
        // No prepared bytes means the server is never contacted; progress is hidden and the retry
        // dialog is offered.
        if (data == null) {
            hideProgress()
            showDetectionError()
            return
        }
        ValdeRoLog.info(logTag, "onPreparingPhotoForInferenceFinished: starting server task")
        val serverTask = ServerDetectTask(data)
        // Progress is hidden first on every outcome. A null mask with an error shows a toast with
        // error.internalMessage; a null mask without an error shows the retry dialog instead.
        serverTask.onFinishSignal.addCallback { e: Event? ->
            hideProgress()
            val bytes = serverTask.getMaskBytes()
            if (bytes == null) {
                val error = serverTask.error
                if (error != null) {
                    Toast.makeText(activity, LocaleStrings.translate("Error") + ":" + error.internalMessage, Toast.LENGTH_LONG).show()
                } else {
                    showDetectionError()
                }
                return@addCallback
            }
            onMaskReceived(bytes)
        }
        serverTask.start()
    }

    private fun onServerDetectClick() {
        ValdeRoLog.info(logTag, "onServerDetectSkyClick")
        showProgress()
        val photoData = this.photoData
        val uri = photoData.sourceUri
        // Preparation runs first so that the server receives the bytes produced by
        // PhotoPreparationTask rather than the source URI.
        val task = PhotoPreparationTask(uri, 1920)
        task.onFinishSignal.addCallback { e: Event? -> onPreparingPhotoFinished(task) }
        task.start()
    }

    private fun showDetectionError() {
        // No dialog is shown once the fragment is detached from its activity.
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocaleStrings.translate("Error"))
        builder.setMessage(LocaleStrings.translate("Retry") + "?")
        builder.setOnCancelListener(NoOpCancelListener)
        // Yes restarts the server path from photo preparation, so the progress indicator is shown
        // again.
        builder.setPositiveButton(LocaleStrings.translate("Yes")) { dialog: DialogInterface?, which: Int ->
            if (dialog != null) dialog.dismiss()
            onServerDetectClick()
        }
        // No and cancel both do nothing, which leaves the user on this choice screen.
        builder.setNegativeButton(LocaleStrings.translate("No"), NoOpClickListener())
        builder.create().show()
    }

    override fun onFinishFragment() {
        // The step listener is notified before the base class finishes the fragment.
        val stepListener = getStepListener()
        if (stepListener != null) {
            stepListener.onFinish()
        }
        super.onFinishFragment()
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.forward) {
            goNext()
            return true
        } else return super.onOptionsItemSelected(item)
    }

    override fun getLayoutId(): Int {
        return R.layout.new_photo_welcome_fragment
    }

}
