/*
 * Runs tile loads on a lazily created pool of five threads and reports finished requests to one
 * listener. Both submit methods call limiter.acquire and then launch load in the shared scope.
 * submitRequest also subscribes to the request's changed event. Any change goes to
 * onRequestFinished, which marks the request cancelled and then notifies the listener, unless
 * disposed is set.
 */
package app.radar.request

import k.b.a.f.loader.TileRequest
import k.b.a.f.loader.TileTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.plus
import lib.atomic.Atomics
import rs.lib.mp.PlatformUtils
import rs.lib.mp.x.EventListener

class RequestManager {
    var paused: Boolean = false
    private var disposed: Boolean = false
    interface RequestListener {
        fun onRequestComplete(request: TileRequest)
    }

    private val scope by lazy {
        // Each coroutine carries a GMT calendar in timeHolder via asContextElement, so code on
        // pool threads sees it there. Because both properties are lazy, the pool is created only
        // on the first submit.
        CoroutineScope(dispatcher) + TimeContext.instance.timeHolder.asContextElement(PlatformUtils.createGmtCalendar())
    }

    private val dispatcher by lazy {
        newFixedThreadPoolContext(5, "Request manager")
    }

    private val limiter = Atomics.create(0)

    var listener: RequestListener? = null
    val pendingCount: Int
        get() = limiter.count()

    fun onRequestFinished(succes: Boolean, request: TileRequest) {
        log("onRequestFinished: success=$succes, request=$request")
        if (disposed) {
            return
        }
        request.setCancelled(true)
        listener?.onRequestComplete(request)
    }

    fun submitTask(request: TileTask<Any>) {
        limiter.acquire()
        scope.launch {
            request.load()
        }
    }

    fun submitRequest(request: TileRequest) {
        limiter.acquire()
        // The listener is registered before launch so that a change fired during load is not
        // missed.
        request.changed.addListener(object : EventListener<Boolean> {
            override fun onEvent(e: Boolean?) {
                onRequestFinished(request.isSuccess, request)
            }
        })
        scope.launch {
            request.load()
        }
    }

    private fun log(message: String) {
    }

    companion object
}
