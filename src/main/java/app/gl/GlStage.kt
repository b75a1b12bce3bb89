package app.gl

import android.view.KeyEvent
import app.text.field.FontManager
import rs.lib.gl.button.FocusManager
import rs.lib.gl.button.UiManager
import rs.lib.mp.cache.StateHolder
import rs.lib.mp.display.RsEvent
import rs.lib.mp.display.Stage
import rs.lib.mp.display.StageBound
import rs.lib.mp.theme.ViewHost

/**
 * The stage a GlRenderer draws. It is the current stage of the thread that created it (the GL
 * thread); touches reach its objects through a TouchDispatcher, keys through onKeyEvent and then
 * the focus manager, and its controls are validated by a UiManager.
 */
class GlStage(val renderer: GlRenderer) : Stage(renderer) {

    init {
        ourCurrent.set(this)
    }

    override fun createStageBound(): StageBound {
        return TouchDispatcher(this)
    }

    override fun createDisplayController(): ViewHost {
        return UiManager(this)
    }

    override fun createInputController(): StateHolder {
        return FontManager(renderer)
    }

    val uiManager: UiManager
        get() = displayController as UiManager

    val fontManager: StateHolder
        get() = inputController

    fun dispatchTouch(e: RsEvent, time: Long) {
        (stageBound as TouchDispatcher).routeEvent(e, time)
    }

    /**
     * Key listeners on onKeyEvent come first; a key none of them consumed may move the focus.
     * Returns whether the key was consumed.
     */
    fun handleKeyEvent(event: KeyEvent, time: Long): Boolean {
        val message = KeyEventMessage(event, time)
        onKeyEvent.dispatch(message)
        if (!message.consumed) {
            message.consumed = (uiManager.hub as FocusManager).onKeyEvent(message)
        }
        return message.consumed
    }

    override fun doDispose() {
        super.doDispose()
        if (ourCurrent.get() === this) {
            ourCurrent.remove()
        }
    }

    companion object {
        private val ourCurrent = ThreadLocal<GlStage>()

        /**
         * The stage created on the calling thread, or null off the GL threads.
         */
        @JvmStatic
        fun current(): GlStage? = ourCurrent.get()

        @JvmStatic
        val instance: GlStage
            get() = checkNotNull(ourCurrent.get()) { "No GlStage on this thread" }
    }
}
