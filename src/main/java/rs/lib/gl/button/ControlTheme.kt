/*
 * ControlTheme maps a control's exact runtime class name to initializers and applies them when
 * Control.init() calls initControl. addInitializer stores a default handler per class, or a
 * handler per class and control name. initControl prefers the handler for the control's name and
 * falls back to the class default. Subclasses do not inherit a parent's entry, because the lookup
 * is by exact class name.
 */
package rs.lib.gl.button

import rs.lib.mp.theme.ThemeBase

abstract class ControlTheme : ThemeBase() {
    private var myClassToItem: HashMap<String, InitializerItem>? = HashMap<String, InitializerItem>()

    @JvmOverloads
    fun addInitializer(handler: ControlInitializer, class1: Class<*>, name: String? = null) {
        val classKey = class1.name
        // One entry per class; a second registration for the same class and name replaces the
        // earlier handler.
        var item: InitializerItem? = myClassToItem!![classKey]
        if (item == null) {
            item = InitializerItem()
            myClassToItem!![classKey] = item
        }

        if (name != null) {
            var handlers = item!!.handlers
            if (handlers == null) {
                handlers = HashMap()
                item.handlers = handlers
            }

            handlers!![name] = handler
        } else {
            item!!.handler = handler
        }
    }

    override fun dispose() {
        myClassToItem!!.clear()
        // After this the map is null, so addInitializer and initControl must not be called again.
        myClassToItem = null
        doDispose()
    }

    protected abstract fun doDispose()

    fun initControl(c: Control) {
        val className = c.javaClass.name
        val item = myClassToItem!![className]
        var handler: ControlInitializer? = null
        if (item != null) {
            val name = c.name
            if (name != null) {
                val handlers = item.handlers
                if (handlers != null) {
                    handler = handlers.get(name)
                }
            }
            // A named control with no matching named handler falls back to the class default,
            // which may also be null, leaving the control untouched.
            if (handler == null) {
                handler = item.handler
            }
        }

        if (handler != null) {
            handler.init(c)
        }
    }

    abstract class ControlInitializer {
        abstract fun init(control: Control)

    }

    private class InitializerItem {
        var handler: ControlInitializer? = null
        var handlers: HashMap<String, ControlInitializer>? = null
    }
}
