package yo.activity;

import android.content.Intent;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

/** The main screen's start, for the tests of other packages. */
public final class MainScreenAccess {
    private MainScreenAccess() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        return MainScreen.launch(intent);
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
