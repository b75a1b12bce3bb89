/*
 * Builds the SpriteAtlas on the renderer's thread once MainTaskFinishListener posts it. It reads
 * the parsed .bin collection from the owner's bin loader, builds the atlas through createAtlas and
 * stores it with setAtlas. It then removes the bin loader from the main task and calls done() on
 * the glTask that the listener added to the owner.
 */
package rs.lib.gl.atlas;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.gl.flatbuffers.FbCollection;
import rs.lib.mp.task.ListenerTask;

final class GlAtlasLoadAction extends Lambda implements Function0 {
   final MainTaskFinishListener listener;

   final ListenerTask glTask;

   @Override
   public Object invoke() {
      performLoad();
      return Unit.INSTANCE;
   }

   public final void performLoad() {
      // A cancelled or disposed owner returns here, before anything is built and before done() is
      // called on glTask.
      if (listener.task.isCancelled()) {
         return;
      }

      if (TextureAtlasLoadTask.isOwnerDisposed(listener.task)) {
         return;
      }

      FbCollection fbTextureAtlas = (FbCollection) TextureAtlasLoadTask.getBinLoadTask(listener.task).getResult();
      TextureAtlasLoadTask owner = listener.task;
      Intrinsics.checkNotNullExpressionValue(fbTextureAtlas, "fbTextureAtlas");
      TextureAtlasLoadTask.setAtlas(owner, TextureAtlasLoadTask.createAtlas(owner, fbTextureAtlas));
      TextureAtlasLoadTask.getMainTask(listener.task).remove(TextureAtlasLoadTask.getBinLoadTask(listener.task));
      glTask.done();
   }

   GlAtlasLoadAction(MainTaskFinishListener listener, ListenerTask glTask) {
      super(0);
      this.listener = listener;
      this.glTask = glTask;
   }
}
