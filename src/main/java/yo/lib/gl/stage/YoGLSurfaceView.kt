/*
 * Wraps a GLSurfaceView around an AppGlRenderer and relays Android touch, scroll and scale input
 * to the GL thread as engine events. Each touch is copied and queued for stage dispatch, while the
 * gesture detectors read currentGlEvent, so onTouchEvent must set it before feeding them. Pausing
 * can be deferred: onPause only marks the stage paused, and the platform pause runs once the
 * renderer signals a paused frame, with isSuperPause recording that for onResume. Subclasses
 * supply doGlSurfaceCreated and may override doDispose and doTouchEvent.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.core.DebugLog
import app.event.Signal
import app.gl.GlRenderer
import app.gl.GlStage
import app.core.gl.GlTouchEvent
import app.core.thread.GlThreadController
import rs.lib.gl.AppGlRenderer
import rs.lib.mp.Flags
import rs.lib.mp.PlatformUtils
import rs.lib.mp.display.RsEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.input.touch.gesture.scroll.ScaleEvent
import rs.lib.mp.scroll.ScrollEvent

abstract class YoGLSurfaceView(context: Context) : GLSurfaceView(context) {
	private val simpleGestureDetector: GestureDetectorCompat
	var isPaused: Boolean = false
		private set
	/**
	 * Set only when GLSurfaceView.onPause has really run through the deferred path; onResume reads
	 * it to decide whether the platform resume is needed, then clears it.
	 */
	internal var isSuperPause: Boolean = false
	/**
	 * Latest touch wrapper from onTouchEvent; the gesture callbacks attach it to their scroll and
	 * scale events and throw IllegalStateException if no touch has arrived yet.
	 */
	internal var currentGlEvent: RsEvent? = null
	val c: Context
	@JvmField
	val onSurfaceCreated: Signal<Event> = Signal<Event>()
	@JvmField
	val onGlTouch: Signal<RsEvent> = Signal<RsEvent>()
	val onGlScroll: Signal<ScrollEvent> = Signal<ScrollEvent>()
	@JvmField
	val renderer: GlRenderer
	@JvmField
	var isSurfaceCreated: Boolean = false
	private val onGlSurfaceCreatedHandler: EventListener<Any>

	// The real GL pause is deferred until the renderer reports a paused frame
	private val onPausedRender: EventListener<Any> = object : EventListener<Any> {
		override fun onEvent(o: Any?) {
			PlatformUtils.getSharedFactory().post {
				if (!isPaused) return@post
				if (isSuperPause) return@post
				isSuperPause = true
				super@YoGLSurfaceView.onPause()
			}
		}
	}
	private val scaleGestureDetector: ScaleGestureDetector
	val onGlScale: Signal<ScaleEvent> = Signal<ScaleEvent>()


	/**
	 * Fails if the renderer's stage is null or not a GlStage, so the queued touch dispatch checks
	 * renderer.stage first.
	 */
	protected val stage: GlStage
		get() = renderer.stage as GlStage

	val threadController: GlThreadController
		get() = renderer.threadController

	init {
		this.c = context
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.setEGLContextClientVersion(2)
			this.setEGLContextFactory(ContextFactory())
		} else {
			this.setEGLContextClientVersion(2)
		}
		renderer = AppGlRenderer(this, "app")
		// Listening to pausedEvent is what completes a deferred pause, see onPausedRender.
		renderer.pausedEvent.addListener(onPausedRender)
		renderer.ready = DebugLog.rendererReady
		onGlSurfaceCreatedHandler = object : EventListener<Any> {
			override fun onEvent(o: Any?) {
				isSurfaceCreated = true
				doGlSurfaceCreated()
				onSurfaceCreated.dispatch(Event("created"))
			}
		}

		renderer.createdEvent.addListener(onGlSurfaceCreatedHandler)
		try {
			// Requests 8-bit RGBA with a 1-bit stencil; one device model also gets a 16-bit depth
			// buffer, every other model gets none. A failure is only logged.
			if (Build.MODEL == "Impress Cube") {
				super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
			} else {
				super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
			}
		} catch (e: Exception) {
			DebugLog.logThrowable(e)
		}

		this.setRenderer(renderer)
		// Continuous rendering, so the paused frame that triggers the real pause arrives.
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
		if (DebugLog.preserveEglContext) {
			this.setPreserveEGLContextOnPause(true)
		}
		this.simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
			public override fun onScroll(event: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
				val timestamp = System.currentTimeMillis()
				// Copies are taken because the queued runnable reads them after this callback
				// returns; they are recycled on the GL thread after dispatch.
				val event1 = MotionEvent.obtain(event)
				val event2 = MotionEvent.obtain(e2)
				val currentEvent = checkNotNull(currentGlEvent) { "Required value was null." }
				val glEvent1 = GlTouchEvent(event1, timestamp)
				val glEvent2 = GlTouchEvent(event2, timestamp)
				val scrollEvent = ScrollEvent(currentEvent, glEvent1, glEvent2, distanceX, distanceY)
				queueEvent(Runnable {
					onGlScroll.dispatch(scrollEvent)
					event1.recycle()
					event2.recycle()
				})
				return true
			}
		})

		this.scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
			override fun onScale(detector: ScaleGestureDetector): Boolean {
				val currentEvent = checkNotNull(currentGlEvent) { "Required value was null." }
				val focusX = detector.getFocusX()
				val focusY = detector.getFocusY()
				val scaleFactor = detector.getScaleFactor()
				// The last argument marks the gesture phase: 1 on begin, 0 while scaling, 2 on
				// end.
				val scaleEvent = ScaleEvent(currentEvent, focusX, focusY, scaleFactor, 0)
				queueEvent(Runnable { this@YoGLSurfaceView.onGlScale.dispatch(scaleEvent) })
				return true
			}

			override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
				val currentEvent = checkNotNull(currentGlEvent) { "Required value was null." }
				val focusX = detector.getFocusX()
				val focusY = detector.getFocusY()
				val scaleFactor = detector.getScaleFactor()
				val scaleEvent = ScaleEvent(currentEvent, focusX, focusY, scaleFactor, 1)
				queueEvent(Runnable { this@YoGLSurfaceView.onGlScale.dispatch(scaleEvent) })
				return true
			}

			override fun onScaleEnd(detector: ScaleGestureDetector) {
				val currentEvent = checkNotNull(currentGlEvent) { "Required value was null." }
				val focusX = detector.getFocusX()
				val focusY = detector.getFocusY()
				val scaleFactor = detector.getScaleFactor()
				val scaleEvent = ScaleEvent(currentEvent, focusX, focusY, scaleFactor, 2)
				queueEvent(Runnable { this@YoGLSurfaceView.onGlScale.dispatch(scaleEvent) })
			}
		})
		// Quick scale (double-tap then drag) is turned off unless verbose logging is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Flags.verboseLogEnabled) {
			this.scaleGestureDetector.setQuickScaleEnabled(false)
		}
	}

	fun dispose() {
		// Finishes the GL thread controller only once a surface was created; listeners are removed
		// before the renderer itself is disposed.
		if (isSurfaceCreated) {
			renderer.threadController.finish(true)
		}
		doDispose()
		renderer.pausedEvent.removeListener(onPausedRender)
		renderer.createdEvent.removeListener(onGlSurfaceCreatedHandler)
		renderer.dispose()
	}

	protected open fun doDispose() {
	}

	protected abstract fun doGlSurfaceCreated()

	fun onAppActivityResume() {
		DebugLog.logDebug("AppGlSurface.onAppActivityResume()")
	}

	public override fun onPause() {
		this.isPaused = true
		renderer.stage?.lifecycle?.setPaused(true)
		// With deferPause set, the platform pause waits for onPausedRender, so the renderer can
		// still draw the paused frame.
		if (!DebugLog.deferPause) {
			super.onPause()
		}
	}

	public override fun onResume() {
		if (this.isPaused) {
			this.isPaused = false
		}
		renderer.stage?.lifecycle?.setPaused(false)
		// Resumes the platform view when pauses are immediate, or when a deferred pause actually
		// reached GLSurfaceView.onPause; a deferred pause that never completed needs no resume.
		if (!DebugLog.deferPause || this.isSuperPause) {
			super.onResume()
			this.isSuperPause = false
		}
	}

	public override fun onTouchEvent(event: MotionEvent): Boolean {
		PlatformUtils.getSharedFactory().flush()
		val timestamp = System.currentTimeMillis()
		val event1 = MotionEvent.obtain(event)
		val glEvent = GlTouchEvent(event1, timestamp)
		// Set before the detectors run below, since their callbacks read it synchronously.
		currentGlEvent = glEvent
		queueEvent(Runnable {
			if (renderer.stage == null) return@Runnable
			stage.dispatchTouch(glEvent, timestamp)
			(glEvent.getNativeEvent() as MotionEvent).recycle()
		})
		simpleGestureDetector.onTouchEvent(event)
		this.scaleGestureDetector.onTouchEvent(event)
		val doTouchEvent = this.doTouchEvent(event)
		// onGlTouch gets a wrapper of the original event on the UI thread, unlike the queued stage
		// dispatch.
		onGlTouch.dispatch(GlTouchEvent(event, System.currentTimeMillis()))
		return doTouchEvent
	}

	protected open fun doTouchEvent(event: MotionEvent): Boolean {
		return true
	}
}
