/*
 * Keeps the wallpaper redrawing as the moment model changes. While listening, each change flushes
 * the controller's deferred work and then asks the wallpaper host's GL surface view to render a
 * new frame. setListening attaches or detaches one shared listener on the moment model's change
 * signal, and stop detaches it.
 */
package yo.wallpaper;

import app.core.DebugLog;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.lib.model.location.moment.MomentModel;

public class BackgroundUpdater {
    private EventListener<Event> momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugLog.logDebug("BackgroundUpdate.onMomentModelChange()");
            // Deferred work is flushed before the render request, so the frame reflects the
            // change.
            ControllerRegistry.getController().getDeferrer().flush();
            BackgroundUpdater.this.host.getWallpaperHost().glSurfaceView.requestRender();
        }
    };
    private boolean listening = false;
    private WallpaperController host;

    public BackgroundUpdater(WallpaperController wallpaperHost) {
        this.host = wallpaperHost;
    }

    public void stop() {
        setListening(false);
    }

    public void setListening(boolean flag) {
        // The guard means the listener is never added twice, and never removed when it was not
        // added.
        if (this.listening != flag) {
            this.listening = flag;
            MomentModel momentModel = this.host.getWallpaperHost().getModel().getMomentModel();
            if (flag) {
                momentModel.onChange.addListener(this.momentListener);
            } else {
                momentModel.onChange.removeListener(this.momentListener);
            }
        }
    }
}
