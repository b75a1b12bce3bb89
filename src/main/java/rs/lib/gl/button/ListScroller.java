/*
 * Scrolls a row or column of equal-size items by touch drag, fling and programmatic scroll,
 * exposing the offset as position and reporting changes through its signals. Touch events from the
 * attached container run the down, move and up handlers. A finished drag or a scrollTo call starts
 * a timer of about 60 Hz whose ticks step a spring-like animation toward a target and request a
 * render. Position grows more negative as content moves forward in left-to-right layouts and more
 * positive under right-to-left. When the animation stops it can snap the index, which re-derives
 * position from the cell through updateOffset.
 */
package rs.lib.gl.button;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.event.Signal;
import app.gl.GlStage;
import app.input.inertia.InertiaTracker;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.util.CommonUtils;

public class ListScroller {
   private float edgeOffset;
   private int pendingIndex;
   /**
    * Drops events while the container is hidden, and presets isHandled from passTouches before
    * routing by event phase.
    */
   private EventListener motionListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (!ListScroller.this.container.isVisible()) {
            return;
         }
         RsEvent motionEvent = (RsEvent) event;
         motionEvent.isHandled = ListScroller.this.passTouches;
         if (motionEvent.isDown()) {
            ListScroller.this.onTouchDown(motionEvent);
         } else if (motionEvent.isMove()) {
            ListScroller.this.onTouchMove(motionEvent);
         } else if (motionEvent.isUp()) {
            ListScroller.this.onTouchUp(motionEvent);
         }
      }
   };
   private EventListener<Event> frameListener = event -> this.onFrame(event);
   public Signal onSwipe = new Signal();
   public Signal onScroll = new Signal();
   public Signal onIndexChanged = new Signal();
   public Signal onDragEnd = new Signal();
   public Signal onStopped = new Signal();
   public boolean passTouches = false;
   public boolean inertiaEnabled = true;
   public boolean rightToLeft = false;
   private String orientation = "horizontal";
   private boolean isHorizontal = true;
   private float position = 0.0F;
   private float swipeOffset = 0.0F;
   private int itemCount = -1;
   private float itemSize = 0.0F;
   private int visibleCount = 0;
   private float viewportSizeOverride = 0.0F;
   private float paddingOffset = 0.0F;
   private float itemGap = 0.0F;
   private float edgeResistance = 40.0F;
   private float baseOffset = 0.0F;
   private int index = 0;
   private int targetIndex = -1;
   /**
    * Page stops for a fling: set on touch down to one page ahead of and one page behind the cell
    * under the current position, and swapped under right-to-left.
    */
   private int firstVisibleIndex = -1;
   private int lastVisibleIndex = -1;
   private boolean isDragging = false;
   private boolean hasMoved = false;
   private float velocity = 0.0F;
   private float speed = 0.0F;
   /**
    * NaN means no explicit target, so the animation settles on the nearer page stop instead.
    */
   private float targetPosition = Float.NaN;
   private int pendingTargetIndex = -1;
   private boolean notifyOnDragEnd = false;
   private InertiaTracker flickTracker = new InertiaTracker();
   private Point2 startPoint;
   private Point2 startContentPoint;
   private MinuteTimer frameTimer;
   private long lastFrameTime;
   private DisplayObjectContainer container;

   public ListScroller() {
      // 1000/60 truncates to a 16 ms tick.
      this.frameTimer = new MinuteTimer((long)(1000.0F / 60));
      this.frameTimer.onTick.addListener(this.frameListener);
   }

   /**
    * Each tick derives acceleration from the remaining distance: speed = (stop - position) * 4e-5
    * / dpi, which is added to velocity per elapsed millisecond, then displacement = dpi * velocity
    * * ms. Example at dpi 160, starting from rest 300 short of the stop in the negative direction,
    * over 16 ms: speed -7.5e-5, velocity -0.0012, step about -3.07. A step that reaches the limit
    * is cut off there, which ends the animation.
    */
   private void stepAnimation() {
      boolean isRtl = this.rightToLeft && LocaleStrings.isRtl;
      int direction = isRtl ? 1 : -1;
      long time = System.currentTimeMillis();
      long msDiff = time - this.lastFrameTime;
      this.lastFrameTime = time;
      float defaultPosition = this.position;
      float position = this.targetPosition;
      float stopPos;
      float stopPosRight;
      float stopPosLeft;
      if (Float.isNaN(position)) {
         // Worked with stride 100, viewport 200, 10 items and stops at cells 5 and 1: the right
         // stop is -min(500, 800) = -500 and the left stop is -100.
         stopPosRight = -Math.min(this.firstVisibleIndex * (this.itemSize + this.itemGap), this.itemCount * (this.itemSize + this.itemGap) - this.getViewportSize());
         stopPosLeft = -Math.max(this.lastVisibleIndex * (this.itemSize + this.itemGap), 0.0F);
         if (isRtl) {
            stopPosLeft = Math.min(this.lastVisibleIndex * (this.itemSize + this.itemGap), this.itemCount * (this.itemSize + this.itemGap) - this.getViewportSize());
            stopPosRight = this.firstVisibleIndex * (this.itemSize + this.itemGap);
         }

         // head for the nearer of the two page stops
         if (!Float.isNaN(stopPosRight) && !(Math.abs(defaultPosition - stopPosLeft) < Math.abs(defaultPosition - stopPosRight))) {
            stopPos = stopPosRight;
         } else {
            stopPos = stopPosLeft;
         }
      } else {
         stopPos = position;
         stopPosRight = Float.NaN;
         stopPosLeft = Float.NaN;
      }

      // spring-like acceleration towards the stop position
      int dpi = DeviceProfile.dpi;
      float sDiff = (stopPos - defaultPosition) * 4.0E-5F / dpi;
      this.speed = sDiff;
      this.velocity += this.speed * (float)msDiff;
      float displacement = dpi * this.velocity * (float)msDiff;
      boolean doStop = this.velocity == 0.0F && this.speed == 0.0F;
      // Without an explicit target, the limit is the page stop on the side the velocity points to,
      // which need not be the stop chosen above. At zero velocity the limit stays NaN, every
      // comparison below fails and no cut-off happens.
      if (Float.isNaN(position)) {
         if (!Float.isNaN(stopPosRight) && this.velocity < 0.0F) {
            position = stopPosRight;
         }

         if (!Float.isNaN(stopPosLeft) && this.velocity > 0.0F) {
            position = stopPosLeft;
         }
      }

      if (displacement >= 0.0F ? defaultPosition + displacement >= position : defaultPosition + displacement <= position) {
         defaultPosition = position;
         doStop = true;
      }

      if (doStop) {
         this.frameTimer.stop();
         this.setPosition(defaultPosition);
         this.speed = 0.0F;
         this.velocity = 0.0F;
         // && binds before ||, so the index is resnapped after every fling, but after a targeted
         // scroll only in single-item mode.
         if (this.visibleCount == 1 && this.pendingTargetIndex != -1 || Float.isNaN(this.targetPosition)) {
            // Adding 0.99 before flooring rounds up any fraction over 0.01: with stride 100,
            // position -250 gives floor(3.49) = 3, and position -300 gives 3.
            int newIndex = (int)Math.floor((double)(direction * defaultPosition / (this.itemSize + this.itemGap)) + 0.99D);
            if (this.index != newIndex) {
               this.setIndex(newIndex);
            }
         }

         this.pendingTargetIndex = -1;
         this.targetPosition = Float.NaN;
         this.onStopped.dispatch(null);
      } else {
         this.setPosition(this.position + displacement);
      }
   }

   private void onFrame(Event event) {
      this.stepAnimation();
      GlStage.getInstance().getRenderer().getGlSurfaceView().requestRender();
   }

   private void onTouchMove(RsEvent event) {
      boolean isRtl = this.rightToLeft && LocaleStrings.isRtl;
      if(this.isDragging) {
         event.isHandled = false;
      }

      // Moves without a preceding down are ignored.
      if(this.startPoint == null) {
         return;
      } else {
         this.flickTracker.onDragMove(event);
         // For vertical scrolling the axes are swapped, so localX always lies along the scroll
         // direction.
         float localX = this.isHorizontal?event.getLocalX():event.getLocalY();
         float localY = this.isHorizontal?event.getLocalY():event.getLocalX();
         float deltaX = localX - this.startPoint.x;
         float deltaY = localY - this.startPoint.y;
         // Travel along the axis past touchSlop starts a drag. Cross-axis travel past it sets
         // hasMoved, which, while inertia is on, keeps a drag from starting for the rest of the
         // gesture.
         boolean shouldSwipe = Math.abs(deltaX) > (float)DeviceProfile.touchSlop;
         if(Math.abs(deltaY) > (float)DeviceProfile.touchSlop) {
            this.hasMoved = true;
         }

         if(!this.inertiaEnabled || !this.hasMoved) {
            if(shouldSwipe && !this.isDragging) {
               this.isDragging = true;
               this.container.dragged();
               SwipeEvent swipeEvent = new SwipeEvent();
               swipeEvent.isUserDriven = true;
               this.onSwipe.dispatch(swipeEvent);
            }
         }

         if(!this.isDragging) {
            return;
         } else {
            float newPos = this.startContentPoint.x + deltaX;
            float edge = this.edgeResistance;
            // Scroll bounds: left-to-right allows [-(content - viewport), 0], and right-to-left
            // mirrors this to [0, content - viewport].
            float minPos = -(this.itemCount * (this.itemSize + this.itemGap) - this.getViewportSize());
            float maxPos;
            if(isRtl) {
               this.edgeOffset = minPos;
               maxPos = -minPos;
               minPos = 0.0F;
            } else {
               maxPos = 0.0F;
            }

            // rubber-band the overshoot beyond either end
            if(newPos > maxPos) {
               float overshoot = newPos - maxPos;
               if(this.edgeResistance != 0.0F) {
                  // Overshoot is compressed toward at most edgeResistance: with 40, an overshoot
                  // of 40 becomes 40 * (1 - e^-1), about 25.3. A resistance of 0 clamps to the
                  // bound.
                  newPos = (float)((1.0D - Math.exp(-overshoot / edge)) * (double)edge) + maxPos;
               } else {
                  newPos = maxPos;
               }
            }

            // minPos is reused as the result. Beyond the lower bound it becomes the bound minus
            // the compressed overshoot, or the bound itself at zero resistance; otherwise it
            // becomes newPos.
            if(newPos < minPos) {
               float overshoot = minPos - newPos;
               if(this.edgeResistance != 0.0F) {
                  minPos -= (float)((1.0D - Math.exp(-overshoot / edge)) * (double)edge);
               }
            } else {
               minPos = newPos;
            }

            this.setPosition(minPos);
         }
      }
   }

   private void onTouchDown(RsEvent event) {
      boolean isRtl = this.rightToLeft && LocaleStrings.isRtl;
      float direction = isRtl?1.0F:-1.0F;
      this.hasMoved = false;
      // A touch during an animation halts it and continues at once as a drag, keeping the page
      // stops from the earlier touch.
      this.isDragging = this.frameTimer.isRunning();
      this.frameTimer.stop();
      this.startPoint = new Point2(this.isHorizontal?event.getLocalX():event.getLocalY(), this.isHorizontal?event.getLocalY():event.getLocalX());
      this.startContentPoint = new Point2(this.position, 0.0F);
      this.flickTracker.onDragStart(event);
      if(!this.isDragging) {
         // Example: stride 100, position -300, visibleCount 2 and itemCount 10 give targetIndex 3,
         // firstVisibleIndex min(5, 9) = 5 and lastVisibleIndex max(1, 0) = 1.
         this.targetIndex = (int)Math.floor((double)(direction * this.position / (this.itemSize + this.itemGap) + 0.99F));
         this.firstVisibleIndex = Math.min(this.targetIndex + this.visibleCount, this.itemCount - 1);
         this.lastVisibleIndex = Math.max(this.targetIndex - this.visibleCount, 0);
         if(isRtl) {
            int temp = this.lastVisibleIndex;
            this.pendingIndex = temp;
            this.lastVisibleIndex = this.firstVisibleIndex;
            this.firstVisibleIndex = temp;
         }

      }
   }

   private void onTouchUp(RsEvent event) {
      this.flickTracker.stop();
      this.startPoint = null;
      // A touch that never became a drag starts no animation.
      if(!this.isDragging) {
         if(this.notifyOnDragEnd) {
            this.onDragEnd.dispatch(null);
         }

      } else {
         this.isDragging = false;
         this.hasMoved = false;
         // Resetting the frame clock keeps the first tick's elapsed time small.
         this.lastFrameTime = System.currentTimeMillis();
         this.velocity = this.flickTracker.computeVelocity();
         // Small nonzero flings are raised to a floor so that they still travel: visibleCount 1
         // and stride 100 give minVel 50 and, at dpi 160, minSpeed 2.5 * 50 / 322 / 160, about
         // 0.00243.
         float minVel = (float)this.visibleCount * (this.itemSize + this.itemGap) / 2.0F;
         float minSpeed = 2.5F * minVel / 322.0F / DeviceProfile.dpi;
         if(Math.abs(this.velocity) < minSpeed && Math.abs(this.velocity) > 0.001D) {
            this.velocity = (float)(this.velocity > 0.0F?1:-1) * minSpeed;
         }

         this.frameTimer.start();
      }
   }

   private float getViewportSize() {
      // A zero override means the viewport is one item wide.
      return this.viewportSizeOverride == 0.0F?this.itemSize:this.viewportSizeOverride;
   }

   public void setIndex(int value) {
      if(this.index == value) {
         return;
      }

      this.index = value;
      // Without an item size there is no geometry yet, so only the index and the signal change.
      if(this.itemSize != 0.0F) {
         this.updateOffset();
      }

      this.onIndexChanged.dispatch(null);
   }

   public void setItemGap(float value) {
      if(this.itemGap == value) {
         return;
      }

      this.itemGap = value;
   }

   public void setEdgeResistance(float value) {
      if(this.edgeResistance == value) {
         return;
      }

      this.edgeResistance = value;
   }

   public void attachMotion(DisplayObjectContainer container) {
      this.container = container;
      container.getOnMotion().addListener(this.motionListener);
   }

   public void detachMotion() {
      DisplayObjectContainer container = this.container;
      if (container == null) {
         return;
      } else {
         container.getOnMotion().removeListener(this.motionListener);
      }
   }

   /**
    * Clamps the cell to [0, itemCount - visibleCount] and places it there. baseOffset becomes 0 at
    * the first cell and paddingOffset at the last reachable one; between them it keeps whatever
    * value it last held. Example, left-to-right with stride 100, 10 items and 2 visible: index 3
    * gives -300 + baseOffset, and index 9 clamps to cell 8, giving -800 + paddingOffset.
    */
   public void updateOffset() {
      boolean isRtl = this.rightToLeft && LocaleStrings.isRtl;
      float direction = isRtl?1.0F:-1.0F;
      float cell = this.index;
      if(cell <= 0.0F) {
         this.baseOffset = 0.0F;
         cell = 0.0F;
      } else if(cell >= this.itemCount - this.visibleCount) {
         cell = this.itemCount - this.visibleCount;
         this.baseOffset = this.paddingOffset;
      }

      this.setPosition(direction * Math.max(0.0F, cell * (this.itemSize + this.itemGap)) + this.baseOffset);
   }

   /**
    * Shifts the list from its place at the current cell by the given amount, a hint of a swipe;
    * 0 puts it back.
    */
   public void setSwipeOffset(float value) {
      // Because updateOffset re-derives the base each time, successive offsets replace each other
      // rather than accumulate.
      swipeOffset = value;
      updateOffset();
      setPosition(position + value);
   }

   public float getSwipeOffset() {
      return swipeOffset;
   }

   public void dispose() {
      this.frameTimer.onTick.removeListener(this.frameListener);
      this.frameTimer.stop();
      this.detachMotion();
   }

   /**
    * Returns -1 when the cell starts before the viewport, 1 when it ends past it, and 0 when it
    * fits. Example: position -150, stride 100, itemSize 90, viewport 200: cell 1 starts at -50
    * (-1), cell 2 spans 50..140 (0) and cell 3 spans 150..240 (1). Under right-to-left, cells are
    * laid out from the viewport's far end.
    */
   public float getCellVisibility(float cellIndex) {
      boolean isRtl = this.rightToLeft && LocaleStrings.isRtl;
      float maxPanelSize = this.getViewportSize();
      if (cellIndex == -1) {
         DebugLog.logStackTrace("isCellInsideView(), cellIndex is -1");
         return 0F;
      }
      float cellPos = (float)position + (float)(itemSize + itemGap) * cellIndex;
      if (isRtl) {
         cellPos = (float)position + maxPanelSize - (cellIndex + 1) * (itemGap + itemSize);
      }

      if (cellPos < 0) {
         return -1;
      }

      if (cellPos+itemSize > maxPanelSize) {
         return 1;
      }

      return 0;
   }

   public float getItemSize() {
      return this.itemSize;
   }

   public float getPosition() {
      return this.position;
   }

   public int getIndex() {
      return this.index;
   }

   public float getVelocity() {
      return this.velocity;
   }


   public void scrollTo(float pos) {
      this.targetPosition = pos;
      this.velocity = 0.0F;
      this.lastFrameTime = System.currentTimeMillis();
      this.frameTimer.start();
      SwipeEvent event = new SwipeEvent();
      // Marked user-driven only when called through scrollToCell, which sets pendingTargetIndex
      // first.
      event.isUserDriven = this.pendingTargetIndex != -1;
      this.onSwipe.dispatch(event);
   }

   /**
    * Scrolls just far enough to bring the cell into view with half an item of margin, or no margin
    * for the first and last cells. Example: viewport 200, itemSize 90, gap 10, position 0, cell 2:
    * cellPos is 200, the overhang is 200 + 90 + 45 - 200 = 135, so scrollTo(-135) runs. A cell
    * that is already inside still starts an animation, to the same position.
    */
   public void scrollToCell(int cellIndex) {
      boolean isRtl = this.rightToLeft && LocaleStrings.isRtl;
      float maxPanelSize = this.getViewportSize();
      float padding = (float)this.itemSize / 2F;
      if (cellIndex == 0 || cellIndex == this.itemCount - 1) {
         padding = 0F;
      }
      float cellPos = (float)position + (float)(itemSize + itemGap) * cellIndex;
      if (isRtl) {
         cellPos = (float)position + maxPanelSize - (cellIndex + 1) * (itemGap + itemSize);
      }
      float diff = 0F;
      if (cellPos + itemSize + padding > maxPanelSize) {
         diff = cellPos + itemSize + padding - maxPanelSize;
      }
      else if (cellPos - padding < 0) {
         diff = cellPos - padding;
      }
      this.pendingTargetIndex = cellIndex;
      this.scrollTo(position - diff);
   }

   public void scrollByPage(int delta) {
      this.scrollToCell(delta * this.visibleCount);
   }

   /**
    * Like the other geometry setters, this only stores the value; nothing is repositioned until
    * updateOffset or a scroll runs.
    */
   public void setItemCount(int value) {
      if (this.itemCount == value) {
         return;
      }
      this.itemCount = value;
   }

   public void setItemSize(float value) {
      if(this.itemSize == value) {
         return;
      }

      this.itemSize = value;
   }

   public void setPaddingOffset(float value) {
      if(this.paddingOffset == value) {
         return;
      }

      this.paddingOffset = value;
   }

   public void setOrientation(String value) {
      if (CommonUtils.safeEquals(this.orientation, value)) return;
      this.orientation = value;
      // Any value other than "vertical" counts as horizontal.
      this.isHorizontal = !CommonUtils.safeEquals(value, "vertical");
      this.flickTracker.setDirection(value);
   }

   public void setVisibleCount(int value) {
      if(this.visibleCount == value) {
         return;
      }

      this.visibleCount = value;
   }

   public void setViewportSize(float value) {
      if (this.viewportSizeOverride == value) {
         return;
      }
      this.viewportSizeOverride = value;
   }

   public void setPosition(float value) {
      if(this.position == value) {
         return;
      }

      this.position = value;
      this.onScroll.dispatch(null);
   }
}
