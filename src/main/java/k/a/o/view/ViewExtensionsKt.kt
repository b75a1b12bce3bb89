/*
 * Small View helpers for resource lookup, visibility toggling, inflater access and deferring work
 * until after the next layout.
 */
@file:JvmName("ViewExtensionsKt")

package k.a.o.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

val View.inflater: LayoutInflater
    get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

fun View.getColorResource(@ColorRes colorId: Int): Int = ContextCompat.getColor(context, colorId)

fun View.getDrawableResource(@DrawableRes drawableId: Int): Drawable? = ContextCompat.getDrawable(context, drawableId)

/**
 * Checks only this view's own flag, not whether its parents are shown.
 */
fun View.isVisible() = visibility == View.VISIBLE

fun View.setVisibleOrGone(visible: Boolean) {
    // GONE also frees the view's layout space, while INVISIBLE below keeps it.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.performAfterLayoutFinishes(task: () -> Unit) {
    val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before running the task, so the task runs only once even
            // if it triggers another layout.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            
            task.invoke()
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(observer)
}
