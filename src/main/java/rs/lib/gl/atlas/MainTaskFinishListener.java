/*
 * Runs when the owner's main task, which holds the texture and .bin loads, finishes. A cancelled
 * main task is ignored, and an error is logged with the atlas path and then dropped. Otherwise a
 * new glTask is added to the owner, and a GlAtlasLoadAction is posted to the renderer's thread
 * controller to build the atlas there.
 */
package rs.lib.gl.atlas;

import app.core.DebugLog;
import app.gl.GlRenderer;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public final class MainTaskFinishListener implements Task2.FinishCallback {
   final TextureAtlasLoadTask task;

   MainTaskFinishListener(TextureAtlasLoadTask task) {
      this.task = task;
   }

   @Override
   public void onFinish(TaskEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      if (TextureAtlasLoadTask.getMainTask(task).isCancelled()) {
         return;
      }

      if (TextureAtlasLoadTask.getMainTask(task).getError() != null) {
         DebugLog.logDebug("TextureAtlasLoadTask error=" + TextureAtlasLoadTask.getMainTask(task).getError() + ", path=" + task.getPath());
         return;
      }

      // glTask is added to the owner before the work is posted, and GlAtlasLoadAction calls done()
      // on it after it stores the atlas.
      ListenerTask glTask = new ListenerTask(null, 1, null);
      glTask.setName("TextureAtlasLoadTask, glTask");
      task.add(glTask);
      // the atlas texture has to be set up on the renderer's thread
      GlRenderer renderer = TextureAtlasLoadTask.getRenderer(task);
      renderer.getThreadController().post(new GlAtlasLoadAction(this, glTask));
   }
}
