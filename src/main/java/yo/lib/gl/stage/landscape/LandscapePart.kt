/*
 * Builds a tree of landscape parts, each of which can bind to a display object (dob) in the
 * stage's display tree and move it for parallax. Parts go through init, then start, then attach,
 * and later detach and dispose. Each public step recurses into children, and add() brings a new
 * child up to the stage its parent has already reached. Subclasses plug in through the empty do*
 * hooks. A part's parallax distance is its own parallaxDistance or the nearest ancestor's; it is
 * cached per part and the cache is cleared downward when the value changes. Children put their
 * dobs into the parent's contentContainer, which is an explicit container, the parent's own dob,
 * or an ancestor's container.
 */
package yo.lib.gl.stage.landscape

import app.event.Signal
import app.gl.Callback2
import app.gl.TextureSprite
import app.sound.SoundManager
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Stage
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.util.MathUtil
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Node of the landscape part tree. A part may own a display object (dob) that is found at [path]
 * inside the parent's content container or created by doCreateDob().
 */
open class LandscapePart {
    /**
     * Name of the part, shown by toString().
     */
    @JvmField
    var name: String? = null
    /**
     * Parent of this part.
     */
    @JvmField
    var parent: LandscapePart? = null
    /**
     * When true, attach() runs doContentAttach and attaches children, and contentContainer falls
     * back to the dob or the parent's container. When false, children attach only through
     * setContentContainer, and contentContainer throws until one is set.
     */
    @JvmField
    protected var isAutoContentContainer = true
    /**
     * Landscape that is ascendant of this part
     */
    lateinit var landscape: Landscape
    /**
     * Wrap a found dob that is not a container into a new container.
     */
    @JvmField
    var wantContainer = false
    /**
     * Path of the dob inside the parent's content container.
     */
    @JvmField
    protected var path: String?
    private val anchor: String?
    /**
     * Dispatched on detach.
     */
    @JvmField
    var onDetach = Signal<Any?>()
    /**
     * DisplayObject corresponding to this part.
     */
    @JvmField
    var dob: DisplayObject? = null
    /**
     * Children of this part.
     */
    @JvmField
    var children = ArrayList<LandscapePart>()
    /**
     * true while the part is attached
     */
    @JvmField
    var isAttached = false
    /**
     * true if no dob was found at the path, or the found container has no children
     */
    var isEmpty = false
        /**
         * Set by doAttachDob on each attach; only readable from outside.
         */
        private set
    /**
     * Dob created by doCreateDob() when nothing was found at the path
     */
    @JvmField
    protected var createdDob: DisplayObject? = null
    /**
     * Local version of stageModel
     */
    lateinit var stageModel: YoStageModel
    /**
     * our position at the time we loaded the stage element
     */
    private var initialLocation: Point2? = null
    /**
     * Height of the dob measured at the end of doAttachDob; doReflectParallax uses it as the base
     * for the vertical stretch when nearParallaxDistance is set.
     */
    private var initialHeight = 0f
    /**
     * helper render texture object
     */
    var screenTextureObject: Callback2? = null
    /**
     * If this part should be visible
     */
    var visible: Boolean = true
        set(visibleValue) {
            if (field == visibleValue) return
            field = visibleValue
            // Showing attaches only if the parent is already attached; otherwise the part waits
            // for the parent's attach to reach it through attachChildren.
            if (visibleValue) {
                // Throws if a parentless part is made visible.
                val parent = checkNotNull(parent)
                if (parent.isAttached) {
                    attach()
                }
            } else {
                if (this.isAttached) {
                    detach()
                    // Hiding also makes the stage dob at path invisible, so artwork placed in the
                    // display tree does not stay on screen.
                    hideStageDob()
                }
            }
        }
    /**
     * When true, attachDob wraps the dob in a Callback2 scaled by renderedTextureScale and inserts
     * it at index 0 of the parent's content container.
     */
    var isRenderedToTexture = false
    private var nearParallaxDistance = Float.NaN
    /**
     * Shows that this item has been disposed and is not in use anymore
     */
    @JvmField
    var isDisposed = false
    /**
     * if this resource has been previously opened
     */
    protected var wasOpened: Boolean = false
    open var distance = Float.NaN
        set(value) {
            // Values within MathUtil.isEqual tolerance are ignored.
            if (MathUtil.isEqual(field, value)) {
                return
            }
            field = value
        }
    var renderedTextureScale = 1f
    open var parallaxDistance = Float.NaN
        set(parallaxDistance) {
            if (field == parallaxDistance) return
            field = parallaxDistance
            // Clears the cached distance of this part and of descendants that inherit it, so the
            // next requestDobParallaxDistance recomputes it.
            deepResetDobParallaxDistance(this)
        }
    open val vectorScale: Float
        get() = view.vectorScale
    /**
     * Only applied to a created dob: x becomes vectorX * vectorScale; NaN leaves x as it is.
     */
    @JvmField
    var vectorX = Float.NaN
    @JvmField
    var vectorY = Float.NaN
    open val yostage: YoStage
        get() = landscape.yostage
    /**
     * Preload task of this part, cleared when it finishes.
     */
    protected var preloadTask: Task2? = null
    val stage: Stage
        get() = checkNotNull(landscape.stage)
    /**
     * Distance in pixels simulating Z value, converted to meters by pixelsPerMeter.
     */
    private var pseudoZ = Float.NaN
    /**
     * Part has been started.
     */
    @JvmField
    var isStarted = false
    /**
     * Cache flag for isParallaxSetInDescendant; once it is set, the stored answer is returned
     * without rescanning the children.
     */
    private var isParallaxSetInDescendantValid: Boolean = false
    private var myIsParallaxSetInDescendant: Boolean = false
    /**
     * Cached result of requestDobParallaxDistance()
     */
    private var dobParallaxDistance = Float.NaN
    /**
     * Tracked separately because NaN is a valid cached result, meaning no part up to the root has
     * a parallax distance.
     */
    private var isDobParallaxDistanceValid: Boolean = false
    /**
     * When not NaN, doReflectParallax takes the vertical shift from this distance instead of the
     * inherited parallax distance.
     */
    @JvmField
    protected var myYParallaxDistance = Float.NaN
    /**
     * Explicit content container. Does not have to be the same as this display object
     */
    @JvmField
    protected var _contentContainer: DisplayObjectContainer? = null
    /**
     * View of the tree root, taken lazily from the parent.
     */
    open val view: LandscapeView by lazy {
        // Resolved on first read by walking up the parents, so a parent must be set by then; the
        // value then stays fixed even if the part is moved.
        checkNotNull(parent).view
    }
    private var isInitialized = false

    val soundManager: SoundManager
        get() = checkNotNull(landscape.stageModel.soundManager)

    /**
     * @param path path of the dob inside the parent's content container, like "root/label"
     */
    @JvmOverloads
    constructor(landscape: Landscape?, path: String?, anchor: String? = null) {
        // With a landscape the part initializes at once. Without one, init happens when the part
        // is added to an initialized parent or when init() is called.
        this.path = path
        this.anchor = anchor
        if (landscape != null) {
            init(landscape)
        }
    }

    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    open fun isPlay(): Boolean {
        return landscape.isPlay()
    }

    /**
     * Adds child to the end.
     */
    fun add(child: LandscapePart) {
        add(-1, child)
    }

    /**
     * @param index if -1  then add to end
     */
    fun add(index: Int, child: LandscapePart) {
        // A child moved from another parent is removed there first, which detaches it. It is then
        // brought up to this part's state in order: init, start, attach, each only if this part
        // has reached that step. Example: adding to a started but detached parent inits and starts
        // the child but leaves it detached.
        val parent = child.parent
        parent?.remove(child)
        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        child.parent = this
        if (isInitialized && !child.isInitialized) {
            child.init()
        }
        if (this.isStarted && !child.isStarted) {
            child.start()
        }
        if (this.isAttached && !child.isAttached) {
            child.attach()
        }
    }

    /**
     * Only doStart runs here if the part is not started; children are not started. A set pseudoZ
     * becomes a distance in meters, e.g. pseudoZ 200 with pixelsPerMeter 40 gives distance 5.
     */
    open fun attach() {
        if (!this.isStarted) {
            this.startShallow()
        }
        if (this.isAttached) {
            Log2.logSevere("LandscapePart.attach(), second call")
            return
        }
        if (!pseudoZ.isNaN()) {
            distance = pseudoZ / this.view.pixelsPerMeter
        }
        // Binds the dob and marks the part attached before children attach, so their
        // contentContainer lookups can resolve to this part's dob.
        this.attachShallow()
        // With a manual content container, children are attached later by setContentContainer
        // instead.
        if (isAutoContentContainer) {
            this.doContentAttach()
            this.attachChildren()
        }
        this.doAfterAttach()
    }

    /**
     * Hidden children stay detached, but their stage dob at path is made invisible so preplaced
     * artwork does not show.
     */
    protected fun attachChildren() {
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part.visible) {
                if (!part.isAttached) {
                    part.attach()
                }
            } else {
                part.hideStageDob()
            }
        }
    }

    /**
     * Builds a dob for the key; delegated to the parent by default.
     */
    open fun buildDobForKey(key: String?): DisplayObject {
        // Walks up the parents until one overrides this; throws at a root that does not.
        return checkNotNull(parent).buildDobForKey(key)
    }

    /**
     * Detaches children and the dob of this part.
     */
    open fun detach() {
        if (!isAttached) {
            Log2.logSevere("LandscapePart.detach(), part is not attached")
            return
        }
        // The flag is cleared first, so a detach call made from the hooks below is logged and
        // ignored. The order is children first, then onDetach listeners, then doDetach, and
        // finally the dob is released.
        isAttached = false
        detachChildren()
        onDetach.dispatch(null)
        doDetach()
        if (dob != null) {
            detachDob()
        }
    }

    protected fun detachChildren() {
        val n = children.size
        // Loops over a snapshot, so changes to children made while a child detaches do not shift
        // the loop indices.
        val a = ArrayList<LandscapePart>(n)
        for (i in 0 until n) {
            a.add(children[i])
        }
        for (i in 0 until n) {
            val part = a[i]
            if (part.isAttached) {
                part.detach()
            }
        }
    }

    /**
     * Order matters: detach, then dispose every child, then the doDispose hook, then unlink from
     * the parent. isDisposed is set last.
     */
    open fun dispose() {
        if (isAttached) {
            this.detach()
        }
        removeAll()
        this.doDispose()
        val parent = parent
        parent?.remove(this)
        this.parent = null
        isDisposed = true
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * True if this part or any ancestor has an explicit content container; at a root without one,
     * checkNotNull throws.
     */
    open fun isContentSet(): Boolean {
        return if (_contentContainer == null) {
            val parent = checkNotNull(parent)
            parent.isContentSet()
        } else {
            true
        }
    }

    /**
     * If this part was opened before, its children get opened() again on reattach, including
     * children that are not attached yet.
     */
    private fun attachShallow() {
        if (this.isAttached) {
            Log2.logSevere("LandscapePart.attachShallow(), second call")
            return
        }
        isAttached = true
        attachDob()
        this.doAttach()
        for (part in children) {
            if (wasOpened) {
                part.opened()
            }
        }
    }

    protected open fun doAttach() {}

    protected open fun doContentAttach() {}

    protected open fun doContentDetach() {}

    protected open fun doAfterAttach() {}

    protected open fun doDispose() {}

    protected open fun doDetach() {}

    /**
     * The dob must be null here; detachDob clears it. The render texture object is created only
     * while screenTextureObject is null.
     */
    private fun attachDob() {
        if (this.dob != null) {
            Log2.logSevere("LandscapePart.attachDob(), sprite is already attached")
            return
        }
        this.doAttachDob()
        if (isRenderedToTexture && screenTextureObject == null) {
            val o = Callback2()
            o.name = "screenTextureObject inside LandscapePart, name=" + name
            o.scale = renderedTextureScale
            // Uses the dob that doAttachDob has just set.
            o.setSource(dob)
            val parent = parent
            checkNotNull(parent)
            val contentContainer = parent.contentContainer
            checkNotNull(contentContainer)
            contentContainer.addChildAt(o, 0)
            screenTextureObject = o
        }
    }

    /**
     * Moves the dob back to its recorded location so that parallax shifts do not stay in the
     * display tree, then drops the reference. Removing a created dob is left to doDetachDob.
     */
    private fun detachDob() {
        val dob = checkNotNull(this.dob)
        doDetachDob()
        val initialLocation = initialLocation
        if (initialLocation != null) {
            dob.x = initialLocation.x
            dob.y = initialLocation.y
        }
        this.dob = null
    }

    /**
     * Removes the created dob from its container.
     */
    protected open fun doDetachDob() {
        // Only the created dob is removed; a dob found at path stays in the display tree.
        val createdDob = createdDob ?: return
        createdDob.parent?.removeChild(createdDob)
    }

    /**
     * Creates the dob used when nothing is found at the path.
     */
    protected open fun doCreateDob(): DisplayObject? {
        return DisplayObjectContainer()
    }

    /**
     * Called when we add DisplayObject on stage
     */
    protected open fun doAttachDob() {
        // A part without a path gets no dob. For "root/label", container "root" is found by
        // DisplayUtil.findByPath in the parent's content container, and child "label" is then
        // looked up in it. Text after the first slash is passed to getChildByNameOrNull as a
        // single name.
        val path = this.path ?: return
        val parent = parent
        var container = checkNotNull(parent?.contentContainer)
        val divider = path.indexOf("/")
        var name = path
        var dob: DisplayObject?
        if (divider != -1) {
            name = path.substring(divider + 1)
            val containerPath = path.substring(0, divider)
            val found = DisplayUtil.findByPath(container, containerPath)
            if (found !is DisplayObjectContainer) {
                Log2.logSevere("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            container = found
        }
        // A dob found by name is reused. Otherwise the part uses createdDob, which is created once
        // and kept across attach cycles.
        dob = container.getChildByNameOrNull(name)
        isEmpty = dob == null
        val pixelsPerMeter = this.view.pixelsPerMeter
        if (dob != null) {
            val isContainer = dob is DisplayObjectContainer
            // The found dob is moved into a new container at the same index. Its position is set
            // to zero and it is renamed WRAPPED_CONTENT_NAME, so the wrapper takes over the old x,
            // y and name.
            if (!isContainer && wantContainer) {
                val doc = DisplayObjectContainer()
                doc.x = dob.x
                doc.y = dob.y
                doc.name = dob.name
                if (isContainer) {
                    doc.isInteractive = dob.isInteractive
                }
                val index = container.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = WRAPPED_CONTENT_NAME
                doc.addChild(dob)
                container.addChildAt(doc, index)
                dob = doc
            }
            // A TextureSprite is never empty, and neither is a found dob that is not a container.
            isEmpty = dob is DisplayObjectContainer && dob !is TextureSprite && dob.children.size == 0

            // Forced visible, which undoes an earlier hideStageDob on this dob.
            dob.isVisible = true
            if (!this.distance.isNaN()) {
                // Converts meters to pixels: distance 5 with pixelsPerMeter 40 gives pseudoZ 200.
                dob.pseudoZ = this.distance * pixelsPerMeter
            }
            this.dob = dob
        } else {
            var created = createdDob
            if (created == null) {
                created = checkNotNull(this.doCreateDob())
                createdDob = created
            }
            dob = created
            if (!this.distance.isNaN()) {
                dob.pseudoZ = this.distance * pixelsPerMeter
            }
            this.dob = dob
            if (!this.distance.isNaN()) {
                dob.pseudoZ = this.distance * pixelsPerMeter
            }
            val vectorScale = this.vectorScale
            if (!vectorX.isNaN()) {
                dob.x = this.vectorX * vectorScale
            }
            if (!vectorY.isNaN()) {
                dob.y = vectorY * vectorScale
            }
            dob.name = name
            val anchor = anchor
            // null appends the dob, ANCHOR_FIRST puts it at index 0, and any other anchor inserts
            // it at the anchor's index. Example: with children [a,b,c] and anchor "b" the result
            // is [a,new,b,c]. If the anchor is missing, the index is size-1, giving [a,b,new,c].
            when (anchor) {
                null -> container.addChild(dob)
                ANCHOR_FIRST -> container.addChildAt(dob, 0)
                else -> {
                    val anchorObject = container.getChildByNameOrNull(anchor)
                    var anchorIndex = container.children.size - 1
                    if (anchorObject == null) {
                        Log2.logSevere("LandscapePart.doAttachDob(), anchor not found, myPath=$path, myAnchor=" + anchor)
                    } else {
                        anchorIndex = container.children.indexOf(anchorObject)
                        if (anchorIndex == -1) {
                            Log2.logSevere("LandscapePart, anchorIndex = -1, myPath=$path, myAnchor=" + anchor)
                            anchorIndex = container.children.size - 1
                        }
                    }
                    container.addChildAt(dob, anchorIndex)
                }
            }
        }

        // The recorded location is the base for doReflectParallax and is restored on detach.
        this.setInitialLocation(dob.x, dob.y)
        initialHeight = DisplayUtil.getObjectHeight(checkNotNull(this.dob))
    }

    /**
     * x becomes the initial x plus land.projectShiftAtDistance of the inherited parallax distance.
     * y uses the shift at myYParallaxDistance if set. With a near distance, scaleY is (nearShiftY
     * - baseShiftY + initialHeight) / initialHeight; for example shifts of 30 and 10 with height
     * 100 give 1.2. Without a recorded location the dob is placed at the raw shift.
     */
    protected open fun doReflectParallax() {
        val dob = dob ?: return
        val distance = requestDobParallaxDistance()
        val land = checkNotNull(view.land)
        var d = land.projectShiftAtDistance(distance)
        val initialLocation = initialLocation
        if (initialLocation != null) {
            dob.x = initialLocation.x + d.x
            d = if (!myYParallaxDistance.isNaN()) {
                land.projectShiftAtDistance(myYParallaxDistance)
            } else {
                d
            }
            dob.y = initialLocation.y + d.y
            val yStart = d.y
            if (!nearParallaxDistance.isNaN()) {
                val nearDelta = land.projectShiftAtDistance(nearParallaxDistance).y - yStart
                dob.scaleY = (nearDelta + initialHeight) / initialHeight
            }
        } else {
            dob.x = d.x
            dob.y = d.y
        }
    }

    fun removeAll() {
        // Each dispose removes the child from the list through remove(). The counter stops the
        // loop after 1000 rounds, with a log, if a child stays in the list.
        var c = 1000
        while (children.size != 0) {
            children[0].dispose()
            if (--c < 0) {
                Log2.logSevere("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList<LandscapePart>()
    }

    fun remove(child: LandscapePart) {
        // Children of other parents are ignored; an attached child is detached before it is
        // unlinked.
        if (child.parent !== this) {
            return
        }
        if (child.isAttached) {
            child.detach()
        }
        val i = children.indexOf(child)
        if (i != -1) {
            children.removeAt(i)
        } else {
            Log2.logSevere("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null
    }

    /**
     * Requires a parent; checkNotNull throws otherwise. If the parent is attached, a visible part
     * runs doContentAttach before attachShallow, which is the reverse of the order in attach(); a
     * hidden part only hides its stage dob. Children are started after that, and doAfterAttach
     * runs only after all of them.
     */
    fun start() {
        if (isStarted) {
            Log2.logSevere("LandscapePart.start(), second time call")
            return
        }
        this.startShallow()
        val parent = checkNotNull(parent)
        if (parent.isAttached) {
            if (this.visible) {
                this.doContentAttach()
                this.attachShallow()
            } else {
                this.hideStageDob()
            }
        }
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part.isStarted) continue
            part.start()
        }
        if (parent.isAttached) {
            this.doAfterAttach()
        }
    }

    private fun startShallow() {
        if (this.isStarted) {
            Log2.logSevere("LandscapePart.startShallow(), second time call")
            return
        }
        this.doStart()
        isStarted = true
    }

    /**
     * Returns the container to which children of this part add their dobs.
     * Without an explicit content container it is the dob of this part or the parent's content container.
     */
    val contentContainer: DisplayObjectContainer
        get() {
            // In manual mode a missing container throws, after the landscape id is recorded in
            // Crashlytics.
            if (!this.isAutoContentContainer) {
                val result = _contentContainer
                if (result == null) {
                    Crashlytics.setString("landscape", landscape.info?.id)
                    throw IllegalStateException("myContentContainer is null unexpectedly, this=$this")
                }
                return result
            }
            // In auto mode the lookup goes from the explicit container to this dob to the parent's
            // container, recursively. A dob that is not a container throws, so a found plain dob
            // cannot hold children unless wantContainer wraps it.
            var container: DisplayObject? = _contentContainer
            if (container == null) {
                container = dob
            }
            if (container == null) {
                val parent = checkNotNull(parent)
                container = parent.contentContainer
            }
            if (container !is DisplayObjectContainer) {
                throw IllegalStateException()
            }
            return container
        }

    protected open fun doStart() {}

    /**
     * Lays out this part and its attached visible children.
     */
    fun layout() {
        // Only started parts lay out; children are laid out only when they are attached and
        // visible.
        if (!isStarted) {
            return
        }
        this.doLayout()
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part.isAttached && part.visible) {
                part.layout()
            }
        }
    }

    /**
     * Unlike layout, this reaches every child whether or not it is attached or started.
     */
    fun halfDayTick() {
        this.doHalfDayTick()
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            part.halfDayTick()
        }
    }

    fun stageModelChange(delta: YoStageModelDelta) {
        // Parts that are not attached skip the delta, and so does their whole subtree.
        if (!this.isAttached) return
        this.doStageModelChange(delta)
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            part.stageModelChange(delta)
        }
    }

    /**
     * part should implement this method to sync with stage model changes
     * @param delta - the stage model delta
     */
    protected open fun doStageModelChange(delta: YoStageModelDelta) {}

    protected open fun doLayout() {}

    protected open fun doHalfDayTick() {}

    /**
     * True when any descendant has its own parallaxDistance; the first hit ends the scan.
     */
    fun isParallaxSetInDescendant(): Boolean {
        if (isParallaxSetInDescendantValid) return myIsParallaxSetInDescendant
        for (part in children) {
            if (part.parallaxDistance.isNaN() && !part.isParallaxSetInDescendant()) continue
            myIsParallaxSetInDescendant = true
            break
        }
        isParallaxSetInDescendantValid = true
        return myIsParallaxSetInDescendant
    }

    /**
     * Parallax distance of this part or of the nearest ancestor that has one, cached.
     */
    protected fun requestDobParallaxDistance(): Float {
        // Walks up from this part until it finds a value or reaches the root; the root's own value
        // counts when the walk gets there. Example: this part NaN, parent NaN, grandparent 50
        // gives 50, which is cached. Called on the root itself, it returns NaN without caching.
        if (this.isDobParallaxDistanceValid) return dobParallaxDistance
        val rootPart = landscape.rootPart
        if (this === rootPart) return Float.NaN
        var result = parallaxDistance
        var part: LandscapePart = this
        while (result.isNaN() && part !== rootPart) {
            part = checkNotNull(part.parent)
            result = part.parallaxDistance
        }
        dobParallaxDistance = result
        isDobParallaxDistanceValid = true
        return result
    }

    /**
     * doOpened runs before the attached children are opened. wasOpened is set afterwards, so a
     * later attachShallow opens children again.
     */
    fun opened() {
        this.doOpened()
        for (part in children) {
            if (part.isAttached) {
                part.opened()
            }
        }
        wasOpened = true
    }

    protected open fun doOpened() {}

    /**
     * Returns true if event was handled.
     * Subclasses override doSpecialEvent() to implement actions.
     */
    fun specialEvent(event: String?): Boolean {
        // Depth-first; the first part that handles the event stops the search.
        if (this.doSpecialEvent(event)) return true
        for (part in children) {
            if (part.specialEvent(event)) {
                return true
            }
        }
        return false
    }

    protected open fun doSpecialEvent(event: String?): Boolean {
        return false
    }

    /**
     * Suspend/Resume LandscapePart
     */
    open fun setPlay(play: Boolean) {
        // This part's doPlay always runs; only attached children receive the call.
        this.doPlay(play)
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part.isAttached) {
                part.setPlay(play)
            }
        }
    }

    protected open fun doPlay(play: Boolean) {}

    /**
     * Returns the preload task of this part combined with the preload tasks of its descendants.
     */
    fun requestCompositePreloadTask(): Task2? {
        // Returns the part's own task when no descendant has one. Otherwise it returns a
        // CompositeTask holding the own task first and then each child's result in order, or null
        // when no task exists. Tasks that have finished have been cleared, so they drop out.
        var result = preloadTask
        var compositeTask: CompositeTask? = null
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            val childTask = part.requestCompositePreloadTask()
            if (childTask != null) {
                if (compositeTask == null) {
                    compositeTask = CompositeTask()
                    compositeTask.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=$this"
                    if (result != null) {
                        compositeTask.add(result)
                    }
                    result = compositeTask
                }
                compositeTask.add(childTask)
            }
        }
        return result
    }

    /**
     * Copy initial location
     */
    private fun setInitialLocation(x: Float, y: Float) {
        // The Point2 instance is reused after the first call.
        if (initialLocation == null) {
            initialLocation = Point2(x, y)
        }
        initialLocation!!.x = x
        initialLocation!!.y = y
    }

    /**
     * Sets relative distance in "pixels" simulating Z value
     */
    fun setPseudoZ(value: Float) {
        // Stored for the next attach when detached; applied at once when attached. Throws if
        // pixelsPerMeter is NaN.
        pseudoZ = value
        if (!isAttached) return
        val pixelsPerMeter = view.pixelsPerMeter
        if (pixelsPerMeter.isNaN()) throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + path)
        distance = pseudoZ / pixelsPerMeter
    }

    /**
     * Sets the container to which children add their dobs.
     */
    fun setContentContainer(ob: DisplayObjectContainer) {
        // When a container is replaced, children are detached and doContentDetach runs before the
        // switch. They are attached again only if this part is attached and the new container
        // already has children, so an empty container leaves them detached.
        if (_contentContainer === ob) return
        if (_contentContainer != null) {
            this.detachChildren()
            this.doContentDetach()
        }
        _contentContainer = ob
        if (this.isAttached && ob.children.size != 0) {
            this.doContentAttach()
            this.attachChildren()
        }
    }

    /**
     * A null object is reported to Crashlytics and ignored; otherwise the "ground" color is used.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject?, distance: Float) {
        if (ob == null) {
            Crashlytics.recordException(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, distance, "ground")
    }

    /**
     * Initializes this part and its children and creates the preload task.
     */
    fun init() {
        // The public entry point throws on a second call; the constructor goes through the private
        // overload instead.
        if (this.isInitialized) throw IllegalStateException("init() called for the second time")
        this.init(null)
    }

    /**
     * The landscape comes from the argument, or from the parent if it is not yet set. doInit runs
     * before children are initialized, and the preload task is created after them.
     */
    private fun init(landscape: Landscape?) {
        if (landscape != null) {
            this.landscape = landscape
        } else if (!this::landscape.isInitialized) this.landscape = checkNotNull(parent).landscape
        isInitialized = true
        stageModel = this.landscape.stageModel
        this.doInit()

        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part.isInitialized) continue
            part.init()
        }

        val task = this.doCreatePreloadTask()
        preloadTask = task
        task?.let {
            if (!it.hasName()) it.name = "LandscapePart.preloadTask, path=" + path
            // When the task finishes, the listener clears preloadTask once, which drops the task
            // from requestCompositePreloadTask.
            it.onFinishSignal.addOnceListener(object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    preloadTask = null
                }
            })
        }
    }

    protected open fun doCreatePreloadTask(): Task2? {
        return null
    }

    protected open fun doInit() {

    }

    /**
     * Fills the dob's color transform from the stage model for this distance and color name, then
     * applies it.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject, distance: Float, colorName: String?) {
        val t = ob.requestColorTransform()
        stageModel.findColorTransform(t, distance, colorName)
        ob.applyColorTransform()
    }

    /**
     * Hides whatever the display tree holds at path in the parent's content container, whether or
     * not this part owns it.
     */
    private fun hideStageDob() {
        val path = path ?: return
        val dobs = DisplayUtil
        val d = dobs.findByPath(checkNotNull(parent).contentContainer, path)
        if (d != null) {
            d.isVisible = false
        }
    }

    override fun toString(): String {
        return when {
            name != null -> super.toString() + ", name=" + name
            else -> super.toString()
        }
    }

    companion object {
        /**
         * Anchor value that inserts a created dob at index 0 of its container.
         */
        const val ANCHOR_FIRST = "#first"
        /**
         * Name given to a dob that wantContainer has wrapped in a new container.
         */
        const val WRAPPED_CONTENT_NAME = "content"

        /**
         * Clears the cached parallax distance of this part and of descendants that inherit it. A
         * child with its own parallaxDistance keeps its cache, and so does its subtree, because
         * its value does not depend on ancestors. A child whose cache is not valid is still
         * visited, since its descendants may have cached a value on their own.
         */
        private fun deepResetDobParallaxDistance(part: LandscapePart) {
            part.dobParallaxDistance = Float.NaN
            part.isDobParallaxDistanceValid = false
            val n = part.children.size
            for (i in 0 until n) {
                val child = part.children[i]
                if (child.parallaxDistance.isNaN()) {
                    deepResetDobParallaxDistance(child)
                }
            }
        }
    }
}
