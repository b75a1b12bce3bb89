/*
 * Interactive Button2 that labels itself with the renderer's FPS and JVM memory use, and refreshes
 * when the frame rate or the stage debug model changes. The resize, frame, model-change and press
 * listeners are attached in doStageAdded and detached in doStageRemoved, so the label only updates
 * while the view sits on a GlStage. Pressing it requests a garbage collection and posts a
 * confirmation toast.
 */
package yo.app.hud;

import android.widget.Toast;

import kotlin.Unit;

import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Control;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.ByteBufferUtil;

import app.core.SystemContext;
import app.gl.GlRenderer;
import app.gl.GlStage;

import yo.lib.gl.stage.model.YoStageDebugModel;
import yo.lib.gl.stage.model.YoStageModel;

public class DebugStatsView extends Button2 {
   /**
    * Runs on every renderer frame event, but rebuilds the label only when the integer FPS differs
    * from the cached value, so a steady 60 costs one comparison per frame.
    */
   private EventListener onFpsChanged = new EventListener() {
      public void onEvent(Object value) {
         int fps = (((GlStage) DebugStatsView.this.getStage()).getRenderer()).getFps();
         if (DebugStatsView.this.fps != fps) {
            DebugStatsView.this.fps = fps;
            DebugStatsView.this.updateDebugText();
         }
      }
   };
   /**
    * Invalidates the parent only when it is a Control, so a resized label makes that container lay
    * out again; other parents are left alone.
    */
   private EventListener<Event> onResizeInvalidate = new EventListener<Event>() {
      public void onEvent(Event event) {
         DisplayObjectContainer parent = DebugStatsView.this.parent;
         if (parent != null && parent instanceof Control) {
            ((Control)parent).invalidate();
         }

      }
   };
   /**
    * Last FPS shown; 0 means no reading yet and is rendered as "?".
    */
   private int fps = 0;
   private EventListener onModelChanged = new EventListener() {
      public void onEvent(Object value) {
         DebugStatsView.this.updateDebugText();
      }
   };
   private YoStageModel stageModel;
   /**
    * Runtime.gc only requests a collection; the toast is posted through the system context
    * controller rather than shown from this listener.
    */
   private EventListener onGcRequest = new EventListener() {
      public void onEvent(Object value) {
         Runtime.getRuntime().gc();
          SystemContext.requireInstance().controller.post(new kotlin.jvm.functions.Function0<Unit>() {
            public Unit invoke() {
               Toast.makeText(SystemContext.requireInstance().getContext(), "Garbage collected", Toast.LENGTH_SHORT).show();
               return null;
            }
         });
      }
   };

   public DebugStatsView(YoStageModel stageModel) {
      this.stageModel = stageModel;
      this.setInteractive(true);
   }

   /**
    * Builds the label from the cached FPS and Runtime figures in megabytes; for example fps 60,
    * total 150 MB and free 40 MB give "FPS 60" followed by "Memory: 110.0/" and the max.
    */
   private void updateDebugText() {
      GlRenderer renderer = ((GlStage) this.getStage()).getRenderer();
      renderer.getDrawCount();
      renderer.getFrameCount();
      YoStageDebugModel debugModel = this.stageModel.debugModel;
      String fpsText = this.fps != 0 ? "" + this.fps : "?";
      String menCounterText = "" + debugModel.getMenCounter();
      String fpsLine = "FPS " + fpsText;
      // Long division by 1048576 yields whole megabytes before conversion to double, e.g.
      // 157286400 bytes gives 150.
      double totalMb = Runtime.getRuntime().totalMemory() / 1048576L;
      double freeMb = Runtime.getRuntime().freeMemory() / 1048576L;
      double maxMb = Runtime.getRuntime().maxMemory() / 1048576L;
      double usedMemory = Math.floor((totalMb - freeMb) * 100.0D) / 100.0D;
      double maxMemory = Math.floor(maxMb * 100.0D) / 100.0D;
      double rendererValue = renderer.getElapsedTime();
      double bufferMb = ByteBufferUtil.getUsedMemory() / 1048576L;
      double totalMemory = Math.floor(rendererValue + bufferMb + Math.floor(Runtime.getRuntime().totalMemory() / 1048576L)) * 100.0D / 100.0D;
      this.setLabelText(new StringBuilder().append(fpsLine).append("\nMemory: " + usedMemory + "/" + maxMemory + " MB\nTotal: " + totalMemory + " MB").toString());
   }

   protected void doDispose() {
      super.doDispose();
   }

   public void doStageAdded() {
      super.doStageAdded();
      this.onResize.addListener(this.onResizeInvalidate);
      GlRenderer renderer = ((GlStage) this.getStage()).getRenderer();
      renderer.frameEvent.addListener(this.onFpsChanged);
      this.stageModel.debugModel.onChange.addListener(this.onModelChanged);
      this.onPress.addListener(this.onGcRequest);
      // Fills the label at once instead of waiting for the first frame or model event.
      this.updateDebugText();
   }

   public void doStageRemoved() {
      // Detaches exactly the listeners doStageAdded attached, reading the renderer from the stage
      // before super.doStageRemoved runs.
      this.onResize.removeListener(this.onResizeInvalidate);
      GlRenderer renderer = ((GlStage) this.getStage()).getRenderer();
      renderer.frameEvent.removeListener(this.onFpsChanged);
      this.stageModel.debugModel.onChange.removeListener(this.onModelChanged);
      this.onPress.removeListener(this.onGcRequest);
      super.doStageRemoved();
   }
}
