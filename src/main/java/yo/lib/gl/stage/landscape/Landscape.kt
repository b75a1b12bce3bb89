/*
 * A display container for a landscape that owns a tree of landscape parts rooted at rootPart, plus
 * a LandscapeView placed inside that tree. The calls must come in order: init(yostage, info) fills
 * the stage, info and horse atlas tasks, and attach() then wires listeners and adds a PrecipiBox.
 * detach() removes those listeners and doDispose releases the atlases. Horse and cow sprite
 * sources load lazily on first request, and errors from content tasks are held until
 * resumeContentTasks replays their callbacks. A counter of season loads decides when
 * onSeasonLoadFinish fires.
 */
package yo.lib.gl.stage.landscape

import java.util.ArrayList

import app.core.DebugLog
import app.core.DeviceProfile
import app.event.Signal

import rs.lib.gl.atlas.SpriteAtlas
import rs.lib.gl.atlas.TextureAtlasLoadTask
import rs.lib.gl.display.HorseSource
import rs.lib.gl.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.util.MathUtil

import yo.lib.gl.animals.horse.Horse
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.cover.PrecipiBox
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

open class Landscape : Container() {
    companion object {
        const val DEFAULT_FLASH_SCALE = 4f / 3f
        /**
         * This is 1000 * 2 = 2000 milliseconds.
         */
        const val OPEN_TIMEOUT_MS = (1000L * 2).toLong()

        /**
         * Setting this value to `true` disables the smoke animations in all landscapes.
         */
        var DISABLE_SMOKE = false

        @JvmStatic
        fun addHouseSmokePart(parent: LandscapePart, x: Float, y: Float, scale: Float) {
            // When the flag is set, nothing is added to parent.
            if (DISABLE_SMOKE) return

            val smoke = HouseSmokePart(scale)
            smoke.setLocation(x, y)
            parent.add(smoke)
        }
    }

    lateinit var yostage: YoStage
    @JvmField
    var assetsDir: String? = null

    var onInit = Signal<Event>()

    @JvmField
    var onHostEvent = Signal<Event>()

    @JvmField
    var onSeasonLoadFinish = Signal<Event>()

    @JvmField
    var onViewChange = Signal<Event>()

    /**
     * A value of -1 means no viewport has been set yet, because setViewport only stores nonzero
     * sizes.
     */
    var viewportWidth = -1
        protected set
    var viewportHeight = -1
        protected set

    var climateId: String? = null
    private var _view: LandscapeView? = null
    private var precipiBox: PrecipiBox? = null

    /**
     * Index 0 holds the horse atlas and index 1 the cow atlas, and the role argument indexes both
     * arrays. They are filled by init, so dispose and horse requests need init to have run first.
     */
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<HorseSource?>

    /**
     * Incremented by notifyOnSeasonLoadStart and decremented by notifyOnSeasonLoadFinish, it never
     * stays below zero.
     */
    private var seasonLoadRequestCounter = 0

    /**
     * Errors from content tasks wait here until resumeContentTasks calls their callbacks.
     */
    private var contentErrorEvents = ArrayList<TaskEvent>()

    var isInitialised = false
        private set

    @JvmField
    var info: LandscapeInfo? = null

    lateinit var rootPart: LandscapeRootPart

    val assetsTextureDir: String?
        get() = assetsDir

    /**
     * Throws IllegalStateException when no view is set or the view has no land.
     */
    val land: LandPart
        get()= checkNotNull(view.land)

    val stageModel: YoStageModel
        get() = yostage.model

    val isSeasonLoading: Boolean
        get() = seasonLoadRequestCounter != 0

    override fun doContentPlay(b: Boolean) {
        rootPart.setPlay(b)
    }

    override fun doDispose() {
        contentTask.onErrorSignal.removeListener(onContentError)
        // Each atlas task is cancelled if it is still pending, and its atlas is disposed only if
        // loading succeeded.
        var task = horseAtlasTasks[0]
        if (task != null) {
            if (!task.isFinished) task.cancel()
            if (task.isSuccess) task.atlas.dispose()
        }
        task = horseAtlasTasks[1]
        if (task != null) {
            if (!task.isFinished) task.cancel()
            if (task.isSuccess) task.atlas.dispose()
        }
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
        super.doDispose()
    }

    /**
     * Copies the view's size onto the landscape, then notifies onResize listeners.
     */
    private val onViewResize = EventListener<Event> { setSize(view.getWidth(), view.getHeight())
        onResize.dispatch(null)
    }
    /**
     * The work is posted through threadController, and only a delta with all set leads to
     * invalidate().
     */
    private val onInfoChange = EventListener<Event> { e -> val delta = (e as DeltaEvent).delta as LandscapeInfoDelta
        threadController.post {  if (delta.all) invalidate() }
    }
    /**
     * The subclass hook runs before the root part sees the delta.
     */
    private val onStageModelChange = EventListener<Event> { e -> val delta = (e as DeltaEvent).delta as YoStageModelDelta
        doStageModelChange()
        rootPart.stageModelChange(delta)
    }

    /**
     * Marking the event consumed keeps the error from propagating further, and the task waits for
     * resumeContentTasks.
     */
    private val onContentError = EventListener<Event> { e -> val event = e as TaskEvent
        contentErrorEvents.add(event)
        event.consumed = true
    }

    protected var tempPoint = Point2()

    val contentTask: CompositeTask
    var constructionStack: Exception? = null

    private val onHalfDayTick = EventListener<Any> { rootPart.halfDayTick() }

    /**
     * Returns true while at least one content error is queued.
     */
    fun haveContentTasks(): Boolean = contentErrorEvents.size != 0

    /**
     * The landscape starts paused, and contentTask runs as a watcher that collects the tasks
     * passed to contentLoadTaskStart.
     */
    init {
        setPlay(false)
        rootPart = LandscapeRootPart(this)
        contentTask = CompositeTask()
        contentTask.name = "Landscape content watcher"
        contentTask.setWatcher(true)
        contentTask.onErrorSignal.addListener(onContentError)
        // Records the stack at construction, and nothing is thrown.
        constructionStack = Exception()
    }

    override fun doInit() {}

    /**
     * Size classes 2, 3 and 4 use dpiId 3, and any other class uses -1, so sizeClass 4 gives 3 and
     * sizeClass 1 gives -1. The tasks are only created here and are started by the first
     * requestHorseSource.
     */
    private fun initHorseTasks(stage: YoStage) {
        // atlas dpi depends on the device size class
        val sizeClass = DeviceProfile.sizeClass
        var dpiId = 3
        if (sizeClass != 4 && sizeClass != 3 && sizeClass != 2) {
            dpiId = -1
        }
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        var task = TextureAtlasLoadTask(stage.getRenderer(), "landscape/share/animal/horse")
        task.dpiId = dpiId
        task.filtering = 1
        horseAtlasTasks[0] = task
        task = TextureAtlasLoadTask(stage.getRenderer(), "landscape/share/animal/cow")
        task.dpiId = dpiId
        task.filtering = 1
        horseAtlasTasks[1] = task
    }

    fun init(yostage: YoStage, info: LandscapeInfo) {
        isInitialised = true
        this.yostage = yostage
        stage = yostage.stage
        this.info = info
        this.assetsDir = info.localPath
        // The landscape's own init runs doInit; the control init is not wanted for it.
        isInitialized = true
        // Horse tasks must exist before the subclass doInit and the part tree init run, since
        // either may request horse sources.
        initHorseTasks(yostage)
        doInit()
        rootPart.init()
        onInit.dispatch(null)
    }

    fun opened() {
        rootPart.opened()
    }

    override fun doBeforeChildrenDispose() {
        rootPart.dispose()
    }

    fun dispatchHostEvent(e: LandscapeHostEvent?) {
        onHostEvent.dispatch(e)
    }

    protected open fun doStageModelChange() {}

    override fun doLayout() {
        rootPart.layout()
        precipiBox?.setSize(getWidth(), getHeight())
    }

    /**
     * Subclass contributions come first, then the root part's task if it has one. The returned
     * composite is non-null even when empty.
     */
    fun createPreloadTask(yostage: YoStage): Task2? {
        val task = CompositeTask()
        task.name = "Landscape preload, landscape=${this}"
        doContributePreloadTask(task, yostage)
        val partTask = rootPart.requestCompositePreloadTask()
        if (partTask != null) task.add(partTask)
        return task
    }

    protected open fun doContributePreloadTask(c: CompositeTask, yostage: YoStage) {
    }

    /**
     * Returns null until the source has been built, and role must be 0 or 1.
     */
    fun getHorseSource(role: Int): HorseSource? = horseSources[role]

    /**
     * There are three paths. A cached source is passed back at once, and a finished task builds
     * the source directly. Otherwise a one-shot finish listener is added and the task is started
     * if it is not already running. If there is no task for the role, the callback is not called.
     */
    fun requestHorseSource(role: Int, callback: HorseSource.Callback) {
        if (horseSources[role] != null) callback.onReady(horseSources[role])
        else {
            val task = horseAtlasTasks[role] ?: return
            if (task.isFinished) requestHorseSource(role, task, callback)
            else {
                task.onFinishSignal.addListener(object : EventListener<Event> {
                    override fun onEvent(e: Event) {
                        // The listener removes itself so it acts once.
                        task.onFinishSignal.removeListener(this)
                        requestHorseSource(role, task, callback)
                    }
                })
                if (!task.isRunning) task.start()
            }
        }
    }

    private fun requestHorseSource(role: Int, task: TextureAtlasLoadTask, callback: HorseSource.Callback) {
        // A null atlas is reported as null and nothing is cached.
        task.requestAtlas(object : TextureAtlasLoadTask.ReadyCallback {
            override fun onReady(atlas: SpriteAtlas?) {
                if (atlas == null) {
                    callback.onReady(null)
                    return
                }
                horseSources[role] = Horse.createHorseSource(role, atlas)
                callback.onReady(horseSources[role])
            }
        })
    }

    /**
     * Invisible children are skipped, and pseudoZ is converted to meters when it is set. For
     * example, with visible distances 10, 8 and 3 and a distance of 5, the child goes in at index
     * 2, before the 3. If no visible child is nearer, it is appended at the end.
     */
    fun nestAtDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
        val n = parent.getChildren().size
        var index = n
        for (i in 0 until n) {
            val o = parent.getChildAt(i)
            if (o.isVisible) {
                var d = o.distance
                if (!o.pseudoZ.isNaN()) d = o.pseudoZ / view.getPixelsPerMeter()
                // insert before the first visible child that is nearer than the given distance
                if (d < distance) {
                    index = i
                    break
                }
            }
        }
        parent.addChildAt(mc, index)
    }

    open fun setupVideoCapture(trackId: String) {
    }

    open fun setupScreenshot(shotId: String, callback: Runnable) {
    }

    fun notifyOnSeasonLoadStart() {
        seasonLoadRequestCounter++
    }

    /**
     * More finishes than starts throws with the debug log attached. With two starts, only the
     * second finish dispatches onSeasonLoadFinish.
     */
    fun notifyOnSeasonLoadFinish() {
        seasonLoadRequestCounter--
        if (seasonLoadRequestCounter < 0) {
            throw RuntimeException("\n    mySeasonLoadRequestCounter < 0, log...\n    ${DebugLog.logBuffer}\n    ".trimIndent())
        }

        if (seasonLoadRequestCounter == 0) onSeasonLoadFinish.dispatch(null)
    }

    protected open fun doAttach() {}

    protected open fun doDetach() {}

    @JvmOverloads
    fun attach(info: LandscapeInfo? = null) {
        rootPart.attach()
        doAttach()
        if (info != null) {
            this.info = info
            info.onChange.addListener(onInfoChange)
        }

        val sky = PrecipiBox(this.yostage)
        sky.setPlay(true)
        sky.setSize(getWidth(), getHeight())
        addChild(sky)
        precipiBox = sky

        stageModel.onChange.addListener(onStageModelChange)

        val stage = checkNotNull(stage)
        // onHalfDayTick is attached to the stage's mouseEvent signal, so halfDayTick runs on every
        // mouse event.
        stage.mouseEvent.addListener(onHalfDayTick)
    }

    /**
     * Listeners are removed from the same signals that attach used.
     */
    fun detach() {
        val stage = checkNotNull(stage)
        stage.mouseEvent.removeListener(onHalfDayTick)
        stageModel.onChange.removeListener(onStageModelChange)
        info?.onChange?.removeListener(onInfoChange)

        if (precipiBox != null) {
            precipiBox!!.dispose()
        }
        rootPart.detach()
        doDetach()
    }

    fun contentLoadTaskStart(task: Task2) {
        // threadController is prepared before the task joins the watcher.
        threadController.prepare()
        contentTask.add(task)
    }

    fun resumeContentTasks(success: Boolean, breakOnError: Boolean) {
        if (contentErrorEvents.isEmpty()) return
        // The list is swapped first, so errors raised by the callbacks land in the new list and
        // are not replayed in this pass. Every queued callback gets the same success and
        // breakOnError.
        val queue = contentErrorEvents
        contentErrorEvents = ArrayList()
        val n = queue.size
        for (i in 0 until n) {
            queue[i]?.callback?.onResult(success, breakOnError)
        }
    }

    fun specialEvent(eventName: String?) {
        rootPart.specialEvent(eventName)
    }

    fun setViewport(viewportWidth: Int, viewportHeight: Int) {
        // Unchanged sizes return early. A zero width or height is logged and ignored, which keeps
        // the previous viewport; for example, 0x600 after 800x600 leaves 800x600 in place.
        if (MathUtil.isEqual(this.viewportWidth.toFloat(), viewportWidth.toFloat()) && MathUtil.isEqual(this.viewportHeight.toFloat(), viewportHeight.toFloat())) return
        if (viewportWidth == 0 || viewportHeight == 0) {
            DebugLog.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=$viewportWidth, viewportHeight=$viewportHeight")
            return
        }

        this.viewportWidth = viewportWidth
        this.viewportHeight = viewportHeight
        invalidate()
    }

    /**
     * The getter throws IllegalStateException until a view is assigned.
     */
    var view: LandscapeView
        get() = checkNotNull(_view)
        set(value) {
            // Assigning the same instance does nothing. Otherwise the old view leaves rootPart and
            // its resize listener is removed, the new view is added unless rootPart already holds
            // it, and its size is copied before onViewChange fires.
            val old = _view
            if (old === value) return
            if (old != null) {
                rootPart.remove(old)
                old.onResize.removeListener(onViewResize)
            }
            if (rootPart != value.parent) rootPart.add(value)
            value.onResize.addListener(onViewResize)

            _view = value
            setSize(value.getWidth(), value.getHeight())
            onViewChange.dispatch(null)
        }
    }
