package storage.res.landscape.remote.paths;

import yo.host.options.DebugSettings;

/**
 * Ids of the landscapes of the landscape server: a landscape's full id is its address on the server,
 * ID_PREFIX followed by its short id, the number the server lists it under (e.g. "640").
 */
public final class ShortIdCodec {
    public static final String ID_PREFIX = "http://landscapes.example/l/";
    private static final String[] LANDSCAPE_SERVERS = {"http://landscapes.example", "http://appdata.landscapes.example", "http://landscape.example"};

    /** The loader of the server landscapes' files, with the parameters its requests carry (set by HostModel.initServers). */
    public static final Loader loader = new Loader();
    /** The same loader, which also adds its parameters to the landscape server's requests. */
    public static final Loader urlBuilder = loader;

    private ShortIdCodec() {
    }

    public static final class Loader {
        private java.util.Map<String, String> params = new java.util.LinkedHashMap<>();

        public synchronized void setParams(java.util.Map<String, String> params) {
            this.params = params;
        }

        /** The url (on the server the app's settings choose) with the parameters appended as its query ("?a=1&b" for a parameter without value). */
        public synchronized String addQueryParams(String url) {
            url = toServerUrl(url);
            StringBuilder result = new StringBuilder(url);
            char separator = url.indexOf('?') == -1 ? '?' : '&';
            for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
                result.append(separator).append(entry.getKey());
                if (entry.getValue() != null) result.append('=').append(entry.getValue());
                separator = '&';
            }
            return result.toString();
        }
    }

    public static String toLandscapeId(String shortId) {
        return ID_PREFIX + shortId;
    }

    public static boolean hasShortId(String landscapeId) {
        return landscapeId != null && landscapeId.startsWith(ID_PREFIX);
    }

    /**
     * The short id of a server landscape's id (the number after "/l/", on whichever landscape host, as the
     * random landscape's first id has it), null for another landscape.
     */
    public static String toShortId(String landscapeId) {
        if (landscapeId == null || !landscapeId.matches("https?://[^/]+/l/[^/]+")) {
            return null;
        }
        return landscapeId.substring(landscapeId.lastIndexOf('/') + 1);
    }

    /**
     * Where the files of the server landscape with this short id are kept on the device.
     */
    public static String getLocalDirPath(String shortId) {
        return new java.io.File(getPhotoDirectory(), shortId).getPath();
    }

    /**
     * The folder on the device that holds the server landscapes' folders.
     */
    public static String getPhotoDirectory() {
        return new java.io.File(rs.lib.mp.AppContext.getContext().getFilesDir(), "landscape").getPath();
    }

    /**
     * The address of one of the server landscape's files, e.g. its manifest "landscape.ywlj".
     */
    public static String getDownloadUrl(String shortId, String fileName) {
        return toServerUrl(ID_PREFIX + shortId + "/" + fileName);
    }

    /**
     * Where the app fetches an address of the landscape servers from: with the app's own server URL
     * set (the debug setting that HostModel.initServers gives the content and location servers), the
     * landscape servers' fixed addresses (landscapes.example, appdata.landscapes.example,
     * landscape.example) are on that server, under the same path; other addresses stay.
     */
    public static String toServerUrl(String url) {
        for (String host : LANDSCAPE_SERVERS) {
            if (url.startsWith(host + "/")) return DebugSettings.toServerUrl(url, url.substring(host.length()));
        }
        return url;
    }

    /**
     * The address of the server landscape's preview image (shown on its card and in the showcase).
     */
    public static String toPreviewUrl(String shortId) {
        return getDownloadUrl(shortId, "preview.jpg");
    }

    /**
     * The address of the server landscape's small image for the organizer's lists.
     */
    public static String toThumbnailUrl(String shortId) {
        return getDownloadUrl(shortId, "thumbnail.jpg");
    }
}
