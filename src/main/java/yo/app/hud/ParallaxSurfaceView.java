package yo.app.hud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import yo.app.AppController;
import yo.lib.gl.stage.YoGLSurfaceView;

/**
 * GL surface view for parallax testing; does nothing when the surface is created.
 */
@SuppressLint({"ViewConstructor"})
@TargetApi(11)
public final class ParallaxSurfaceView extends YoGLSurfaceView {
   public ParallaxSurfaceView(AppController app) {
      super(app.getContext());
   }

   @Override
   protected void doGlSurfaceCreated() {
   }
}
