/*
 * Produces the generator's value in segments: each segment runs from lastValue toward a random
 * target nextValue, timed from lastTime. On each tick of the MinuteTimer, interpolationTick takes
 * the seconds elapsed in the segment, turns them into a distance through the interpolation
 * functor, and points that distance toward the target. On overshoot it snaps to the target and
 * starts the next segment from there. Changing base value, radius or fps, or stopping play, sets
 * lastValue to NaN, which makes the next tick start a new segment from baseValue. setPlay starts
 * and stops the timer, and dispose detaches the tick listener.
 */
package yo.lib.gl.stage.util;

import app.core.DebugLog;

import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import rs.lib.mp.x.Event;
import app.event.Signal;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;

/**
 * Produces a wind speed that drifts between baseValue - loRadius and baseValue + hiRadius. It
 * moves toward random targets, and onChange fires on every timer tick while playing.
 */
public final class DynamicWindSpeedGenerator {
   private final MinuteTimer timer;
   /**
    * Target of the current segment, uniform in [min, max).
    */
   private float nextValue;
   /**
    * Start of the current segment; NaN means no segment is active.
    */
   private float lastValue;
   private float value;
   private float loRadius;
   private float hiRadius;
   /**
    * Clock.now() when the segment started, in milliseconds, since ticks divide the difference by
    * 1000 to get seconds.
    */
   private long lastTime;

   public Signal<Object> onChange = new Signal<>(false, 1, null);
   private float debugDv;
   /**
    * Ticks per second, turned into the timer delay by validateDelay.
    */
   private float fps;
   private boolean isPlay;
   private float baseValue;
   private boolean isDebug;
   private DynamicWindSpeedGenerator.InterpolationFunctor interpolationFunctor;

   /**
    * Bounces inside ±10: with value 9.98 and step 0.05, the sum 10.03 exceeds 10, so the step
    * flips and value becomes 9.93.
    */
   private final void debugInterpolationTick() {
      if (Math.abs(this.value + this.debugDv) > 10.0F) {
         this.debugDv = -this.debugDv;
      }

      this.value += this.debugDv;
      this.dispatchValueChange();
   }

   private final void dispatchValueChange() {
      this.onChange.dispatch(null);
   }

   private final float getMax() {
      return this.baseValue + this.hiRadius;
   }

   private final float getMin() {
      return this.baseValue - this.loRadius;
   }

   /**
    * Example with the default functor (v=1, a=5): after 0.5 s, dv = 0.5 + 5·0.25/2 = 1.125; going
    * from 1 toward 0 it becomes -1.125, which overshoots, so value snaps to 0 and a new segment
    * starts.
    */
   private final void interpolationTick(Event event) {
      if (this.isDebug) {
         this.debugInterpolationTick();
      } else if (Float.isNaN(this.lastValue)) {
         // This tick only opens a new segment and dispatches nothing; value keeps its old number
         // until the next tick.
         this.startInterpolation(this.baseValue);
      } else {
         float dt = (float)(Clock.now() - this.lastTime) / 1000.0F;
         float dv = this.interpolationFunctor.f(dt);
         // The functor gives only a magnitude; the direction comes from where the target lies.
         if (this.nextValue - this.lastValue < 0.0F) {
            dv = -dv;
         }

         this.value = this.lastValue + dv;
         if (Math.abs(dv) > Math.abs(this.nextValue - this.lastValue)) {
            this.value = this.nextValue;
            this.dispatchValueChange();
            this.startInterpolation(this.value);
         } else {
            this.dispatchValueChange();
         }
      }
   }

   private final void invalidateInterpolation() {
      this.lastValue = Float.NaN;
   }

   private final void setHiRadius(float hiRadius) {
      if (this.hiRadius != hiRadius) {
         this.hiRadius = hiRadius;
         this.invalidateInterpolation();
      }
   }

   private final void setLoRadius(float loRadius) {
      if (this.loRadius != loRadius) {
         this.loRadius = loRadius;
         this.invalidateInterpolation();
      }
   }

   /**
    * Example: base 3 and radius 2 give min 1 and max 5; Math.random() of 0.25 gives a target of 1
    * + 0.25·4 = 2.
    */
   private final void startInterpolation(float startValue) {
      this.lastValue = startValue;
      this.lastTime = Clock.now();
      double min = (double)this.getMin();
      double mag = Math.random();
      double len = (double)(this.getMax() - this.getMin());
      this.nextValue = (float)(min + mag * len);
   }

   /**
    * At the default 25 fps this is 1000/25 = 40 ms, scaled by logScale and kept non-negative, the
    * same as the constructor's starting delay.
    */
   private final void validateDelay() {
      long delay = (long)RangesKt.coerceAtLeast(0.0F, 1000 / this.fps * DebugLog.logScale);
      this.timer.setDelay(delay);
   }

   /**
    * Acts only when the timer's running state disagrees with isPlay; a stop also drops the
    * segment, so a later resume restarts from baseValue.
    */
   private final void validateTimer() {
      boolean play = this.isPlay;
      if (this.timer.isRunning() != play) {
         if (play) {
            this.timer.start();
         } else {
            this.timer.stop();
         }

         if (!play) {
            this.invalidateInterpolation();
         }
      }
   }

   public final void dispose() {
      // Kotlin function reference, equal to the one added in the constructor so the signal can remove it
      final class InterpolationTickReference extends FunctionReferenceImpl implements Function1, rs.lib.mp.x.EventListener<Event> {
         InterpolationTickReference(DynamicWindSpeedGenerator generator) {
            super(1, generator, DynamicWindSpeedGenerator.class, "interpolationTick",
                    "interpolationTick(Lrs/lib/mp/event/Event;)V", 0);
         }

         @Override
         public Object invoke(Object event) {
            invoke((Event)event);
            return Unit.INSTANCE;
         }

         public final void invoke(Event event) {
            ((DynamicWindSpeedGenerator)this.receiver).interpolationTick(event);
         }

         @Override
         public void onEvent(Event event) {
            invoke(event);
         }
      }
      this.timer.onTick.removeListener(new InterpolationTickReference(this));
      // The listener is removed before the timer stops, so no further tick reaches this generator.
      this.timer.stop();
   }

   public final float getBaseValue() {
      return this.baseValue;
   }

   public final DynamicWindSpeedGenerator.InterpolationFunctor getInterpolationFunctor() {
      return this.interpolationFunctor;
   }

   public final float getValue() {
      return this.value;
   }

   public final boolean isPlay() {
      return this.isPlay;
   }

   /**
    * A NaN base is logged and ignored; otherwise value jumps to the new base at once without
    * dispatching, and the next tick starts a fresh segment.
    */
   public final void setBaseValue(float baseValue) {
      if (Float.isNaN(baseValue)) {
         DebugLog.logStackTrace("v is NaN");
      } else if (this.baseValue != baseValue) {
         this.baseValue = baseValue;
         this.value = baseValue;
         this.invalidateInterpolation();
      }
   }

   public final void setFps(float fps) {
      if (this.fps != fps) {
         this.fps = fps;
         this.validateDelay();
         this.invalidateInterpolation();
      }
   }

   /**
    * Does not drop the current segment; the new functor is applied to the time already elapsed
    * since lastTime.
    */
   public final void setInterpolationFunctor(DynamicWindSpeedGenerator.InterpolationFunctor interpolationFunctor) {
      this.interpolationFunctor = interpolationFunctor;
   }

   public final void setPlay(boolean isPlay) {
      if (this.isPlay != isPlay) {
         this.isPlay = isPlay;
         this.validateTimer();
      }
   }

   /**
    * Both radii are set to the same value, which makes the range symmetric around baseValue.
    */
   public final void setRadius(float radius) {
      if (this.hiRadius != radius || this.loRadius != radius) {
         this.setHiRadius(radius);
         this.setLoRadius(radius);
         this.invalidateInterpolation();
      }
   }

   public DynamicWindSpeedGenerator() {
      this.debugDv = 0.05F;
      this.interpolationFunctor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(1.0F, 5.0F);
      this.lastValue = Float.NaN;
      this.fps = 25.0F;
      // With baseValue still 0, the starting range is [-2, 2]; fps is assigned directly, so the
      // timer delay is given explicitly below.
      this.setRadius(2.0F);
      this.timer = new MinuteTimer((long)(40.0F * DebugLog.logScale));
      // Kotlin function reference, compared by name and signature so dispose() can remove it
      final class InterpolationTickReference extends FunctionReferenceImpl implements Function1, rs.lib.mp.x.EventListener<Event> {
         InterpolationTickReference(DynamicWindSpeedGenerator generator) {
            super(1, generator, DynamicWindSpeedGenerator.class, "interpolationTick",
                    "interpolationTick(Lrs/lib/mp/event/Event;)V", 0);
         }

         @Override
         public Object invoke(Object event) {
            invoke((Event)event);
            return Unit.INSTANCE;
         }

         public final void invoke(Event event) {
            ((DynamicWindSpeedGenerator)this.receiver).interpolationTick(event);
         }

         @Override
         public void onEvent(Event event) {
            invoke(event);
         }
      }
      this.timer.onTick.addListener(new InterpolationTickReference(this));
   }

   /**
    * Maps seconds elapsed in a segment to the distance moved from its start; the caller applies
    * the sign and clamps to the target.
    */
   public abstract static class InterpolationFunctor {
      private float v;
      private float a;

      public abstract float f(float t);

      public final float getA() {
         return this.a;
      }

      public final float getV() {
         return this.v;
      }

      public final void setA(float a) {
         this.a = a;
      }

      public final void setV(float v) {
         this.v = v;
      }

      public InterpolationFunctor(float v, float a) {
         this.v = v;
         this.a = a;
      }
   }

   public static final class SimpleInterpolationFunctor extends InterpolationFunctor {
      @Override
      public float f(float t) {
         // Distance under constant acceleration: for v=1, a=5 and t=2, this is 2 + 5·4/2 = 12.
         return this.getV() * t + this.getA() * t * t / (float)2;
      }

      public SimpleInterpolationFunctor(float velocity, float acceleration) {
         super(velocity, acceleration);
      }
   }
}
