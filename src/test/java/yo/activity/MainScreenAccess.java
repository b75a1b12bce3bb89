/*
 * Public wrappers that pass each call straight to the package-private MainScreen, so tests in
 * other packages can launch the main screen, wait on it, tap its stage, run code on its GL thread
 * and end it. Launch comes first, because tap and onGlThread use the activity it recorded; finish
 * comes last.
 */
package yo.activity;

import android.content.Intent;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import rs.lib.mp.display.DisplayObject;

/** The main screen's start, for the tests of other packages. */
public final class MainScreenAccess {
    private MainScreenAccess() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        return MainScreen.launch(intent);
    }

    public static ActivityController<MainActivity> launch(Intent intent, long time) throws Exception {
        return MainScreen.launch(intent, time);
    }

    public static void tap(DisplayObject target, float x, float y) {
        MainScreen.tap(target, x, y);
    }

    public static void finish(ActivityController<MainActivity> controller) {
        MainScreen.finish(controller);
    }

    public static <T> T onGlThread(Callable<T> code) {
        return MainScreen.onGlThread(code);
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        MainScreen.runUntil(done);
    }
}
