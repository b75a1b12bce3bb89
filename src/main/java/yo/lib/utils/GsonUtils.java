package yo.lib.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for reading JSON into plain classes.
 */
public final class GsonUtils {
    private static final Gson gson = new Gson();

    private GsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
