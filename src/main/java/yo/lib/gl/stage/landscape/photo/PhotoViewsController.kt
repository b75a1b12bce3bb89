/*
 * Chooses between a landscape's default photo view and its night photo view from the sun's
 * elevation, and cross-fades between them. afterManifestPreload creates the views and hangs their
 * preloading under the landscape's preload task; once that succeeds, and later on every light
 * change, updateView decides which view should show. A fade is started by setTargetVisibility,
 * which puts both views into the root part and overlays a Callback2 drawing the night view's
 * display object at fadeAlpha. onFadeTick then moves that alpha each tick until it passes 0 or 1,
 * switches the landscape view and calls finishFade to remove the overlay and the tick listener.
 * The fields fadingView, targetVisibility, fadeDelay, fadeAlpha and alphaSpeedPerMs are the fade
 * state shared by these methods.
 */
package yo.lib.gl.stage.landscape.photo

import app.gl.Callback2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.util.MathUtil
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.SkyLandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

class PhotoViewsController: LandscapePart() {
    /**
     * Non-null only while a fade runs: set by setTargetVisibility, cleared by finishFade.
     */
    private var fadingView: LandscapeView? = null

    private var nightView: PhotoLandscapeView? = null

    /**
     * Direction of the running fade: true fades the night view in, false fades it out.
     */
    private var targetVisibility: Boolean = false

    // Composite task of night view preloading.
    private var nightViewLoadTask: Task2? = null

    private var defaultView: LandscapeView? = null

    /**
     * Overlay that renders the fading view's display object with fadeAlpha applied.
     */
    private var fadeDisplayObject: Callback2? = null

    /**
     * Milliseconds left before the alpha starts moving; onFadeTick counts it down.
     */
    private var fadeDelay: Long = 0

    /**
     * Current overlay alpha in 0..1. finishFade does not reset it, so the next fade starts from
     * where the last one ended.
     */
    private var fadeAlpha = 0f

    /**
     * Set by updateView from the sun elevation before each fade decision.
     */
    private var alphaSpeedPerMs = 0f

    /**
     * The sky view stands in until the photo views are preloaded.
     */
    override fun doInit() {
        setView(SkyLandscapeView(landscape))
    }

    /**
     * Relies on the faded view being nightView, the only view updateView ever fades.
     */
    private fun cancelFade() {
        finishFade()
        landscape.rootPart.remove(nightView!!)
    }

    override fun doAttach() {
        super.doAttach()
        // Before afterManifestPreload there are no photo views to choose from.
        if (defaultView == null) return
        updateView()
    }

    /**
     * The fade is cancelled first, while nightView is still referenced, so cancelFade can remove
     * it.
     */
    override fun doDispose() {
        if (fadingView != null) {
            cancelFade()
        }
        nightView?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
            nightView = null
        }
        nightViewLoadTask?.let {
            it.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
            defaultView = null
        }
    }

    fun afterManifestPreload(landscapePreloadTask: CompositeTask) {
        val viewsPreloadTask = CompositeTask()
        viewsPreloadTask.name = "viewsPreloadTask"
        viewsPreloadTask.onFinishSignal.addListener(
            object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    // On failure or after disposal, the landscape keeps whichever view was set
                    // below.
                    if (!viewsPreloadTask.isSuccess) return
                    if (isDisposed) {
                        return
                    }
                    updateView()
                }
            }
        )

        val info = checkNotNull(landscape.info)
        val viewInfo: LandscapeViewInfo = info.defaultView
        val view: PhotoLandscapeView = PhotoLandscapeView(landscape, viewInfo)
        view.name = "view.default"
        val task: Task2? = view.requestCompositePreloadTask()
        if (task != null) {
            viewsPreloadTask.add(task)
        }
        defaultView = view
        val nightViewInfo: LandscapeViewInfo? = findCurrentViewInfo()

        // If it is already night at preload time, the night view loads together with the default
        // one and is shown at once, with no fade.
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            val nightView = PhotoLandscapeView(landscape, nightViewInfo)
            nightView.name = "view." + nightViewInfo.id
            val task: Task2? = nightView.requestCompositePreloadTask()
            if (task != null) {
                viewsPreloadTask.add(task)
            }
            setView(nightView)
            this.nightView = nightView
        }
        else {
            setView(view)
        }
        // The landscape preload is not complete until the photo views have loaded too.
        landscapePreloadTask.add(viewsPreloadTask)
    }

    /**
     * Selects current landscape view, fading the night view in or out.
     */
    private fun updateView() {
        if (!isAttached) return
        // Non-null here, since doAttach and doStageModelChange only call this after
        // afterManifestPreload.
        val view = defaultView!!
        val sunElevation = stageModel.astro.sunMoonState.sunPosition.elevation
        alphaSpeedPerMs = MathUtil.map(sunElevation.toFloat(), SUN_ELEVATION_NIGHT.toFloat(), SUN_ELEVATION_DAY.toFloat(), 0.001f, 0.01f)
        // Above 10° of elevation a fade is close to instant: at 0.1 per ms, alpha crosses from 0
        // to 1 in about 10 ms.
        if (sunElevation > SUN_ELEVATION_DAY) alphaSpeedPerMs = 0.1f
        var viewInfo: LandscapeViewInfo? = findCurrentViewInfo()
        if (viewInfo != null && LandscapeViewInfo.ID_NIGHT == viewInfo.id) {
            // The night view is created lazily when night begins after a daytime preload.
            var nightView = nightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, viewInfo)
                nightView.name = "view.night"
                this.nightView = nightView
            }

            // night view preload is still running
            if (nightViewLoadTask != null) return
            // A non-null task is started while the default view stays shown, and
            // onNightViewPreloadFinish calls updateView again. A null task starts the fade
            // straight away.
            val nightViewLoadTask = nightView.requestCompositePreloadTask()
            this.nightViewLoadTask = nightViewLoadTask
            if (nightViewLoadTask != null) {
                nightViewLoadTask.onFinishSignal.addListener(onNightViewPreloadFinish)
                nightViewLoadTask.start()
                setView(view)
            } else {
                // Entrance mode 0 waits 1000 ms before fading in; any other mode fades in without
                // delay.
                setTargetVisibility(
                    nightView,
                    if (viewInfo.manifest.entranceMode == 0) 1000 else 0,
                    true
                )
            }
            return
        }
        // No night view info applies but a night view exists, so fade it out. setTargetVisibility
        // ignores this if it is already hidden.
        if (nightView != null) {
            setTargetVisibility(nightView!!, 0, false)
            return
        }
        setView(view)
    }

    /**
     * Throws if asked to fade the default view, or a different view while one is already fading.
     */
    private fun setTargetVisibility(fadingView: LandscapeView, fadeDelay: Long, targetVisibility: Boolean) {
        // A fade in the same direction is already running. A request in the opposite direction
        // just flips targetVisibility and keeps the overlay, reversing from the current alpha.
        if (this.fadingView != null && this.targetVisibility == targetVisibility) {
            return
        }
        // When idle, nothing happens if the night view's presence in the root part already matches
        // the target.
        if (this.fadingView == null && targetVisibility == (nightView?.parent != null)) {
            return
        }
        this.fadeDelay = fadeDelay
        this.targetVisibility = targetVisibility
        val defaultView: LandscapeView = this.defaultView!!
        if (defaultView == fadingView) {
            throw IllegalStateException("Default fadingView fade is not supported")
        }
        if (this.fadingView == null) {
            this.fadingView = fadingView
            val rootPart = landscape.rootPart
            // The fading view is removed first so that it is added back after the default view.
            if (defaultView.parent == null) {
                if (fadingView.parent != null) {
                    rootPart.remove(fadingView)
                }
                rootPart.add(defaultView)
            }
            if (fadingView.parent == null) {
                rootPart.add(fadingView)
            }
            val fadeDisplay = Callback2()
            fadeDisplay.name = "fadeDisplay, fadingView.name=" + fadingView.name
            fadeDisplay.setEnabled(true)
            rootPart.contentContainer.addChild(fadeDisplay)
            if (!fadingView.isAttached) throw IllegalStateException("fadingView is detached")
            fadeDisplay.setSource(fadingView.dob ?: throw IllegalStateException("fadingView.getDob() is null"))
            rootPart.contentContainer.addChild(fadeDisplay.output())
            // The overlay starts at the stored alpha rather than at 0 or 1.
            fadeDisplay.output().alpha = fadeAlpha
            this.fadeDisplayObject = fadeDisplay
            stageModel.ticker.onTick.addListener(onFadeTick)
        } else if (this.fadingView != fadingView) {
            throw IllegalStateException("fadingView is not null")
        }
    }

    private fun finishFade() {
        // Releases the overlay and detaches it and its output from their container, then stops the
        // tick updates.
        val fadeDisplayObject = this.fadeDisplayObject

        if (fadeDisplayObject != null) {
            val container = fadeDisplayObject.parent
            if (!fadeDisplayObject.isDisposed) {
                fadeDisplayObject.release()
                if (container != null) container.removeChild(fadeDisplayObject)
                if (container != null) container.removeChild(fadeDisplayObject.output())
            }
        }

        this.fadeDisplayObject = null
        this.fadingView = null
        stageModel.ticker.onTick.removeListener(onFadeTick)
    }

    /**
     * Updates the view when the light changes.
     */
    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (defaultView == null) return
        // Only full or light changes can move the sun across the thresholds; other deltas are
        // ignored.
        if (delta.all) {
            updateView()
            return
        }
        if (delta.light) {
            updateView()
            return
        }
    }

    private fun setView(view: LandscapeView) {
        landscape.view = view
    }
    
    private val onNightViewPreloadFinish = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            val task = (event as TaskEvent).getTask()
            // The task is cleared before the success check, so a failed load is requested again on
            // the next updateView.
            nightViewLoadTask = null
            if (!task.isSuccess) return
            if (!isAttached) return
            updateView()
        }
    }
    
    /**
     * Returns the night view info only while the sun is below 1.5°. Otherwise, or when the
     * landscape defines no night view, it returns null.
     */
    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        var viewInfo: LandscapeViewInfo? = null
        val sunElevation = stageModel.astro.sunMoonState.sunPosition.elevation
        if (sunElevation < SUN_ELEVATION_NIGHT) {
            viewInfo = checkNotNull(landscape.info).findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return viewInfo
    }

    private val onFadeTick = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            val lp: LandscapePart = landscape.rootPart
            val fadeDisplayObject = checkNotNull(this@PhotoViewsController.fadeDisplayObject?.output())
            val defaultView = checkNotNull(this@PhotoViewsController.defaultView)
            val fadingView = checkNotNull(this@PhotoViewsController.fadingView)
            var end = false
            val delta = stageModel.ticker.deltaMs
            // During the delay, ticks only count it down and the alpha stays put. For example, a
            // 1000 ms delay with 16 ms ticks lasts 63 ticks.
            if (fadeDelay != 0L) {
                fadeDelay -= delta
                if (fadeDelay < 0) {
                    fadeDelay = 0
                }
                return
            }
            // Once the alpha passes 1, the night view's own display object goes into the content
            // container and the default view is removed. The night view then becomes the landscape
            // view.
            if (targetVisibility) {
                fadeAlpha += delta * alphaSpeedPerMs
                if (fadeAlpha > 1) {
                    fadeAlpha = 1f
                    end = true
                    lp.contentContainer.addChild(checkNotNull(fadingView.dob))
                    lp.remove(defaultView)
                    setView(fadingView)
                }
            } else {
                // Once the alpha drops below 0, the night view is removed and the default view is
                // the landscape view again.
                fadeAlpha -= delta * alphaSpeedPerMs
                if (fadeAlpha < 0) {
                    fadeAlpha = 0f
                    end = true
                    lp.remove(fadingView)
                    setView(defaultView)
                }
            }

            // The final alpha is applied before finishFade detaches the overlay.
            fadeDisplayObject.alpha = fadeAlpha
            if (end) {
                finishFade()
            }
        }
    }

    companion object {
        private const val NIGHT_ENTRANCE_DELAY_MS = 1000L
        private const val SUN_ELEVATION_DAY = 10.0
        private const val SUN_ELEVATION_NIGHT = 1.5
    }
}
