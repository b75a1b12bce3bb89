package rs.lib.mp;

/**
 * Defines API for a crashlytics service implemented on every platform
 */
public interface CrashlyticsService {
    /**
     * Each setter takes a custom key attached to later crash reports.
     */
    void log2(String text);

    void recordException2(Throwable e);

    void setBool(String key, boolean value);

    void setFloat(String key, float value);

    void setInt(String key, int value);

    void setLong(String key, long value);

    void setString(String key, String value);
}
