/*
 * Shows a loaded bitmap in the wrapped ImageView with center-crop scaling, and leaves the view
 * unchanged when the load yields null.
 */
package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.widget.ImageView

internal class BitmapLoadCallback(
    private val imageView: ImageView
) : Function1<Bitmap?, Unit> {
    override fun invoke(bitmap: Bitmap?) {
        applyBitmap(bitmap = bitmap)
    }

    fun applyBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            this.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            this.imageView.setImageBitmap(bitmap)
        }
    }
}
