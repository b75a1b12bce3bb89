/*
 * Supplies the My landscape directory as a zero-argument function for DocumentStorageSaver's lazy
 * field, asking the host's landscape manager to ensure the directory exists. A null result becomes
 * an IOException, which rethrow throws unchecked, so invoke needs no throws clause.
 */
package yo.valdero.core.save;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import yo.host.HostManager;
import yo.host.ui.landscape.LandscapeStorage;

/** Provides the My directory. */
final class MyDirectoryProvider extends Lambda<DocumentFile> implements Function0<DocumentFile> {
    /**
     * Single shared instance; the class keeps no state.
     */
    public static final MyDirectoryProvider INSTANCE = new MyDirectoryProvider();

    public final DocumentFile invoke() {
        try {
            HostManager host = HostManager.getInstance();

            Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
            DocumentFile value = host.getModel().getLandscapeManager().ensureDirectory(LandscapeStorage.DirType.MY);
            if (value == null) {
                throw new IOException("Unable to open my directory");
            } else {
                return value;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    MyDirectoryProvider() {
        // Passes arity 0 to the Kotlin Lambda base.
        super(0);
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
