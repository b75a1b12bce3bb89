/*
 * Holds one Android Context for the whole process in a public static field, and the Companion only
 * forwards to the static getter and setter. Readers such as LocationPermission get null until
 * setContext has been called.
 */
package rs.lib.mp;

import android.content.Context;

/**
 * Keeps the Android context for a process
 */
public final class AppContext {
    public static Context context;
    public static final Companion Companion = new Companion();

    public static final Context getContext() {
        return context;
    }

    public static final void setContext(Context newContext) {
        context = newContext;
    }

    public static final class Companion {
        private Companion() {
        }

        public final Context getContext() {
            return AppContext.getContext();
        }

        public final void setContext(Context context) {
            AppContext.setContext(context);
        }
    }
}
