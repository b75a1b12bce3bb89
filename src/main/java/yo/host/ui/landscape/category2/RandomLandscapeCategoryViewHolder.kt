/*
 * Binds the "Random landscape" category row, which shows the category's first landscape item with
 * its selection state, translated texts and a square thumbnail. The thumbnail size comes from the
 * measured card height, with a 64 dp fallback. A locally cropped placeholder is shown at once, and
 * then a coroutine loads the item's preview through Picasso on the IO dispatcher and swaps it in
 * on the main thread when the load returns a bitmap.
 */
package yo.host.ui.landscape.category2

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.coroutine.CoroutineExceptions
import k.a.o.view.setVisibleOrGone
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yo.app.R
import yo.host.nav.PicassoUtil
import yo.host.nav.PicassoExtensionsKt
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel
import yo.host.ui.landscape.category.CategoryBaseViewHolder

class RandomLandscapeCategoryViewHolder(itemView: View, private val myViewModel: LandscapeOrganizerViewModel) :
    CategoryBaseViewHolder(itemView) {

    private val myContext: Context = itemView.context
    private val propertiesView = itemView.findViewById<View>(R.id.properties)
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val summaryView = itemView.findViewById<TextView>(R.id.summary)
    private val newBadgeView = itemView.findViewById<View>(R.id.iv_new)
    private val iconView = itemView.findViewById<ImageView>(R.id.icon)
    /**
     * The placeholder is built only once per holder, at the size passed on the first call, and
     * later binds reuse it.
     */
    private var cachedDrawable: Drawable? = null
    override val viewType: Int
        get() = 5

    @SuppressLint("ObsoleteSdkInt")
    fun bind(viewItem: CategoryViewItem) {
        // The category must hold at least one item, or this throws IndexOutOfBoundsException.
        val landscapeViewItem = viewItem.items[0]
        val cardView = itemView.findViewById<View>(R.id.photo_landscape_card)
        // The selected state drives three things: whether the properties panel is visible, and the
        // selected state of the left patch and of the right selector.
        propertiesView.setVisibleOrGone(landscapeViewItem.selected)
        val leftPatch = itemView.findViewById<View>(R.id.left_patch)
        leftPatch.isSelected = landscapeViewItem.selected
        val rightSelectorView = itemView.findViewById<View>(R.id.right_selector)
        rightSelectorView.isSelected = landscapeViewItem.selected
        // layoutPosition is read when the click happens, so it reflects the row's current position
        // rather than its position when bound.
        itemView.setOnClickListener { v: View? -> myViewModel.onItemClick(layoutPosition, landscapeViewItem) }
        titleView.text = rs.lib.mp.locale.LocaleStrings.translate("Random landscape")
        summaryView.text = rs.lib.mp.locale.LocaleStrings.translate("New landscape every day")
        newBadgeView.visibility = if (viewItem.showNewBadge) View.VISIBLE else View.GONE
        // This is 64 dp converted to pixels, for example 192 px at a density of 3. It is used only
        // when the measure branch below does not run.
        var landscapeSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics).toInt()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Measuring with UNSPECIFIED gives the card's natural height, and that height becomes
            // the side of the square thumbnail.
            cardView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            landscapeSize = cardView.measuredHeight
        }
        val layoutParams = iconView.layoutParams
        layoutParams.height = landscapeSize
        layoutParams.width = landscapeSize
        iconView.layoutParams = layoutParams
        // Giving the left patch new FrameLayout params sets its size to the same square as the
        // icon.
        leftPatch.layoutParams = FrameLayout.LayoutParams(landscapeSize, landscapeSize)
        val drawable = makeThumbnailDrawable(landscapeSize)
        val filletRadius = resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // The placeholder is set first, so the row shows an image while the download runs.
        GlobalScope.launch(CoroutineExceptions.exceptionHandler + Dispatchers.Main) {
            iconView.setImageDrawable(drawable)
            val bitmap = withContext(Dispatchers.IO) {
                val size = landscapeSize
                // The left corners are rounded with the dimension radius and no margin, and the
                // image is center-cropped to the square size. getSafe's result is checked for null
                // below.
                PicassoUtil.getPicasso().load(landscapeViewItem.previewUrl)
                    .transform(
                        RoundedCornersTransformation(
                            filletRadius,
                            0,
                            RoundedCornersTransformation.CornerType.LEFT
                        )
                    )
                    .centerCrop()
                    .resize(size, size)
                    .let(PicassoExtensionsKt::getSafe)
            }
            // A null result keeps the placeholder in place.
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap)
            }
        }

    }

    /**
     * The drawable resource is scaled so its height equals `size`, and then a centered square is
     * cut from it. For example, a 400x200 bitmap with size 100 gives a scale of 0.5 and a 200x100
     * scaled image, and the crop starts at x = (200 - 100) / 2 = 50.
     */
    private fun makeThumbnailDrawable(size: Int): Drawable {
        if (cachedDrawable == null) {
            val bitmap = (ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable).bitmap
            val scale = size.toFloat() / bitmap.height
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt(),
                size,
                true
            )
            // Cut a centered square of the requested size out of the scaled image
            val thumb = if (bitmap.width > size) {
                Bitmap.createBitmap(scaledBitmap, (scaledBitmap.width - size) / 2, 0, size, size)
            } else {
                Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.height - size) / 2, size, size)
            }
            // Only the scaled intermediate bitmap is recycled. createBitmap returned a separate
            // `thumb` for the crop, and that bitmap is the one kept.
            scaledBitmap.recycle()
            cachedDrawable = BitmapDrawable(resources, thumb)
        }
        // This cannot be null here, because the branch above assigns it whenever it was null.
        return checkNotNull(cachedDrawable)
    }

    private val resources: Resources
        get() = myContext.resources

}
