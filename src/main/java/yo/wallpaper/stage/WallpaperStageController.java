/*
 * Keeps the wallpaper host's stage view sized to its stage. start takes the stage from the host's
 * stage holder, initializes the view, applies the size at once, and then reapplies it on every
 * enter-frame event. stop removes that listener and disposes any Skin given through setHost. start
 * must run before the first frame, because applySize reads the stage field that start sets.
 */
package yo.wallpaper.stage;

import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.host.skin.Skin;
import yo.wallpaper.WallpaperController;

public class WallpaperStageController {
    private WallpaperController wallpaper;
    private Skin host;
    private Stage stage;
    private EventListener sizeListener = (EventListener<Event>) e -> onResize(e);

    public WallpaperStageController(WallpaperController wallpaper) {

        this.wallpaper = wallpaper;
    }

    private void onResize(Event e) {
        applySize();
    }

    private void applySize() {
        BaseWallpaperViewController view = wallpaper.getWallpaperHost().getStageHolder().view;
        view.setSize(stage.getWidth(), stage.getHeight());
        view.apply();
    }

    public void start() {
        ViewHolder stageHolder = wallpaper.getWallpaperHost().getStageHolder();
        stage = stageHolder.getModel();
        stageHolder.view.initialize();
        stage.enterFrameEvent.addListener(sizeListener);
        applySize();
    }

    public void stop() {
        // If stop is called before start, stage is still null, so it returns without touching the
        // listener or the host.
        if (stage == null) {
            return;
        }
        stage.enterFrameEvent.removeListener(sizeListener);
        if (host != null) {
            host.dispose();
            host = null;
        }
    }

    public Skin getHost() {
        return host;
    }

    public void setHost(Skin host) {
        this.host = host;
    }
}
