package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import app.event.ObservableProperty
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import yo.host.HostManager
import yo.host.nav.PicassoUtil
import yo.host.ui.landscape.cardimage.LandscapeCardImageLoader
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * The landscape card's image: the item's thumbnail first, then the full picture, which
 * [loadingResult] reports once [loading] turns false. The lock icon shows on a premium landscape
 * that a free user has not unlocked.
 */
class LandscapeCardViewModel : ViewModel() {
    /** The landscape's author, when known; no source of the model names one, so it stays empty. */
    @JvmField
    val author = ObservableProperty<String?>(null)
    @JvmField
    val bottomIconVisible = ObservableProperty(false)
    val loading = ObservableProperty(false)
    val loadingResult = ObservableProperty<LoadingResult?>(null)
    private var landscapeItem: LandscapeViewItem? = null
    private var thumbnailCallback: ((Bitmap) -> Unit)? = null
    private var loader: LandscapeCardImageLoader? = null
    private var thumbnailTarget: Target? = null

    fun setLandscapeItem(item: LandscapeViewItem) {
        landscapeItem = item
        val free = HostManager.getInstance().model.infoRegistry.isFree()
        bottomIconVisible.value = free && item.premium && !item.unlocked
    }

    fun setThumbnailCallback(callback: (Bitmap) -> Unit) {
        thumbnailCallback = callback
    }

    fun load(item: LandscapeViewItem) {
        setLandscapeItem(item)
        loadCard()
    }

    fun loadCard() {
        val item = landscapeItem ?: return
        loadThumbnail(item)
        loader?.dispose()
        val imageLoader = LandscapeCardImageLoader()
        loader = imageLoader
        imageLoader.isLoading.addCallback { value -> loading.value = value == true }
        imageLoader.bitmapState.addCallback { bitmap -> loadingResult.value = LoadingResult(bitmap, false) }
        loading.value = true
        imageLoader.loadPhoto(item)
    }

    private fun loadThumbnail(item: LandscapeViewItem) {
        val url = item.thumbnailUrl ?: return
        val callback = thumbnailCallback ?: return
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                callback(bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        // Picasso keeps targets weakly, so the view model holds it.
        thumbnailTarget = target
        PicassoUtil.getPicasso().load(url).into(target)
    }

    /** The landscape's info, once its manifest has loaded. */
    fun updateLandscapeInfo(info: LandscapeInfo) {
        landscapeItem?.landscapeInfo = info
    }

    /** The author has no page that the app could open. */
    fun onAuthorClick() {
    }

    fun dispose() {
        loader?.dispose()
        loader = null
        thumbnailTarget?.let { PicassoUtil.getPicasso().cancelRequest(it) }
        thumbnailTarget = null
    }

    override fun onCleared() {
        dispose()
    }
}
