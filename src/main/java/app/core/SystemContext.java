/*
 * Holds the process-wide singleton that ties the app's Android Context to a main-looper Handler
 * and a ThreadController. initialize, called once, builds the instance, registers the controller
 * and then runs DeviceProfile.init; requireInstance throws until that has happened. The static
 * block also tries to load the native library rslib, recording failure in loadFailed instead of
 * throwing.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.AppContext;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.download.NetworkMonitor;

public final class SystemContext {

    public ThreadController controller;
    public static String startupError;
    static {
        // loadFailed is declared below without an initializer, so the value set in the catch is
        // not overwritten.
        try {
            System.loadLibrary("rslib");
        } catch (UnsatisfiedLinkError e) {
            loadFailed = true;
        }
    }

    public static SystemContext instance;
    public final static Companion companion = new Companion();

    private final Context context;
    private final Handler mainHandler;

    private SystemContext(Context context) {
        this.context = context;
        if (this.context == null) {
            throw new RuntimeException("context is null");
        } else {
            this.mainHandler = new Handler(this.context.getMainLooper());
            this.controller = new ThreadController(this.mainHandler);
            // ControllerRegistry links the controller to the thread running this constructor, and
            // it also becomes the main controller.
            Thread thread = Thread.currentThread();
            ControllerRegistry.register(this.controller, thread);
            ControllerRegistry.instance.setMainController(this.controller);
            AppContext.Companion.setContext(this.context);
        }
    }

    public final boolean isDeviceReady() {
        // Readiness here means only that NetworkMonitor reports a connection.
        return NetworkMonitor.instance.isConnected();
    }

    public final AssetManager getAssets() {
        return this.context.getAssets();
    }

    public final Context getContext() {
        return this.context;
    }

    public final Handler getHandler() {
        return this.mainHandler;
    }

    public final SharedPreferences getPreferences() {
        // Looked up on each call; no reference is kept in this object.
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public final boolean isRunning() {
        return controller.isCurrentThread();
    }

    public final void checkThread() {
        // Guard for code that must run on the controller's thread; any other thread gets
        // IllegalThreadStateException.
        if (!controller.isCurrentThread()) {
            throw new IllegalThreadStateException();
        }
    }

    public static boolean loadFailed;

    public static final SystemContext requireInstance() {
        return companion.getInstanceOrThrow();
    }

    public static final void initialize(Context context) {
        companion.initialize(context);
    }

    public static final class Companion {
        public final SystemContext getInstanceOrThrow() {
            if (SystemContext.getInstance() == null) {
                throw (RuntimeException) (new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()"));
            } else {
                SystemContext current = SystemContext.getInstance();
                if (current == null) {
                    throw new IllegalStateException("Required value was null.");
                } else {
                    return current;
                }
            }
        }

        public final SystemContext getInstance() {
            return SystemContext.getInstance();
        }

        public final void initialize(Context context) {
            // A second call only logs a severe message (which throws if DebugLog.throwOnSevere is
            // set) and keeps the first instance and its context.
            if (SystemContext.getInstance() != null) {
                DebugLog.logSevere("RsSystemContext() called for the second time");
            } else {
                // The instance is stored before DeviceProfile.init runs, so code reached from
                // there can already call requireInstance.
                SystemContext.setInstance(new SystemContext(context));
                DeviceProfile.init(context);
            }
        }

        private Companion() {
        }

    }

    public static final SystemContext getInstance() {
        return instance;
    }

    public static final void setInstance(SystemContext value) {
        instance = value;
    }
    
}
