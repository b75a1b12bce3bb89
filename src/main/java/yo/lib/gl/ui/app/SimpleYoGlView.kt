/*
 * Provides a GL surface view base that preloads assets, then builds a theme, a button HUD pinned
 * to the top-right corner and an optional on-screen performance monitor. When the surface is
 * created, the subclass fills a composite task, which is then started. If it succeeds, a session
 * is created and the ui atlas becomes the session's task (when preloadXhdpiUiAtlasTask was used).
 * The font manager and theme are then set up and the HUD is added. Each frame stores renderer
 * counters and, if monitorTextView is set, posts a text update to the system handler.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.core.DeviceProfile
import app.core.SystemContext
import app.text.field.FontManager
import rs.lib.gl.atlas.TextureAtlasLoadTask
import rs.lib.gl.layout.HorizontalLayout
import rs.lib.gl.display.Container
import rs.lib.gl.button.Button2
import rs.lib.mp.Density
import rs.lib.mp.PlatformUtils
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.main.stage.WeatherSession
import yo.lib.gl.stage.YoGLSurfaceView

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGLSurfaceView(activity) {
	private lateinit var buttonContainer: Container
	private lateinit var glPreloadTask: CompositeTask
	protected var uiAtlasTask: TextureAtlasLoadTask? = null
	protected val charArray = CharArray(128)
	private val onResize: EventListener<Any?> = EventListener<Any?> { layout() }
	protected var monitorTextView: TextView? = null
	protected var isGlPreloaded = false

	/**
	 * The resize listener is added only after a successful preload, so it is removed only in that
	 * case.
	 */
	override fun doDispose() {
		if (isGlPreloaded) {
			stage.resizeEvent.removeListener(onResize)
		}
		super.doDispose()
	}

	/**
	 * The frame callback is attached before the preload starts, so counters update from the first
	 * drawn frame on.
	 */
	override fun doGlSurfaceCreated() {
		glPreloadTask = CompositeTask()
		renderer.frameEvent.addCallback(::onDrawFrame)
		glPreloadTask.name = "glPreload"
		glPreloadTask.setOnFinishCallbackFun(::onGlPreloadFinish)
		doGlSurfaceCreated(glPreloadTask)
		glPreloadTask.start()
	}

	protected abstract fun doGlSurfaceCreated(glPreloadTask: CompositeTask)

	protected open fun doGlPreloadFinish() {
	}

	private fun doCreateHud(): DisplayObjectContainer {
		val container = doCreateButtonContainer()
		buttonContainer = container
		return container
	}

	private fun doCreateButtonContainer(): Container {
		val uiManager = stage.uiManager
		val containerLayout = HorizontalLayout()
		containerLayout.setSpacing(8 * uiManager.scale)
		val container = Container(containerLayout)
		doFillButtons(container)
		return container
	}

	private fun doFillButtons(container: Container) {}

	protected open fun doLayout() {
		// Without the ui atlas task no HUD is built and buttonContainer stays uninitialized, so
		// reading it here would throw.
		if (uiAtlasTask == null) {
			return
		}
		// Pin the buttons to the top right corner of the stage
		val margin = 8 * stage.uiManager.scale
		buttonContainer.apply()
		val stageWidth = stage.width
		// With a 1080-wide stage, a 200-wide container and scale 2, the margin is 16 and x becomes
		// 864.
		buttonContainer.x = stageWidth - buttonContainer.getWidth() - margin
		buttonContainer.y = margin
	}

	protected fun preloadXhdpiUiAtlasTask(glPreloadTask: CompositeTask) {
		// The task is kept in uiAtlasTask so onGlPreloadFinish can hand its atlas to the session
		// and the font manager; with a density scale factor of 2 the priority is 1024.
		val task = TextureAtlasLoadTask(renderer, "ui")
		task.dpiId = 3
		task.priority = (512 * Density.instance.getScaleFactor(3)).toInt()
		glPreloadTask.add(task)
		uiAtlasTask = task
	}

	private fun layout() {
		doLayout()
	}

	protected var lastFps = 0
	protected var lastDrawCount = 0
	protected var lastTotalQuadCount = 0
	protected open fun doDrawFrame() {}
	private fun onDrawFrame(value: Any?) {
		doDrawFrame()
		lastFps = renderer.fps
		lastDrawCount = renderer.drawCount
		lastTotalQuadCount = renderer.frameCount
		// The text view is changed through the system handler rather than from this frame
		// callback, as Android views must be changed on the thread that owns them.
		if (monitorTextView != null) {
			SystemContext.getInstance().handler.post(updateMonitor)
		}
	}

	private val updateMonitor = Runnable {
		val builder = doFormatMonitor()
		builder.getChars(0, builder.length, charArray, 0)
		// Reading the field once into a local means the null check and setText use the same
		// reference even if the field changes meanwhile.
		val monitorTextView = monitorTextView
		monitorTextView?.setText(charArray, 0, builder.length)
	}

	protected open fun doFormatMonitor(): StringBuilder {
		val builder = StringBuilder()
		builder.setLength(0)
		builder.append("FPS: ").append(lastFps).append("\n")
		// Used memory is total minus free heap in MB, cut to two decimals by floor(100 x)/100, so
		// 64 MB total with 16.5 MB free prints 47.5.
		builder.append("Memory: ").append(
			Math.floor(
				100 * (Runtime.getRuntime().totalMemory() / 1024.0 / 1024.0 - Runtime.getRuntime().freeMemory()
					.toDouble() / 1024 / 1024)
			) / 100
		).append("/").append(
			Math.floor(100 * (Runtime.getRuntime().maxMemory().toDouble() / 1024 / 1024)) / 100
		).append(" MB")
		return builder
	}

	protected fun fullFormatMonitor(): StringBuilder {
		val builder = StringBuilder()
		builder.setLength(0)
		builder.append("FPS: ").append(lastFps).append("\n")
		builder.append("Draw count: ").append(lastDrawCount).append("\n")
		builder.append("Quad count: ").append(lastTotalQuadCount).append("\n")
		builder.append("Memory: ").append(
			Math.floor(
				100 * (Runtime.getRuntime().totalMemory() / 1024.0 / 1024.0 - Runtime.getRuntime().freeMemory()
					.toDouble() / 1024 / 1024)
			) / 100
		).append("/").append(
			Math.floor(100 * (Runtime.getRuntime().maxMemory().toDouble() / 1024 / 1024)) / 100
		).append(" MB").append("\n").append("\n")
		builder.append("App Texture Manager: ").append("" + renderer.elapsedTime).append(" MB").append("\n")
		builder.append("Total: ").append(
			Math.floor(renderer.elapsedTime
				.toDouble() + Math.floor(Runtime.getRuntime().totalMemory().toDouble() / 1024 / 1024))
					* 100 / 100
		).append(" MB")
		return builder
	}

	private fun onGlPreloadFinish(event: TaskEvent) {
		// On failure nothing is built and isGlPreloaded stays false, which keeps doDispose from
		// removing a listener that was never added.
		if (!event.task.isSuccess) return
		isGlPreloaded = true
		WeatherSession.create(Thread.currentThread())
		val uiAtlasTask = uiAtlasTask
		if (uiAtlasTask != null) {
			// This must come before setTheme, because SimpleTheme reads its skin texture from the
			// current session's task.
			WeatherSession.current().task = uiAtlasTask.atlas
			val atlas = uiAtlasTask.atlas
			checkNotNull(atlas)
			val stageFontManager = stage.fontManager
			val fontManager = stageFontManager as FontManager
			fontManager.initialize(atlas)
			val uiManager = stage.uiManager
			DeviceProfile.sizeClass = DeviceProfile.computeSizeClass(context)
			uiManager.setLevelAndScale(DeviceProfile.sizeClass)
			uiManager.setTheme(SimpleTheme(uiManager))
			val hud = doCreateHud()
			stage.addChild(hud)
		}
		doGlPreloadFinish()
		layout()
		stage.resizeEvent.addListener(onResize)
	}

	protected fun fillABButtons(buttonContainer: Container) {
		val buttonA = Button2()
		buttonA.init()
		buttonA.onPress.addListener(onAAction)
		buttonA.labelText = "A"
		buttonContainer.addChild(buttonA)
		val buttonB = Button2()
		buttonB.init()
		buttonB.onPress.addListener(onBAction)
		buttonB.labelText = "B"
		buttonContainer.addChild(buttonB)
	}

	/**
	 * Presses post the action through the shared factory, so doAAction and doBAction run later
	 * rather than inside the press event dispatch.
	 */
	private val onAAction: EventListener<Event> = EventListener { PlatformUtils.getSharedFactory().post { doAAction() } }
	private val onBAction: EventListener<Event> = EventListener { PlatformUtils.getSharedFactory().post { doBAction() } }

	protected open fun doAAction() {}
	protected open fun doBAction() {}
}
