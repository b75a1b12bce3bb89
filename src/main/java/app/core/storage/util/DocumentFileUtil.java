package app.core.storage.util;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in a document tree (a folder the user granted through the system picker).
 */
public final class DocumentFileUtil {
    private DocumentFileUtil() {
    }

    /** The child folder of dir with this name, or null. */
    public static DocumentFile findDir(DocumentFile dir, String name) {
        DocumentFile child = dir.findFile(name);
        return child != null && child.isDirectory() ? child : null;
    }

    /** The files directly in dir whose names end in "." + extension (any case). */
    public static List<DocumentFile> listFilesWithExtension(DocumentFile dir, String extension) {
        List<DocumentFile> result = new ArrayList<>();
        String suffix = "." + extension.toLowerCase();
        for (DocumentFile file : dir.listFiles()) {
            String name = file.getName();
            if (file.isFile() && name != null && name.toLowerCase().endsWith(suffix)) {
                result.add(file);
            }
        }
        return result;
    }

    /** The child of dir whose name equals this one ignoring case, or null. */
    public static DocumentFile findFileIgnoreCase(DocumentFile dir, String name) {
        for (DocumentFile file : dir.listFiles()) {
            if (name != null && name.equalsIgnoreCase(file.getName())) {
                return file;
            }
        }
        return null;
    }
}
