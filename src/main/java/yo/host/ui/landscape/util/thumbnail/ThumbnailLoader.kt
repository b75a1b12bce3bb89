package yo.host.ui.landscape.util.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.event.Signal
import app.gl.PointF2
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import yo.host.nav.PicassoUtil
import yo.host.ui.landscape.category2.LandscapeViewItem

/**
 * Loads one landscape's thumbnail at the given size and reports the bitmap through [onLoaded]; a
 * failed load reports null.
 */
class ThumbnailLoader(context: Context) {
    val onLoaded = Signal<Bitmap?>()
    private var size = PointF2(0f, 0f)
    private var target: Target? = null

    fun setSize(size: PointF2) {
        this.size = size
    }

    fun load(item: LandscapeViewItem) {
        val url = item.thumbnailUrl ?: item.previewUrl
        if (url == null) {
            onLoaded.dispatch(null)
            return
        }
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                onLoaded.dispatch(bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                onLoaded.dispatch(null)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        // Picasso keeps targets weakly, so the loader holds it until it is done.
        this.target = target
        PicassoUtil.getPicasso().load(url).resize(Math.round(size.x), Math.round(size.y)).centerCrop().into(target)
    }

    fun dispose() {
        target?.let { PicassoUtil.getPicasso().cancelRequest(it) }
        target = null
        onLoaded.removeAll()
    }
}
