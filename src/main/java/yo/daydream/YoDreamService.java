package yo.daydream;

import android.service.dreams.DreamService;
import android.widget.FrameLayout;

import app.event.Signal;

/**
 * The daydream (screen saver): the app's landscape screen, run by a DaydreamController, on a
 * window of the dream. dreamSignal is dispatched when the dream starts.
 */
public class YoDreamService extends DreamService {
    public Signal dreamSignal = new Signal();
    private DaydreamController controller;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(DaydreamSettings.isFullscreen());
        setScreenBright(!DaydreamSettings.isNightMode());
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        controller = new DaydreamController(this);
        controller.setContentView(content);
        controller.onCreate();
        controller.attachView(content);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        controller.onStart();
        controller.resume();
        dreamSignal.dispatch(null);
    }

    @Override
    public void onDreamingStopped() {
        controller.pause();
        controller.onStop();
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        if (controller != null) {
            controller.dispose();
            controller = null;
        }
        super.onDetachedFromWindow();
    }
}
