package yo.daydream;

import android.service.dreams.DreamService;
import android.widget.FrameLayout;

import app.event.Signal;
import yo.host.HostManager;

/**
 * The daydream (screen saver): the app's landscape screen, run by a DaydreamController, on a
 * window of the dream. dreamSignal is dispatched when the dream starts.
 */
public class YoDreamService extends DreamService {
    public Signal dreamSignal = new Signal();
    private DaydreamController controller;

    private boolean dreaming;
    private boolean detached;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        // a dream started in a new process: its settings are read once the host has loaded
        HostManager.getInstance().requestLoadWithCallback(() -> onHostLoaded());
    }

    private void onHostLoaded() {
        if (detached) return;
        setFullscreen(DaydreamSettings.isFullscreen());
        setScreenBright(!DaydreamSettings.isNightMode());
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        controller = new DaydreamController(this);
        controller.setRole(2);
        controller.setContentView(content);
        controller.onCreate();
        controller.attachView(content);
        if (dreaming) startDream();
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        dreaming = true;
        if (controller != null) startDream();
    }

    private void startDream() {
        controller.onStart();
        controller.resume();
        dreamSignal.dispatch(null);
    }

    @Override
    public void onDreamingStopped() {
        if (controller != null) {
            controller.pause();
            controller.onStop();
        }
        dreaming = false;
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        if (controller != null) {
            controller.dispose();
            controller = null;
        }
        super.onDetachedFromWindow();
    }
}
