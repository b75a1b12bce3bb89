/*
 * A push button for a display-object tree. It stacks a skin behind an optional icon sprite and
 * text label, sizes itself from them plus padding when width or height is unset, and places them
 * in doLayout. Touch events from onMotion move state between up and down, and a release that is
 * still down and hit fires onClick and then onPress. Most setters only set dirty flags and call
 * invalidate, and doLayout then swaps the skin, rebuilds content, measures and positions. Colours
 * come from colorOverride or theme keys read through the stage's displayController.
 */
package rs.lib.gl.button

import android.view.MotionEvent
import app.gl.KeyEventMessage
import app.gl.TextureSprite
import app.text.field.TextField
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.RsEvent
import rs.lib.mp.cache.FontSpec
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import rs.lib.util.CommonUtils
import kotlin.math.PI
import kotlin.math.floor

open class Button2 : Control() {
   private var contentView: TextureSprite? = null
   private var contentContainer: DisplayObjectContainer? = null
   /**
    * Like the other layout setters, assigning an equal value returns early, so it triggers no
    * extra layout pass.
    */
   var iconGap = 0f
      set(value) {
         if (field == value) return
         field = value
         invalidate()
      }
   var paddingLeft = 0f
      set(value) {
         if (field == value) return
         field = value
         invalidate()
      }
   var paddingTop = 0f
      set(value) {
         if (field == value) return
         field = value
         invalidate()
      }
   var paddingRight = 0f
      set(value) {
         if (field == value) return
         field = value
         invalidate()
      }
   var paddingBottom = 0f
      set(value) {
         if (field == value) return
         field = value
         invalidate()
      }
   private var enabled = true
   /**
    * Each change goes through updateTextBinding, which raises colorBindingCount for a non-null
    * value and lowers it for null.
    */
   var alphaKey: String? = null
      set(value) {
         if (field == value) return
         field = value
         updateTextBinding(value)
      }
   var colorKey: String? = null
      set(value) {
         if (field == value) return
         field = value
         updateTextBinding(value)
      }
   /**
    * Running total of non-null minus null key assignments. Example: colorKey="a" gives 1 and
    * attaches colorUpdater, alphaKey="b" gives 2 with no change, and colorKey=null gives 1 with
    * the listener still attached.
    */
   private var colorBindingCount = 0
   private var hudConflict: IndexHolder? = null

   @JvmField
   var onPress = Signal<Event>()

   @JvmField
   var onStateChange = Signal<Event>()

   private var labelView: TextField? = null
   /**
    * Compared by identity. The label is created here only when on stage, because getOrCreateLabel
    * needs fontStyle; otherwise doStageAdded creates it.
    */
   var labelText: String? = null
      set(value) {
         if (field === value) return
         field = value
         var textField = labelView
         if (textField == null && stage != null) {
            textField = getOrCreateLabel()
         }
         if (textField != null) {
            textField.text = field ?: ""
         }
         invalidate()
      }

   /**
    * Each change marks the skin dirty, updates the pressed look on the current skin and dispatches
    * onStateChange with null, all before the layout pass runs.
    */
   var state = STATE_UP
      private set(value) {
         if (field == value) return
         field = value
         skinDirty = true
         reflectPress()
         onStateChange.dispatch(null)
         invalidate()
      }

   @JvmField
   var touchEnabled = false

   private var skinDirty = false
   private var contentDirty = false
   var alignment = ALIGN_CENTER
      set(value) {
         if (field == value) return
         field = value
         invalidate()
      }
   /**
    * -1 means no override. The value is applied to the content at once, not deferred to layout.
    */
   var colorOverride = -1
      set(value) {
         if (field == value) return
         field = value
         applyContentColors()
      }
   /**
    * NaN means no alpha override, so the theme alpha is used when alphaKey resolves.
    */
   private var alphaOverride = Float.NaN
   private var currentSkin: DisplayObject? = null
   var defaultSkin: DisplayObject? = null
      set(value) {
         if (field === value) return
         field = value
         skinDirty = true
         invalidate()
      }
   private var pressedSkin: DisplayObject? = null
   /**
    * Unlike defaultSkin, there is no equality check here, so every assignment dirties the skin.
    */
   var focusedSkin: DisplayObject? = null
      set(value) {
         field = value
         skinDirty = true
         invalidate()
      }

   // While pressed, the default skin is shown turned half a circle around its centre
   private var centerWhenPressed = false

   lateinit var fontStyle: FontSpec

   /**
    * Only flags the change; updateContent performs the swap in the next doLayout.
    */
   var content: TextureSprite? = null
      set(value) {
         field = value
         contentDirty = true
         invalidate()
      }

   /**
    * The old label is detached before the new one is added. labelText is copied onto the new field
    * only when it is non-null.
    */
   var label: TextField?
      get() = labelView
      set(value) {
         val old = labelView
         if (old != null) {
            removeChild(old)
         }

         labelView = value
         val text = labelText
         if (text != null && value != null) {
            value.text = text
         }

         if (value != null) {
            addChild(value)
         }

         invalidateAll()
      }

   init {
      isInteractive = true
   }

   /**
    * When disabled, down, move and up are all ignored. isHandled is still set to touchEnabled for
    * every event. Down and up are consumed, but moves are not.
    */
   private val motionListener = object : EventListener<RsEvent> {
      public override fun onEvent(event: RsEvent) {
         if (this@Button2.enabled) {
            if (event.isDown()) {
               event.consumed = true
               onTouchBegan(event)
            } else if (event.isMove()) {
               onTouchMove()
            } else if (event.isUp()) {
               event.consumed = true
               onTouchEnd(event)
            }
         }

         event.isHandled = touchEnabled
      }
   }
   private val colorUpdater = object : EventListener<Event> {
      public override fun onEvent(event: Event?) {
         updateColor()
      }
   }
   private val hudConflictListener = object : EventListener<Event> {
      public override fun onEvent(event: Event) {
         reflectHudConflict()
      }
   }

   /**
    * Focus forces a fixed colour and alpha in both apply methods, so colours are refreshed
    * immediately.
    */
   override var isFocused: Boolean
      get() = super.isFocused
      set(value) {
         super.isFocused = value
         updateColor()
      }

   /**
    * Also toggles isInteractive, so a disabled button stops taking input as well as ignoring
    * motion.
    */
   fun setEnabled(value: Boolean) {
      if (enabled == value) return
      enabled = value
      isInteractive = value
      invalidate()
   }

   // Start and end padding are resolved against the layout direction
   fun setPaddingStart(value: Float) {
      // Example: with supportsRtl set and an RTL locale, setPaddingStart(8f) sets paddingRight to
      // 8 and leaves paddingLeft alone.
      if (supportsRtl && LocaleStrings.isRtl) {
         paddingRight = value
         return
      }
      paddingLeft = value
   }

   fun setPaddingEnd(value: Float) {
      if (supportsRtl && LocaleStrings.isRtl) {
         paddingLeft = value
         return
      }
      paddingRight = value
   }

   /**
    * Throws if fontStyle has not been assigned yet, since it is lateinit.
    */
   fun getOrCreateLabel(): TextField {
      var textField = labelView
      if (textField == null) {
         textField = TextField(fontStyle)
         addChild(textField)
         labelView = textField
         textField.text = labelText ?: ""
         applyLabelColor()
         invalidate()
      }

      return textField
   }

   /**
    * The container is created once on first content and kept afterwards, even when content becomes
    * null.
    */
   private fun updateContent() {
      contentDirty = false
      val newContent = content
      val oldContent = contentView
      if (oldContent != null) {
         // contentView is only set after the container exists, so the container is non-null here.
         checkNotNull(contentContainer).removeChild(oldContent)
      }

      contentView = newContent
      if (newContent != null) {
         var container = contentContainer
         if (container == null) {
            container = DisplayObjectContainer()
            addChild(container)
            contentContainer = container
         }

         container.addChild(newContent)
         applyContentColors()
      }
   }

   /**
    * Resolution order: colorOverride wins, then a theme value other than -1. Alpha works the same
    * way with NaN as the empty value, and focus overrides both. Colour goes to the container
    * through setColorLight, and alpha goes to the sprite.
    */
   private fun applyContentColors() {
      if (contentView == null) return
      val currentStage = stage ?: return
      val host = currentStage.displayController
      var color = colorOverride
      var alpha = alphaOverride
      val colorName = colorKey
      if (colorName != null) {
         val themeColor = host.getInt(colorName)
         if (color == -1 && themeColor != -1) {
            color = themeColor
         }
      }

      val alphaName = alphaKey
      if (alphaName != null) {
         val themeAlpha = host.getFloat(alphaName)
         if (alpha.isNaN() && !themeAlpha.isNaN()) {
            alpha = themeAlpha
         }
      }

      if (myIsFocused) {
         color = 16777215
         alpha = 1.0f
      }

      if (color != -1) {
         checkNotNull(contentContainer).setColorLight(color)
      }

      if (!alpha.isNaN()) {
         checkNotNull(contentView).alpha = alpha
      }
   }

   /**
    * Unlike the content, the label takes its theme values directly, with no override step.
    */
   private fun applyLabelColor() {
      if (labelView == null) return
      val currentStage = stage ?: return
      val host = currentStage.displayController
      var color = host.getInt(colorKey)
      var alpha = host.getFloat(alphaKey)
      if (myIsFocused) {
         color = 16777215
         alpha = 1.0f
      }

      val textField = checkNotNull(labelView)
      if (color != -1) {
         textField.color = color
      }

      if (!alpha.isNaN()) {
         textField.alpha = alpha
      }
   }

   /**
    * Returns after counting when off stage. In that case doStageAdded attaches the listener later
    * if the count is non-zero.
    */
   private fun updateTextBinding(bindingName: String?) {
      colorBindingCount += if (bindingName == null) -1 else 1
      val currentStage = stage ?: return
      val host = currentStage.displayController
      if (colorBindingCount == 1 && bindingName != null) {
         host.events.addListener(colorUpdater)
      } else if (colorBindingCount == 0) {
         host.events.removeListener(colorUpdater)
      }
   }

   /**
    * Returns false without measuring when both explicit sizes are set. Example: icon 20 wide,
    * iconGap 4, label 50, padding 8+8 gives a width of 90. Height is the larger of icon and label
    * plus paddingTop and paddingBottom.
    */
   private fun measureSize(): Boolean {
      val widthNaN = explicitWidth.isNaN()
      val heightNaN = explicitHeight.isNaN()
      if (!widthNaN && !heightNaN) {
         return false
      }

      var measuredWidth = 0.0f
      var measuredHeight = 0.0f
      val view = contentView
      if (view != null) {
         if (widthNaN) {
            measuredWidth = 0.0f + (view.width + iconGap)
         }
         if (heightNaN) {
            measuredHeight = view.height
         }
      }

      val textField = labelView
      if (textField != null) {
         if (widthNaN) {
            measuredWidth += textField.width
         }

         if (heightNaN) {
            measuredHeight = measuredHeight.coerceAtLeast(textField.height)
         }
      }

      return setSizeInternal(measuredWidth + (paddingLeft + paddingRight), measuredHeight + (paddingTop + paddingBottom), false)
   }

   /**
    * Called on drag so that a press turned into a drag never completes as a click.
    */
   private fun cancelPress() {
      if (CommonUtils.safeEquals(state, STATE_DOWN)) {
         state = STATE_UP
      }
   }

   private fun onTouchBegan(event: RsEvent) {
      state = STATE_DOWN
      event.isHandled = true
   }

   /**
    * A release with no matching down is marked handled and does nothing else.
    */
   private fun onTouchEnd(event: RsEvent) {
      if (!CommonUtils.safeEquals(state, STATE_DOWN)) {
         event.isHandled = true
         return
      }

      // State returns to up before the cancel check, so the skin resets even for a cancelled
      // gesture.
      state = STATE_UP
      // A cancelled gesture still returns the button to up, but fires neither onClick nor onPress.
      if (event.getType2() == MotionEvent.ACTION_CANCEL) {
         return
      }

      // onClick runs before onPress listeners are dispatched.
      if (isHit) {
         onClick()
         onPress.dispatch(null)
      }
   }

   /**
    * Moves never change state. They only re-evaluate isHit, so sliding off shows the button
    * unpressed and sliding back shows it pressed again.
    */
   private fun onTouchMove() {
      reflectPress()
   }

   /**
    * Applies only to a HighlightOverlay default skin with a non-zero highlight alpha. Example:
    * index 300, world y 280, height 40 gives 320 > 300, so the skin is dense. An index of -1
    * clears dense.
    */
   private fun reflectHudConflict() {
      val holder = hudConflict ?: return
      val skin = defaultSkin
      if (skin !is HighlightOverlay) {
         return
      }

      if (skin.getHighlightAlpha() == 0.0f) {
         return
      }

      skin.setDense(holder.getIndex() != -1 && myWorldTransform[5] + getHeight() > holder.getIndex())
   }

   private fun reflectPress() {
      val skin = currentSkin
      if (skin is Pressable) {
         skin.setPressed(state == STATE_DOWN && isHit)
      }
   }

   /**
    * The same holder is a no-op. The listener moves from the old holder to the new one, and the
    * state is evaluated at once instead of waiting for a change event.
    */
   fun setHudReadConflict(value: IndexHolder?) {
      val old = hudConflict
      if (old === value) {
         return
      }

      if (old != null) {
         old.changed?.removeListener(hudConflictListener)
      }

      hudConflict = value
      if (value == null) {
         return
      }

      value.changed.addListener(hudConflictListener)
      reflectHudConflict()
   }

   private fun updateColor() {
      applyContentColors()
      applyLabelColor()
   }

   /**
    * The pressed skin is used only while down, without centerWhenPressed, and when one exists. A
    * non-null focusedSkin overrides either choice.
    */
   private fun updateSkin() {
      skinDirty = false
      var skin: DisplayObject? = pressedSkin
      if (state != STATE_DOWN || centerWhenPressed || pressedSkin == null) {
         skin = defaultSkin
      }

      if (myIsFocused) {
         val focused = focusedSkin
         if (focused != null) {
            skin = focused
         }
      }

      val current = currentSkin
      if (current === skin) {
         return
      }

      if (current != null) {
         removeChild(current)
      }

      currentSkin = skin
      if (skin != null) {
         // Inserted at index 0 so the skin stays behind the content container and the label.
         addChildAt(skin, 0)
      }
   }

   /**
    * A key press dispatches onPress, but onClick is not called.
    */
   override fun doKeyAction(msg: KeyEventMessage) {
      super.doKeyAction(msg)
      msg.consumed = true
      onPress.dispatch(null)
   }

   /**
    * Order matters: the skin and content must be current before measureSize reads their sizes, and
    * sizes must be set before positioning.
    */
   override fun doLayout() {
      if (myIsAllInvalid || skinDirty) {
         updateSkin()
      }

      if (contentDirty) {
         updateContent()
      }

      measureSize()
      val skin = currentSkin
      var left = 0.0f
      if (skin != null) {
         DisplayUtil.setObjectSize(skin, actualWidth, actualHeight)
         if (skin is HighlightOverlay) {
            skin.apply()
         }

         // Setting position and pivot to the same centre makes the half-turn rotate in place.
         // Example: width 101 places both at 50.
         if (centerWhenPressed && CommonUtils.safeEquals(state, STATE_DOWN)) {
            skin.x = floor(getWidth() / 2.0).toFloat()
            skin.y = floor(getHeight() / 2.0).toFloat()
            skin.pivotX = floor(getWidth() / 2.0).toFloat()
            skin.pivotY = floor(getHeight() / 2.0).toFloat()
            skin.rotation = PI.toFloat()
         } else {
            skin.x = 0.0f
            skin.y = 0.0f
            skin.pivotX = 0.0f
            skin.pivotY = 0.0f
            skin.rotation = 0.0f
         }
      }

      val textField = labelView
      val rtl = supportsRtl && LocaleStrings.isRtl

      val view = contentView
      if (view != null) {
         // Icon x: ALIGN_LEFT uses paddingLeft, or the right edge minus paddingRight in RTL.
         // ALIGN_CENTER centres it. ALIGN_RIGHT puts it after the label. Example: paddingLeft 8,
         // label 50, gap 4 gives 62.
         if (CommonUtils.safeEquals(alignment, ALIGN_LEFT)) {
            left = paddingLeft
            if (rtl) {
               left = getWidth() - view.width - paddingRight
            }
         } else if (CommonUtils.safeEquals(alignment, ALIGN_CENTER)) {
            left = getWidth() / 2.0f - view.width / 2.0f
         }

         if (CommonUtils.safeEquals(alignment, ALIGN_RIGHT)) {
            left = paddingLeft + checkNotNull(textField).width + iconGap
         }

         // The icon is centred on the full height, with no padding applied.
         val top = getHeight() / 2.0f - view.height / 2.0f
         view.x = floor(left)
         view.y = floor(top)
      }

      // Label x: next to the icon for ALIGN_LEFT (before it in RTL), at paddingLeft for
      // ALIGN_RIGHT. Without an icon it uses paddingLeft, centre, or the far right edge.
      if (textField != null) {
         if (view != null) {
            if (CommonUtils.safeEquals(alignment, ALIGN_LEFT)) {
               left = view.x + view.width + iconGap
               if (rtl) {
                  left = view.x - iconGap - textField.width
               }
            } else if (CommonUtils.safeEquals(alignment, ALIGN_RIGHT)) {
               left = paddingLeft
            }
         } else {
            left = paddingLeft
            if (CommonUtils.safeEquals(alignment, ALIGN_CENTER)) {
               left = getWidth() / 2.0f - textField.width / 2.0f
            }

            if (CommonUtils.safeEquals(alignment, ALIGN_RIGHT)) {
               left = getWidth() - textField.width
            }
         }

         // Centred inside the padded area. Example: height 40, label 20, paddingTop 4,
         // paddingBottom 8 gives 4 + (40-20-12)/2 = 8.
         val top = paddingTop + (actualHeight - textField.height - paddingTop - paddingBottom) / 2.0f
         textField.x = floor(left)
         textField.y = floor(top)
      }
   }

   /**
    * Hook for subclasses; it runs on a hit release before onPress is dispatched.
    */
   protected open fun onClick() {
   }

   /**
    * Attaches deferred work that needs the stage: the colour listener if any keys are bound, the
    * label if text was set earlier, motion handling, and an initial colour pass.
    */
   override fun doStageAdded() {
      val host = checkNotNull(stage).displayController
      if (colorBindingCount != 0) {
         host.events.addListener(colorUpdater)
      }

      super.doStageAdded()
      val text = labelText
      if (text != null) {
         getOrCreateLabel().text = text
      }

      onMotion.addListener(motionListener)
      updateColor()
   }

   /**
    * Reads the stage and detaches listeners before super.doStageRemoved runs.
    */
   override fun doStageRemoved() {
      val host = checkNotNull(stage).displayController
      if (colorBindingCount != 0) {
         host.events.removeListener(colorUpdater)
      }

      onMotion.removeListener(motionListener)
      super.doStageRemoved()
   }

   override fun dragged() {
      super.dragged()
      cancelPress()
   }

   /**
    * Any transform change can move the button's bottom edge past the holder index, so dense is
    * re-checked.
    */
   override fun updateWorldTransform() {
      super.updateWorldTransform()
      reflectHudConflict()
   }

   /**
    * These are mutable JVM fields, and state and alignment are compared against them through
    * safeEquals.
    */
   public companion object {
      @JvmField
      var ALIGN_LEFT: Int = 0

      @JvmField
      var ALIGN_CENTER: Int = 1

      @JvmField
      var ALIGN_RIGHT: Int = 2

      @JvmField
      var STATE_UP: Int = 1

      @JvmField
      var STATE_DOWN: Int = 2
   }
}
