/*
 * Wraps a display object as an actor with a world position (x, y, z) and maps it to stage
 * coordinates, scale and mirroring through an optional Scaler projector. The world setters write
 * the projected stage x and y. Changes to depth, direction, flip and scale all go through
 * updateDobScale, which combines the stored scale, the projector's depth factor and a horizontal
 * flip. Only one script is current at a time: runScript replaces it at once, while runScriptSmooth
 * queues the new script for the next control point or for when the current one finishes. An
 * optional Ticker drives tick, and disposal detaches the ticker, clears scripts and dispatches
 * onDisposed.
 */
package rs.lib.gl.actor

import app.core.DeviceProfile
import app.core.Scaler
import app.event.Signal
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.Log2
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rect2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.core.script.Script
import app.core.time.Ticker

/**
 * The constructor rejects a null content, but content is only attached as a child in doAdded and
 * detached in doRemoved.
 */
open class Dob(content: DisplayObject?): DisplayObjectContainer() {

	@JvmField
	var content: DisplayObject
	/**
	 * When true, runScriptSmooth replaces a running script immediately instead of queueing the new
	 * one.
	 */
	var isIdle = false
	@JvmField
	var script: Script? = null
	@JvmField
	var onControlPoint = Signal<Event>()
	@JvmField
	var onDisposed: Signal<NamedActorLink>
	@JvmField
	var autodispose = false
	@JvmField
	var onFlipX = Signal<Event>()
	/**
	 * Script waiting to start, set only by runScriptSmooth while another script runs.
	 */
	private var myNextScript: Script? = null
	var ax: Float = 0.toFloat()
	@JvmField
	var vx: Float = 0.toFloat()
	@JvmField
	var vy: Float = 0.toFloat()
	@JvmField
	var vz: Float = 0.toFloat()
	/**
	 * Target X velocity (for x transformation on ground)
	 */
	var targetVx: Float = 0.toFloat()
	/**
	 * Game play projector
	 */
	var projector: Scaler? = null
	/**
	 * Scale before the depth factor and flip are applied; the displayed super.scaleX and
	 * super.scaleY are derived from these in updateDobScale.
	 */
	private var myScaleX = 1f
	private var myScaleY = 1f
	private var myFlipX: Boolean = false
	var width: Float = 0.toFloat()
	var height: Float = 0.toFloat()
	/**
	 * Dob scale
	 */
	override var scale: Float
		get() = myScaleX
		set(value) {
			// Both axes get the same value, which is why the getter can return myScaleX alone.
			myScaleY = value
			myScaleX = myScaleY
			updateDobScale()
		}
	/**
	 * Direction the content is drawn facing; updateDobScale compares it with myDirection to decide
	 * mirroring.
	 */
	private var myMcDirection = 2
	private var myLocationTransform: ActorMarker? = null
	private var myWorldX: Float = 0.toFloat()
	protected var myWorldY: Float = 0.toFloat()
	@JvmField
	protected var myWorldZ: Float = 0.toFloat()
	/**
	 * Current Dob direction (seen by gameplay logic)
	 */
	protected var myDirection: Int = 2
	private var myIsPlay = true
	private var myIsZOrderUpdateEnabled: Boolean = false
	/**
	 * Automatic update of timeline
	 */
	protected var myTicker: Ticker? = null
	/**
	 * Re-projects stage y from the unchanged worldY and worldZ when the projector's history signal
	 * fires; it is registered in doAdded and removed in doRemoved.
	 */
	private val onYProjectionChange = object : EventListener<Event> {
		override fun onEvent(e: Event?) {
			val projector = checkNotNull(projector)
			super@Dob.y = projector.scaleY(myWorldY, myWorldZ)
		}
	}
	private val onTickerTick = object : EventListener<Event> {
		override fun onEvent(e: Event?) {
			// A disposed Dob never advances its script, even if its ticker still fires.
			if (isDisposed) {
				return
			}
			tick(checkNotNull(myTicker).deltaMs)
		}
	}

	/**
	 * The origin's x on the stage
	 */
	var screenX: Float
		get() = super.x
		set(value) {
			// Inverts the projection at the current depth and stores the result as worldX, whose
			// setter writes stage x back; without a projector, screen and world values are
			// identical.
			val projector = projector
			if (projector != null) {
				this.worldX = projector.unscaleX(value, myWorldZ)
			} else {
				this.worldX = value
			}
		}

	/**
	 * The origin's y on the stage
	 */
	var screenY: Float
		get() = super.y
		set(value) {
			val projector = projector
			if (projector != null) {
				this.worldY = projector.unscaleY(value, myWorldZ)
			} else {
				this.worldY = value
			}
		}


	/**
	 * Moves the tick listener from the old ticker to the new one; null only detaches, and the same
	 * ticker is ignored, so the listener is never added twice.
	 */
	fun setTicker(value: Ticker?) {
		val ticker = myTicker
		if (ticker == value) return
		if (ticker != null) {
			ticker.onTick?.removeListener(onTickerTick)
		}
		myTicker = value
		if (value == null) return
		value.onTick.addListener(onTickerTick)
	}

	/**
	 * Movement on east-west axis. Seen by gameplay logic
	 */
	var worldX: Float
		get() = myWorldX
		set(value) {
			if (myWorldX == value) return
			myWorldX = value
			
			if (myLocationTransform != null) throw NullPointerException()
			
			val projector = projector
			if (projector != null) {
				super.x = projector.scaleX(myWorldX, myWorldZ)
			}
			else {
				super.x = myWorldX
			}
		}

	/**
	 * Movement on north-south axis
	 */
	var worldY: Float
		get() = myWorldY
		set(value) {
			if (myWorldY == value) return
			myWorldY = value
			
			if (myLocationTransform != null) throw NullPointerException()
			
			val projector = projector
			if (projector != null) {
				super.y = projector.scaleY(myWorldY, myWorldZ)
			}
			else {
				super.y = myWorldY
			}
		}

	/**
	 * Seen by gameplay logic
	 */
	var worldZ: Float
		get() = myWorldZ
		set(value) {
			// Depth affects both projected coordinates, the sibling order (when enabled) and the
			// depth scale factor.
			if (myWorldZ == value) return
			myWorldZ = value
			val projector = projector
			if (projector != null) {
				super.x = projector.scaleX(myWorldX, myWorldZ)
				super.y = projector.scaleY(myWorldY, myWorldZ)
			}
			
			if (myIsZOrderUpdateEnabled) {
				updateZOrder()
			}
			updateDobScale()
		}

	/**
	 * Current dob direction
	 */
	open var direction: Int
		get() = myDirection
		set(value) {
			if (myDirection == value) return
			myDirection = value
			updateDobScale()
		}

	/**
	 * Play flag
	 */
	open var isPlay: Boolean
		get() = myIsPlay
		set(value) {
			// The flag is mirrored to the current script, but doPlayChange is skipped while
			// addingToStage is set.
			if (myIsPlay == value) return
			myIsPlay = value
			
			val script = script
			if (script != null) {
				script.setPlay(value)
			}
			
			if (!addingToStage) {
				doPlayChange(value)
			}
		}

	companion object {
		@JvmStatic
		fun getDobZ(dob: DisplayObject): Float {
			// A Dob reports worldZ and any other object its pseudoZ, which may be NaN.
			if (dob is Dob) {
				return dob.worldZ
			}
			return dob.pseudoZ
		}
	}


	init {
		if (content == null) {
			throw RuntimeException("dob is null")
		}
		this.content = content
		this.onControlPoint = Signal<Event>()

		this.onDisposed = Signal<NamedActorLink>()
	}

	/**
	 * The queued script waits if the current one is not running. After cancel, it starts only if
	 * this.script has been cleared by then, as onScriptFinish does for the current script;
	 * otherwise it stays queued.
	 */
	private fun handleControlPoint() {
		onControlPoint.dispatch(null)
		
		val nextScript = myNextScript
		if (nextScript != null) {
			val script = script
			if (script != null) {
				if (!script.isRunning) return
				// cancel the script and postpone start of the next one
				script.cancel()
				if (this.script != null) return
			}
			myNextScript = null
			startScript(nextScript)
		}
	}

	protected open fun doPlayChange(value: Boolean) {
	}

	/**
	 * Requesting the queued script, or with nothing queued the current one, does nothing.
	 * Otherwise any queued script is cancelled first. Example: a non-idle Dob running A gets a
	 * smooth request for B, which is queued; a smooth request for C then cancels B and queues C.
	 */
	private fun runScriptImpl(script: Script, smooth: Boolean) {
		val nextScript = myNextScript
		if (nextScript != null) {
			if (nextScript == script) return
		}
		else if (this.script == script) {
			return
		}
		
		if (nextScript != null) {
			myNextScript = null
			nextScript.cancel()
		}
		
		val curScript = this.script
		if (curScript != null && curScript.isRunning) {
			if (smooth && !isIdle) {
				// schedule next script for later start
				myNextScript = script
			}
			else {
				// we don't stop on control point or the idle flag is set - start next script immediately
				this.script = null
				curScript.cancel()
				startScript(script)
			}
		}
		else {
			startScript(script)
		}
	}

	/**
	 * The old script loses the finish listener before it is cancelled, so only the new script can
	 * report a finish; the play flag is applied before start.
	 */
	private fun startScript(script: Script) {
		val curScript = this.script
		if (curScript != null) {
			curScript.onFinishSignal.removeListener(onScriptFinish)
			this.script = null
			curScript.cancel()
		}
		this.script = script
		script.onFinishSignal.addListener(onScriptFinish)
		script.setPlay(myIsPlay)
		script.start()
	}

	/**
	 * A finish counts only for the current script, and the queued script starts only if that
	 * script was not cancelled.
	 */
	private val onScriptFinish = object : EventListener<Event> {
		override fun onEvent(e: Event?) {
			val script = (e as Script.ScriptEvent).script
			script!!.onFinishSignal.removeListener(this)
			if (this@Dob.script != script) return
			this@Dob.script = null
			if (script.isCancelled) return
			
			if (myNextScript != null) {
				val nextScript = myNextScript
				myNextScript = null
				startScript(nextScript!!)
			}
		}
	}

	/**
	 * Mirroring happens when the direction is 1 or 2 and differs from the drawn direction, and
	 * myFlipX inverts the result. Example: direction 1, drawn direction 2, no flip, scales 1 and
	 * depth factor 0.5 give scaleX -0.5 and scaleY 0.5.
	 */
	private fun updateDobScale() {
		val myDirection = myDirection
		val myMcDirection = myMcDirection
		val needToFlip = myDirection != myMcDirection && (myDirection == 1 || myDirection == 2)
		val flipX = myFlipX && !needToFlip || !myFlipX && needToFlip
		var sf = 1f
		val projector = projector
		if (projector != null) {
			sf = projector.getScaleFactor(myWorldZ)
		}
		super.scaleX = myScaleX * sf * (if (flipX) -1f else 1f)
		super.scaleY = myScaleY * sf
	}


	fun autoSizeAndHitArea() {
		autoSizeAndHitArea(-1, -1)
	}

	fun autoSizeAndHitArea(width: Int /* = -1 */) {
		autoSizeAndHitArea(width, -1)
	}

	/**
	 * -1 selects 30 density-scaled pixels. The minimum is divided by scale to get local units, and
	 * the hit rect is centred on the origin. Example: density 2 and scale 0.5 give a minimum of
	 * 120, so bounds 20x100 yield hitRect (-60, -60, 120, 120).
	 */
	fun autoSizeAndHitArea(width: Int /* = -1 */, height: Int /* = -1 */) {
		var _width = width;var _height = height;
		if (_width == -1) _width = (30 * DeviceProfile.density).toInt()
		if (_height == -1) _height = (30 * DeviceProfile.density).toInt()
		val p = Point2()
		DisplayUtil.measureBounds(this, p)
		this.width = p.x
		this.height = p.y
		p.x = p.x.coerceAtLeast(_width / scale)
		p.y = p.y.coerceAtLeast(_height / scale)
		hitRect = Rect2(-p.x / 2, -p.y / 2, p.x, p.y)
	}


	/**
	 * Internal API. USe it with care.
	 */
	open fun tick(millis: Long) {
		val script = script
		if (script != null) {
			script.tick(millis)
		}
	}

	fun controlPoint() {
		handleControlPoint()
	}

	fun runScript(s: Script) {
		runScriptImpl(s, false)
	}

	fun runScriptSmooth(s: Script) {
		runScriptImpl(s, true)
	}

	/**
	 * Siblings are kept in descending z order, so larger z sits further back. The scan skips
	 * invisible children and NaN pseudoZ values. Example: sibling z values [5, 3] and this Dob at
	 * index 2 with z 8 move it to index 0.
	 */
	fun updateZOrder() {
		val parent = parent
		if (parent != null) {
			val childIndex = parent.children.indexOf(this)
			if (childIndex == -1) Log2.logSevere("child is not inside parent")
			var targetChildIndex = childIndex
			// move behind the preceding children that lie farther away
			var i = childIndex
			while (i != 0) {
				i--
				val child = parent.getChildAt(i)
				if (!child.isVisible) continue
				val dob = child as? Dob
				val childZ = if (dob != null) {
					dob.worldZ
				} else {
					if (child.pseudoZ.isNaN()) continue
					child.pseudoZ
				}
				if (myWorldZ > childZ) {
					targetChildIndex = i
				} else {
					break
				}
			}
			// move in front of the following children that lie closer
			val numChildren = parent.children.size
			i = childIndex
			while (i != numChildren - 1) {
				i++
				val child = parent.getChildAt(i)
				if (!child.isVisible) continue
				val dob = child as? Dob
				val childZ = if (dob != null) {
					dob.worldZ
				} else {
					if (child.pseudoZ.isNaN()) continue
					child.pseudoZ
				}
				if (!(myWorldZ < childZ)) {
					break
				}
				targetChildIndex = i
			}
			if (childIndex == targetChildIndex) return
			parent.addChildAt(this, targetChildIndex)
		}
	}

	/**
	 * Unlike the worldZ setter, this reorders even when z-order updates are disabled.
	 */
	fun reflectZ() {
		updateZOrder()
		updateDobScale()
	}

	/**
	 * Z-order is fixed before the superclass handler runs.
	 */
	protected override fun doAdded() {
		addChild(content)
		if (myIsZOrderUpdateEnabled) updateZOrder()
		super.doAdded()
		projector?.history?.addListener(onYProjectionChange)
	}

	/**
	 * The ticker is detached first, so tick cannot reach a script during teardown. The queued
	 * script is dropped without being cancelled.
	 */
	protected override fun doDispose() {
		if (myTicker != null) {
			setTicker(null)
		}

		if (myNextScript != null) {
			myNextScript = null
		}

		val script = script
		if (script != null) {
			if (script.isRunning) {
				script.cancel()
			}
			this.script = null
		}

		val event = NamedActorLink("disposed", this)
		onDisposed.dispatch(event)
	}

	protected override fun doRemoved() {
		if (content.parent != null) removeChild(content)
		projector?.history?.removeListener(onYProjectionChange)
		super.doRemoved()
	}

	/**
	 * With autodispose set, leaving the stage disposes this Dob, and the isDisposed check prevents
	 * a second dispose.
	 */
	protected override fun doStageRemoved() {
		super.doStageRemoved()
		if (autodispose && !isDisposed) {
			dispose()
		}
	}

	/**
	 * Writes stage x directly, bypassing worldX, so the two no longer match until worldX or worldZ
	 * is set again.
	 */
	fun setDobX(x: Float) {
		super.x = x
	}

	fun setDobY(y: Float) {
		super.y = y
	}

	/**
	 * Specify whether z-order is updated according to z position of Dob
	 */
	fun setZOrderUpdateEnabled(value: Boolean) {
		if (myIsZOrderUpdateEnabled == value) return
		myIsZOrderUpdateEnabled = value
	}

	fun setLocationTransform(t: ActorMarker) {
		if (myLocationTransform != t) {
			throw NullPointerException()
		}
	}

	/**
	 * mc actually prepared facing this direction
	 */
	fun setMcDirection(value: Int) {
		myMcDirection = value
		updateDobScale()
	}

	/**
	 * The getter returns the displayed value, including depth factor and flip. The setter stores
	 * the raw value, so reading back may differ from what was set.
	 */
	override var scaleX: Float
		get() = super.scaleX
		set(value) {
			myScaleX = value
			updateDobScale()
		}

	override var scaleY: Float
		get() = super.scaleY
		set(value) {
			myScaleY = value
			updateDobScale()
		}

	fun getDobScale(): Float {
		return super.scaleX
	}

	fun getZScale(): Float {
		val projector = projector
		return if (projector != null) projector.getScaleFactor(myWorldZ) else 1f
	}

	/**
	 * - 1 for flipped directions, 1 for normal
	 */
	fun getDirectionSign(): Int {
		val myDirection = myDirection
		if (myDirection == 2 || myDirection == 3) return 1
		return -1
	}

	/**
	 * The cast throws if content is not a DisplayObjectContainer.
	 */
	fun getContainer(): DisplayObjectContainer {
		return content as DisplayObjectContainer
	}

	fun isFlipX(): Boolean {
		return myFlipX
	}

	/**
	 * onFlipX fires only on an actual change, after the scale has been updated.
	 */
	fun setFlipX(value: Boolean) {
		if (myFlipX == value) return
		myFlipX = value
		updateDobScale()
		onFlipX.dispatch(null)
	}

}
