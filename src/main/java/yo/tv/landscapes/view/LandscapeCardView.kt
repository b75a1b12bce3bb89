package yo.tv.landscapes.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.tv.landscapes.LandscapeCardItem

/**
 * A landscape card on TV: its thumbnail with the landscape's name under it; it takes focus, so the
 * remote can move over the cards and click one.
 */
class LandscapeCardView(context: Context) : FrameLayout(context) {
    @JvmField
    val image: ImageView
    private val title: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.tv_landscape_card, this, true)
        image = findViewById<ImageView>(R.id.image)!!
        title = findViewById<TextView>(R.id.title)!!
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setItem(item: LandscapeCardItem) {
        val name = item.landscapeItem.title
        title.text = if (name == null) "" else LocaleStrings.translate(name)
        image.setImageResource(R.drawable.tv_landscape_thumb_placeholder)
    }
}
