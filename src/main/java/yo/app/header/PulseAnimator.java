/*
 * Makes a button pulse in size. start hooks two listeners: a one-shot stage-added listener that
 * centres the pivot, and a per-frame listener on the ticker container that scales the button. Each
 * tick adds the ticker's speed to an accumulated time and maps that time into a repeating phase.
 * The phase is eased into a progress from 0 to 1, and both scales are set to 1 + 0.2 × progress.
 * stop detaches only the frame listener and puts the scale back.
 */
package yo.app.header;

import rs.lib.gl.button.Button2;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.gl.display.Container;

public class PulseAnimator {
   /**
    * Runs once, since it removes itself. It validates the button so its size is known, then puts
    * the pivot at the centre so scaling grows around the middle.
    */
   private EventListener addedToStageListener = new EventListener() {
      @Override
      public void onEvent(Object event) {
         PulseAnimator.this.target.getContent().setFiltering(2);
         PulseAnimator.this.target.getLabel().setFiltering(2);
         PulseAnimator.this.target.getOnAddedToStage().remove(this);
         PulseAnimator.this.target.validate();
         PulseAnimator.this.target.setPivotX(PulseAnimator.this.target.getWidth() / 2.0F);
         PulseAnimator.this.target.setPivotY(PulseAnimator.this.target.getHeight() / 2.0F);
      }
   };
   private Button2 target;
   private long elapsedTime = 0L;
   private EventListener<Event> frameListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         // Nothing happens while the button is off stage, and time does not advance until the
         // button first has a nonzero width. The first sized tick records its bounds, so later
         // ticks skip the width check.
         if(PulseAnimator.this.target.getStage() != null) {
            if(PulseAnimator.this.bounds == null) {
               if(PulseAnimator.this.target.getWidth() == 0.0F) {
                  return;
               }

               Rect2 rect = new Rect2();
               rect.setX(PulseAnimator.this.target.getX());
               rect.setY(PulseAnimator.this.target.getY());
               rect.setWidth(PulseAnimator.this.target.getWidth());
               rect.setHeight(PulseAnimator.this.target.getHeight());
               PulseAnimator.this.bounds = rect;
            }

            PulseAnimator animator = PulseAnimator.this;
            animator.elapsedTime += animator.ticker.speed;
            // Pulse cycle of 4 seconds: grow, short hold, shrink back.
            float phase = (float)(PulseAnimator.this.elapsedTime % 4000L) / 4000.0F;
            float progress;
            if(phase < 0.3F) {
               // Grow stage: phase 0 gives angle 1, cos π = -1, progress 0; phase 0.3 gives angle
               // 2, progress 1; phase 0.15 gives angle 1.5, progress 0.5 and scale 1.1.
               double angle = phase / 0.3F + 1.0F;
               progress = (float)(Math.cos(angle * 3.141592653589793D) / 2.0D + 0.5D);
            } else if(phase < 0.35F) {
               progress = 1.0F;
            } else {
               double angle = (phase - 0.35F) / 0.7F + 1.0F;
               progress = 1.0F - (float)(Math.cos(angle * 3.141592653589793D) / 2.0D + 0.5D);
            }

            float scale = 0.20000005F * progress + 1.0F;
            PulseAnimator.this.target.setScaleX(scale);
            PulseAnimator.this.target.setScaleY(scale);
         }

      }
   };
   private Rect2 bounds = null;
   private Container ticker;

   public PulseAnimator(Container ticker, Button2 target) {
      this.target = target;
      this.ticker = ticker;
   }

   public void start() {
      this.target.getOnAddedToStage().add(this.addedToStageListener);
      this.ticker.tick.addListener(this.frameListener);
   }

   public void stop() {
      // Scale is reset to 1 along with the rotation.
      this.ticker.tick.removeListener(this.frameListener);
      this.target.setRotation(0.0F);
      this.target.setScaleX(1.0F);
      this.target.setScaleY(1.0F);
   }
}
