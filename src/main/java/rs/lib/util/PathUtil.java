package rs.lib.util;

/**
 * Static string helpers for paths and URLs: the extension, the last segment with its query
 * removed, the file name and the parent directory. Each returns null for null input.
 */
public class PathUtil {

    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        // stripQuery also drops everything up to the last slash, so dots in directory names are
        // ignored; a/b.c/d?x.y yields d, which has no extension.
        String query = stripQuery(path);
        int i = query.lastIndexOf(".");
        if (i==-1) {
            return null;
        }

        return query.substring(i + 1);
    }

    public static String stripQuery(String path) {
        if (path == null) {
            return null;
        }
        int i = path.indexOf("?");
        if (i != -1) {
            path = path.substring(0, i);
        }

        int lastSlash = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        if (lastSlash != -1) {
            path = path.substring(lastSlash + 1);
        }
        return path;
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Only forward slashes count here and the query is kept, unlike stripQuery, so a\b.png?x
        // is returned whole.
        int lastSlash = path.lastIndexOf("/");
        if (lastSlash == -1) {
            return path;
        }
        return path.substring(lastSlash + 1);
    }

    public static String getDirectory(String path) {
        if (path == null) {
            return null;
        }
        int i = path.indexOf("?");
        if (i != -1) {
            path = path.substring(0, i);
        }

        int lastSlash = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        // a trailing separator is dropped before looking for the parent
        if (lastSlash != -1 && lastSlash == path.length() - 1) {
            path = path.substring(0, lastSlash);
            lastSlash = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        }

        if (lastSlash != -1) {
            return path.substring(0, lastSlash);
        }
        // A path with no separator has no directory: file.txt or a lone / returns null, while a/b/
        // returns a.
        return null;
    }

    public PathUtil() {}
}
