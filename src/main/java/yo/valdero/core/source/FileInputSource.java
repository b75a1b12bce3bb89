/*
 * Supplies a fresh FileInputStream over one fixed file each time a stream is requested; opening
 * fails with FileNotFoundException if the file is missing or unreadable.
 */
package yo.valdero.core.source;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileInputSource extends InputSource {
    private final File file;

    public FileInputSource(@NonNull File file) {
        super();
        this.file = file;
    }

    @NonNull
    @Override
    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
